/*
 * Base fragment activity that handles an ExitEvent from the EventBus and lazily caches the
 * application's AppCookies. If an ExitImpl is set, the exit is handed to it; otherwise the
 * activity sends the user to the home screen, stops the game and finishes. EventBus calls onExit
 * only after a subclass registers the instance.
 */
package com.branovex.bigFinger.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.branovex.bigFinger.event.ExitEvent;
import com.branovex.bigFinger.gamecenter.MyApplication;
import com.branovex.bigFinger.models.AppCookies;
import com.galtenor.demo.gamecenter.GameCenter;

import org.greenrobot.eventbus.Subscribe;

public abstract class AbsFragmentActivity extends FragmentActivity {
    private AppCookies mAppCookies;
    private ExitImpl mExitImpl;

    @Subscribe
    public void onExit(ExitEvent event) {
        if (mExitImpl != null) {
            mExitImpl.onExit();
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN, null);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);

            GameCenter.getInstance().stopGame(getApplicationContext());
            this.finish();
        }
    }

    public AbsFragmentActivity() {
    }

    public void setmExitImpl(ExitImpl mExitImpl) {
        this.mExitImpl = mExitImpl;
    }

    public AppCookies getAppCookies() {
        if (mAppCookies == null) {
            // Fetched on the first call only; later calls return this same reference.
            mAppCookies = MyApplication.getAppCookiesCookies();
        }
        return mAppCookies;
    }

    public interface ExitImpl {
        public void onExit();
    }
}
