/*
 * STAND-IN for the Unicom billing SDK (a billing service, not rebuilt here). Every payment answers
 * unpaid (flag 2), on the main thread; only a test's own call to setAnswer makes it answer otherwise.
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Utils {
    public static final int FLAG_PAID = 1;
    public static final int FLAG_FAILED = 2;

    private static Utils sInstance;
    private boolean mInited;
    private int mAnswerFlag = FLAG_FAILED;
    private String mAnswerMessage = "not paid";

    public interface UnipayPayResultListener {
        void PayResult(String payCode, int flag, int resultCode, String message);
    }

    public static synchronized Utils getInstances() {
        if (sInstance == null) {
            sInstance = new Utils();
        }
        return sInstance;
    }

    /** For tests only: the flag and message the next payments answer with (1 paid). */
    public void setAnswer(int flag, String message) {
        mAnswerFlag = flag;
        mAnswerMessage = message;
    }

    public void initSDK(Context context, UnipayPayResultListener listener) {
        mInited = true;
    }

    public void payOnline(Context context, final String payCode, String count, String orderId,
            final UnipayPayResultListener listener) {
        final int flag = mInited ? mAnswerFlag : FLAG_FAILED;
        final String message = mInited ? mAnswerMessage : "billing not initialised";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.PayResult(payCode, flag, flag == FLAG_PAID ? 0 : -1, message);
            }
        });
    }
}
