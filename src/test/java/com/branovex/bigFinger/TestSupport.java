/*
 * Gives every Robolectric test the same starting device and a way to wait on background work.
 * freshDevice mounts storage, wipes the game-center folder on /sdcard and nulls, by reflection,
 * static singletons and cached paths that would otherwise survive between tests in one JVM.
 * idleUntil pumps the main looper so posted callbacks run while work on other threads finishes.
 */
package com.branovex.bigFinger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.galtenor.kxqp.KXQPApplication;
import com.galtenor.kxqp.PlatSdk;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A fresh device for each test: storage mounted, no game copied, the engine not yet loaded. */
public final class TestSupport {
    public static final String APK_DIR = "/sdcard/com.branovex.bigFinger.gamecenter/apk";
    public static final String GAME = APK_DIR + "/aiyouxi.apk";
    public static final String GAME_PKG = "com.example.bundledgame";

    public static void freshDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(new File("/sdcard/com.branovex.bigFinger.gamecenter"));
        // With the class loader and singletons nulled, the next test must load the engine and
        // rebuild each manager from scratch.
        KXQPApplication.platformClassLoader = null;
        ReflectionHelpers.setStaticField(PlatSdk.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.galtenor.demo.gamecenter.GameCenter.class, "mApkPath", null);
        ReflectionHelpers.setStaticField(com.galtenor.demo.gamecenter.GameSdkUtils.class, "mApkPath", null);
        ReflectionHelpers.setStaticField(com.branovex.bigFinger.utils.account.AccountSaver.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.galtenor.kxqp.GameUtilBuild.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.galtenor.kxqp.SdkManager.class, "instance", null);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds. The condition is checked right after each idle, so one that
        // already holds returns at once. The 20 ms sleep between rounds gives other threads time
        // to progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    /** The engine stand-in's data folder of a package. */
    public static File engineData(String pkg) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir
                + "/.platformcache/engine/data/" + pkg);
    }

    /**
     * Deletes depth-first so each folder is empty before its own delete. For a plain file or a
     * missing path, listFiles returns null, so only the single delete runs, and its result is
     * ignored.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
