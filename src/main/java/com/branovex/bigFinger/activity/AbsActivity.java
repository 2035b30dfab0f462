package com.branovex.bigFinger.activity;

import android.os.Bundle;

/** The app's activities: AbsFragmentActivity's exit handling plus a page log key. */
public abstract class AbsActivity extends AbsFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTcPageLogKey();
    }

    protected abstract void setTcPageLogKey();
}
