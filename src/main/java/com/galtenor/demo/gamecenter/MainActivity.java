/*
 * Demo screen that runs GameSdk operations on an APK kept in a per-package folder on external
 * storage. onCreate initialises the SDK with the device's ANDROID_ID, copies .apk/.play/.cfg
 * assets into that folder and registers a receiver for app-state broadcasts. Each button handler
 * gets the APK path from getApkPath, calls one SDK operation on it, and reports the result in a
 * toast or the single reused info dialog. getAppInfo, getAppIcon and getPackageNameFromApk read
 * the archive through PackageManager to label those results. onDestroy undoes what onCreate set up
 * by unregistering the receiver and calling sdkExit.
 */
package com.galtenor.demo.gamecenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.galtenor.kxqp.GameSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	/**
	 * Fixed absolute prefix; every working folder is built from it as rootDir + package name +
	 * "/apk".
	 */
	private static final String rootDir = "/sdcard/";

	private GameSdk mSdk;

	/**
	 * Holds the chosen APK path once getApkPath finds one; after that it is not rescanned, and
	 * setBackupPath, backupCache and restoreCache only reassign it from that same cached result.
	 */
	private String mApkPath = null;
	/**
	 * At most one dialog exists at a time: showInfoDialog reuses this while it is non-null, and
	 * the button and dismiss listeners reset it to null.
	 */
	private Dialog infoDialog = null;

	/**
	 * Appended to getPackageName() to form the broadcast action, e.g.
	 * "com.galtenor.demo.gamecenter" gives "com.galtenor.demo.gamecenter.action.appstate"; the
	 * intent filter and the check in onReceive both build it this way.
	 */
	private static final String ACTION_APP_STATE = ".action.appstate";
	/**
	 * The only "state" values onReceive acts on; any other value makes it return early.
	 */
	private static final int STATE_STARTING = 1;
	private static final int STATE_EXIT = 2;

	/**
	 * Default for a missing "error" extra, meaning a normal start or exit with nothing to report.
	 */
	private static final int ERROR_NULL = 0;
	private static final int ERROR_NOT_SUPPORT = 1;
	private static final int ERROR_API_LEVEL = 2;
	private static final int ERROR_FILE_INVALID = 3;

	/**
	 * 广播接收,获取状态信息
	 */
	private BroadcastReceiver mAppStateReceiver = new BroadcastReceiver() {
		// Handles only this app's own state action; any other action passes through with no
		// effect.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String packageName = getPackageName();
			Log.d(TAG, "onReceive action = " + action);

			if (action.equals(packageName + ACTION_APP_STATE)) {
				String apkPath = intent.getStringExtra("apk");
				int state = intent.getIntExtra("state", -1);
				int error = intent.getIntExtra("error", ERROR_NULL);
				String msg = intent.getStringExtra("msg");

				Log.d(TAG, "onReceive apkPath = " + apkPath + ", state = "
						+ state + ", error = " + error + ", msg = " + msg);
				// A missing state extra defaults to -1 and is dropped here, as is any value other
				// than 1 or 2.
				if (state < 0 || (state != STATE_STARTING && state != STATE_EXIT)) {
					return;
				}

				if (error == ERROR_NULL) {
					return;
				}

				// error 5 is reported when the back key was pressed in the app
				if (error != 5) {
					// For any other non-zero error, shows the unsupported text followed by
					// name(version) of the APK named in the broadcast, then the sender's message
					// if the intent carried one.
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.unsupported)
									+ getAppInfo(apkPath), Toast.LENGTH_SHORT)
							.show();
					if (msg != null) {
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context,
							"Back Key Pressed" + getAppInfo(apkPath),
							Toast.LENGTH_SHORT).show();
					// Stops the app at the cached mApkPath rather than at the apk extra carried by
					// the broadcast.
					mSdk.stopApp(mApkPath);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);

		mSdk = GameSdk.getInstance();

		// Stays empty if the Settings lookup throws, and that empty value is what sdkInit then
		// receives.
		String imei = "";
		try {
			imei = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "onCreate imei:" + imei);
		mSdk.sdkInit(this, imei);

		ArrayList<String> appList = new ArrayList<String>();
		// Weights pair with list entries by index: weitht[k] belongs to appList.get(k).
		long weitht[] = {3, 2, 1, 4, 6, 5};
		appList.add("c");
		appList.add("b");
		appList.add("a");
		appList.add("d");
		appList.add("f");
		appList.add("e");  
		Log.d(TAG, "before sort = " + Arrays.toString(appList.toArray()));
		// For this input the list goes from [c, b, a, d, f, e] to [a, b, c, d, e, f]; the weights
		// array itself is left as {3, 2, 1, 4, 6, 5}.
		sort(appList, weitht);
		Log.d(TAG, "after sort = " + Arrays.toString(appList.toArray()));

		// Resolves to "/sdcard/<package>/apk"; on Android File.separatorChar is '/'.
		String filePath = rootDir + getPackageName() + File.separatorChar
				+ "apk";
		File dir = new File(filePath);
		if (!(dir.exists() && dir.isDirectory())) {
			new File(filePath).mkdirs();
		}
		// Fallback name used when the folder holds no file other than .png ones.
		String file = filePath + File.separatorChar + "aiyouxi.apk";
		File apkDirFile = new File(filePath);
		// Only .png names are excluded, so the first regular file of any other type wins;
		// File.listFiles returns names in no guaranteed order.
		File fileList[] = apkDirFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fname) {
				return !fname.endsWith(".png");
			}
		});
		// listFiles returns null when the directory can't be made or read
		if (fileList != null) {
			for (File apkFile : fileList) {
				if (apkFile.exists() && !apkFile.isDirectory()) {
					file = apkFile.getPath();
					break;
				}
			}
		}
		Log.d(TAG, "file = " + file);

		String[] files = null;
		try {
			// An empty path lists the top level of the assets folder.
			files = getAssets().list("");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		try {
			for (String apkPath : files) {
				Log.d(TAG, "apkPath = " + apkPath);
				// Only these three extensions are copied, each overwriting any file of the same
				// name in the working folder.
				if (apkPath.endsWith(".apk") || apkPath.endsWith(".play") || apkPath.endsWith(".cfg")) {
					// Try-with-resources closes both streams even if a write fails; an IOException
					// still leaves the outer loop, so the remaining assets are skipped.
					try (OutputStream myOutput = new FileOutputStream(filePath
							+ File.separatorChar + apkPath);
							InputStream myInput = getAssets().open(apkPath)) {
						byte[] buffer = new byte[1024];
						// Copies in 1 KB chunks until read returns -1 at end of stream.
						int length = myInput.read(buffer);
						while (length > 0) {
							myOutput.write(buffer, 0, length);
							length = myInput.read(buffer);
						}
						myOutput.flush();
					}
					String command = "chmod 755 " + filePath + File.separatorChar + apkPath;
					Runtime runtime = Runtime.getRuntime();
					// Runtime.exec starts chmod as a separate process and does not wait for it to
					// finish.
					runtime.exec(command);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The filter matches only the package-specific action built from ACTION_APP_STATE;
		// onDestroy removes this registration.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName() + ACTION_APP_STATE);
		registerReceiver(mAppStateReceiver, intentFilter);
	}

	/**
	 * Binary insertion pass: for each index whose weight is below its predecessor's, it
	 * binary-searches weights 0..i-1 for the first slot whose weight is not less than weitht[i],
	 * shifts list entries from that slot up to i-1 right by one, and puts the saved entry in the
	 * slot. Only appList is rewritten; weitht is read but never written. The list must have at
	 * least as many entries as there are weights, since get(i) runs for each weight index.
	 */
	private void sort(List appList, long weitht[]) {
		int low, high, m, i, j;
		for (i = 1; i < weitht.length; i++) {
			if (weitht[i] < weitht[i - 1]) {
				long temp = weitht[i];
				Object obj = appList.get(i);
				low = 0;
				high = i - 1;

				// Example at i = 5 with temp 5: m = 2 (1 < 5) sets low 3, m = 3 (4 < 5) sets low
				// 4, m = 4 (6 ≥ 5) sets high 3, so e goes to index 4 ahead of f.
				while (low <= high) {
					m = (low + high) / 2;
					if (weitht[m] < temp) {
						low = m + 1;
					} else {
						high = m - 1;
					}
				}

				for (j = i; j > low; j--) {
					appList.set(j, appList.get(j - 1));
				}
				appList.set(low, obj);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * startApp runs only after isVmRunnable approves the path; on refusal the toast uses mApkPath,
	 * which getApkPath has just set to the same value as path.
	 */
	public void startGame(View view) {
		String path = getApkPath();
		Log.d(TAG, "startGame path = " + path);
		boolean runnable = mSdk.isVmRunnable(path);
		if (runnable) {
			boolean started = mSdk.startApp(path);
			Log.d(TAG, "startGame started = " + started);
		} else {
			Toast.makeText(
					MainActivity.this,
					getResources().getString(R.string.unsupported)
							+ getAppInfo(mApkPath), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The compatibility check uses getApkPath's result, but the VIEW intent is started inside a
	 * fixed APK path under /sdcard.
	 */
	public void startParticularActivity(View view) {
		String path = getApkPath();
		Log.d(TAG, "startGame path = " + path);
		boolean runnable = mSdk.isVmRunnable(path);
		if (runnable) {
		    Intent intent = new Intent();  
	        intent.setAction("android.intent.action.VIEW");  
	        Uri content_url = Uri.parse("http://3g.163.com");  
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setData(content_url);
	        String apkPath = "/sdcard/com.baidu.browser.apps.apk";
			boolean started = mSdk.startActivity(apkPath, intent);
			if (!started) {
				Toast.makeText(this, "StartActivity failed", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(
					MainActivity.this,
					getResources().getString(R.string.unsupported)
							+ getAppInfo(mApkPath), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With no APK found, ret stays false and the dialog reports failure.
	 */
	public void makeAppCache(View view) {
		String path = getApkPath();
		Log.d(TAG, "makeAppCache path = " + path);
		boolean ret = false;
		if (path != null) {
			ret = mSdk.makeAppCache(path);
			Log.d(TAG, "makeAppCache ret = " + ret);
		}
		showInfoDialog(getResources().getString(R.string.make_cache_action)
				+ getResources().getString(ret ? R.string.success : R.string.fail), getAppIcon(path));
	}

	public void clearAppData(View view) {
		String path = getApkPath();
		if (path != null) {
			mSdk.clearAppData(path);
		}
		// Success here only means a path existed; no result from clearAppData is read.
		showInfoDialog(getResources().getString(R.string.clear_data_action)
				+ getResources().getString(path != null ? R.string.success : R.string.fail), getAppIcon(path));
	}

	public void checkAppCompatibility(View view) {
		String path = getApkPath();
		if (path != null) {
			boolean compatible = mSdk.isVmRunnable(path);
			Log.d(TAG, "checkAppCompatibility compatible=" + compatible);
			File data = Environment.getDataDirectory();
			StatFs stat = new StatFs(data.getPath());
			long availNew = 0;
			long totalBytes2 = 0;
			long freeBytes2 = 0;
			long blockSize;
			long availBlocks;
			long availBytes;
			long totalBytes;
			long freeBytes;
			// The long StatFs getters and getAvailableBytes, getTotalBytes and getFreeBytes exist
			// from API 18; below that the int getters are widened to long before multiplying, e.g.
			// 1,000,000 blocks × 4096 = 4,096,000,000 bytes, which would overflow an int.
			if (Build.VERSION.SDK_INT < 18) {
				blockSize = stat.getBlockSize();
				availBlocks = stat.getAvailableBlocks();
				availBytes = blockSize * availBlocks;

				long totalBlocks = stat.getBlockCount();
				long freeBlocks = stat.getFreeBlocks();
				totalBytes = totalBlocks * blockSize;
				freeBytes = freeBlocks * blockSize;
			} else {
				blockSize = stat.getBlockSizeLong();
				availBlocks = stat.getAvailableBlocksLong();
				availBytes = blockSize * availBlocks;

				availNew = stat.getAvailableBytes();

				long totalBlocks = stat.getBlockCountLong();
				long freeBlocks = stat.getFreeBlocksLong();
				totalBytes = totalBlocks * blockSize;
				freeBytes = freeBlocks * blockSize;

				totalBytes2 = stat.getTotalBytes();
				freeBytes2 = stat.getFreeBytes();
			}
			Log.d(TAG, "checkAppCompatibility data.getPath()="
					+ data.getPath());
			// Each byte count is divided by 1024 twice to give whole mebibytes, e.g. 4,096,000,000
			// becomes 3906.
			String space = "\n" + "Avail(M):" + (availBytes / 1024 / 1024)
					+ "\n" + "free(M):" + (freeBytes / 1024 / 1024) + "\n"
					+ "total(M):" + (totalBytes / 1024 / 1024) + "\n"
					+ "BSize:" + blockSize + "\n" + "AvailBlocks:"
					+ availBlocks + "\n" + "availNew:"
					+ availNew / 1024 / 1024 + "\n" + "free2(M):"
					+ freeBytes2 / 1024 / 1024 + "\n" + "total2(M):" + totalBytes2
					/ 1024 / 1024;

			String info = ""
					+ getResources().getString(
							compatible ? R.string.compatible
									: R.string.incompatible)
					+ getAppInfo(path);
			showInfoDialog(info, getAppIcon(path));
		}
	}

	public void checkAppEncrypted(View view) {
		String path = getApkPath();
		if (path != null) {
			boolean encrypted = mSdk.isEncrypted(path);
			String info = "";
			info += getResources().getString(
					encrypted ? R.string.encrypted : R.string.not_encrypted);
			// name(version) is appended only when the SDK reports the archive as not encrypted.
			info += (!encrypted && (path != null)) ? getAppInfo(path) : "";
			showInfoDialog(info, getAppIcon(path));
		}
	}

	public void encrypt(View view) {
		String path = getApkPath();
		if (path != null) {
			// The dialog text does not depend on the outcome of encrypt.
			mSdk.encrypt(path);

			String info = "";
			info += getResources().getString(R.string.encrypted);
			showInfoDialog(info, getAppIcon(path));
		}
	}

	public void dencrypt(View view) {
		String path = getApkPath();
		if (path != null) {
			mSdk.decrypt(path);

			String info = "";
			info += getResources().getString(R.string.decrypted);
			// Read after decrypt, so PackageManager parses the decrypted archive.
			info += getAppInfo(path);
			showInfoDialog(info, getAppIcon(path));
		}
	}

	public void getCachedApps(View view) {
		List<String> appList = mSdk.getCachedAppList();
		String pkgs = "";
		if (appList != null) {
			// Joins names with "/", e.g. [p1, p2] gives "p1/p2"; a null or empty list shows the
			// list_empty text.
			for (int i = 0; i < appList.size(); i++) {
				if (i != 0) {
					pkgs += "/";
				}
				pkgs += appList.get(i);

			}
		}
		if (pkgs.length() <= 0) {
			pkgs = getResources().getString(R.string.list_empty);
		}
		showInfoDialog(pkgs, null);
	}

	public void setBackupPath(View view) {
		String path = "";
		mApkPath = getApkPath();
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			// When storage is not mounted, path stays empty and that empty string is what the SDK
			// receives.
			path = sdDir.toString() + "/" + "app_backup"; // 保存的路径,请参看SD卡结构
		}
		mSdk.setBackupPath(path);
		showInfoDialog(String.format(getResources().getString(R.string.set_backup_path_to), path), getAppIcon(path));
	}

	public void backupCache(View view) {
		String path = "";
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			path = sdDir.toString() + "/" + "app_backup"; // 保存的路径,请参看SD卡结构
		}
		mApkPath = getApkPath();
		// Backup is keyed by the package name read from the archive; path is only used in the
		// dialog text, and no dialog appears when no name is found.
		String pkgName = getPackageNameFromApk(mApkPath);
		if (pkgName != null && pkgName.length() > 0) {
			mSdk.backup(pkgName, 0, true);
			showInfoDialog(String.format(getResources().getString(R.string.backup_caceh_to), pkgName, path), getAppIcon(mApkPath));
		}
	}

	public void restoreCache(View view) {
		String path = "";
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			path = sdDir.toString() + "/" + "app_backup"; // 保存的路径,请参看SD卡结构
		}
		mApkPath = getApkPath();
		// As in backupCache, nothing is restored and no dialog appears unless a package name can
		// be read.
		String pkgName = getPackageNameFromApk(mApkPath);
		if (pkgName != null && pkgName.length() > 0) {
			mSdk.restore(pkgName, 0);
			showInfoDialog(String.format(getResources().getString(R.string.restore_done), getAppInfo(mApkPath)), getAppIcon(mApkPath));
		}
	}

	/**
	 * Set proxy configuration
	 * @param view
	 */
	public void setProxy(View view) {
		// Points at proxy.cfg in the working folder, where onCreate copies any .cfg asset of that
		// name; the client and the VM get the same file.
		String cfg = rootDir + getPackageName() + "/" + "apk" + "/" + "proxy.cfg";
		mSdk.setClientProxy(cfg);
		mSdk.setVMProxy(cfg);
		Toast.makeText(this, "Proxy Set", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Cancel proxy
	 * @param view
	 */
	public void cancelProxy(View view) {
		// Passing null to both setters clears the proxy; the toast asks for a restart.
		mSdk.setClientProxy(null);
		mSdk.setVMProxy(null);
		Toast.makeText(this, "Proxy Canceled, please restart", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Proxy Test using java.net.HttpURLConnection.
	 * @param view
	 */
	public void proxyTest1(View view) {
        // Runs on a worker thread because Android forbids network calls on the main thread;
        // Looper.prepare lets Toast be created on this thread.
        new Thread() {
            public void run() {
                Looper.prepare();
        		try{
        			URL url = new URL("http://3g.163.com");
        			HttpURLConnection conn =  (HttpURLConnection) url.openConnection();  
        			conn.setRequestMethod("GET");  
        			conn.setConnectTimeout(10000);  
        			// Reading the response code sends the request; any code that returns without
        			// an exception counts as OK.
        			int code = conn.getResponseCode();
        			conn.disconnect();
        			Toast.makeText(MainActivity.this, "Proxy OK", Toast.LENGTH_SHORT).show();
        		} catch(Exception e) {
        			e.printStackTrace();
        			Toast.makeText(MainActivity.this, "Proxy FAIL", Toast.LENGTH_SHORT).show();
        		}
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
	}

	/**
	 * Proxy Test, caches and starts ProxyTest.apk.
	 * @param view
	 */
	public void proxyTest2(View view) {
        String apkPath = rootDir + getPackageName() + "/" + "apk" + "/" + "ProxyTest.apk";
		// Return values from makeAppCache and startApp are ignored.
		mSdk.makeAppCache(apkPath);
		mSdk.startApp(apkPath);
	}

	public void quit(View view) {
		// finish leads to onDestroy, which unregisters the receiver and shuts down the SDK.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mAppStateReceiver);

		mSdk.sdkExit();
	}

	/**
	 * get apk full path name.
	 * @return
	 */
	private String getApkPath() {
		// Picks the first regular .apk or .play file in the working folder; while none exists the
		// result stays null and every call rescans.
		if (mApkPath == null) {
			String filePath = rootDir + getPackageName() + File.separatorChar
					+ "apk";
			File apkDirFile = new File(filePath);
			File fileList[] = apkDirFile.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fname) {
					return (fname.endsWith(".apk") || fname.endsWith(".play"));
				}
			});

			// listFiles returns null when the directory does not exist or can't be read
			if (fileList != null) {
				for (File apkFile : fileList) {
					if (apkFile.exists() && !apkFile.isDirectory()) {
						mApkPath = apkFile.getPath();
						break;
					}
				}
			}
		}

		return mApkPath;
	}

	/**
	 * Get name and version of the apk
	 * @param apkPath
	 * @return
	 */
	private String getAppInfo(String apkPath) {
		// Returns "" when the archive can't be parsed, otherwise e.g. "Name(1.0)"; the icon lookup
		// here is only logged.
		PackageManager pm = getPackageManager();
		PackageInfo pkgInfo = null;
		String apkInfo = "";
		try {
			pkgInfo = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pkgInfo != null) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			if (Build.VERSION.SDK_INT >= 8) {
				if (appInfo != null) {
					// Pointing the source dirs at the archive lets PackageManager load the label
					// and icon from the uninstalled file.
					appInfo.sourceDir = apkPath;
					appInfo.publicSourceDir = apkPath;
				}
			}
			if (appInfo != null) {
				String appName = pm.getApplicationLabel(appInfo).toString();
				apkInfo = appName + "(" + pkgInfo.versionName + ")";
				Drawable icon = pm.getApplicationIcon(appInfo);
				Log.d(TAG, "getAppInfo  apkInfo targetSdkVersion = " + appInfo.targetSdkVersion + ", icon = " + icon);
			}
		}

		Log.d(TAG, "getAppInfo apkPath=" + apkPath + ",pkgInfo = " + pkgInfo
				+ ", apkInfo = " + apkInfo);
		return apkInfo;
	}
	

	/**
	 * Get icon of the apk
	 * @param apkPath
	 * @return
	 */
	private Drawable getAppIcon(String apkPath) {
		// Same lookup as getAppInfo but returns the icon, or null when parsing fails, which
		// showInfoDialog handles by showing no icon.
		PackageManager pm = getPackageManager();
		PackageInfo pkgInfo = null;
		String apkInfo = "";
		Drawable icon = null;
		try {
			pkgInfo = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pkgInfo != null) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			if (Build.VERSION.SDK_INT >= 8) {
				if (appInfo != null) {
					appInfo.sourceDir = apkPath;
					appInfo.publicSourceDir = apkPath;
				}
			}
			if (appInfo != null) {
				String appName = pm.getApplicationLabel(appInfo).toString();
				apkInfo = appName + "(" + pkgInfo.versionName + ")";
				icon = pm.getApplicationIcon(appInfo);
				Log.d(TAG, "getAppIcon  apkInfo targetSdkVersion = " + appInfo.targetSdkVersion + ", icon = " + icon);
			}
		}

		Log.d(TAG, "getAppIcon apkPath=" + apkPath + ",pkgInfo = " + pkgInfo
				+ ", apkInfo = " + apkInfo);
		return icon;
	}

	/**
	 * Get package name of the apk
	 * @param apkPath
	 * @return
	 * null - pkgInfo or appInfo not exist
	 */
	private String getPackageNameFromApk(String apkPath) {
		// Returns null for a null, empty or missing path or an unparseable archive. An encrypted
		// archive is decrypted first so PackageManager can read it.
		String pkgName = null;
		if ((apkPath != null) && (apkPath.length() != 0) && new File(apkPath).exists()) {
			boolean origEncrypted = false;
			if (mSdk.isEncrypted(apkPath)) {
				origEncrypted = true;
				mSdk.decrypt(apkPath);
			}
			
			PackageManager pm = getPackageManager();
			PackageInfo pkgInfo = null;
			try {
				pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pkgInfo != null) {
				ApplicationInfo appInfo = pkgInfo.applicationInfo;
				if (appInfo != null) {
					pkgName = appInfo.packageName;
				}
			}
			
			// Re-encrypts only if the file was encrypted on entry and is not encrypted now, so an
			// already plain file stays plain.
			if (!mSdk.isEncrypted(apkPath) && origEncrypted) {
				mSdk.encrypt(apkPath);
			}
		}
		
		return pkgName;
	}

	/**
	 * Show info with msg.
	 * @param msg
	 * @param icon
	 */
	private void showInfoDialog(String msg, Drawable icon) {
		// While a dialog is still held, later calls reuse it, so their msg and icon are not
		// applied.
		if (infoDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (icon != null) {
				builder.setIcon(icon);
			}
			builder.setMessage(msg);
			builder.setTitle(getResources().getString(R.string.dialog_hint));
			builder.setPositiveButton(
					getResources().getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Clearing the field lets the next call build a fresh dialog;
							// onDismiss does the same for back-key or outside dismissals.
							infoDialog = null;
						}
					});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					infoDialog = null;
				}
			});
			infoDialog = builder.create();
		}

		// Skips showing when the dialog is already visible or the activity is finishing, since a
		// window can't be attached to a finishing activity.
		if (!infoDialog.isShowing() && !isFinishing()) {
			infoDialog.show();
		}
	}

}
