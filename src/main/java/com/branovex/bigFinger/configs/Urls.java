/*
 * Builds the backend's Unicom URLs by appending the call's arguments as query parameters to paths
 * under BASE_URL, which the builder percent-encodes.
 */
package com.branovex.bigFinger.configs;

import android.net.Uri;

public class Urls {
    /** The backend's base address. */
    public static String BASE_URL = "http://api.bigfinger.example";

    /**
     * Parameters appear in the URL in argument order, and requestTime is written in decimal. Each
     * value is encoded, so a signMsg containing & or = stays one parameter.
     */
    public static String getUnicomSerialNumberUrl(String imsi, String imei, String userName, String cpOrderId,
            String productId, long requestTime, String termialId, String fee, String signMsg) {
        return Uri.parse(BASE_URL + "/unicom/serial_number").buildUpon()
                .appendQueryParameter("imsi", imsi)
                .appendQueryParameter("imei", imei)
                .appendQueryParameter("user_name", userName)
                .appendQueryParameter("cp_order_id", cpOrderId)
                .appendQueryParameter("product_id", productId)
                .appendQueryParameter("request_time", String.valueOf(requestTime))
                .appendQueryParameter("termial_id", termialId)
                .appendQueryParameter("fee", fee)
                .appendQueryParameter("sign_msg", signMsg)
                .build().toString();
    }

    /**
     * BASE_URL is read on each call, so changing it affects only URLs built afterwards.
     */
    public static String getUnicomPayResultUrl(String serialNumber, String productId) {
        return Uri.parse(BASE_URL + "/unicom/pay_result").buildUpon()
                .appendQueryParameter("serial_number", serialNumber)
                .appendQueryParameter("product_id", productId)
                .build().toString();
    }
}
