/*
 * REPLACEMENT for the app's backend: /unicom/serial_number checks the request's sign as
 * UnicomSerialNumberRequest makes it and answers a new correlator with the product's wostore_code;
 * /unicom/pay_result is a billing stand-in: unpaid unless a test's own markPaid call says otherwise.
 * Tests point Urls.BASE_URL at baseUrl().
 */
package stubs;

import cn.egame.terminal.paysdk.codec.MD5;

import com.branovex.bigFinger.configs.Config;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer extends LocalServer {
    public static final int ERROR_SIGN = 1001;
    public static final int ERROR_PRODUCT = 1002;

    private final Map<String, String> wostoreCodes = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private int correlators;

    public synchronized void addProduct(String productId, String wostoreCode) {
        wostoreCodes.put(productId, wostoreCode);
    }

    /** For tests only: the payment of this serial number went through. */
    public synchronized void markPaid(String serialNumber) {
        paid.add(serialNumber);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, Map<String, String> q) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/unicom/serial_number")) {
                String sign = MD5.getMD5String(q.get("imsi") + q.get("imei") + q.get("user_name") + q.get("cp_order_id")
                        + q.get("product_id") + q.get("request_time") + q.get("termial_id") + Config.UNICOM_KEY);
                if (!sign.equals(q.get("sign_msg"))) {
                    reply.put("code", ERROR_SIGN).put("msg", "bad sign");
                } else if (!wostoreCodes.containsKey(q.get("product_id"))) {
                    reply.put("code", ERROR_PRODUCT).put("msg", "unknown product");
                } else {
                    reply.put("code", 0).put("data", new JSONObject()
                            .put("correlator", "C" + System.currentTimeMillis() + "-" + (++correlators))
                            .put("wostore_code", wostoreCodes.get(q.get("product_id"))));
                }
            } else if (path.equals("/unicom/pay_result")) {
                reply.put("code", 0).put("data", new JSONObject().put("paid", paid.contains(q.get("serial_number"))));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
