/*
 * Robolectric tests that drive the GameSdk singleton and check what its calls leave behind: app
 * lists, downloaded files, engine data folders, backups, proxy system properties and shared
 * preferences. Before every test, setUp calls freshDevice, initialises the SDK with the host
 * "host" and copies the bundled aiyouxi.apk asset into the app's files folder as game.apk, so each
 * test has one real APK to cache, start or download. Tests look up apps in the returned lists by
 * gameId through find, and they wait for background downloads with idleUntil before reading the
 * results.
 */
package com.galtenor.kxqp;

import static com.branovex.bigFinger.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test, so this is fetched again each time, and setUp
     * runs sdkInit on it before the test body.
     */
    private final GameSdk sdk = GameSdk.getInstance();
    private File dir;
    private String game;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        sdk.sdkInit(app, "host");
        // A new Robolectric app may have no files folder yet, so mkdirs runs first; otherwise
        // Files.copy would fail because the parent directory is missing.
        dir = new File(app.getApplicationInfo().dataDir, "files");
        dir.mkdirs();
        game = new File(dir, "game.apk").getPath();
        // Files.copy is called without REPLACE_EXISTING, so it throws if game.apk is already
        // present; the copy relies on the folder starting without it.
        try (InputStream in = app.getAssets().open("aiyouxi.apk")) {
            Files.copy(in, new File(game).toPath());
        }
    }

    @After
    public void tearDown() {
        // setVMProxy sets JVM-wide system properties that outlive a single test, so the host is
        // cleared here to keep later tests off the proxy.
        System.clearProperty("http.proxyHost");
    }

    /**
     * Casts each element to AppDetails, so a list holding another type throws ClassCastException;
     * it returns null when no gameId matches, which the tests use to assert that an app is absent.
     */
    private static AppDetails find(List<?> apps, String gameId) {
        for (Object app : apps) {
            if (((AppDetails) app).gameId.equals(gameId)) return (AppDetails) app;
        }
        return null;
    }

    /**
     * The id fills both leading arguments, and the name "Server Game" and the 7 are the values the
     * tests read back (the 7 as cid); the remaining arguments are fixed.
     */
    private AppDetails serverApp(String id, String url, String savePath) {
        return new AppDetails(id, id, "Server Game", url, 1, 0, savePath, null, 551, "2.0", "1", "0", null, 7,
                false, null, null, null, false, 0, "title", "msg");
    }

    @Test
    public void appListsComeFromCachedAndDownloadedApps() throws Exception {
        // The local list is empty until makeAppCache registers game.apk; after that, the record's
        // name, version and size come from the APK's label, versionName and file length.
        assertTrue(sdk.getLocalAppList().isEmpty());
        sdk.makeAppCache(game);
        AppDetails local = find(sdk.getLocalAppList(), GAME_PKG);
        assertEquals("Bundled Game", local.gameName);
        assertEquals("1.0", local.version);
        assertEquals(new File(game).length(), local.size);
        // downloadApp adds the record to the server list as soon as it is called, so it can be
        // found without waiting, while the cached game stays out of that list.
        sdk.downloadApp(serverApp("server.game", new File(game).toURI().toString(), new File(dir, "s.apk").getPath()));
        assertEquals("Server Game", find(sdk.getServerAppList(), "server.game").gameName);
        assertNull(find(sdk.getServerAppList(), GAME_PKG));
        List<?> all = sdk.getAllAppList();
        // One server app plus one cached app gives 2 in the combined list, while the cached list
        // still counts only the cached game.
        assertEquals(2, all.size());
        assertEquals(7, find(all, "server.game").cid);
        assertEquals(1, sdk.getCachedAppList().size());
    }

    @Test
    public void downloadsFetchTheAppAndItsIcon() throws Exception {
        File saved = new File(dir, "downloads/s.apk");
        // A download by id alone gives false until a full record with that id has been handed over
        // once.
        assertFalse(sdk.downloadApp("server.game"));
        assertTrue(sdk.downloadApp(serverApp("server.game", new File(game).toURI().toString(), saved.getPath())));
        // The copy runs on another thread, so the test polls until downloadStatus is 3, which
        // marks a finished transfer (4 marks a failure).
        idleUntil(() -> find(sdk.getServerAppList(), "server.game").downloadStatus == 3);
        assertArrayEquals(Files.readAllBytes(new File(game).toPath()), Files.readAllBytes(saved.toPath()));
        saved.delete();
        // After the file is deleted, downloading by id reuses the stored record and writes the
        // file again, which idleUntil then waits for.
        assertTrue(sdk.downloadApp("server.game"));
        idleUntil(saved::exists);

        // The file: URL points at a file that does not exist, so the fetch fails and this record
        // should end in status 4.
        sdk.downloadApp(serverApp("missing.game", new File(dir, "none.apk").toURI().toString(), new File(dir, "m.apk").getPath()));
        idleUntil(() -> find(sdk.getServerAppList(), "missing.game").downloadStatus == 4);
        sdk.stopDownloadingApp("server.game");

        // Any readable URL works as an icon source, so the APK serves here; a URL to a missing
        // file gives false.
        assertTrue(sdk.downloadAppIcon(new File(game).toURI().toString()));
        assertFalse(sdk.downloadAppIcon(new File(dir, "none.png").toURI().toString()));
    }

    @Test
    public void removeUninstallAndClearData() throws Exception {
        sdk.makeAppCache(game);
        File save = new File(engineData(GAME_PKG), "save.dat");
        save.getParentFile().mkdirs();
        save.createNewFile();
        // A file placed in the engine data folder before this call must be gone afterwards.
        sdk.clearAppDataByPkgName(GAME_PKG);
        assertFalse(save.exists());
        sdk.addToWhiteList(GAME_PKG);
        sdk.removeApp(GAME_PKG);
        assertTrue(sdk.getCachedAppList().isEmpty());
        // The game is cached again so that uninstallApp has something to remove, and it must empty
        // the list just as removeApp did.
        sdk.makeAppCache(game);
        sdk.uninstallApp(GAME_PKG);
        assertTrue(sdk.getCachedAppList().isEmpty());
    }

    @Test
    public void backsUpAndRestoresAppData() throws Exception {
        File save = new File(engineData(GAME_PKG), "save.dat");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "level 3".getBytes());
        String explicit = new File(dir, "explicit").getPath();
        // The save is overwritten after the backup, so the restore has to bring back the earlier
        // "level 3" contents for the assertion to pass.
        sdk.backupAppData(GAME_PKG, explicit);
        Files.write(save.toPath(), "level 1".getBytes());
        sdk.restoreAppData(GAME_PKG, explicit);
        assertEquals("level 3", new String(Files.readAllBytes(save.toPath())));

        sdk.setBackupPath(new File(dir, "backups").getPath());
        sdk.backup(GAME_PKG, 0, true);
        // Backups taken with the configured path land under <backup path>/<package>/, the same
        // layout as the explicit path.
        assertTrue(new File(dir, "backups/" + GAME_PKG + "/save.dat").isFile());
        // Deleting the save means the next assertion can only pass if restore recreates it from
        // the backup path.
        save.delete();
        sdk.restore(GAME_PKG, 0);
        assertEquals("level 3", new String(Files.readAllBytes(save.toPath())));
    }

    @Test
    public void apksAreExtractedStartedAndStopped() throws Exception {
        // true and false must name different folders.
        assertNotEquals(sdk.getApkPath(true), sdk.getApkPath(false));
        assertTrue(sdk.preStart(game));
        // extractApk returns how many cached APKs it wrote, each as <package>.apk under the
        // target: 1 for the cached game, 0 for a package that is not cached, and 1 for the
        // overload without a package because only one APK is cached.
        assertEquals(1, sdk.extractApk(GAME_PKG, new File(dir, "out").getPath()));
        assertTrue(new File(dir, "out/" + GAME_PKG + ".apk").isFile());
        assertEquals(0, sdk.extractApk("other.pkg", new File(dir, "out2").getPath()));
        assertEquals(1, sdk.extractApk(new File(dir, "out3").getPath()));
        assertFalse(sdk.isApkRunning(GAME_PKG));
        assertTrue(sdk.startApp(game));
        assertTrue(sdk.isApkRunning(GAME_PKG));
        sdk.stopApk(GAME_PKG);
        assertFalse(sdk.isApkRunning(GAME_PKG));
        // A path that is not a file cannot be started, so startApp gives false.
        assertFalse(sdk.startApp(new File(dir, "missing.apk").getPath()));
    }

    @Test
    public void pluginsAreInstalledEnabledAndDeleted() throws Exception {
        String plugin = new File(dir, "plugin.jar").getPath();
        // Installing fails with -1 while the plugin file does not exist, and enabling fails before
        // any install.
        assertEquals(-1, sdk.installPkgPlugin(GAME_PKG, plugin));
        new File(plugin).createNewFile();
        assertFalse(sdk.enablePkgPlugin(GAME_PKG, plugin));
        assertEquals(0, sdk.installPkgPlugin(GAME_PKG, plugin));
        assertTrue(sdk.disablePkgPlugin(GAME_PKG, plugin));
        assertTrue(sdk.enablePkgPlugin(GAME_PKG, plugin));
        // Deleting twice gives 0 and then -1, because after the first delete the plugin is no
        // longer installed.
        assertEquals(0, sdk.deletePkgPlugin(GAME_PKG, plugin));
        assertEquals(-1, sdk.deletePkgPlugin(GAME_PKG, plugin));
    }

    @Test
    public void proxyIsReadFromTheConfigFile() throws Exception {
        File cfg = new File(dir, "proxy.cfg");
        try (FileWriter out = new FileWriter(cfg)) {
            out.write("127.0.0.1:3128\n");
        }
        // The config's single host:port line becomes the http.proxyHost and http.proxyPort system
        // properties.
        assertTrue(sdk.setVMProxy(cfg.getPath()));
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        // A null path clears the properties and reports 0, while a config file that does not exist
        // reports -1.
        assertEquals(0, sdk.setClientProxy(null));
        assertNull(System.getProperty("http.proxyHost"));
        assertEquals(-1, sdk.setClientProxy(new File(dir, "none.cfg").getPath()));
    }

    @Test
    public void urlsAndNotifyFlagReachTheEngine() {
        sdk.setPlatformUrl("http://plat.localtest");
        sdk.setGameUrl("http://game.localtest");
        sdk.useCustomizedDownloadNotify(true);
        Object engine = PlatSdk.getInstance();
        // The values are read from PlatSdk's private fields through reflection, which ties these
        // assertions to the field names mPlatUrl, mGameUrl and mCustomNotify.
        assertEquals("http://plat.localtest", ReflectionHelpers.getField(engine, "mPlatUrl"));
        assertEquals("http://game.localtest", ReflectionHelpers.getField(engine, "mGameUrl"));
        assertEquals(true, ReflectionHelpers.getField(engine, "mCustomNotify"));
    }

    @Test
    public void gameStatusReadsProcessesAndClearsStartedFlags() {
        // The expected status is 0 for a null package and 2 for GAME_PKG.
        assertEquals(0, sdk.getGameStatus(app, null));
        assertEquals(2, sdk.getGameStatus(GAME_PKG));
        android.content.SharedPreferences sp = app.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS);
        sp.edit().putInt(GAME_PKG + "_third_started", 1).putString("kept", "yes").commit();
        // Only the <package>_third_started flag may go; the unrelated "kept" key must survive in
        // the same multi-process "platform" preferences.
        sdk.clearGameStatus(app);
        assertFalse(sp.contains(GAME_PKG + "_third_started"));
        assertTrue(sp.contains("kept"));
    }
}
