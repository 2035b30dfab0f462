/*
 * Returns fixed build constants through both static and instance getters, and keeps per-type
 * update records in the platform preference file. setCurrentVersion stores a package's version and
 * MD5 under keys built from its type, and getCurrentVersion reads the version back.
 * isCheckedDownload rehashes a file and compares it with the stored MD5. The singleton's instance
 * methods read the context given to setContext, so setContext must be called before them.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * The SDK's build facts (the versions and channel built into it) and the versions of the update
 * packages that LBDJThread downloaded.
 */
public class GameUtilBuild {
    /** Update types, as the update server names them. */
    public static final String TYPE_COMP = "comp";
    public static final String TYPE_MAIN = "main";

    private static final int COMP_VERSION = 1;
    private static final int MAIN_VERSION = 1;
    private static final int EXP_VERSION = 1;
    private static final int OTA_VERSION = 1;
    private static final int PLATFORM_TYPE = 1;
    private static final int APK_MAIN_CH = 1;
    private static final int APK_SUB_CH = 0;

    private static final String PREFS = "platform";
    /** The setting that points the SDK's servers at plat.&lt;domain&gt; and game.&lt;domain&gt;. */
    public static final String SPARE_DOMAIN = "spare_domain";

    /**
     * Created without a context; mContext stays null until setContext is called.
     */
    private static GameUtilBuild sInstance;
    private Context mContext;

    public static synchronized GameUtilBuild getIntance() {
        if (sInstance == null) {
            sInstance = new GameUtilBuild();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public int getCompVersion() {
        return COMP_VERSION;
    }

    /**
     * Static overloads ignore the context and return the same constants as the instance getters.
     */
    public static int getCompVersion(Context context) {
        return COMP_VERSION;
    }

    public int getMainVersion() {
        return MAIN_VERSION;
    }

    public int getExpVersion() {
        return EXP_VERSION;
    }

    public static int getOTAVersion(Context context) {
        return OTA_VERSION;
    }

    public static int getPlatformType(Context context) {
        return PLATFORM_TYPE;
    }

    public int getApkMainCh() {
        return APK_MAIN_CH;
    }

    public int getApkSubCh() {
        return APK_SUB_CH;
    }

    public static int getApkMainCh(Context context) {
        return APK_MAIN_CH;
    }

    public static int getApkSubCh(Context context) {
        return APK_SUB_CH;
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process changed
        // it, so records written by one process are seen by another.
        return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    /** Records the version and MD5 of a downloaded and checked update package of the given type. */
    static void setCurrentVersion(Context context, String type, String version, String md5) {
        // Both keys go into one synchronous commit. For type comp the keys are
        // current_comp_version and current_comp_md5.
        prefs(context).edit().putString("current_" + type + "_version", version)
                .putString("current_" + type + "_md5", md5).commit();
    }

    /** Whether the file is still the update package of that type that LBDJThread downloaded and checked. */
    static boolean isCheckedDownload(Context context, String type, File file) {
        // No stored MD5 means no checked download, so this is false before the first
        // setCurrentVersion for that type.
        String md5 = prefs(context).getString("current_" + type + "_md5", null);
        try {
            // The comparison ignores the letter case of the hex digits; any exception while
            // hashing the file gives false.
            return md5 != null && md5.equalsIgnoreCase(LBDJThread.md5Of(file));
        } catch (Exception e) {
            return false;
        }
    }

    private static String getCurrentVersion(Context context, String type) {
        // -1 stands for no recorded version, both when none was stored and when the context is
        // null.
        return context == null ? "-1" : prefs(context).getString("current_" + type + "_version", "-1");
    }

    public static String getCurrentCompVersion(Context context) {
        return getCurrentVersion(context, TYPE_COMP);
    }

    public String getCurrentCompVersion() {
        return getCurrentVersion(mContext, TYPE_COMP);
    }

    public String getCurrentMainVersion() {
        return getCurrentVersion(mContext, TYPE_MAIN);
    }

    public static String getCurrentMainVersion(Context context) {
        return getCurrentVersion(context, TYPE_MAIN);
    }

    public void saveMainVersionToFile(String version) {
        // Writes into .platformcache under the app's data directory, replacing any earlier
        // content. An IOException is printed and not rethrown, so callers cannot tell that the
        // write failed.
        File file = new File(mContext.getApplicationInfo().dataDir + "/.platformcache/main.version");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(version.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getSpareDomain(Context context) {
        // Null when the setting was never stored or the context is null.
        return context == null ? null : prefs(context).getString(SPARE_DOMAIN, null);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getSDKDataParam() {
        // ANDROID_ID is URL-encoded for use as a parameter value, with null treated as empty.
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            return URLEncoder.encode(id == null ? "" : id, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public String getSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signature counts; a package that reports none gives an empty string.
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // MD5 of that signature's bytes as 32 lower-case hex digits; any exception also gives
            // an empty string.
            return hex(MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }

    /** Lower-case hex of the given bytes. */
    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02x formats a Byte as unsigned, so each byte gives exactly two digits: {0x0a, -1}
            // gives 0aff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static long getFreeSpace(String path) {
        // Free bytes on the partition holding path; 0 when the path does not name one.
        return new File(path).getFreeSpace();
    }
}
