/*
 * Reads the subscriber id from TelephonyManager. A null id, or any exception such as a
 * SecurityException without phone-state permission, becomes an empty string.
 */
package com.branovex.bigFinger.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ImsiUtil {
    /** The SIM's subscriber id; "" when it cannot be read. */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }
}
