/*
 * Drives the host app's game flow end to end under Robolectric. The start page installs the
 * bundled APK and hands off to GameActivity, which runs it through GameSdk and GameCenter.
 * Meanwhile a Recorder registered on the default EventBus collects the state of each
 * GameStateEvent posted. Running-process lists are faked through the ActivityManager shadow to
 * steer the foreground and background checks, and TestSupport.idleUntil pumps the main looper
 * while copies and backups finish. Each test begins from freshDevice() with the install flag
 * cleared, and tearDown unregisters the Recorder and destroys any GameActivity still alive, so
 * subscribers and activities don't carry over.
 */
package com.branovex.bigFinger;

import static com.branovex.bigFinger.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;

import com.branovex.bigFinger.activity.GameActivity;
import com.branovex.bigFinger.activity.StartPageActivity;
import com.branovex.bigFinger.configs.Config;
import com.branovex.bigFinger.event.ExitEvent;
import com.branovex.bigFinger.event.GameStateEvent;
import com.branovex.bigFinger.event.OrderEvent;
import com.branovex.bigFinger.event.TestEvent;
import com.branovex.bigFinger.service.GameControlService;
import com.branovex.bigFinger.utils.GameSdkUtils;
import com.branovex.bigFinger.utils.account.AccountSaver;
import com.galtenor.demo.gamecenter.GameCenter;
import com.galtenor.demo.gamecenter.OnGameInitImpl;
import com.galtenor.kxqp.GameSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    /**
     * Keeps states in posting order, so tests can check both the whole sequence and the latest
     * state.
     */
    public static class Recorder {
        public final List<Integer> states = new ArrayList<>();

        @Subscribe
        public void on(GameStateEvent event) {
            states.add(event.state);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * Set by startApp; tests that never open GameActivity leave it null, and tearDown checks for
     * that.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() {
        freshDevice();
        // The flag is static and startGameOpensTheStartPageUnlessInstalling sets it, so it is
        // reset before every test.
        Config.isInstallGoing = false;
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
        // Skips activities that a test already destroyed itself, as
        // destroyBacksUpTheGameAndExitsTheSdk does.
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    private static RunningAppProcessInfo process(String name, int importance) {
        // Builds a process entry with the given name and importance, pid 1 and no package list.
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    private void processes(RunningAppProcessInfo... infos) {
        // Replaces the whole process list the shadow ActivityManager reports, keeping the order
        // given; gameProcessStateIsReadFromRunningProcesses relies on that order.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(infos));
    }

    /** The start page installs the bundled game and opens GameActivity, which starts it. */
    private void startApp() throws Exception {
        // setup() runs the start page through resume, and idleUntil waits until the install work
        // finishes the page. The install flag must then be clear and the next activity must be
        // GameActivity, which is built from that same intent.
        ActivityController<StartPageActivity> start = Robolectric.buildActivity(StartPageActivity.class).setup();
        idleUntil(() -> start.get().isFinishing());
        assertFalse(Config.isInstallGoing);
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        game = Robolectric.buildActivity(GameActivity.class, next).setup();
    }

    @Test
    public void startPageInstallsAndStartsTheGame() throws Exception {
        startApp();
        // After startup the APK sits at GAME, the engine lists its package as cached, and exactly
        // one state, START, has been posted.
        assertTrue(new File(GAME).isFile());
        assertTrue(GameSdk.getInstance().getCachedAppList().contains(GAME_PKG));
        assertTrue(GameCenter.getInstance().isGameRunning(app));
        assertEquals(Arrays.asList(GameStateEvent.GAME_STATE_START), recorder.states);
    }

    @Test
    public void aConfigAssetListedFirstDoesNotKeepTheGameFromBeingCopied() throws Exception {
        // Builds a small APK whose asset list has an empty a.cfg before aiyouxi.apk, so the copy
        // code meets a non-game asset first.
        File apk = new File(app.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
                InputStream game = app.getAssets().open("aiyouxi.apk")) {
            zip.putNextEntry(new ZipEntry("assets/a.cfg"));
            zip.putNextEntry(new ZipEntry("assets/aiyouxi.apk"));
            game.transferTo(zip);
        }
        // A new AssetManager is pointed at that APK through addAssetPath, called by reflection.
        // The ContextWrapper serves it, so only getAssets differs from the app.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        Context withConfig = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        GameSdk.getInstance().sdkInit(app, "host");
        // The utility copy is waited on until hasGameCached reports the game. Both the game and
        // a.cfg must then be present.
        com.galtenor.demo.gamecenter.GameSdkUtils.copyApkFromAssets(withConfig);
        idleUntil(() -> com.galtenor.demo.gamecenter.GameSdkUtils.hasGameCached(app));
        assertTrue(new File(GAME).isFile() && new File(APK_DIR, "a.cfg").isFile());

        // The folder is emptied so GameCenter.copyApkFromAssets has to copy both files again
        // instead of finding them left over.
        delete(new File(APK_DIR));
        final boolean[] done = {false};
        GameCenter.getInstance().copyApkFromAssets(withConfig, new OnGameInitImpl() {
            public void onGameInitFinished() { done[0] = true; }
            public void onGameInitError(Exception e) { throw new AssertionError(e); }
        });
        idleUntil(() -> done[0]);
        assertTrue(new File(GAME).isFile() && new File(APK_DIR, "a.cfg").isFile());
    }

    @Test
    public void withoutSdCardTheInitErrorIsToasted() throws Exception {
        // With storage removed, the start page must finish without opening GameActivity, toast the
        // storage error text and leave the install flag clear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ActivityController<StartPageActivity> start = Robolectric.buildActivity(StartPageActivity.class).setup();
        idleUntil(() -> start.get().isFinishing());
        assertEquals("sd卡不可用，请尝试重启手机、拔掉usb连接线或usb连接选择仅充电模式", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start.get()).getNextStartedActivity());
        assertFalse(Config.isInstallGoing);
    }

    @Test
    public void restartResumesABackgroundGameElsePostsExit() throws Exception {
        startApp();
        // The game is stopped and its plugin process reported as background, so restarting
        // GameActivity must start the game again.
        GameCenter.getInstance().stopGame(app);
        processes(process(app.getPackageName() + ":platform.gameplugin", RunningAppProcessInfo.IMPORTANCE_BACKGROUND));
        game.pause().stop().restart();
        assertTrue(GameCenter.getInstance().isGameRunning(app));

        // With the plugin process in the foreground, a restart posts GAME_STATE_EXIT instead.
        processes(process(app.getPackageName() + ":platform.gameplugin", RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        game.stop().restart();
        assertEquals(GameStateEvent.GAME_STATE_EXIT, (int) recorder.states.get(recorder.states.size() - 1));
        // Once isRealOut is set, a further restart posts no state, so the recorded count stays the
        // same.
        game.get().isRealOut = true;
        int posted = recorder.states.size();
        game.stop().restart();
        assertEquals(posted, recorder.states.size());
    }

    @Test
    public void destroyBacksUpTheGameAndExitsTheSdk() throws Exception {
        startApp();
        // A save file in the package's engine data folder must be copied under app_backup on
        // /sdcard when GameActivity is destroyed, and the package must stop running.
        File save = new File(engineData(GAME_PKG), "save.dat");
        save.getParentFile().mkdirs();
        save.createNewFile();
        game.pause().stop().destroy();
        idleUntil(() -> new File("/sdcard/com.branovex.bigFinger.gamecenter/app_backup/" + GAME_PKG + "/save.dat").exists());
        assertFalse(GameSdk.getInstance().isApkRunning(GAME_PKG));
    }

    @Test
    public void exitEventGoesHomeAndStopsTheGameUnlessAnExitImplIsSet() throws Exception {
        startApp();
        final int[] calls = {0};
        // With an exit callback set, ExitEvent only calls it once: the activity keeps going and
        // the game stays up.
        game.get().setmExitImpl(() -> calls[0]++);
        EventBus.getDefault().post(new ExitEvent(0));
        assertEquals(1, calls[0]);
        assertFalse(game.get().isFinishing());
        assertTrue(GameCenter.getInstance().isGameRunning(app));

        // Clearing the callback makes the same event open the home screen, stop the game and
        // finish the activity.
        game.get().setmExitImpl(null);
        EventBus.getDefault().post(new ExitEvent(0));
        assertTrue(shadowOf(game.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(GameCenter.getInstance().isGameRunning(app));
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void testEventClosesTheGame() throws Exception {
        startApp();
        // The test waits until the activity finishes; by then isRealOut must be set, home opened
        // and the game stopped.
        EventBus.getDefault().post(new TestEvent());
        idleUntil(() -> game.get().isFinishing());
        assertTrue(game.get().isRealOut);
        assertTrue(shadowOf(game.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(GameCenter.getInstance().isGameRunning(app));
    }

    private void signIn(boolean member, boolean adsFree) {
        // Writes a signed-in account with uid 42 straight to the AccountSaver preferences.
        // commit() writes synchronously, so the next OrderEvent sees it.
        app.getSharedPreferences(AccountSaver.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(AccountSaver.KEY_UID, "42").putBoolean(AccountSaver.KEY_MEMBER, member)
                .putBoolean(AccountSaver.KEY_ADS_FREE_MEMBER, adsFree).commit();
    }

    @Test
    public void orderEventResumesTheGameOnlyForMembers() throws Exception {
        startApp();
        // isNeedResumeGame stays false with no account and for a signed-in user with neither flag.
        // It turns true once the ads-free flag is set.
        EventBus.getDefault().post(new OrderEvent());
        assertFalse(game.get().isNeedResumeGame);
        signIn(false, false);
        EventBus.getDefault().post(new OrderEvent());
        assertFalse(game.get().isNeedResumeGame);
        signIn(false, true);
        EventBus.getDefault().post(new OrderEvent());
        assertTrue(game.get().isNeedResumeGame);
    }

    @Test
    public void startGameOpensTheStartPageUnlessInstalling() {
        // While an install is in progress, startGame opens nothing. Once the flag is cleared, it
        // opens StartPageActivity with FLAG_ACTIVITY_NEW_TASK, as starting from an application
        // context needs.
        Config.isInstallGoing = true;
        GameSdkUtils.startGame(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        Config.isInstallGoing = false;
        GameSdkUtils.startGame(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(StartPageActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void gameProcessStateIsReadFromRunningProcesses() {
        // The plugin process name is the app package plus ":platform.gameplugin". A foreground
        // plugin counts as on front. A background one counts as background even when it follows
        // another foreground process.
        String plugin = app.getPackageName() + ":platform.gameplugin";
        processes(process(plugin, RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        assertTrue(GameSdkUtils.isGameOnFront(app));
        assertFalse(GameSdkUtils.isGameBackground(app));
        processes(process("other", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process(plugin, RunningAppProcessInfo.IMPORTANCE_BACKGROUND));
        assertFalse(GameSdkUtils.isGameOnFront(app));
        assertTrue(GameSdkUtils.isGameBackground(app));
        // only the first two matching processes count
        processes(process(plugin, RunningAppProcessInfo.IMPORTANCE_VISIBLE),
                process(plugin, RunningAppProcessInfo.IMPORTANCE_VISIBLE),
                process(plugin, RunningAppProcessInfo.IMPORTANCE_BACKGROUND));
        assertFalse(GameSdkUtils.isGameBackground(app));
    }

    @Test
    public void serviceRunsTheGameThroughItsBinder() throws Exception {
        // Gets the service object through its LocalBinder, as a local client would, and then
        // drives init, start and exit through that object alone.
        GameControlService service = ((GameControlService.LocalBinder) Robolectric.buildService(GameControlService.class)
                .create().get().onBind(new Intent())).getService();
        service.init();
        idleUntil(() -> com.galtenor.demo.gamecenter.GameSdkUtils.hasGameCached(app));
        service.startGame();
        assertTrue(GameSdk.getInstance().isApkRunning(GAME_PKG));
        File save = new File(engineData(GAME_PKG), "save.dat");
        save.getParentFile().mkdirs();
        save.createNewFile();
        service.exitGame();
        idleUntil(() -> new File("/sdcard/com.branovex.bigFinger.gamecenter/app_backup/" + GAME_PKG + "/save.dat").exists());
        assertFalse(GameSdk.getInstance().isApkRunning(GAME_PKG));
    }

    @Test
    public void gameCenterBacksUpRestoresAndStopsTheGame() throws Exception {
        // initGame reports completion through the callback, which sets a flag for idleUntil; an
        // init error fails the test.
        final boolean[] done = {false};
        GameCenter center = GameCenter.getInstance();
        center.initGame(app, new OnGameInitImpl() {
            public void onGameInitFinished() { done[0] = true; }
            public void onGameInitError(Exception e) { throw new AssertionError(e); }
        });
        idleUntil(() -> done[0]);
        File save = new File(engineData(GAME_PKG), "save.dat");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "level 3".getBytes());
        // backupGame copies the save out to app_backup. restoreGame must put the content back
        // after the original is deleted, and it is checked at once without idling.
        center.backupGame(app);
        File backup = new File("/sdcard/com.branovex.bigFinger.gamecenter/app_backup/" + GAME_PKG + "/save.dat");
        idleUntil(backup::exists);
        save.delete();
        center.restoreGame(app);
        assertEquals("level 3", new String(Files.readAllBytes(save.toPath())));
        center.startGame(app);
        assertTrue(center.isApkRunning(app));
        center.stopGame(app);
        assertFalse(center.isGameRunning(app));
        center.exitGame(app);
    }
}
