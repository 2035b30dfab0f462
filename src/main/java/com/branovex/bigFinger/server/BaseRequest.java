/*
 * Runs one request per doRequest call: preRequest fixes the URL on the caller's thread, a new
 * thread fetches and parses the reply, and the outcome is handed back to the main looper.
 * Subclasses supply the three hooks and must set mUrl in preRequest.
 */
package com.branovex.bigFinger.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET to the backend. preRequest sets mUrl; the reply {"code":0,"data":{...}} goes to onSuccess
 * with its data, another code to onFailed, both on the main thread.
 */
public abstract class BaseRequest {
    public static final int ERROR_DATA = -1;
    public static final int ERROR_CONNECT = -2;

    protected Context mContext;
    protected String mUrl;

    public BaseRequest(Context context) {
        mContext = context;
    }

    abstract void preRequest();

    abstract void onSuccess(JSONObject jsonObject);

    abstract void onFailed(int code, String msg);

    public void doRequest() {
        preRequest();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Status 400 and above reads the error body, so a JSON error reply still
                    // reaches onFailed with its own code and msg.
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    // A null stream leaves the body empty, which fails JSON parsing and ends as
                    // ERROR_CONNECT.
                    while (in != null && (len = in.read(buffer)) != -1) {
                        body.write(buffer, 0, len);
                    }
                    conn.disconnect();
                    reply = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    reply = null;
                }
                final JSONObject result = reply;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            onFailed(ERROR_CONNECT, "network error");
                        } else if (result.optInt("code", ERROR_DATA) == 0) {
                            onSuccess(result.optJSONObject("data"));
                        } else {
                            onFailed(result.optInt("code", ERROR_DATA), result.optString("msg"));
                        }
                    }
                });
            }
        }).start();
    }
}
