package com.galtenor.kxqp;

import android.app.Application;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * The application that hosts the SDK: GameSdk finds it by reflection and has it load the engine's
 * main.jar into {@link #platformClassLoader}.
 */
public class KXQPApplication extends Application {
    public static ClassLoader platformClassLoader;
    /** The engine's platform file, in assets and in .platformcache. */
    public static String platformFileName = "platform.bin";

    private static KXQPApplication sInstance;

    public static KXQPApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /** Loads main.jar: the one unpacked from a newer download when there is one, else the installed one. */
    public void loadPlatform(int flags) {
        String cachePath = getApplicationInfo().dataDir + "/.platformcache";
        File mainJar = new File(cachePath + "/tmp/main/main.jar");
        if (!mainJar.exists()) {
            mainJar = new File(cachePath + "/main.jar");
        }
        platformClassLoader = new DexClassLoader(mainJar.getPath(), cachePath, cachePath, getClassLoader());
    }
}
