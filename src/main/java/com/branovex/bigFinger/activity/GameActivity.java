/*
 * Hosts a running game session. On creation it starts the game through GameCenter, registers for
 * the EventBus and announces GAME_STATE_START; on destruction it unregisters before calling
 * GameCenter.exitGame. In between, onRestart either starts the game again or posts
 * GAME_STATE_EXIT, an OrderEvent marks isNeedResumeGame for members, and a TestEvent triggers a
 * full shutdown. Only TestEvent sets isRealOut, which stops a deliberate shutdown from also
 * posting GAME_STATE_EXIT.
 */
package com.branovex.bigFinger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.branovex.bigFinger.event.ExitEvent;
import com.branovex.bigFinger.event.GameStateEvent;
import com.branovex.bigFinger.event.OrderEvent;
import com.branovex.bigFinger.event.TestEvent;
import com.branovex.bigFinger.models.UserInfoNew;
import com.branovex.bigFinger.utils.EgameLog;
import com.branovex.bigFinger.utils.GameSdkUtils;
import com.branovex.bigFinger.utils.account.AccountSaver;
import com.galtenor.demo.gamecenter.GameCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameActivity extends AbsActivity {
    /**
     * Set true when an order arrives for a member or ad-free member, and cleared when onRestart
     * finds the game in the background.
     */
    public boolean isNeedResumeGame;
    public  boolean isRealOut=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EgameLog.d("kytex", "GameActivity onCreate");
        GameCenter.getInstance().startGame(getApplicationContext());
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new GameStateEvent(GameStateEvent.GAME_STATE_START));
    }

    @Override
    protected void onResume() {
        super.onResume();
        EgameLog.d("kytex", "GameActivity onResume");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        boolean isGameBackground = GameSdkUtils.isGameBackground(this);
        EgameLog.d("kytex", "GameActivity onRestart"+isGameBackground);
        // If a plugin process is reported as background, the game is started again; otherwise an
        // exit state is posted, unless TestEvent has already begun the shutdown.
        if (isGameBackground) {
            isNeedResumeGame=false;
            GameCenter.getInstance().startGame(getApplicationContext());
        } else {
          if(!isRealOut){
              EventBus.getDefault().post(new GameStateEvent(GameStateEvent.GAME_STATE_EXIT));
          }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EgameLog.d("kytex", "GameActivity onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EgameLog.d("kytex", "GameActivity onDestroy");
        EventBus.getDefault().unregister(this);
        GameCenter.getInstance().exitGame(this);
    }

    @Override
    protected void setTcPageLogKey() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OrderEvent event) {
        UserInfoNew info = AccountSaver.getInstance(this).getInfo();
        if (info != null) {
            if (info.isMember() || info.isAddsFreeMember()) {
                isNeedResumeGame = true;
            }
        }
    }

    @Subscribe
    public void onReciveTestEvent(TestEvent event) {
        EgameLog.d("kytex", "关闭游戏______");
        isRealOut=true;
        // This subscriber uses the default posting thread mode, so the Handler binds to the looper
        // of the thread that delivers the event, and that thread must have a Looper. The zero
        // delay defers the shutdown until the current dispatch returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent home = new Intent(Intent.ACTION_MAIN, null);
                home.addCategory(Intent.CATEGORY_HOME);
                GameActivity.this.startActivity(home);
                EventBus.getDefault().post(new ExitEvent(0));
                GameCenter.getInstance().stopGame(GameActivity.this);
                GameActivity.this.finish();
            }
        },0);
    }
}
