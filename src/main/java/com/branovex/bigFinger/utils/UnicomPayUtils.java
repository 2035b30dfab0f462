/*
 * Wraps the dcLoader Utils SDK. init registers an initialization listener that only logs. pay
 * starts an online payment whose callback either schedules a delayed server query for the result
 * or shows a toast. The serial number passed to pay is used both for the payment and for the later
 * query.
 */
package com.branovex.bigFinger.utils;

import android.content.Context;

import com.branovex.bigFinger.server.QueryUnicomPayResultRequest;
import com.branovex.bigFinger.widgets.CustomProgressDialog;
import com.unicom.dcLoader.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class UnicomPayUtils {
    public static void init(final Context context) {

        Utils.getInstances().initSDK(context, new Utils.UnipayPayResultListener() {

            @Override
            public void PayResult(String payCode, int flag, int resultCode, String message) {
                EgameLog.d("UnicomPayUtils", "联通sdk初始化" + payCode + flag + resultCode + message);
            }
        });
    }

    public static void pay(final Context context, final String productId, final String unicomCode, final String serialNumber) {
        EgameLog.d("kytex", "发起支付");
        // Each call registers a fresh listener, so every payment gets its own callback bound to
        // its own context, product and serial number.
        Utils.getInstances().payOnline(context, unicomCode, "1", serialNumber, new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String paycode, int flag, int resultCode, String msg) {
                EgameLog.d("kytex", "支付结果" + paycode + "flag:<" + flag + ">i1" + resultCode + msg);
                // Flag 1 shows a progress dialog and queries the result after 5000 ms on a Timer
                // thread, which then ends. Flag 3 shows the SDK message, and any other flag shows a
                // generic failure toast.
                if (flag == 1) {
                    CustomProgressDialog.create(context).showText("正在查询支付结果...");
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The request is built and doRequest is called inside the timer task,
                            // so the call runs on the timer thread rather than the SDK's callback
                            // thread.
                            QueryUnicomPayResultRequest request = new QueryUnicomPayResultRequest(context, serialNumber, productId);
                            request.doRequest();
                            timer.cancel();
                        }
                    }, 5000);
                } else if (flag == 3) {
                    ToastUtil.showToast(context, msg);
                } else {
                    ToastUtil.showToast(context, "支付失败，可选择其他支付方式（支付宝、微信或电信话费支付）");
                }
            }
        });
    }
}
