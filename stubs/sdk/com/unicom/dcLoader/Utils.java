/*
 * STAND-IN for the Unicom billing SDK (a billing service, not rebuilt here). Every payment answers
 * unpaid, on the main thread; only a test's own call to setAnswerPaid makes it answer paid.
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
    private boolean mAnswerPaid;

    public interface UnipayPayResultListener {
        void PayResult(String payCode, int flag, int resultCode, String message);
    }

    public static synchronized Utils getInstances() {
        if (sInstance == null) {
            sInstance = new Utils();
        }
        return sInstance;
    }

    /** For tests only: whether the next payments answer paid. */
    public void setAnswerPaid(boolean paid) {
        mAnswerPaid = paid;
    }

    public void initSDK(Context context, UnipayPayResultListener listener) {
        mInited = true;
    }

    public void payOnline(Context context, final String payCode, String count, String orderId,
            final UnipayPayResultListener listener) {
        final boolean paid = mInited && mAnswerPaid;
        final String message = !mInited ? "billing not initialised" : paid ? "paid" : "not paid";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.PayResult(payCode, paid ? FLAG_PAID : FLAG_FAILED, paid ? 0 : -1, message);
            }
        });
    }
}
