/*
 * STAND-IN for the sign-in SDK's account cache (a sign-in service, not rebuilt here): the uid that
 * a sign-in cached in SharedPreferences, "" while nobody signed in.
 */
package cn.egame.terminal.sdk.openapi.keeper;

import android.content.Context;

public class AccountCache {
    public static final String PREFERENCE_NAME = "egame_account_cache";
    public static final String KEY_UID = "uid";

    public static String getUid(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(KEY_UID, "");
    }
}
