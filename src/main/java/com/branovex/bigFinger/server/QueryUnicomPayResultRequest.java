/*
 * Builds the pay-result URL from its serial number and product id. It turns the reply into either
 * an OrderEvent on the default EventBus or a toast.
 */
package com.branovex.bigFinger.server;

import android.content.Context;

import com.branovex.bigFinger.configs.Urls;
import com.branovex.bigFinger.event.OrderEvent;
import com.branovex.bigFinger.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/** Asks the backend whether the Unicom payment of a serial number went through. */
public class QueryUnicomPayResultRequest extends BaseRequest {
    private String serialNumber;
    private String productId;

    public QueryUnicomPayResultRequest(Context context, String serialNumber, String productId) {
        super(context);
        this.serialNumber = serialNumber;
        this.productId = productId;
    }

    @Override
    void preRequest() {
        mUrl = Urls.getUnicomPayResultUrl(serialNumber, productId);
    }

    @Override
    void onSuccess(JSONObject jsonObject) {
        // Only a data object with paid true posts the event; missing data or paid false shows a
        // toast instead.
        if (jsonObject != null && jsonObject.optBoolean("paid")) {
            EventBus.getDefault().post(new OrderEvent());
        } else {
            ToastUtil.showToast(mContext, "未查询到支付结果");
        }
    }

    @Override
    void onFailed(int code, String msg) {
        // The code and message are not shown; every failure gives the same toast.
        ToastUtil.showToast(mContext, "查询支付结果失败");
    }
}
