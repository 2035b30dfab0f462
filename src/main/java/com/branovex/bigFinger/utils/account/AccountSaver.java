/*
 * Keeps one AccountSaver over the account preference file and rebuilds a UserInfoNew from its keys
 * on each getInfo call.
 */
package com.branovex.bigFinger.utils.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.branovex.bigFinger.models.UserInfoNew;

/** Reads the signed-in user that sign-in saved in preferences. */
public class AccountSaver {
    public static final String PREFERENCE_NAME = "account";
    public static final String KEY_UID = "uid";
    public static final String KEY_MEMBER = "member";
    public static final String KEY_ADS_FREE_MEMBER = "ads_free_member";

    private static AccountSaver sInstance;
    private final SharedPreferences mPreferences;

    private AccountSaver(Context context) {
        // The application context is stored, so the singleton does not keep the first caller's
        // activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls make one instance; contexts passed after the
     * first call are ignored.
     */
    public static synchronized AccountSaver getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountSaver(context);
        }
        return sInstance;
    }

    /** The signed-in user; null when nobody is signed in. */
    public UserInfoNew getInfo() {
        // The presence of uid alone decides whether someone is signed in; missing flags read as
        // false.
        if (!mPreferences.contains(KEY_UID)) {
            return null;
        }
        return new UserInfoNew(mPreferences.getBoolean(KEY_MEMBER, false),
                mPreferences.getBoolean(KEY_ADS_FREE_MEMBER, false));
    }
}
