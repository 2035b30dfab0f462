/*
 * Tests the demo MainActivity under Robolectric. The activity exposes SDK operations as labelled
 * buttons and reports results in alert dialogs or toasts. click finds a button by its string
 * resource, presses it, accepts any new alert dialog and returns that dialog's message, so
 * assertions read what the activity reported. The tests use the game APK the activity copies to
 * GAME on start-up and the engine data folder from TestSupport. tearDown clears the http.proxyHost
 * system property so a proxy set in one test can't reach the next.
 */
package com.galtenor.demo.gamecenter;

import static com.branovex.bigFinger.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galtenor.kxqp.GameSdk;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        freshDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
    }

    private static List<Button> buttons(View v, List<Button> out) {
        // Walks the view tree depth-first, appending each Button it meets to out in layout order.
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Clicks the labelled button; returns the message of the dialog it opened, or null. */
    private String click(int label) {
        String text = activity.getString(label);
        for (Button b : buttons(activity.getWindow().getDecorView(), new ArrayList<Button>())) {
            if (b.getText().toString().equals(text)) {
                // The previous latest dialog is remembered so that a click opening no dialog is
                // not mistaken for one that did. The new dialog's positive button is pressed
                // before its message is returned.
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                if (d == null || d == before) return null;
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(d).getMessage().toString();
            }
        }
        // Throws instead of returning null, so null from click means only that no new dialog
        // opened.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void opensWithButtonsMenuAndTheCopiedGame() {
        // The layout has 17 buttons. The compatibility check reports the bundled game's label and
        // version.
        assertEquals(17, buttons(activity.getWindow().getDecorView(), new ArrayList<Button>()).size());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertTrue(new File(GAME).isFile());
        assertEquals("Compatible: Bundled Game(1.0)", click(R.string.check_app_compatibility));
    }

    @Test
    public void opensAndStartsWithoutAnApkFolder() throws Exception {
        delete(new File(APK_DIR));
        // Starting must then toast "Unsupported: " with an empty name instead of throwing.
        new File(APK_DIR).createNewFile(); // a file where the folder goes: it can't be made or listed
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.string.start_game);
        assertEquals("Unsupported: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDialogClosedWithBackGivesWayToTheNextOne() {
        // makeAppCache(null) opens a dialog. Dismissing it with Back must still let the next
        // button's dialog be detected as new by click.
        activity.makeAppCache(null);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Compatible: Bundled Game(1.0)", click(R.string.check_app_compatibility));
    }

    @Test
    public void startsTheGameAndAParticularActivity() throws Exception {
        // Starting the game opens no dialog. start_activity toasts a failure until a file exists
        // at that /sdcard APK path, and then it adds no toast. The copy is deleted in finally
        // because freshDevice doesn't clear that path.
        assertNull(click(R.string.start_game));
        assertTrue(GameSdk.getInstance().isApkRunning(GAME));
        click(R.string.start_activity);
        assertEquals("StartActivity failed", ShadowToast.getTextOfLatestToast());
        File browser = new File("/sdcard/com.baidu.browser.apps.apk");
        Files.copy(new File(GAME).toPath(), browser.toPath());
        try {
            int toasts = ShadowToast.shownToastCount();
            click(R.string.start_activity);
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            browser.delete();
        }
    }

    @Test
    public void unsupportedGameIsToastedAndIncompatible() throws Exception {
        // With only an unreadable APK in the folder, both the check and the start report an empty
        // name.
        new File(GAME).delete();
        Files.write(new File(APK_DIR, "broken.apk").toPath(), "not an apk".getBytes());
        assertEquals("Incompatible: ", click(R.string.check_app_compatibility));
        click(R.string.start_game);
        assertEquals("Unsupported: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void makesCacheAndListsCachedApps() {
        // The cached list is empty until make_app_cache succeeds, and afterwards it holds exactly
        // the game's package.
        assertEquals("No cached apps", click(R.string.get_cached_apps));
        assertEquals("Make app cache: success", click(R.string.make_app_cache));
        assertEquals(GAME_PKG, click(R.string.get_cached_apps));
    }

    @Test
    public void clearsAppData() throws Exception {
        File save = new File(engineData(GAME_PKG), "save.dat");
        save.getParentFile().mkdirs();
        save.createNewFile();
        // Clearing app data must delete files under the package's engine data folder.
        assertEquals("Clear app data: success", click(R.string.clear_app_data));
        assertFalse(save.exists());
    }

    @Test
    public void encryptsAndDecrypts() {
        // Once the APK is encrypted, the check reports only "Encrypted" with no app label;
        // decrypting makes the label readable again.
        assertEquals("Not encrypted: Bundled Game(1.0)", click(R.string.check_encryption));
        assertEquals("Encrypted", click(R.string.encrypt_apk));
        assertEquals("Encrypted", click(R.string.check_encryption));
        assertEquals("Decrypted: Bundled Game(1.0)", click(R.string.decrypt_apk));
        assertEquals("Not encrypted: Bundled Game(1.0)", click(R.string.check_encryption));
    }

    @Test
    public void backsUpAndRestoresTheCache() throws Exception {
        // set_backup_path points backups at app_backup on external storage. The save is then
        // overwritten locally, and restore_cache must bring back the backed-up content.
        String backup = Environment.getExternalStorageDirectory() + "/app_backup";
        assertEquals("Backup path set to " + backup, click(R.string.set_backup_path));
        File save = new File(engineData(GAME_PKG), "save.dat");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "level 3".getBytes());
        assertEquals("Backed up " + GAME_PKG + " to " + backup, click(R.string.backup_cache));
        assertTrue(new File(backup, GAME_PKG + "/save.dat").isFile());
        Files.write(save.toPath(), "level 1".getBytes());
        assertEquals("Restored Bundled Game(1.0)", click(R.string.restore_cache));
        assertEquals("level 3", new String(Files.readAllBytes(save.toPath())));
    }

    private void waitForToast(final String text) throws Exception {
        // The proxy tests report later through toasts, so the expected text is awaited with
        // idleUntil instead of read at once.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void proxyTestsGoThroughTheSetProxy() throws Exception {
        BackendServer proxy = new BackendServer();
        proxy.start();
        // proxy.cfg in the APK folder holds one host:port line aimed at a second local server. The
        // same test must succeed after setproxy and fail after cancelproxy.
        try (FileWriter cfg = new FileWriter(APK_DIR + "/proxy.cfg")) {
            cfg.write("127.0.0.1:" + proxy.port() + "\n");
        }
        click(R.string.setproxy);
        assertEquals("Proxy Set", ShadowToast.getTextOfLatestToast());
        click(R.string.proxy_test1);
        waitForToast("Proxy OK");
        click(R.string.cancelproxy);
        click(R.string.proxy_test1);
        waitForToast("Proxy FAIL");
        proxy.stop();

        // proxy_test2 uses ProxyTest.apk from the APK folder, here a copy of the game, which must
        // then be cached and running.
        Files.copy(new File(GAME).toPath(), new File(APK_DIR, "ProxyTest.apk").toPath());
        click(R.string.proxy_test2);
        assertTrue(GameSdk.getInstance().getCachedAppList().contains(GAME_PKG));
        assertTrue(GameSdk.getInstance().isApkRunning(GAME_PKG));
    }

    private void sendAppState(int error, String msg) {
        Intent state = new Intent(activity.getPackageName() + ".action.appstate");
        state.putExtra("apk", GAME).putExtra("state", 1).putExtra("error", error).putExtra("msg", msg);
        activity.sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStateBroadcastsAreShown() throws Exception {
        // A successful start shows no toast. A folder named ProxyTest.apk produces "Unsupported: "
        // and then a latest toast starting "Not a supported app".
        click(R.string.start_game);
        assertEquals(0, ShadowToast.shownToastCount());
        new File(APK_DIR, "ProxyTest.apk").mkdir(); // no APK the engine can read
        click(R.string.proxy_test2); // the engine reports an unsupported file
        assertTrue(ShadowToast.showedToast("Unsupported: "));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a supported app"));
        Intent backKey = new Intent(activity.getPackageName() + ".action.appstate");
        // An app-state broadcast with error 5 is toasted as "Back Key Pressed" followed by the app
        // label, and the game is no longer running afterwards.
        activity.sendBroadcast(backKey.putExtra("apk", GAME).putExtra("state", 1).putExtra("error", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Back Key PressedBundled Game(1.0)", ShadowToast.getTextOfLatestToast());
        assertFalse(GameSdk.getInstance().isApkRunning(GAME));
    }

    @Test
    public void quitFinishesAndExitsTheSdk() {
        // quit finishes the activity, and destroying it stops the running APK.
        click(R.string.start_game);
        click(R.string.quit);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(GameSdk.getInstance().isApkRunning(GAME));
    }
}
