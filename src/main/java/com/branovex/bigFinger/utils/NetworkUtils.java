/*
 * Reads the connected Wi-Fi MAC address through WifiManager. It returns an empty string when the
 * connection info or its address is null, or when any exception occurs.
 */
package com.branovex.bigFinger.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {
    /** The Wi-Fi MAC address; "" when there is none. */
    public static String getMacAddress(Context context) {
        try {
            // WifiManager is looked up on the application context.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }
}
