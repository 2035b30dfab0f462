/*
 * Static helpers that launch the start page and inspect running processes whose names contain
 * platform.gameplugin, to tell whether the game is in the foreground or the background.
 */
package com.branovex.bigFinger.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.branovex.bigFinger.activity.StartPageActivity;
import com.branovex.bigFinger.configs.Config;

import java.util.List;

public class GameSdkUtils {

  public static void startGame(Context context) {
    // Skipped entirely while Config.isInstallGoing is true.
    if (!Config.isInstallGoing) {
      EgameLog.d("kytex", "startGame》》》》》》》》》》》》");
      StartPageActivity.startIntent(context,null);
    }
  }

  public static boolean isGameOnFront(Context context) {
    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> rs = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo info : rs) {
      EgameLog.d("kytex", info.processName+info.importance);
      // Returns true as soon as any matching process reports IMPORTANCE_FOREGROUND; other levels,
      // such as visible, do not count.
      if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
              && info.processName.contains("platform.gameplugin")) {
        return true;
      }
    }
    return false;
  }

  //游戏进程是否处于后台
  public static boolean isGameBackground(Context context) {
    int count = 0;
    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> rs = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo info : rs) {
      EgameLog.d("kytex", info.processName+info.importance);

      if (info.processName.contains("platform.gameplugin")) {
        count++;
        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
          return true;
        }
      }
      // Only the first two matching processes are checked. With plugin(foreground) then
      // plugin(background), the second returns true. With plugin(foreground), plugin(visible),
      // plugin(background), the loop returns false after the second.
      if(count>1){
        return false;
      }
    }
    return false;
  }
}
