/*
 * STAND-IN for the virtualization engine that the SDK's main.jar carries (a host program that is
 * not rebuilt here). It answers GameSdk's sdkAction calls from plain state kept in memory and from
 * the files it is handed: it runs no app, it only records what the real engine would do.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PlatSdk {
    private static final int DOWNLOAD_IDLE = 0, DOWNLOAD_ONGOING = 1, DOWNLOAD_PAUSE = 2, DOWNLOAD_DONE = 3,
            DOWNLOAD_FAILED = 4;
    private static PlatSdk sInstance;

    private Context mContext;
    private String mHost;
    private final Map<String, String> mCached = new LinkedHashMap<String, String>(); // package -> APK
    private final Map<String, Map<String, Object>> mServer = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Thread> mDownloads = new HashMap<String, Thread>();
    private final Set<String> mRunning = new HashSet<String>();
    private final Set<String> mEncrypted = new HashSet<String>();
    private final Set<String> mWhiteList = new HashSet<String>();
    private final Map<String, Map<String, Boolean>> mPlugins = new HashMap<String, Map<String, Boolean>>();
    private String mBackupPath;
    private String mGameUrl;
    private String mPlatUrl;
    private boolean mCustomNotify;

    public static synchronized PlatSdk getInstance() {
        if (sInstance == null) {
            sInstance = new PlatSdk();
        }
        return sInstance;
    }

    public synchronized Object sdkAction(int action, Object[] args) {
        switch (action) {
            case 0: // init
                mContext = ((Context) args[0]).getApplicationContext();
                mHost = args.length > 1 ? (String) args[1] : null;
                return null;
            case 1: // exit
                for (String pkg : new ArrayList<String>(mRunning)) {
                    stop(mCached.get(pkg), pkg);
                }
                return null;
            case 2: // start app / activity
                return start((String) args[0], (Intent) args[1]);
            case 3: // make cache
            case 35: { // pre-start
                String pkg = packageOf((String) args[0]);
                if (pkg != null) {
                    mCached.put(pkg, (String) args[0]);
                }
                return pkg != null;
            }
            case 4: // clear data (an APK or a package)
            case 7:
                clear(dataDir(pkgOrPath((String) args[0])));
                return null;
            case 5: // backup data to a path
                backup((String) args[0], (String) args[1]);
                return null;
            case 6: // restore data from a path
                restore((String) args[0], (String) args[1]);
                return null;
            case 8: // is supported
                return packageOf((String) args[0]) != null;
            case 10: // local list: the cached apps
                return appMaps(localApps());
            case 11: // server list: the apps handed to downloadApp
                return appMaps(mServer);
            case 12: { // all
                Map<String, Map<String, Object>> all = new LinkedHashMap<String, Map<String, Object>>(mServer);
                all.putAll(localApps());
                return appMaps(all);
            }
            case 13: // download
                return download(args[0]);
            case 14: { // stop download
                Thread t = mDownloads.remove((String) args[0]);
                if (t != null) {
                    t.interrupt();
                    mServer.get(args[0]).put("downloadStatus", DOWNLOAD_PAUSE);
                }
                return null;
            }
            case 15: { // download icon
                String url = (String) args[0];
                return fetch(url, new File(engineDir("icons"), url.substring(url.lastIndexOf('/') + 1)));
            }
            case 16: // remove
            case 34: { // uninstall
                String pkg = pkgOrPath((String) args[0]);
                mCached.remove(pkg);
                mServer.remove(pkg);
                clear(dataDir(pkg));
                return null;
            }
            case 17:
                mGameUrl = (String) args[0];
                return null;
            case 18:
                mPlatUrl = (String) args[0];
                return null;
            case 19:
                mCustomNotify = (Boolean) args[0];
                return null;
            case 21:
                return mEncrypted.contains(args[0]);
            case 22:
                mEncrypted.add((String) args[0]);
                return null;
            case 23:
                mEncrypted.remove(args[0]);
                return null;
            case 24:
                mWhiteList.add((String) args[0]);
                return null;
            case 25:
                mBackupPath = (String) args[0];
                return null;
            case 26: // backup to the backup path
                if (mBackupPath != null && mBackupPath.length() > 0) {
                    backup((String) args[0], mBackupPath);
                }
                return null;
            case 27:
                return new ArrayList<String>(mCached.keySet());
            case 28: // restore from the backup path
                if (mBackupPath != null && mBackupPath.length() > 0) {
                    restore((String) args[0], mBackupPath);
                }
                return null;
            case 29: // stop app
            case 30: { // stop apk
                String pkg = pkgOrPath((String) args[0]);
                stop(mCached.containsKey(pkg) ? mCached.get(pkg) : (String) args[0], pkg);
                return null;
            }
            case 31: // extract the cached APK (all cached ones without a package)
                return extract((String) args[0], (String) args[1]);
            case 32:
                return engineDir((Boolean) args[0] ? "external" : "apk").getPath();
            case 33:
                return mRunning.contains(pkgOrPath((String) args[0]));
            case 36: // VM proxy: (cfgFile, config)
                return setProxy(args[1] != null ? (String) args[1] : (String) args[0]);
            case 37: // client proxy
                return setProxy((String) args[0]) ? 0 : -1;
            case 38:
                return plugin((Integer) args[0], (String) args[1], (String) args[2]);
            default:
                return null;
        }
    }

    private String packageOf(String apkPath) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return null;
        }
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    private String pkgOrPath(String pkgOrPath) {
        String pkg = packageOf(pkgOrPath);
        return pkg != null ? pkg : pkgOrPath;
    }

    private boolean start(String apkPath, Intent intent) {
        String pkg = packageOf(apkPath);
        Intent state = stateIntent(apkPath, 1);
        if (pkg == null) {
            state.putExtra("error", 1);
            state.putExtra("msg", "Not a supported app: " + apkPath);
        } else {
            mRunning.add(pkg);
            state.putExtra("error", 0);
            if (intent != null) {
                state.putExtra("intent", intent);
            }
        }
        mContext.sendBroadcast(state);
        return pkg != null;
    }

    private void stop(String apkPath, String pkg) {
        if (mRunning.remove(pkg)) {
            Intent state = stateIntent(apkPath, 2);
            state.putExtra("error", 0);
            mContext.sendBroadcast(state);
        }
    }

    private Intent stateIntent(String apkPath, int state) {
        Intent intent = new Intent(mContext.getPackageName() + ".action.appstate");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("apk", apkPath);
        intent.putExtra("state", state);
        return intent;
    }

    private File engineDir(String name) {
        File dir = new File(mContext.getApplicationInfo().dataDir + "/.platformcache/engine/" + name);
        dir.mkdirs();
        return dir;
    }

    private File dataDir(String pkg) {
        return new File(engineDir("data"), pkg);
    }

    private Map<String, Map<String, Object>> localApps() {
        Map<String, Map<String, Object>> apps = new LinkedHashMap<String, Map<String, Object>>();
        for (Map.Entry<String, String> e : mCached.entrySet()) {
            PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(e.getValue(), 0);
            Map<String, Object> app = appMap(e.getKey(), info == null ? e.getKey()
                    : String.valueOf(info.applicationInfo.nonLocalizedLabel), e.getValue());
            app.put("type", 0);
            app.put("size", new File(e.getValue()).length());
            app.put("version", info == null ? "" : info.versionName);
            app.put("downloadStatus", DOWNLOAD_DONE);
            app.put("downloadProress", 100);
            apps.put(e.getKey(), app);
        }
        return apps;
    }

    /** A full app record, every key GameSdk reads set. */
    private static Map<String, Object> appMap(String gameId, String gameName, String savePath) {
        Map<String, Object> app = new HashMap<String, Object>();
        app.put("type", 1);
        app.put("gameId", gameId);
        app.put("gameLib", gameId);
        app.put("gameName", gameName);
        app.put("url", "");
        app.put("savePath", savePath);
        app.put("size", 0L);
        app.put("version", "");
        for (String key : new String[] {"gameType", "nettype", "cid", "downloadType", "flag", "downloadStatus",
                "downloadProress", "sortId", "gameTime"}) {
            app.put(key, 0);
        }
        app.put("patch", false);
        app.put("autodl", false);
        return app;
    }

    private static Map<String, Map<String, Object>> appMaps(Map<String, Map<String, Object>> apps) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<String, Map<String, Object>>();
        for (Map.Entry<String, Map<String, Object>> e : apps.entrySet()) {
            copy.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private boolean download(Object what) {
        final Map<String, Object> app;
        if (what instanceof Map) {
            Map<String, Object> given = (Map<String, Object>) what;
            app = appMap((String) given.get("gameId"), (String) given.get("gameName"), (String) given.get("savePath"));
            for (Map.Entry<String, Object> e : given.entrySet()) {
                if (e.getValue() != null) {
                    app.put(e.getKey(), e.getValue());
                }
            }
            mServer.put((String) app.get("gameId"), app);
        } else {
            app = mServer.get(what);
        }
        if (app == null || mDownloads.containsKey(app.get("gameId"))) {
            return false;
        }
        final String gameId = (String) app.get("gameId");
        app.put("downloadStatus", DOWNLOAD_ONGOING);
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean ok = fetch((String) app.get("url"), new File((String) app.get("savePath")));
                synchronized (PlatSdk.this) {
                    if (mDownloads.remove(gameId) == this) {
                        app.put("downloadStatus", ok ? DOWNLOAD_DONE : DOWNLOAD_FAILED);
                        app.put("downloadProress", ok ? 100 : 0);
                    }
                }
            }
        };
        mDownloads.put(gameId, t);
        t.start();
        return true;
    }

    private static boolean fetch(String url, File to) {
        try (InputStream in = new URL(url).openStream()) {
            to.getParentFile().mkdirs();
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            to.delete();
            return false;
        }
    }

    private int extract(String extractPath, String pkg) {
        int count = 0;
        new File(extractPath).mkdirs();
        for (Map.Entry<String, String> e : mCached.entrySet()) {
            if (pkg == null || pkg.equals(e.getKey())) {
                copyTree(new File(e.getValue()), new File(extractPath, e.getKey() + ".apk"));
                count++;
            }
        }
        return count;
    }

    /** Reads host:port from the file and makes it the process's HTTP proxy; null clears it. */
    private boolean setProxy(String cfgFile) {
        if (cfgFile == null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            return true;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(cfgFile))) {
            String line = reader.readLine();
            int colon = line == null ? -1 : line.trim().lastIndexOf(':');
            if (colon <= 0) {
                return false;
            }
            System.setProperty("http.proxyHost", line.trim().substring(0, colon));
            System.setProperty("http.proxyPort", String.valueOf(Integer.parseInt(line.trim().substring(colon + 1))));
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    private Object plugin(int op, String gamePkg, String pluginPath) {
        Map<String, Boolean> plugins = mPlugins.get(gamePkg);
        switch (op) {
            case 1: // install: 0 done
                if (plugins == null) {
                    mPlugins.put(gamePkg, plugins = new LinkedHashMap<String, Boolean>());
                }
                plugins.put(pluginPath, true);
                return 0;
            case 2: // delete: 0 done, -1 not installed
                return plugins != null && plugins.remove(pluginPath) != null ? 0 : -1;
            default: // 3 enable, 4 disable
                if (plugins == null || !plugins.containsKey(pluginPath)) {
                    return false;
                }
                plugins.put(pluginPath, op == 3);
                return true;
        }
    }

    private void backup(String pkg, String backupPath) {
        copyTree(dataDir(pkg), new File(backupPath, pkg));
    }

    private void restore(String pkg, String backupPath) {
        clear(dataDir(pkg));
        copyTree(new File(backupPath, pkg), dataDir(pkg));
    }

    private static void clear(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
                child.delete();
            }
        }
    }

    private static void copyTree(File from, File to) {
        try {
            if (from.isDirectory()) {
                to.mkdirs();
                for (String name : from.list()) {
                    copyTree(new File(from, name), new File(to, name));
                }
            } else if (from.isFile()) {
                to.getParentFile().mkdirs();
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
