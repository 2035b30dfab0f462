/*
 * Hosts a separately loaded runtime and forwards each public operation to it as a numbered action
 * on one reflected method, sdkAction(int, Object[]). sdkInit must run first. It stores the
 * context, and if the runtime class cannot yet be resolved it unpacks the runtime files into
 * <dataDir>/.platformcache (extractSDK) and asks KXQPApplication to load them. It then keeps the
 * runtime's singleton in mSdk. Most instance methods return a fallback (false, -1, null or
 * nothing) until both mContext and mSdk are set. Static helpers report which runtime files exist,
 * start background update downloads and compute the download directory.
 */
package com.galtenor.kxqp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GameSdk {
	static String TAG = "GameSdk";
	
	/**
	 * Runtime singleton fetched reflectively by sdkInit. While it is null, every forwarding method
	 * skips the reflective call and returns its fallback.
	 */
	private Object mSdk;
	/**
	 * Single instance handed out by getInstance.
	 */
	private static GameSdk sInstance;
	
	/**
	 * Static, so it is shared by every caller of this class. It is set only by sdkInit, and the
	 * getGameStatus(String) overload reads it.
	 */
	private static Context mContext;
	
	/**
	 * Action codes sent as the first argument of the runtime's sdkAction. The numbers are the
	 * protocol with the loaded runtime, so changing one requests a different operation there.
	 */
	private static final int PLAT_ACTION_INIT = 0;
	private static final int PLAT_ACTION_EXIT = 1;
	private static final int PLAT_ACTION_START_APP = 2;
	private static final int PLAT_ACTION_MAKE_APP_CACHE = 3;
	private static final int PLAT_ACTION_CLEAR_APP_DATA = 4;
	private static final int PLAT_ACTION_BACKUP_APP_DATA = 5;
	private static final int PLAT_ACTION_RESTORE_APP_DATA = 6;
	private static final int PLAT_ACTION_CLEAR_APP_DATA_BY_PKG_NAME = 7;
	private static final int PLAT_ACTION_IS_SUPPORTED = 8;
	private static final int PLAT_ACTION_GET_APP_DETAILS = 9;
	private static final int PLAT_ACTION_GET_LOCAL_LIST = 10;
	private static final int PLAT_ACTION_GET_SERVER_LIST = 11;
	private static final int PLAT_ACTION_GET_ALL_LIST = 12;
	private static final int PLAT_ACTION_DOWNLOAD_APP = 13;
	private static final int PLAT_ACTION_STOP_DOWNLOAD = 14;
	private static final int PLAT_ACTION_DOWNLOAD_APP_ICON = 15;
	private static final int PLAT_ACTION_REMOVE_APP = 16;
	private static final int PLAT_ACTION_SET_GAME_URL = 17;
	private static final int PLAT_ACTION_SET_PLAT_URL = 18;
	private static final int PLAT_ACTION_USE_CUSTOM_DOWNLOAD_NOTIFY = 19;
	private static final int PLAT_ACTION_HANDLE_SDK_RECEVER = 20;
	private static final int PLAT_ACTION_IS_ENCRYPTED = 21;
	private static final int PLAT_ACTION_ENCRYPT = 22;
	private static final int PLAT_ACTION_DECRYPT = 23;
	private static final int PLAT_ACTION_ADD_WHITE_LIST = 24;
	private static final int PLAT_ACTION_SET_BACKUP_PATH = 25;
	private static final int PLAT_ACTION_BACKUP = 26;
	private static final int PLAT_ACTION_GET_CACHED_APP_LIST = 27;
	private static final int PLAT_ACTION_RESTORE = 28;
	private static final int PLAT_ACTION_STOP_APP = 29;
	private static final int PLAT_ACTION_STOP_APK = 30;
	private static final int PLAT_ACTION_EXTRACT_APK = 31;
	private static final int PLAT_ACTION_GET_APK_PATH = 32;
	private static final int PLAT_ACTION_IS_APK_RUNNING = 33;
	private static final int PLAT_ACTION_UNINSTALL_APP = 34;
	private static final int PLAT_ACTION_PRE_START = 35;
	private static final int PLAT_ACTION_NET_PROXY = 36;
	private static final int PLAT_ACTION_CLIENT_PROXY = 37;
	private static final int PLAT_ACTION_PKG_PLUGIN = 38;
	private static final int PLAT_ACTION_SET_GMS = 39;

	/**
	 * Sub-codes sent as the first element of the argument array together with
	 * PLAT_ACTION_PKG_PLUGIN, selecting install, delete, enable or disable.
	 */
	private static final int PKG_PLUGIN_INST = 0x01;
	private static final int PKG_PLUGIN_DEL = 0x02;
	private static final int PKG_PLUGIN_ENABLE = 0x03;
	private static final int PKG_PLUGIN_DISABLE = 0x04;
	
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private GameSdk() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static GameSdk getInstance() {
		if (sInstance == null) {
			sInstance = new GameSdk();
		}
		
		return sInstance;
	}
	
	/**
	 * Makes sure the platform file, main.jar and libkxqpplatform.so are present. First it deletes
	 * a top-level file whose stored version is older than the util's or whose length is zero. Next
	 * it unpacks newer downloaded zips into tmp/vm and tmp/main. Last it copies any still-missing
	 * top-level file from the app's assets and records that version in the "platform" preferences.
	 * Runs from sdkInit before loadPlatform, inside its try, so an exception here skips
	 * loadPlatform.
	 */
	private void extractSDK(Context context) {
		Log.d(TAG, "enter");
		String pkgName = context.getPackageName();
		// Downloaded zips are looked for under cachePath + "apk/". cachePath is the data dir, or
		// "<external storage>/.<package>/" when external storage is mounted. For example, package
		// com.a.b gives <external>/.com.a.b/apk/vm.zip.
		String cachePath = context.getApplicationInfo().dataDir + "/";
		
        if(Environment. getExternalStorageState().equals(Environment. MEDIA_MOUNTED)){
        	cachePath = Environment. getExternalStorageDirectory().toString(); 
        	
        	cachePath += ("/."+pkgName+"/");
        }
		// Working directory for the runtime files. tmp/vm and tmp/main below live inside it.
		String platCachePath = context.getApplicationInfo().dataDir + File.separatorChar + ".platformcache";
		
		File platCacheFile = new File(platCachePath);
		if (!platCacheFile.exists()) {
			new File(platCachePath).mkdirs();
		}

		// 不要删除
		GameUtilBuild util = GameUtilBuild.getIntance();
		// The shared util gets the context before its context-free version calls further down.
		util.setContext(context);

		String infoFullPath = platCachePath + File.separatorChar + KXQPApplication.platformFileName;

		// MODE_MULTI_PROCESS only exists from API 11, so older devices fall back to MODE_PRIVATE.
		// Every method here opens the same "platform" file with these same flags.
		SharedPreferences sp = context.getSharedPreferences("platform",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);
		// A default of "-1" means no version is stored yet, so any real version compares as newer
		// and the file is refreshed. A non-numeric stored value makes parseInt throw.
		String version = sp.getString("version", "-1");
		String mainVersionText = sp.getString("main_version", "-1");

		// Version of the downloaded runtime, used below to decide whether the zip in the download
		// directory is newer than the bundled one.
		int curCompVersion = Integer.parseInt(GameUtilBuild
				.getCurrentCompVersion(context));

		// File.length returns 0 for a missing file as well, so a missing or empty file also takes
		// this branch; the delete is guarded by exists. Example: stored version "3" and comp
		// version 4 gives 3 < 4, so the file is deleted and then recopied from assets further
		// down.
		if (Integer.parseInt(version) < GameUtilBuild.getCompVersion(context)
				|| (new File(infoFullPath).length() <= 0l)) {
			File filePlatform = new File(infoFullPath);
			if (filePlatform.exists()) {
				filePlatform.delete();
			}
		}

		int curMainVersion = Integer.parseInt(util.getCurrentMainVersion());

		// The same rule for main.jar, using the "main_version" preference and the util's main
		// version.
		if (Integer.parseInt(mainVersionText) < util.getMainVersion()
				|| (new File(platCachePath + File.separatorChar + "main.jar")
						.length() <= 0l)) {
			File fileMain = new File(platCachePath + File.separatorChar
					+ "main.jar");
			if (fileMain.exists()) {
				fileMain.delete();
			}
		}

		// 当前vm版本较新时，从下载目录解压vm.zip
		if (util.getCompVersion() < curCompVersion) {

			// Staging directory for the unpacked vm.zip. It is created if absent or if a plain
			// file holds that name.
			String dstPath = context.getApplicationInfo().dataDir
					+ "/.platformcache/tmp/vm";
			File tmpDir = new File(dstPath);
			if (!(tmpDir.exists() && tmpDir.isDirectory())) {
				tmpDir.mkdirs();
			}
			// An already staged platform file means this zip was unpacked before, so it is not
			// unpacked again.
			if (!new File(dstPath + "/" + KXQPApplication.platformFileName).exists()) {
				// A finished vm.zip is preferred. Otherwise the partially named ".dload" file is
				// tried, and either one is used only if isCheckedDownload accepts it for
				// TYPE_COMP.
				File zip = new File(cachePath +"apk/vm.zip");
				if (!zip.exists()) {
					zip = new File(cachePath +"apk/vm.zip.dload");
				}
				if (zip.exists() && GameUtilBuild.isCheckedDownload(context, GameUtilBuild.TYPE_COMP, zip)) {
					// Removes stale plain files from the staging directory before unpacking.
					// Directories and .dex/.odex files are kept.
					for (File file : tmpDir.listFiles()) {
						String name = file.getAbsolutePath();
						File dstFile = new File(name);
						if (dstFile.exists()
								&& (!dstFile.isDirectory())
								&& (!(name.endsWith(".dex") || name
										.endsWith(".odex")))) {
							dstFile.delete();
						}
					}
					try {
						// Trailing slash is required because the file names below are appended
						// directly to this path.
						dstPath = context.getApplicationInfo().dataDir
								+ "/.platformcache/tmp/vm/";
						unZipFile(zip, dstPath);
						// Runtime.exec only starts the chmod process and does not wait for it; 755
						// makes the staged files executable and readable by all.
						String command = "chmod 755 " + dstPath
								+ KXQPApplication.platformFileName;
						Runtime runtime = Runtime.getRuntime();
						if (new File(dstPath + KXQPApplication.platformFileName).exists()) {
							runtime.exec(command);
						}

						command = "chmod 755 " + dstPath
								+ "libkxqpplatform.so";
						if (new File(dstPath + "libkxqpplatform.so").exists()) {
							runtime.exec(command);
						}
						
						// The unpacked native library is copied up to .platformcache itself. Any
						// older copy is removed first so copyFile writes a fresh file.
						String platformSoPath = dstPath + "libkxqpplatform.so";
						File platformSoTmpFile = new File(platformSoPath);
						if(platformSoTmpFile.exists()){
							String dstPlatformSoPath = context.getApplicationInfo().dataDir
									+ "/.platformcache/libkxqpplatform.so";
							File dstPlatformSoFile = new File(dstPlatformSoPath);
							if(dstPlatformSoFile.exists()){
								dstPlatformSoFile.delete();
							}
							copyFile(platformSoTmpFile,dstPlatformSoFile);
						}
						
						command = "chmod 755 " + context.getApplicationInfo().dataDir
								+ "/.platformcache/libkxqpplatform.so";
						if (new File(context.getApplicationInfo().dataDir
								+ "/.platformcache/libkxqpplatform.so")
								.exists()) {
							runtime.exec(command);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// 当前main版本较新时，从下载目录解压main.zip
		if (util.getMainVersion() < curMainVersion) {
			// Same flow as the vm step, for main.zip into tmp/main. An existing tmp/main/main.jar
			// marks it as already unpacked, and the zip must pass isCheckedDownload for TYPE_MAIN.
			String dstPath = context.getApplicationInfo().dataDir
					+ "/.platformcache/tmp/main";
			File tmpDir = new File(dstPath);
			if (!(tmpDir.exists() && tmpDir.isDirectory())) {
				tmpDir.mkdirs();
			}
			File mainJar = new File(dstPath + "/main.jar");
			boolean mainExist = mainJar.exists();
			Log.d(TAG, "extractSDK main exist= " + mainExist);
			if (!mainExist) {
				File zip = new File(cachePath +"apk/main.zip");
				if (!zip.exists()) {
					zip = new File(cachePath +"apk/main.zip.dload");
				}
				if (zip.exists() && GameUtilBuild.isCheckedDownload(context, GameUtilBuild.TYPE_MAIN, zip)) {
					// Clears old plain files except .dex/.odex, exactly as for tmp/vm.
					for (File file : tmpDir.listFiles()) {
						String name = file.getAbsolutePath();
						File dstFile = new File(name);
						Log.d(TAG, "delete main dstName= " + name);
						if (dstFile.exists()
								&& (!dstFile.isDirectory())
								&& (!(name.endsWith(".dex") || name
										.endsWith(".odex")))) {
							dstFile.delete();
						}
					}
					try {
						dstPath = context.getApplicationInfo().dataDir
								+ "/.platformcache/tmp/main";
						// unZipFile would add the separator itself; it is passed here explicitly.
						unZipFile(zip, dstPath + "/");

						String command = "chmod 755 " + dstPath + "/main.jar";
						Runtime runtime = Runtime.getRuntime();
						Log.d(TAG,
								"after unzip main exists = "
										+ new File(dstPath + "/main.jar")
												.exists());
						if (new File(dstPath + "/main.jar").exists()) {
							runtime.exec(command);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// assets复制到虚拟云存在文件中
		if (!new File(infoFullPath).exists()) {
			// Copies the bundled asset in 1 KB chunks. The asset stream is opened first, so a
			// missing asset throws before the output file is created and no empty file is left
			// behind.
			int bufferSize = 1024;
			try (InputStream infoStream = context.getAssets().open(
						KXQPApplication.platformFileName);
					OutputStream os = new FileOutputStream(infoFullPath)) {
				byte[] buffer = new byte[bufferSize];
				int len = infoStream.read(buffer);
				// InputStream.read returns -1 at end of stream; with a non-empty buffer it never
				// returns 0, so the loop ends only at end of stream.
				while (len > 0) {
					os.write(buffer, 0, len);
					len = infoStream.read(buffer);
				}
				os.flush();
				String command = "chmod 755 " + infoFullPath;
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);

				SharedPreferences.Editor editor = sp.edit();
				// The comp version is recorded only after the copy succeeded. A later call
				// therefore compares against the version actually written.
				editor.putString("version", String.valueOf(util
						.getCompVersion()));
				editor.commit();
			} catch (IOException e) {
				// Reached when the asset is absent or a write fails. The preference is left
				// unchanged.
				Log.d(TAG, "assets platform not exists");
			}
		}

		// Same copy for main.jar. On success it records "main_version" in the preferences and also
		// passes it to saveMainVersionToFile.
		String infoFullPathMain = platCachePath + File.separatorChar
				+ "main.jar";
		if (!new File(infoFullPathMain).exists()) {
			int bufferSize = 1024;
			try (InputStream infoStream = context.getAssets().open(
						"main.jar");
					OutputStream os = new FileOutputStream(infoFullPathMain)) {
				byte[] buffer = new byte[bufferSize];
				int len = infoStream.read(buffer);
				while (len > 0) {
					os.write(buffer, 0, len);
					len = infoStream.read(buffer);
				}
				os.flush();
				String command = "chmod 755 " + infoFullPathMain;
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);

				SharedPreferences.Editor editor = sp.edit();
				editor.putString("main_version", String.valueOf(util
						.getMainVersion()));
				editor.commit();

				// 将main版本信息保存到文件中
				util.saveMainVersionToFile(String.valueOf(util
						.getMainVersion()));
			} catch (IOException e) {
				Log.d(TAG, "assets main not exists");
			}
		}

		Log.d(TAG, "exit");
	}
	
	/**
	 * Returns the text after the last '/', or the whole string when there is none (lastIndexOf
	 * gives -1, plus 1 is 0). Example: "a/b/game.apk" gives "game.apk". A null url throws.
	 */
	static String getApkName(final String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}
	
	/**
	 * Builds AppDetails from one map returned by the runtime's list actions. Keys must match
	 * exactly, including "downloadProress". Int, long and boolean fields are unboxed, so a missing
	 * key throws NullPointerException and a differently boxed value throws ClassCastException. The
	 * list methods catch either and return the entries converted so far.
	 */
	private AppDetails getAppDetailsFromMap(Map appMap) {
		int type = (Integer) appMap.get("type");
        String gameId = (String)appMap.get("gameId");
        String gameLib = (String)appMap.get("gameLib");
        String gameName = (String)appMap.get("gameName");
        String url = (String)appMap.get("url");
    	int gameType = (Integer)appMap.get("gameType");
    	int nettype = (Integer)appMap.get("nettype");
        String savePath = (String)appMap.get("savePath");
        // The value must be boxed as Long; an Integer here throws ClassCastException.
        long size = (Long)appMap.get("size");
        String version = (String)appMap.get("version");
        String level = (String)appMap.get("level");
        String forceUpdate = (String)appMap.get("forceUpdate");
        String icon = (String)appMap.get("icon");
    	int cid = (Integer)appMap.get("cid");
        String cfgPath = (String)appMap.get("cfgPath");
        int downloadType = (Integer)appMap.get("downloadType");
		boolean patch = (Boolean)appMap.get("patch");
        String omd5 = (String)appMap.get("omd5");
        String nmd5 = (String)appMap.get("nmd5");
        String dmd5 = (String)appMap.get("dmd5");

        boolean autodl = (Boolean)appMap.get("autodl");
        String notifyTitle = (String)appMap.get("notifyTitle");
        String notifyMsg = (String)appMap.get("notifyMsg");
        
        int flag = (Integer)appMap.get("flag");
        
        int downloadStatus = (Integer) appMap.get("downloadStatus");
        int downloadProress = (Integer) appMap.get("downloadProress");
        
        int sortId = (Integer) appMap.get("sortId");
        int gameTime = (Integer) appMap.get("gameTime");
        
        // The constructor takes most fields. type, downloadType, download status, progress, sortId
        // and gameTime are assigned directly afterwards.
        AppDetails details = new AppDetails(gameId, gameLib, gameName, url, gameType, nettype, savePath, cfgPath, 
        									size, version, level, forceUpdate, icon, cid, patch, omd5, nmd5, dmd5, autodl, flag, notifyTitle, notifyMsg);
        details.type = type;
        details.downloadType = downloadType;
        details.downloadStatus = downloadStatus;
        details.downloadProress = downloadProress;
        
        details.sortId = sortId;
        details.gameTime = gameTime;
        
        return details;
	}
	
	/**
	 * Chooses where update downloads are saved. Shifting the reported free space right by 20
	 * divides it by 2^20, so with a byte count the external directory is used above 20 MiB. For
	 * example, 26214400 >> 20 = 25 > 20 gives "<external>/.<package>/apk"; otherwise
	 * "<dataDir>/apk" is used.
	 */
	static String getDownLoadApkPath(Context context) {
		String downLoadPath = "";
		String applicationDir;
		applicationDir = GameUtilBuild.getExternalStorageDirectory();
		if(GameUtilBuild.getFreeSpace(applicationDir) >>20 > 20){
			downLoadPath = new StringBuffer(applicationDir).append(File.separator).append(".").append(context.getPackageName()).append(File.separator).append("apk").toString();
		}else {
			applicationDir = context.getApplicationInfo().dataDir;
			downLoadPath = new StringBuffer(applicationDir).append(File.separator).append("apk").toString();
		}
		return downLoadPath;
	}
	
	/**
	 * Reads the first line of /proc/<pid>/cmdline, which holds the process's command name
	 * (NUL-terminated, so trailing NULs may be included). Returns null when the file cannot be
	 * read, for example because the process has exited.
	 */
	private String getProcessNameByPid(int pid) {
		String cmdline = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream("/proc/"+pid+"/cmdline")));
			cmdline = reader.readLine();
		} catch (Exception e) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {

				}
			}
		}
		return cmdline;
	}
	
	/**
	 * Pattern shared by every forwarding method. It resolves the runtime class through
	 * KXQPApplication.platformClassLoader without initializing it, makes the non-public sdkAction
	 * accessible, and invokes it on mSdk with an action code and an argument array. Any exception,
	 * including a null result that cannot be unboxed, is printed and the fallback is returned.
	 * Here both strings are sent with PLAT_ACTION_NET_PROXY.
	 */
	private boolean setNetProxyConfigFile(String cfgFile, String wlist) {
		if (mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { cfgFile, wlist };
				return (Boolean) method.invoke(mSdk, PLAT_ACTION_NET_PROXY, args);
	        } catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Sends the state as the only argument of PLAT_ACTION_SET_GMS. Returns false before init or on
	 * any failure.
	 */
	private boolean setGmsState(int state) {
		if (mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { state };
				return (Boolean) method.invoke(mSdk, PLAT_ACTION_SET_GMS, args);
	        } catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}

	/**
	 * True only when both the platform file and main.jar are in .platformcache, or both are staged
	 * under tmp/vm and tmp/main. A mix, such as the platform file at the top level with main.jar
	 * only in tmp/main, gives false.
	 */
	public static boolean sdkExists(Context context) {
		boolean retval = false;

		if (context != null) {
			String session_dir = context.getApplicationInfo().dataDir + "/.platformcache/";

			if ((new File(session_dir + KXQPApplication.platformFileName).exists())
					&& (new File(session_dir + "main.jar").exists())) {
				retval = true;
			} else if ((new File(session_dir + "tmp/vm/" + KXQPApplication.platformFileName).exists())
					&& (new File(session_dir + "tmp/main/main.jar").exists())) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * True when main.jar exists either at the top level of .platformcache or staged in tmp/main. A
	 * null context gives false.
	 */
	public static boolean mainExists(Context context) {
		boolean retval = false;

		if (context != null) {
			String session_dir = context.getApplicationInfo().dataDir + "/.platformcache/";

			if (new File(session_dir + "main.jar").exists()) {
				retval = true;
			} else if (new File(session_dir + "tmp/main/main.jar").exists()) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * Same check as mainExists, for the platform file at the top level or in tmp/vm.
	 */
	public static boolean vmExists(Context context) {
		boolean retval = false;

		if (context != null) {
			String session_dir = context.getApplicationInfo().dataDir + "/.platformcache/";

			if (new File(session_dir + KXQPApplication.platformFileName).exists()) {
				retval = true;
			} else if (new File(session_dir + "tmp/vm/" + KXQPApplication.platformFileName).exists()) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * True when neither current version string from the util is "-1", the value extractSDK also
	 * treats as no version. A null context gives false.
	 */
	public static boolean sdkReady(Context context) {
		boolean retval = false;

		if (context != null) {
			if (!GameUtilBuild.getIntance().getCurrentCompVersion(context).equals("-1")
					&& !GameUtilBuild.getIntance().getCurrentMainVersion(context).equals("-1")) {
				retval = true;
			}
		}

		return retval;
	}

    /**
     * Checks for updates on a new background thread so the caller is never blocked by network
     * access. For each returned entry whose updateFlag is not "0", it starts an LBDJThread with
     * the file name taken from the URL and the directory from getDownLoadApkPath. Returns
     * immediately; a null context does nothing.
     */
    public static void downloadSdk(final Context context) {
        if (context != null) {
            new Thread() {
                // Captured as a field so run() uses the context given to downloadSdk.
                final Context appContext = context;
                @Override
                public final void run() {
                    SdkManager sdkMgr = SdkManager.getInstance();
                    sdkMgr.context = appContext;

                    GameUtilBuild util = GameUtilBuild.getIntance();
                    // The util's context is set only when none is present, so one set earlier by
                    // extractSDK is kept.
                    if(util.getContext()==null){
                        util.setContext(appContext);
                    }

                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3*1000);//设置请求超时3秒
                    // Read timeout of 3 seconds, alongside the 3-second connect timeout above.
                    HttpConnectionParams.setSoTimeout(httpParams, 3*1000);

                    java.util.List<OTAUpdateDetails> updateInfoList = sdkMgr.queryUpdateInfo(httpParams);
                    Log.d(TAG, "check size:" + updateInfoList.size());
                    for (OTAUpdateDetails updateInfo : updateInfoList) {
                        // Null entries and entries flagged "0" are skipped; each remaining entry
                        // gets its own download thread.
                        if (updateInfo != null && !updateInfo.updateFlag.equals("0")) {
                            Log.d(TAG, "check update updateInfo.type:" + updateInfo.type);
                            String realName = getApkName(updateInfo.url);
                            LBDJThread down = new LBDJThread(appContext, updateInfo.url, realName
                                    , getDownLoadApkPath(appContext), updateInfo.size, updateInfo.type, updateInfo.md5, updateInfo.version, updateInfo.updateFlag);
                            down.start();
                        }
                    }
                }
            }.start();
        }
    }

	/**
	 * Passes null as the config file, so only the config string reaches PLAT_ACTION_NET_PROXY.
	 */
	public boolean setVMProxy(String config) {
		return setNetProxyConfigFile(null, config);
	}
	
	/**
	 * Returns the runtime's Integer result, or -1 before init or on any failure.
	 */
	public int setClientProxy(String url) {
		if (mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { url };
				return (Integer) method.invoke(mSdk, PLAT_ACTION_CLIENT_PROXY, args);
	        } catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return -1;
	}
	
	/**
	 * Removes every preference key containing "_third_started", the suffix getGameStatus reads per
	 * package. All removals go into one editor and are saved with a single commit. A null context
	 * does nothing.
	 */
	public void clearGameStatus(Context context) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("platform", Build.VERSION.SDK_INT<11 ? Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
	        
	        Set<String> keyset = sp.getAll().keySet();
	        SharedPreferences.Editor mEditor = sp.edit();
	        for(String key:keyset) {
	        	if (key.contains("_third_started")) {
	        		mEditor.remove(key);
	        	}
	        }
	        mEditor.commit();
		}
	}
	
	/**
	 * Returns 0 for a null or empty package name or a null context, 1 when a matching plugin
	 * process with a running service is found, and 2 otherwise.
	 */
	public int getGameStatus(Context context, String packageName) {
		if (packageName != null && packageName.length() != 0
				 && context != null) {
			SharedPreferences sp = context.getSharedPreferences("platform", 
					Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			int appst = sp.getInt(packageName + "_third_started", 0);
			
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
			List<ActivityManager.RunningAppProcessInfo> list =  am.getRunningAppProcesses(); 

			boolean running = false;
			for(ActivityManager.RunningAppProcessInfo app:list) { 
				// A process qualifies when its name contains "<host package>:platform.gameplugin"
				// and has at most one character after it. For host com.h,
				// "com.h:platform.gameplugin3" passes the length test but
				// "com.h:platform.gameplugin12" does not.
				int index =  app.processName.lastIndexOf(context.getPackageName()+":platform.gameplugin");
				if (index >= 0 && app.processName.length() <= index 
						+ (context.getPackageName()+":platform.gameplugin").length()+1) {
					// The command line of the qualifying process must contain the requested
					// package name. Only then are its services checked.
					String localPkg = getProcessNameByPid(app.pid);
					if ((localPkg != null && localPkg.contains(packageName))) {
						// Looks at up to 300 running services. The process counts as running if
						// any service shares its pid.
						List<ActivityManager.RunningServiceInfo> servcieList = am.getRunningServices(300);
						for (ActivityManager.RunningServiceInfo si:servcieList) {
							if (si.pid == app.pid) {
								running = true;
							}
						}
					}
					
					if (!running) {
						Log.d(TAG, "no running service: " + packageName + ", pkgPName = " + localPkg);
					}
					// Stops at the first running match; otherwise later candidate processes are
					// checked.
					if (running) {
						break;
					}
				}
			  
			}
			return (running ? 1 : 2);
		}
	    
		return 0;
	}
	
	/**
	 * Uses the context stored by sdkInit, so it returns 0 before sdkInit has run.
	 */
	public int getGameStatus(String packageName) {
		return getGameStatus(mContext, packageName);
	}

	/**
	 * Sends PKG_PLUGIN_INST with the game package and plugin path. The plugin file must exist
	 * locally. Returns the runtime's Integer, or -1 when a check fails or the call throws.
	 */
	public int installPkgPlugin(String gamePkg, String pluginPath) {
		if (gamePkg != null && gamePkg.length() != 0
				 && pluginPath != null && pluginPath.length() != 0 
				 && new File(pluginPath).exists() && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { PKG_PLUGIN_INST, gamePkg, pluginPath };
		        return (Integer) method.invoke(mSdk, PLAT_ACTION_PKG_PLUGIN, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Like installPkgPlugin but with PKG_PLUGIN_DEL, and without requiring the plugin file to
	 * exist.
	 */
	public int deletePkgPlugin(String gamePkg, String pluginPath) {
		if (gamePkg != null && gamePkg.length() != 0 && pluginPath != null 
			&& pluginPath.length() != 0 && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { PKG_PLUGIN_DEL, gamePkg, pluginPath };
		        return (Integer) method.invoke(mSdk, PLAT_ACTION_PKG_PLUGIN, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Sends PKG_PLUGIN_ENABLE. This action's result is read as a Boolean, unlike install and
	 * delete, which return an Integer.
	 */
	public boolean enablePkgPlugin(String gamePkg, String pluginPath) {
		if (gamePkg != null && gamePkg.length() != 0 && pluginPath != null 
				&& pluginPath.length() != 0 && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { PKG_PLUGIN_ENABLE, gamePkg, pluginPath };
		        return (Boolean) method.invoke(mSdk, PLAT_ACTION_PKG_PLUGIN, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Sends PKG_PLUGIN_DISABLE. Returns false on failed checks or any exception.
	 */
	public boolean disablePkgPlugin(String gamePkg, String pluginPath) {
		if (gamePkg != null && gamePkg.length() != 0 && pluginPath != null 
				&& pluginPath.length() != 0 && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { PKG_PLUGIN_DISABLE, gamePkg, pluginPath };
		        return (Boolean) method.invoke(mSdk, PLAT_ACTION_PKG_PLUGIN, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * A null path or an uninitialized SDK does nothing. The runtime's result is ignored.
	 */
	public void setBackupPath(String savePath) {
		if (savePath != null && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { savePath };
	        	method.invoke(mSdk, PLAT_ACTION_SET_BACKUP_PATH, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Level and force are boxed into the argument array in that order after the package name.
	 */
	public void backup(String gamePkg, int level, boolean force) {
		if (gamePkg != null && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				
				Object[] args = { gamePkg, new Integer(level), new Boolean(force) };
	        	method.invoke(mSdk, PLAT_ACTION_BACKUP, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the package and boxed level with PLAT_ACTION_RESTORE; the result is ignored.
	 */
	public void restore(String gamePkg, int level) {
		if (gamePkg != null && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { gamePkg, new Integer(level) };
	        	method.invoke(mSdk, PLAT_ACTION_RESTORE, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Probes whether the runtime class already resolves through platformClassLoader;
	 * initialize=false avoids running its static code. If it does not resolve, it gets
	 * KXQPApplication's instance reflectively, runs extractSDK, then calls loadPlatform(0). The
	 * order ensures the files exist before loading. In both cases it then stores the runtime's
	 * getInstance() in mSdk and sends PLAT_ACTION_INIT with the context. If loading failed, the
	 * final lookup throws and mSdk keeps its previous value.
	 */
	public void sdkInit(Context context) {
		if (context != null) {
			mContext = context;
			boolean platformLoaded = false;
			
			try {
				Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, KXQPApplication.platformClassLoader);
				platformLoaded = true;
			} catch (Exception e1) {
			}
			
				try {
					if (!platformLoaded) {
						// KXQPApplication is resolved through the application's own class loader,
						// and its static getInstance is invoked with a null receiver.
						Class<?> qcls = Class.forName("com.galtenor.kxqp.KXQPApplication", false, mContext.getApplicationContext().getClassLoader());
						if(qcls != null) {
							Method mtd = qcls.getDeclaredMethod("getInstance");
							mtd.setAccessible(true);
							Object instance = mtd.invoke(null);
							
							extractSDK(context);
							
							mtd = qcls.getDeclaredMethod("loadPlatform", int.class);
							mtd.setAccessible(true);
							mtd.invoke(instance, 0);
						}
					}
				} catch (Exception eq) {
					Log.d(TAG, "exception");
					eq.printStackTrace();
				}
			
			try {
				// Runs even when the loading block above failed, so any exception there surfaces
				// here and is only printed.
				Class<?> platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", false, KXQPApplication.platformClassLoader);
				Method method = platSdkClass.getDeclaredMethod("getInstance");
				method.setAccessible(true);
				mSdk = method.invoke(null);
				
				method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { mContext };
	        	method.invoke(mSdk, PLAT_ACTION_INIT, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same sequence as sdkInit(Context), except that PLAT_ACTION_INIT receives the host package
	 * name after the context.
	 */
	public void sdkInit(Context context, String hostPkg) {
		if (context != null) {
			mContext = context;
			boolean platformLoaded = false;
			
			try {
				Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, KXQPApplication.platformClassLoader);
				platformLoaded = true;
			} catch (Exception e1) {
			}
			
				try {
					if (!platformLoaded) {
						Class<?> qcls = Class.forName("com.galtenor.kxqp.KXQPApplication", false, mContext.getApplicationContext().getClassLoader());
						if(qcls != null) {
							Method mtd = qcls.getDeclaredMethod("getInstance");
							mtd.setAccessible(true);
							Object instance = mtd.invoke(null);
							
							extractSDK(context);
							
							mtd = qcls.getDeclaredMethod("loadPlatform", int.class);
							mtd.setAccessible(true);
							mtd.invoke(instance, 0);
						}
					}
				} catch (Exception eq) {
					Log.d(TAG, "exception");
					eq.printStackTrace();
				}
			
			try {
				Class<?> platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", false, KXQPApplication.platformClassLoader);
				Method method = platSdkClass.getDeclaredMethod("getInstance");
				method.setAccessible(true);
				mSdk = method.invoke(null);
				
				method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				
				Object[] args = { mContext, hostPkg };
	        	method.invoke(mSdk, PLAT_ACTION_INIT, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passing null as the varargs element means sdkAction receives a null argument array for
	 * PLAT_ACTION_EXIT.
	 */
	public void sdkExit() {
		if (mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				
	        	method.invoke(mSdk, PLAT_ACTION_EXIT, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The APK path must be a non-empty existing file. The intent is forwarded as given and may be
	 * null, as startApp sends.
	 */
	public boolean startActivity(String apkPath, Intent intent) {
        if (apkPath != null && apkPath.length() != 0 && new File(apkPath).exists() 
        		&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { apkPath, intent };
	        	return (Boolean) method.invoke(mSdk, PLAT_ACTION_START_APP, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return false;
	}
	
	public boolean startApp(String apkPath) {
		return startActivity(apkPath, null);
	}
	
	/**
	 * No argument check here. A null package name is forwarded to the runtime.
	 */
	public void stopApp(String packageName) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { packageName };
	        	method.invoke(mSdk, PLAT_ACTION_STOP_APP, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Unlike most methods, this resolves the runtime class through the application context's class
	 * loader. If that loader cannot see the class, the exception is printed and false is returned.
	 */
	public boolean preStart(String apkPath) {
		if (apkPath != null && apkPath.length() != 0 && new File(apkPath).exists() 
        		&& mContext != null && mSdk != null) {
    		try {
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, mContext.getApplicationContext().getClassLoader());
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { apkPath };
	        	return (Boolean) method.invoke(mSdk, PLAT_ACTION_PRE_START, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
		return false;
	}
	
	/**
	 * Forwards only the package name with PLAT_ACTION_DOWNLOAD_APP; returns false before init or
	 * on failure.
	 */
	public boolean downloadApp(String packageName) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { packageName };
	        	return (Boolean) method.invoke(mSdk, PLAT_ACTION_DOWNLOAD_APP, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return false;
	}
	
	/**
	 * Flattens the details into a map for PLAT_ACTION_DOWNLOAD_APP, with primitives autoboxed. The
	 * keys match those getAppDetailsFromMap reads, but icon, downloadStatus, downloadProress,
	 * sortId and gameTime are not sent. A null details argument throws inside the try and yields
	 * false.
	 */
	public boolean downloadApp(AppDetails details) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				
				Map map = new HashMap();
				map.put("type", details.type);
				map.put("gameId", details.gameId);
				map.put("gameLib", details.gameLib);
				map.put("gameName", details.gameName);
				map.put("url", details.url);
				map.put("gameType", details.gameType);
				map.put("nettype", details.nettype); 
				map.put("savePath", details.savePath);
				map.put("size", details.size);
				map.put("version", details.version);
				map.put("level", details.level);
				map.put("forceUpdate", details.forceUpdate);
				map.put("cid", details.cid);
				map.put("cfgPath", details.cfgPath);
				map.put("downloadType", details.downloadType);
				map.put("patch", details.patch);
				map.put("omd5", details.omd5);
				map.put("nmd5", details.nmd5);
				map.put("dmd5", details.dmd5);
				map.put("autodl", details.autodl);
				map.put("notifyTitle", details.notifyTitle);
				map.put("notifyMsg", details.notifyMsg);
				map.put("flag", details.flag);

		      	Object[] args = { map };
	        	return (Boolean) method.invoke(mSdk, PLAT_ACTION_DOWNLOAD_APP, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return false;
	}
	
	/**
	 * The package name is forwarded as-is with PLAT_ACTION_STOP_DOWNLOAD. The runtime's result is
	 * ignored.
	 */
	public void stopDownloadingApp(String packageName) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { packageName };
	        	method.invoke(mSdk, PLAT_ACTION_STOP_DOWNLOAD, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Returns the runtime's Boolean for PLAT_ACTION_DOWNLOAD_APP_ICON, or false before init or on
	 * failure.
	 */
	public boolean downloadAppIcon(String iconUrl) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { iconUrl };
	        	return (Boolean) method.invoke(mSdk, PLAT_ACTION_DOWNLOAD_APP_ICON, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return false;
	}
	
	/**
	 * Forwards the package name with PLAT_ACTION_REMOVE_APP, with no argument check.
	 */
	public void removeApp(String packageName) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { packageName };
	        	method.invoke(mSdk, PLAT_ACTION_REMOVE_APP, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Like preStart, this resolves the runtime class through the application context's class
	 * loader rather than platformClassLoader.
	 */
	public void uninstallApp(String packageName) {
		if (mContext != null && mSdk != null) {
    		try {
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, mContext.getApplicationContext().getClassLoader());
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { packageName };
	        	method.invoke(mSdk, PLAT_ACTION_UNINSTALL_APP, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * The URL is forwarded unchecked with PLAT_ACTION_SET_PLAT_URL.
	 */
	public void setPlatformUrl(final String url) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { url };
	        	method.invoke(mSdk, PLAT_ACTION_SET_PLAT_URL, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * The URL is forwarded unchecked with PLAT_ACTION_SET_GAME_URL.
	 */
	public void setGameUrl(final String url) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { url };
	        	method.invoke(mSdk, PLAT_ACTION_SET_GAME_URL, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * The flag is boxed explicitly as the only argument.
	 */
	public void useCustomizedDownloadNotify(boolean boolParam) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { new Boolean(boolParam) };
	        	method.invoke(mSdk, PLAT_ACTION_USE_CUSTOM_DOWNLOAD_NOTIFY, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * The argument must be a path to an existing file, not just a package name, because it is
	 * checked with File.exists. Returns false otherwise.
	 */
	public boolean isEncrypted(String gamePkg) {
		if (gamePkg != null && gamePkg.length() != 0 && new File(gamePkg).exists() 
        		&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { gamePkg };
	        	return (Boolean) method.invoke(mSdk, PLAT_ACTION_IS_ENCRYPTED, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
		return false;
	}
	
	/**
	 * Same file-existence precondition as isEncrypted. Nothing is returned, so a failed call is
	 * visible only in the log.
	 */
	public void encrypt(String gamePkg) {
		if (gamePkg != null && gamePkg.length() != 0 && new File(gamePkg).exists() 
        		&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { gamePkg };
	        	method.invoke(mSdk, PLAT_ACTION_ENCRYPT, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Same precondition and forwarding as encrypt, with PLAT_ACTION_DECRYPT.
	 */
	public void decrypt(String gamePkg) {
		if (gamePkg != null && gamePkg.length() != 0 && new File(gamePkg).exists() 
        		&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { gamePkg };
	        	method.invoke(mSdk, PLAT_ACTION_DECRYPT, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Once the runtime is loaded, returns its PLAT_ACTION_IS_SUPPORTED answer for an existing APK
	 * file. If the context is set but mSdk is still null, it always returns false. In that case,
	 * when .platformcache/main.jar is missing and less than 10 MiB is free, it also broadcasts a
	 * space error to this app's own package.
	 */
	public boolean isVmRunnable(String gamePkg) {
		boolean retval = false;
		if (gamePkg != null && gamePkg.length() != 0 && new File(gamePkg).exists() 
        		&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { gamePkg };
	        	retval = (Boolean) method.invoke(mSdk, PLAT_ACTION_IS_SUPPORTED, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else if (mContext != null && mSdk == null) {
			if (!(new File(mContext.getApplicationInfo().dataDir + "/.platformcache/" + "main.jar").exists())) {
				long availableSpace = -1L;
				// StatFs block arithmetic is used on API 8 and below, since File.getFreeSpace is
				// only available from API 9.
				if (Build.VERSION.SDK_INT <= 8) {
			        StatFs sf = new StatFs("/data/");
			        availableSpace = (long) sf.getBlockSize() * sf.getAvailableBlocks(); 
			    } else {
					File dataDir = new File("/data/");
					// Falls back to the parent directory, "/", when /data is not a directory.
					if (!dataDir.isDirectory()) {
						dataDir = dataDir.getParentFile();
					}
					availableSpace = dataDir.getFreeSpace();
				}
				
		        // 10 << 20 is 10485760 bytes, i.e. 10 MiB.
		        if (availableSpace < (10 << 20)) {
					// The action is "<own package>.action.appstate". setPackage limits delivery to
					// receivers in this app, and the extras carry the APK, state 1 and error 201.
					Intent intent = new Intent(mContext.getPackageName() + ".action.appstate");
					intent.putExtra("apk", gamePkg);
					intent.putExtra("state", 1);
					intent.putExtra("error", 201);
					intent.putExtra("msg", "Space Not Enough");
					intent.setPackage(mContext.getPackageName());
					mContext.sendBroadcast(intent);
                }
			}
		}
		
		return retval;
	}
	
	/**
	 * Requires an existing APK file. Returns the runtime's Boolean for PLAT_ACTION_MAKE_APP_CACHE,
	 * or false.
	 */
	public boolean makeAppCache(String gamePkg) {
		if (gamePkg != null && gamePkg.length() != 0 && new File(gamePkg).exists() 
        		&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { gamePkg };
	        	return (Boolean) method.invoke(mSdk, PLAT_ACTION_MAKE_APP_CACHE, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
		return false;
	}
	
	/**
	 * A null or empty package is ignored. The runtime's result is discarded.
	 */
	public void addToWhiteList(String appPkg) {
		if (appPkg != null && appPkg.length() != 0 
				&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { appPkg };
	        	method.invoke(mSdk, PLAT_ACTION_ADD_WHITE_LIST, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Forwards a non-empty package name with PLAT_ACTION_CLEAR_APP_DATA.
	 */
	public void clearAppData(String appPkg) {
		if (appPkg != null && appPkg.length() != 0 
				&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { appPkg };
	        	method.invoke(mSdk, PLAT_ACTION_CLEAR_APP_DATA, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Same precondition as clearAppData, but sends PLAT_ACTION_CLEAR_APP_DATA_BY_PKG_NAME.
	 */
	public void clearAppDataByPkgName(String appPkg) {
		if (appPkg != null && appPkg.length() != 0 
				&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { appPkg };
	        	method.invoke(mSdk, PLAT_ACTION_CLEAR_APP_DATA_BY_PKG_NAME, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Both the package and the backup path must be non-empty. They are sent in that order.
	 */
	public void backupAppData(String appPkg, String backupPath) {
		if (appPkg != null && appPkg.length() != 0 
				&& backupPath != null && backupPath.length() != 0 
				&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { appPkg, backupPath };
	        	method.invoke(mSdk, PLAT_ACTION_BACKUP_APP_DATA, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Mirrors backupAppData with PLAT_ACTION_RESTORE_APP_DATA and the same argument order.
	 */
	public void restoreAppData(String appPkg, String backupPath) {
		if (appPkg != null && appPkg.length() != 0 
				&& backupPath != null && backupPath.length() != 0 
				&& mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { appPkg, backupPath };
	        	method.invoke(mSdk, PLAT_ACTION_RESTORE_APP_DATA, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Returns null before init or when the runtime returns no map. Otherwise each map value
	 * becomes one AppDetails, in the runtime map's iteration order. If an exception occurs
	 * part-way, the entries converted so far are returned, and an empty list if the call itself
	 * failed.
	 */
	public List getLocalAppList() {
		List appList = null;
		if (mContext != null && mSdk != null) {
			appList = new ArrayList();
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				
	        	Map appListMap = (Map)method.invoke(mSdk, PLAT_ACTION_GET_LOCAL_LIST, null);
	        	if (appListMap != null) {
	        		Set entries = appListMap.entrySet();
	        		Iterator iterator = entries.iterator();
	        		while( iterator.hasNext() ) {
	        			Map.Entry entry = (Map.Entry)iterator.next();
	        			Map appMap = (Map)entry.getValue();

	        			appList.add(getAppDetailsFromMap(appMap));
	        		}
	        	} else {
	        		appList = null;
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return appList;
	}
	
	/**
	 * Same conversion as getLocalAppList, for PLAT_ACTION_GET_SERVER_LIST.
	 */
	public List getServerAppList() {
		List appList = null;
		if (mContext != null && mSdk != null) {
			appList = new ArrayList();
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);

				Map appListMap = (Map)method.invoke(mSdk, PLAT_ACTION_GET_SERVER_LIST, null);
				if (appListMap != null) {
					Set entries = appListMap.entrySet();
					Iterator iterator = entries.iterator();
					while( iterator.hasNext() ) {
						Map.Entry entry = (Map.Entry)iterator.next();
						Map appMap = (Map)entry.getValue();

						appList.add(getAppDetailsFromMap(appMap));
					}
				} else {
					appList = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return appList;
	}

	/**
	 * Same conversion as getLocalAppList, for PLAT_ACTION_GET_ALL_LIST.
	 */
	public List getAllAppList() {
		List appList = null;
		if (mContext != null && mSdk != null) {
			appList = new ArrayList();
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);

				Map appListMap = (Map)method.invoke(mSdk, PLAT_ACTION_GET_ALL_LIST, null);
				if (appListMap != null) {
					Set entries = appListMap.entrySet();
					Iterator iterator = entries.iterator();
					while( iterator.hasNext() ) {
						Map.Entry entry = (Map.Entry)iterator.next();
						Map appMap = (Map)entry.getValue();

						appList.add(getAppDetailsFromMap(appMap));
					}
				} else {
					appList = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return appList;
	}

	/**
	 * Returns the runtime's list without conversion, or null before init or on failure.
	 */
	public List getCachedAppList() {
		List appCacheList = null;

		if (mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk",
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				appCacheList = (List) method.invoke(mSdk, PLAT_ACTION_GET_CACHED_APP_LIST, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return appCacheList;
	}
	
	/**
	 * Only the path strings are compared, so the same file reached through two different path
	 * strings is still copied onto itself. The destination is created or truncated, and data moves
	 * in 8 KB chunks. Both streams are closed by try-with-resources, and IOException reaches the
	 * caller.
	 */
	public void copyFile(File src, File dst) throws IOException {
		if (!src.getPath().equals(dst.getPath())) {
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(
					dst));
					InputStream in = new BufferedInputStream(new FileInputStream(src))) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
			}
		}
	}

	/**
	 * Extracts every entry of the zip below mDstPath. Each entry is resolved through
	 * resolveZipEntry, which throws for a name that leads outside the destination. That aborts the
	 * rest of the extraction, while files already written stay in place.
	 */
	public void unZipFile(File sdkZip, String mDstPath) throws IOException {
		if (!mDstPath.endsWith(File.separator)) {
			mDstPath = mDstPath + File.separator;
		}
		try (ZipFile zipFile = new ZipFile(sdkZip)) {
			Enumeration<?> emu = zipFile.entries();

			int BUFFERSIZE = 1024;
			byte[] buffer = new byte[BUFFERSIZE];

			while (emu.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) emu.nextElement();
				File tmpFile = resolveZipEntry(mDstPath, entry.getName());
				if (entry.isDirectory()) {
					File dirs = tmpFile;
					// mkdir creates a single level. Parent directories of file entries are created
					// separately before writing.
					dirs.mkdir();
					continue;
				}
				tmpFile.getParentFile().mkdirs();

				try (OutputStream out = new BufferedOutputStream(
						new FileOutputStream(tmpFile));
						InputStream in = new BufferedInputStream(
						zipFile.getInputStream(entry))) {
					// read returns an int count. It is held in a long and cast back for write, so
					// it never exceeds BUFFERSIZE.
					long remaining = 0;
					while ((remaining = in.read(buffer, 0, BUFFERSIZE)) != -1) {
						out.write(buffer, 0, (int) remaining);
					}
					out.flush();
				}
			}
		}
	}

	/**
	 * Both paths are canonicalized, so ".." and symbolic links are resolved before comparing. The
	 * separator in the prefix test rejects sibling names. With base /d/tmp/vm, "lib/a.so" gives
	 * /d/tmp/vm/lib/a.so (accepted), "../x" gives /d/tmp/x (rejected), and a target under
	 * /d/tmp/vm2 also fails.
	 */
	private static File resolveZipEntry(String dstPath, String entryName) throws IOException {
		File base = new File(dstPath).getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + entryName);
		}
		return target;
	}
	
	/**
	 * Sends the boxed flag with PLAT_ACTION_GET_APK_PATH. Returns the runtime's String, or null
	 * before init or on failure.
	 */
	public String getApkPath(boolean external) {
		String apkPath = null;
		if (mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);

				Object[] args = { new Boolean(external), };
				apkPath = (String)method.invoke(mSdk, PLAT_ACTION_GET_APK_PATH, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return apkPath;
	}
	
	/**
	 * Returns 1 when extractPath is null or the SDK is not initialized, 0 on an exception or a
	 * null result, and otherwise the runtime's value. The path goes before the package name in the
	 * argument array.
	 */
	public int extractApk(String pkgName, String extractPath) {
		if (extractPath != null && mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { extractPath, pkgName };
				Integer retval = (Integer)method.invoke(mSdk, PLAT_ACTION_EXTRACT_APK, args);

				return retval != null ? retval.intValue() : 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Sends a null package name, leaving the choice of package to the runtime.
	 */
	public int extractApk(String extractPath) {
		return extractApk(null, extractPath);
	}
	
	/**
	 * Returns false before init or on any failure, including a null result from the runtime.
	 */
	public boolean isApkRunning(String pkgName) {
		boolean alive = false;

		if (mContext != null && mSdk != null) {
			try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { pkgName };
				alive = (Boolean)method.invoke(mSdk, PLAT_ACTION_IS_APK_RUNNING, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return alive;
	}
	
	/**
	 * Forwards the package name with PLAT_ACTION_STOP_APK. The result is ignored.
	 */
	public void stopApk(String pkgName) {
		if (mContext != null && mSdk != null) {
    		try {
				ClassLoader classLoader = KXQPApplication.platformClassLoader;
				Class platSdkClass = Class.forName("com.galtenor.kxqp.PlatSdk", 
						false, classLoader);
				Method method = platSdkClass.getDeclaredMethod("sdkAction", 
						int.class, Object[].class);
				method.setAccessible(true);
				Object[] args = { pkgName };
	        	method.invoke(mSdk, PLAT_ACTION_STOP_APK, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
}
