/*
 * Holds the permission name string for receiving MIPUSH messages.
 */
package com.branovex.bigFinger.gamecenter;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.lipalearning.lipascrabblis.game.egame.permission.MIPUSH_RECEIVE";
    }
}
