/*
 * Passes debug messages straight to android.util.Log.d.
 */
package com.branovex.bigFinger.utils;

import android.util.Log;

public class EgameLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
