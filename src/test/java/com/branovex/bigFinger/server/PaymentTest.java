/*
 * Tests the payment flow under Robolectric against a local BackendServer that Urls.BASE_URL points
 * at. The server knows one product, and the serials marked paid on it decide what a payment query
 * finds. A Recorder on the default EventBus collects pay-month events and OrderEvents, while
 * toasts and dialogs are read through Robolectric shadows. The telephony shadow supplies a
 * subscriber ID, and the payment SDK's Utils singleton answers with a failure unless a test
 * changes it.
 */
package com.branovex.bigFinger.server;

import static com.branovex.bigFinger.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.egame.terminal.sdk.openapi.keeper.AccountCache;

import com.branovex.bigFinger.configs.Urls;
import com.branovex.bigFinger.event.OrderEvent;
import com.branovex.bigFinger.event.UnicomPayMonthEvent;
import com.branovex.bigFinger.utils.UnicomPayUtils;
import com.branovex.bigFinger.widgets.ChinaNetPhonePayMonthDialog;
import com.sun.net.httpserver.HttpExchange;
import com.unicom.dcLoader.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;
import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    public static class Recorder {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(UnicomPayMonthEvent event) {
            events.add(event);
        }

        @Subscribe
        public void on(OrderEvent event) {
            events.add(event);
        }
    }

    private final Recorder recorder = new Recorder();
    private final BackendServer backend = new BackendServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend.start();
        backend.addProduct("month_vip", "9000123");
        // BASE_URL is static, so each test sets it again; serialNumberFailuresAreToasted also
        // repoints it mid-test.
        Urls.BASE_URL = backend.baseUrl();
        EventBus.getDefault().register(recorder);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460011234567890");
        // Because the default answer is the failure flag, unpaidPaymentIsToasted needs no setup of
        // its own for its first case.
        Utils.getInstances().setAnswer(Utils.FLAG_FAILED, "not paid");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
        backend.stop();
    }

    private UnicomSerialNumberRequest requestSerial(String productId) throws Exception {
        // Builds a request for order "order-1" with the value "1500". It then waits until an event
        // is posted or a toast is shown, since success posts an event and each failure shows a
        // toast.
        UnicomSerialNumberRequest request = new UnicomSerialNumberRequest(activity, "order-1", productId, "1500");
        request.doRequest();
        idleUntil(() -> !recorder.events.isEmpty() || ShadowToast.shownToastCount() > 0);
        return request;
    }

    @Test
    public void serialNumberComesFromTheServer() throws Exception {
        activity.getSharedPreferences(AccountCache.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(AccountCache.KEY_UID, "user-7").commit();
        UnicomSerialNumberRequest request = requestSerial("month_vip");
        // When an account uid is stored, it is sent as the user_name query parameter.
        assertEquals("user-7", Uri.parse(request.mUrl).getQueryParameter("user_name"));
        UnicomPayMonthEvent event = (UnicomPayMonthEvent) recorder.events.get(0);
        assertEquals(UnicomPayMonthEvent.EVENT_GET_SERIALNUM_ID, event.eventId);
        Bundle data = (Bundle) event.message.obj;
        // The reply's correlator starts with "C", and the store code is the one the server holds
        // for the product.
        assertTrue(data.getString("correlator").startsWith("C"));
        assertEquals("9000123", data.getString("wostore_code"));
    }

    @Test
    public void withoutASignedInUserTheImsiSignsTheRequest() throws Exception {
        UnicomSerialNumberRequest request = requestSerial("month_vip");
        // With no stored uid, the telephony subscriber ID goes into user_name instead, and exactly
        // one event is posted.
        assertEquals("460011234567890", Uri.parse(request.mUrl).getQueryParameter("user_name"));
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void serialNumberFailuresAreToasted() throws Exception {
        // Three failures share one toast text and post no event: a product the server doesn't
        // know, a JSON reply holding only code 0, and a refused connection once that server is
        // stopped.
        requestSerial("unknown_product");
        assertEquals("生成流水号失败", ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.events.isEmpty());

        LocalServer noData = new LocalServer() {
            @Override
            protected void handle(HttpExchange exchange, Map<String, String> query) throws java.io.IOException {
                reply(exchange, 200, "application/json", "{\"code\":0}".getBytes());
            }
        };
        Urls.BASE_URL = "http://127.0.0.1:" + noData.start();
        // Toasts are reset before each case, so the latest toast text comes from that request
        // alone.
        ShadowToast.reset();
        requestSerial("month_vip");
        noData.stop();
        assertEquals("生成流水号失败", ShadowToast.getTextOfLatestToast());

        Urls.BASE_URL = "http://127.0.0.1:" + noData.port(); // stopped: the connection is refused
        ShadowToast.reset();
        requestSerial("month_vip");
        assertEquals("生成流水号失败", ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void unpaidPaymentIsToasted() throws Exception {
        UnicomPayUtils.init(activity);
        UnicomPayUtils.pay(activity, "month_vip", "9000123", "serial-1");
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        // A failed answer toasts the fixed failure text, while answer code 3 toasts the message
        // the SDK returned.
        assertEquals("支付失败，可选择其他支付方式（支付宝、微信或电信话费支付）", ShadowToast.getTextOfLatestToast());

        Utils.getInstances().setAnswer(3, "cancelled by user");
        UnicomPayUtils.pay(activity, "month_vip", "9000123", "serial-1");
        idleUntil(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("cancelled by user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPaymentIsQueriedAfterFiveSeconds() throws Exception {
        UnicomPayUtils.init(activity);
        Utils.getInstances().setAnswer(Utils.FLAG_PAID, "paid");
        // With the SDK reporting paid and the server knowing serial-2, pay shows the querying
        // progress dialog. It posts an OrderEvent only after at least 5 s of wall time.
        backend.markPaid("serial-2");
        long start = System.currentTimeMillis();
        UnicomPayUtils.pay(activity, "month_vip", "9000123", "serial-2");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("正在查询支付结果...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        idleUntil(() -> !recorder.events.isEmpty());
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertTrue(recorder.events.get(0) instanceof OrderEvent);

        // serial-3 was never marked paid, so the query ends with the not-found toast and no second
        // event.
        UnicomPayUtils.pay(activity, "month_vip", "9000123", "serial-3");
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("未查询到支付结果", ShadowToast.getTextOfLatestToast());
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void phonePayDialogShowsAtTheBottom() {
        // The phone-pay dialog's window must sit at the bottom at full width, and its content view
        // must have a background.
        Dialog dialog = new ChinaNetPhonePayMonthDialog(activity);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertNotNull(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).getBackground());
    }
}
