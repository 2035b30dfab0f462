/*
 * Static, callback-free variant of the game setup. initGame initialises GameSdk and, unless a
 * preferences flag says the game is already cached, copies the bundled game files from assets to
 * /sdcard/<package>/apk on a worker thread. Results and failures are only logged, so callers
 * cannot tell when the copy has finished. The static mApkPath caches the first archive found and
 * is shared by getApkPath, makeAppCache and the copy thread. The preferences use the same file and
 * key names as GameCenter, so within one app both read the same flag.
 */
package com.galtenor.demo.gamecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.galtenor.kxqp.GameSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameSdkUtils {

	private static String mApkPath;
	private static final String rootDir = "/sdcard/";
	
	/**
	 * Returns immediately. When the flag is already set it does nothing after SDK init, and errors
	 * are only logged.
	 */
	public static void initGame(final Context context){
		try{
			if(isSdcardAvalable()){
				String imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				GameSdk.getInstance().sdkInit(context,imei);
				if(!hasGameCached(context)) {
					copyApkFromAssets(context);
				}
			} else {
	        	Log.d(TAG, "sd卡不可用，请尝试重启手机、拔掉usb连接线或usb连接选择仅充电模式");
			}
		}catch(Exception e){
			Log.d(TAG, "游戏初始化失败");
		}
	}
	
	public static String TAG = "GameSdkUtils";
	
	/**
	 * Returns the cached path, or else the first regular .apk or .play file in the apk folder. It
	 * returns null, and retries on the next call, when none is found; listing order is not fixed.
	 */
	public static String getApkPath(Context context){
		if(mApkPath==null){
			String filePath = rootDir + context.getPackageName() + File.separatorChar + "apk";
			File apkDirFile = new File(filePath);
			File[] fileList = apkDirFile.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fname) {
					return fname.endsWith(".apk") || fname.endsWith(".play");
				}
			});
			// listFiles returns null when the directory does not exist
			if (fileList != null) {
				for (File apkFile : fileList) {
					if(apkFile.exists() && !apkFile.isDirectory()){
						mApkPath = apkFile.getPath();
						break;
					}
				}
			}
		}
		return mApkPath;
	}
	
	/**
	 * 复制内置游戏安装包到sd卡内并设置缓存已创建
	 * @param context
	 */
	public static void copyApkFromAssets(final Context context){
		// Copy, cache build, flag write and path lookup all happen on this new thread, in that
		// order, so the flag is written only after the cache step.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					String filePath = rootDir + context.getPackageName() + File.separatorChar + "apk";
					File dir = new File(filePath);
					if (!dir.exists() || !dir.isDirectory()) {
						File file = new File(filePath);  
						file.mkdirs();
					}
					
					String[] files = null;
					try {
						files = context.getAssets().list("");
					} catch (IOException e) {
						Log.e("tag", e.getMessage());
					}
					for(String apkPath:files){
						Log.d(TAG, "apkPath = " + apkPath);
						// Only .apk, .play and .cfg assets are copied; unlike GameCenter, no chmod
						// is run on them.
						if(!apkPath.endsWith(".apk") && !apkPath.endsWith(".play") && !apkPath.endsWith(".cfg")) {
							continue;
						}
						try (OutputStream myOutput = new FileOutputStream(filePath + File.separatorChar + apkPath);
								InputStream myInput = context.getAssets().open(apkPath)) {
							byte[] buffer = new byte[1024];
							int length = myInput.read(buffer);
							// Copies in 1024-byte chunks until read returns -1; e.g. 2500 bytes go
							// out as 1024, 1024 and 452.
							while (length > 0) {
								myOutput.write(buffer, 0, length);
								length = myInput.read(buffer);
							}
							myOutput.flush();
						}
					}
					
					boolean isCached = makeAppCache(context);
					setHasGameCached(context, isCached);
					mApkPath = getApkPath(context);
				}catch(Exception e){
					// A failure before the flag write leaves the flag unset, so the next initGame
					// copies again.
					Log.d("devlog", "copyApkFromAssets failed", e);
				}
			}
		}).start();
	}

	/**
	 * Returns false without calling the SDK when no archive is found; the backup path is set
	 * either way.
	 */
	public static boolean makeAppCache(Context context) {
		if(mApkPath==null){
			mApkPath = getApkPath(context);
		}
		Log.d(TAG, "makeAppCache path = "+mApkPath);
		boolean ret = false;
		if (mApkPath!=null) {
			ret = GameSdk.getInstance().makeAppCache(mApkPath);
			Log.d(TAG, "makeAppCache ret = "+ret);
		}
		setBackupPath(context);
		return ret;
	}
	
	/**
	 * Empty path when storage is not mounted, else the app_backup folder under /sdcard/<package>.
	 */
	public static void setBackupPath(Context context) {
		String path = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = rootDir + context.getPackageName() + File.separatorChar + "/app_backup";
		}
		GameSdk.getInstance().setBackupPath(path);
	}
	
	public static final String PREFERENCE_NAME = "game_center";
	private static final String GAME_CACHE = "game_cache";
	
	/**
	 * Same file and key as GameCenter's flag; commit writes synchronously.
	 */
	public static void setHasGameCached(Context context, boolean hasGameCached) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(GAME_CACHE, hasGameCached).commit();
	}
	
	public static boolean hasGameCached(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(GAME_CACHE, false);
	}
	
	/**
	 * Returns null for a null, empty or missing path, or an archive that yields no application
	 * info. An encrypted archive is decrypted in place for the manifest read and re-encrypted
	 * afterwards if it was encrypted before and no longer is.
	 */
	public static String getPackageNameFromApk(Context context, String apkPath) {
        String packageName = null;
        if (apkPath == null || apkPath.length()==0 || !new File(apkPath).exists()) {
            return packageName;
        }
        boolean origEncrypted = false;
        if(GameSdk.getInstance().isEncrypted(apkPath)) {
        	origEncrypted = true;
        	GameSdk.getInstance().decrypt(apkPath);
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = null;
        
        try {
            pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e){
        	e.printStackTrace();
        }
        if (pkgInfo != null) {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (appInfo != null) {
                packageName = appInfo.packageName;
                
            }
        }
        if(!GameSdk.getInstance().isEncrypted(apkPath) && origEncrypted) {
        	GameSdk.getInstance().encrypt(apkPath);
        }
        return packageName;
    } 
	
	/**
	 * Any exception while reading storage state counts as not available.
	 */
	public static boolean isSdcardAvalable() {
		boolean isAvalable = false;
		try {
			isAvalable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAvalable;
	}
}
