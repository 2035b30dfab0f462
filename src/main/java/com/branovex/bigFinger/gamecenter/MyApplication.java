/*
 * Creates the app-wide AppCookies once, after KXQPApplication's onCreate, and hands it out
 * statically; before that the getter returns null.
 */
package com.branovex.bigFinger.gamecenter;

import com.branovex.bigFinger.models.AppCookies;
import com.galtenor.kxqp.KXQPApplication;

public class MyApplication extends KXQPApplication {
    private static AppCookies sAppCookies;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppCookies = new AppCookies();
    }

    public static AppCookies getAppCookiesCookies() {
        return sAppCookies;
    }
}
