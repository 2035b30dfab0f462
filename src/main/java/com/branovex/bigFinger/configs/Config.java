package com.branovex.bigFinger.configs;

public class Config {
    /** The key Unicom requests are signed with; the backend holds the same. */
    public static final String UNICOM_KEY = "bigfinger-unicom-key";
    /** Set while the start page installs the game; GameSdkUtils.startGame waits for it. */
    public static boolean isInstallGoing = false;
}
