/*
 * Bound service that drives the virtual game runtime. Clients get the instance through
 * LocalBinder, call init to set up the game, then call startGame and exitGame. startGame launches
 * the APK only when its path is non-empty and GameSdk reports that the VM can run it. exitGame
 * starts a background backup of the game's package and calls sdkExit straight away, without
 * waiting for the backup thread.
 */
package com.branovex.bigFinger.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.branovex.bigFinger.utils.EgameLog;
import com.galtenor.demo.gamecenter.GameSdkUtils;
import com.galtenor.kxqp.GameSdk;

public class GameControlService extends Service {
    private final String TAG = "GameControlService";
    private LocalBinder mBinder = new LocalBinder();
    private TimeCountThread mTimeCountThread;

    public GameControlService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    public class LocalBinder extends Binder {
        public GameControlService getService() {
            return GameControlService.this;
        }
    }

    public void init() {
        GameSdkUtils.initGame(getApplicationContext());
    }

    public void startGame() {
        // A new thread object is created on every call, but it is started only after the
        // compatibility check passes and startApp returns, whatever its result.
        mTimeCountThread = new TimeCountThread();
        String apkPath = GameSdkUtils.getApkPath(this);
        if (!TextUtils.isEmpty(apkPath)) {
            boolean runnable = GameSdk.getInstance().isVmRunnable(apkPath);
            if (runnable) {
                boolean result = GameSdk.getInstance().startApp(GameSdkUtils.getApkPath(this));
                mTimeCountThread.start();
                EgameLog.d(TAG, "游戏启动结果" + result);
            } else {
                EgameLog.d(TAG, "游戏不兼容" + apkPath);
            }
        } else {
            EgameLog.d(TAG, "游戏路径不正确" + apkPath);
        }
    }

    class TimeCountThread extends Thread {

        @Override
        public void run() {
            super.run();

        }
    }

    public void exitGame() {
        String apkPath = GameSdkUtils.getApkPath(this);
        if (!TextUtils.isEmpty(apkPath)) {
            backupGame(apkPath);
            GameSdk.getInstance().sdkExit();
        }

    }

    public void pauseGame() {

    }

    public void resumeGame() {

    }


    public void backupGame(final String mApkPath) {
        final String pkgName = GameSdkUtils.getPackageNameFromApk(this, mApkPath);
        // Without a package name there is nothing to back up, so no thread is started.
        if (pkgName == null || pkgName.length() <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                GameSdk.getInstance().backup(pkgName, 0, false);
            }
        }).start();
    }
}
