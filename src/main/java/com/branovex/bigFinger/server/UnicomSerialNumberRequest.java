/*
 * Requests a serial number for a monthly carrier payment. preRequest builds a signed URL from
 * device and order identifiers. onSuccess puts the returned correlator and wostore_code in a
 * Bundle and sends it through UnicomPayMonthEvent with EVENT_GET_SERIALNUM_ID. A null response
 * goes to onFailed, which only shows a toast.
 */
package com.branovex.bigFinger.server;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import cn.egame.terminal.paysdk.codec.MD5;
import cn.egame.terminal.sdk.openapi.keeper.AccountCache;

import com.branovex.bigFinger.configs.Config;
import com.branovex.bigFinger.configs.Urls;
import com.branovex.bigFinger.event.BaseEvent;
import com.branovex.bigFinger.event.UnicomPayMonthEvent;
import com.branovex.bigFinger.utils.ImsiUtil;
import com.branovex.bigFinger.utils.NetworkUtils;
import com.branovex.bigFinger.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 获取联通流水号
 */
public class UnicomSerialNumberRequest extends BaseRequest {
    private String productId;
    private String cpOrderId;
    private String fee;

    public UnicomSerialNumberRequest(Context context, String cpOrderId, String productId, String fee) {
        super(context);
        this.cpOrderId = cpOrderId;
        this.productId = productId;
        this.fee = fee;
    }

    @Override
    void preRequest() {
        String imsi = ImsiUtil.getImsi(mContext);
        String imei = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String userName = AccountCache.getUid(mContext);
        // With no cached uid, the IMSI becomes the user name, so the URL and the signature both
        // carry the IMSI twice.
        if (TextUtils.isEmpty(userName)) {
            userName = imsi;
        }
        String termialId = NetworkUtils.getMacAddress(mContext);
        long requestTime = System.currentTimeMillis();
        // The MD5 input is a plain concatenation in this exact order, with the millisecond
        // timestamp in decimal and Config.UNICOM_KEY appended last. Fee goes into the URL but not
        // into the signature, and the value named imei holds the Android ID.
        String signStr = imsi + imei + userName + cpOrderId + productId + requestTime + termialId + Config.UNICOM_KEY;
        String signMsg = MD5.getMD5String(signStr);
        mUrl = Urls.getUnicomSerialNumberUrl(imsi, imei, userName, cpOrderId, productId, requestTime, termialId, fee, signMsg);
    }

    @Override
    void onSuccess(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString gives an empty string for a missing key, so a response without these
            // fields still reports RESULT_SUCCESS.
            String correlator = jsonObject.optString("correlator");
            String unicomCode = jsonObject.optString("wostore_code");
            Message msg = new Message();
            msg.what = BaseEvent.RESULT_SUCCESS;
            Bundle bundle = new Bundle();
            bundle.putString("correlator", correlator);
            bundle.putString("wostore_code", unicomCode);
            msg.obj = bundle;
            UnicomPayMonthEvent event = new UnicomPayMonthEvent(UnicomPayMonthEvent.EVENT_GET_SERIALNUM_ID);
            event.sendMessage(msg);
        } else {
            onFailed(ERROR_DATA, "服务器返回数据异常");
        }
    }

    @Override
    void onFailed(int code, String msg) {
        ToastUtil.showToast(mContext, "生成流水号失败");
    }
}
