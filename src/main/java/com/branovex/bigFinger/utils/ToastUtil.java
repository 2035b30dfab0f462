/*
 * Posts a short toast to the main looper so that callers on any thread share one path; the toast
 * appears when the main thread runs the post.
 */
package com.branovex.bigFinger.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /** Shows a short toast; callable from any thread. */
    public static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
