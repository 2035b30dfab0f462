/*
 * Starts the game install through GameCenter when created and keeps Config.isInstallGoing true
 * until one of the two callbacks runs. On success it opens GameActivity; on failure it shows the
 * error message as a toast; both paths finish this activity.
 */
package com.branovex.bigFinger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.branovex.bigFinger.configs.Config;
import com.branovex.bigFinger.utils.ToastUtil;
import com.galtenor.demo.gamecenter.GameCenter;
import com.galtenor.demo.gamecenter.OnGameInitImpl;

/** The launcher: installs the bundled game into the engine, then opens GameActivity. */
public class StartPageActivity extends AbsActivity implements OnGameInitImpl {

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an activity, which Android requires for
     * starting an activity from such a context. Extras may be null.
     */
    public static void startIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, StartPageActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.isInstallGoing = true;
        GameCenter.getInstance().initGame(this, this);
    }

    @Override
    protected void setTcPageLogKey() {
    }

    @Override
    public void onGameInitFinished() {
        // The callbacks may arrive off the main thread, so the flag change and the activity switch
        // are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Config.isInstallGoing = false;
                startActivity(new Intent(StartPageActivity.this, GameActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onGameInitError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Config.isInstallGoing = false;
                ToastUtil.showToast(StartPageActivity.this, e.getMessage());
                finish();
            }
        });
    }
}
