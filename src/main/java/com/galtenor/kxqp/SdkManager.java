/*
 * Asks a remote service which updates are available and returns them as a list of
 * OTAUpdateDetails. queryUpdateInfo builds a GET query from version values supplied by
 * GameUtilBuild, device build fields and CPU ABI properties, and a user id from fetchUid, then
 * reads the <info> elements of the XML reply. fetchUid keeps the id in a field and in the
 * "userInfo" preferences, and asks the genuser endpoint only when neither holds one. Both requests
 * go to a spare domain when one is configured, otherwise to a default host, and both block the
 * calling thread. The context field is not set here and must be assigned before either method
 * runs.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class SdkManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SdkManager instance = null;
    /**
     * Package-visible with no setter here; a null value makes fetchUid and queryUpdateInfo throw
     * when they read preferences.
     */
    Context context = null;
    /**
     * In-memory copy of the user id; once it is non-null, fetchUid returns it without reading
     * preferences or the network.
     */
    private String uid = null;
    /**
     * Serializes the genuser network request within this instance.
     */
    private Object lock = new Object();

    private SdkManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    // Reads a system property through the hidden android.os.SystemProperties class; "" when unavailable.
    private static String getSystemProperty(String key) {
        String property = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class, String.class);
            // The method is looked up reflectively, so access checks are turned off before
            // invoking it.
            method.setAccessible(true);
            Object value = method.invoke(null, key, "");
            if (value != null) {
                property = (String) value;
            }
        } catch (Exception e) {
        }
        return property;
    }

    /**
     * Looks in three places in order: the field, then the "userInfo" preferences, then the genuser
     * endpoint. Returns null when all three fail.
     */
    private String fetchUid() {
        if (this.uid != null) {
            return this.uid;
        }
        // MODE_MULTI_PROCESS is used only from API 11 on, so older devices fall back to
        // MODE_PRIVATE.
        this.uid = this.context.getSharedPreferences("userInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("uid", null);
        if (this.uid != null) {
            return this.uid;
        }
        synchronized (this.lock) {
            String genUserUrl;
            GameUtilBuild gu = GameUtilBuild.getIntance();
            String spareDomain = GameUtilBuild.getSpareDomain(gu.getContext());
            if (spareDomain != null && spareDomain.length() > 0) {
                genUserUrl = "http://plat." + spareDomain + "/genuser.php?";
            } else {
                genUserUrl = "http://plat.service.example/genuser.php?";
            }
            // Values are joined as they are, with type fixed at 5.
            String url = genUserUrl + ("chid=" + gu.getApkMainCh()) + ("&subchid=" + gu.getApkSubCh()) + ("&vercode=" + GameUtilBuild.getVersionName(gu.getContext())) + "&type=5" + ("&data=" + gu.getSDKDataParam());
            HttpGet httpGet = new HttpGet(url);
            Log.d("SdkManager", "getuser URL:" + url);
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            try {
                HttpResponse response = defaultHttpClient.execute(httpGet);
                Log.d("SdkManager", "genUser=" + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == 200) {
                    String uidstr = EntityUtils.toString(response.getEntity());
                    if (uidstr != null && uidstr.length() != 0) {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(new StringReader(uidstr));
                        // Each <info> start tag, matched case-insensitively, overwrites uid, so
                        // the last one wins; a tag without a uid attribute sets it back to null.
                        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    if (parser.getName().equalsIgnoreCase("info")) {
                                        this.uid = parser.getAttributeValue(null, "uid");
                                        Log.d("SdkManager", "uid=" + this.uid);
                                        break;
                                    } else {
                                        break;
                                    }
                            }
                        }
                    } else {
                        // An empty body returns null and leaves the field null, so the next call
                        // tries again; the finally block still shuts the client down.
                        return null;
                    }
                }
                // Only non-empty ids other than "0" are persisted. A "0" stays in the field,
                // though, so later calls return it from the first check.
                if (this.uid != null && this.uid.length() > 0 && !this.uid.equals("0")) {
                    SharedPreferences.Editor et = this.context.getSharedPreferences("userInfo", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit();
                    et.putString("uid", this.uid);
                    et.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                defaultHttpClient.getConnectionManager().shutdown();
            }
        }
        return this.uid;
    }

    /**
     * Always returns a list, empty when nothing usable arrives. The params argument configures the
     * HTTP client used for this one request.
     */
    public final List queryUpdateInfo(HttpParams params) {
        String url;
        String result;
        Log.d("SdkManager", "queryUpdateInfo entered.");
        List updateList = new ArrayList();
        GameUtilBuild gu = GameUtilBuild.getIntance();
        String spareDomain = GameUtilBuild.getSpareDomain(this.context);
        if (spareDomain == null || spareDomain.length() <= 0) {
            url = "http://game.service.example/chksdkupdate.php";
        } else {
            url = "http://game." + spareDomain + "/chksdkupdate.php";
        }
        StringBuilder strbuf = new StringBuilder(url);
        // The four version values let the server compare the installed components with what it
        // offers.
        strbuf.append("?sdkver=" + GameUtilBuild.getOTAVersion(this.context));
        strbuf.append("&compver=" + gu.getCurrentCompVersion());
        strbuf.append("&mainver=" + gu.getCurrentMainVersion());
        strbuf.append("&expver=" + gu.getExpVersion());
        strbuf.append("&chid=" + GameUtilBuild.getApkMainCh(this.context));
        strbuf.append("&subchid=" + GameUtilBuild.getApkSubCh(this.context));
        strbuf.append("&type=" + GameUtilBuild.getPlatformType(this.context));
        // This may trigger a genuser request; when no id is found, the uid parameter is left out.
        String uid = fetchUid();
        if (uid != null) {
            strbuf.append("&uid=" + uid);
        }
        strbuf.append("&pkg=" + this.context.getPackageName());
        strbuf.append("&api=" + Build.VERSION.SDK_INT);
        strbuf.append("&release=" + Build.VERSION.RELEASE);
        try {
            // URLEncoder turns spaces into "+", which are rewritten to "%20", so "Model X" becomes
            // "Model%20X". Any exception in this block skips the remaining device fields, but the
            // request is still sent.
            strbuf.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
            strbuf.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
        } catch (Exception e) {
        }
        // The signature is appended outside the try, so it is present even when the device fields
        // are cut short.
        strbuf.append("&sign=" + gu.getSignature(this.context));
        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        try {
            HttpGet httpGet = new HttpGet(strbuf.toString());
            Log.d("SdkManager", "queryUpdateInfo getURL:" + strbuf.toString());
            HttpResponse response = httpClient.execute(httpGet);
            Log.d("SdkManager", "getStatusCode=" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                // The check time is stored on every 200 response, even one with no usable entries.
                SharedPreferences.Editor et = this.context.getSharedPreferences("platform", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit();
                et.putLong("update_check_time", System.currentTimeMillis());
                et.commit();
                String infos = EntityUtils.toString(response.getEntity());
                Log.d("SdkManager", "queryUpdateInfo result:" + infos + ", response = " + response);
                // A null body is treated the same as an empty one.
                if (infos == null) {
                    result = "";
                } else {
                    result = infos;
                }
                if (result != null && result.length() != 0) {
                    ByteArrayInputStream tInStream = null;
                    if (result != null && !result.trim().equals("")) {
                        tInStream = new ByteArrayInputStream(result.getBytes());
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(tInStream, "UTF-8");
                    for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equalsIgnoreCase("info")) {
                                    String tp = parser.getAttributeValue(null, "tp");
                                    String flag = parser.getAttributeValue(null, "flag");
                                    String source = parser.getAttributeValue(null, "source");
                                    String vcode = parser.getAttributeValue(null, "vcode");
                                    String vsize = parser.getAttributeValue(null, "vsize");
                                    String vmd5 = parser.getAttributeValue(null, "vmd5");
                                    // Entries missing any of the six attributes are skipped; a
                                    // flag of "1" maps to true and any other value to false.
                                    if (tp != null && flag != null && source != null && vcode != null && vsize != null && vmd5 != null) {
                                        Log.d("SdkManager", "queryUpdateInfo flag=" + flag + ", source=" + source + ", vcode=" + vcode + ", vsize=" + vsize + ", vmd5=" + vmd5 + ", type=" + tp);
                                        updateList.add(new OTAUpdateDetails(tp, flag.equals("1"), source, vcode, vsize, vmd5));
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    tInStream.close();
                } else {
                    // An empty reply clears the stored "updateInfo" string, which is kept under
                    // MODE_PRIVATE rather than the multi-process mode used elsewhere.
                    this.context.getSharedPreferences("updateInfo", Context.MODE_PRIVATE).edit().putString("updateInfo", "").commit();
                }
            } else {
                // On a non-200 status, the list stays empty and the check time is not updated.
                Log.d("SdkManager", "queryUpdateInfo error getStatusCode:" + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e2) {
            // Entries parsed before the exception remain in the list that is returned.
            Log.d("SdkManager", "queryUpdateInfo e=" + e2);
            e2.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return updateList;
    }
}
