/*
 * Robolectric tests of the SDK's self-update path: a local UpdateServer publishes vm.zip and
 * main.zip packages, each with a version and a download flag, GameSdk.downloadSdk fetches them
 * into the external apk folder, and a later sdkInit in a simulated new process unpacks them under
 * .platformcache. setUp calls freshDevice, starts the server and stores its domain under
 * GameUtilBuild.SPARE_DOMAIN in the "platform" preferences; tearDown stops the server. Downloads
 * run in the background, so tests wait on sdkReady or a stored version before they check files,
 * versions and the uid that the server handed out.
 */
package com.galtenor.kxqp;

import static com.branovex.bigFinger.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SdkUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UpdateServer server = new UpdateServer();
    private String cache;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        server.start();
        // The domain is stored before any sdkInit or downloadSdk call in the tests, so those calls
        // find it already in the preferences.
        app.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).edit()
                .putString(GameUtilBuild.SPARE_DOMAIN, server.domain()).commit();
        // cache ends in a slash, so tests append names straight onto it; downloads is the folder
        // where fetched zips are expected to land.
        cache = app.getApplicationInfo().dataDir + "/.platformcache/";
        downloads = new File(GameUtilBuild.getExternalStorageDirectory() + "/." + app.getPackageName() + "/apk");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes names and contents in pairs, e.g. zip("a", "x", "b", "y") gives entries a and b
     * holding x and y; an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** sdkInit as a new process of the app runs it. */
    private void sdkInitInNewProcess() {
        // With the static loader cleared, the loader the tests inspect after this call is one that
        // sdkInit itself set up.
        KXQPApplication.platformClassLoader = null;
        GameSdk.getInstance().sdkInit(app, "host");
    }

    @Test
    public void downloadedUpdateIsUnpackedByTheNextInit() throws Exception {
        // The comp package is version 2 and the main package version 3, both flagged; vm.zip also
        // carries a native library that the test expects in the cache root.
        server.addPackage("vm.zip", 2, true, zip(KXQPApplication.platformFileName, "vm v2", "libkxqpplatform.so", "so"));
        server.addPackage("main.zip", 3, true, zip("main.jar", "main v3"));
        GameSdk.getInstance().sdkInit(app);
        assertFalse(GameSdk.sdkReady(app));
        assertFalse(GameSdk.sdkExists(app));

        // Downloading records both versions, stores the uid "1" in userInfo after one uid request
        // and keeps vm.zip in downloads, but unpacks nothing until the next init.
        GameSdk.downloadSdk(app);
        idleUntil(() -> GameSdk.sdkReady(app));
        assertEquals("2", GameUtilBuild.getCurrentCompVersion(app));
        assertEquals("3", GameUtilBuild.getCurrentMainVersion(app));
        assertEquals("1", app.getSharedPreferences("userInfo", Context.MODE_MULTI_PROCESS).getString("uid", null));
        assertEquals(1, server.uidCount());
        assertTrue(new File(downloads, "vm.zip").isFile());

        sdkInitInNewProcess();
        // The next init unpacks the platform file into tmp/vm, the .so into the cache root and
        // main.jar into tmp/main, which is the path the new class loader names.
        assertEquals("vm v2", new String(Files.readAllBytes(new File(cache + "tmp/vm/" + KXQPApplication.platformFileName).toPath())));
        assertEquals("so", new String(Files.readAllBytes(new File(cache + "libkxqpplatform.so").toPath())));
        assertTrue(GameSdk.sdkExists(app) && GameSdk.vmExists(app) && GameSdk.mainExists(app));
        assertTrue(KXQPApplication.platformClassLoader.toString().contains("tmp/main/main.jar"));
        // the engine still answers through the new class loader
        assertTrue(GameSdk.getInstance().makeAppCache(copyGame()));
        GameSdk.getInstance().sdkExit();
    }

    @Test
    public void updateDownloadedBeforeInitIsUnpackedOnlyWhileUnchanged() throws Exception {
        server.addPackage("vm.zip", 2, true, zip(KXQPApplication.platformFileName, "vm v2"));
        server.addPackage("main.zip", 2, true, zip("main.jar", "main v2"));
        // Clearing GameSdk's static context makes downloadSdk run as if sdkInit had never been
        // called in this process.
        ReflectionHelpers.setStaticField(GameSdk.class, "mContext", null);
        GameSdk.downloadSdk(app); // before any sdkInit
        idleUntil(() -> GameSdk.sdkReady(app));
        // main.zip is rewritten after its download was checked, so the next init is expected to
        // unpack vm but leave main alone.
        Files.write(new File(downloads, "main.zip").toPath(), zip("main.jar", "changed since its check"));

        sdkInitInNewProcess();
        assertTrue(new File(cache + "tmp/vm/" + KXQPApplication.platformFileName).isFile());
        assertFalse(new File(cache + "tmp/main/main.jar").exists());
    }

    private String copyGame() throws IOException {
        File apk = new File(cache, "game.apk");
        try (java.io.InputStream in = app.getAssets().open("aiyouxi.apk")) {
            Files.copy(in, apk.toPath());
        }
        return apk.getPath();
    }

    @Test
    public void onlyNewerPackagesWithTheFlagSetAreDownloaded() throws Exception {
        // vm is newer but not flagged, while main is newer and flagged, so only main is downloaded
        // and the comp version stays "-1".
        server.addPackage("vm.zip", 2, false, zip(KXQPApplication.platformFileName, "vm v2"));
        server.addPackage("main.zip", 2, true, zip("main.jar", "main v2"));
        GameSdk.getInstance().sdkInit(app);
        GameSdk.downloadSdk(app);
        idleUntil(() -> GameUtilBuild.getCurrentMainVersion(app).equals("2"));
        assertEquals("-1", GameUtilBuild.getCurrentCompVersion(app));
        assertFalse(new File(downloads, "vm.zip").exists());

        // The same version 2 is offered again with different contents; since it is not newer, the
        // earlier zip must stay, and the fixed sleep gives an unwanted download time to happen
        // before the check.
        server.addPackage("main.zip", 2, true, zip("main.jar", "main v2 again"));
        GameSdk.downloadSdk(app);
        Thread.sleep(1000);
        assertEquals("main v2", new String(zipEntry(new File(downloads, "main.zip"))));
    }

    /**
     * Reads only the first entry; every main.zip in these tests holds the single entry main.jar.
     */
    private static byte[] zipEntry(File zip) throws IOException {
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
            return file.getInputStream(file.entries().nextElement()).readAllBytes();
        }
    }

    @Test
    public void downloadWithWrongSizeOrMd5IsDeleted() throws Exception {
        byte[] content = zip("main.jar", "main v2");
        server.addPackage("main.zip", 2, true, content);
        String url = "http://127.0.0.1:" + server.port() + "/packages/main.zip";
        // run is called directly, so each download finishes on the test thread. The first run has
        // the right size but an md5 that differs from the content's, and the second has the right
        // md5 but a size one byte larger; neither may leave the zip, its .dload file or a recorded
        // main version.
        new LBDJThread(app, url, "main.zip", downloads.getPath(), String.valueOf(content.length), "main",
                "00000000000000000000000000000000", "2", "1").run();
        new LBDJThread(app, url, "main.zip", downloads.getPath(), String.valueOf(content.length + 1), "main",
                UpdateServer.md5(content), "2", "1").run();
        assertFalse(new File(downloads, "main.zip").exists());
        assertFalse(new File(downloads, "main.zip.dload").exists());
        assertEquals("-1", GameUtilBuild.getCurrentMainVersion(app));
    }

    @Test
    public void extractSdkUnpacksOnlyNewerVersionsAndDropsStaleFiles() throws Exception {
        new File(cache).mkdirs();
        downloads.mkdirs();
        byte[] vm = zip(KXQPApplication.platformFileName, "vm v5");
        byte[] main = zip("main.jar", "main v1");
        Files.write(new File(downloads, "vm.zip.dload").toPath(), vm);
        Files.write(new File(downloads, "main.zip").toPath(), main);
        // Comp version 5 is stored with the md5 of vm.zip.dload, and main version 1 with the md5
        // of main.zip, which the inline note calls the built-in version; the old main.jar and the
        // main_version "0" set up the stale-file case.
        GameUtilBuild.setCurrentVersion(app, "comp", "5", UpdateServer.md5(vm));
        GameUtilBuild.setCurrentVersion(app, "main", "1", UpdateServer.md5(main)); // the built-in version: nothing to unpack
        Files.write(new File(cache + "main.jar").toPath(), "old".getBytes());
        app.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).edit().putString("main_version", "0").commit();

        sdkInitInNewProcess();
        // vm is unpacked from the .dload file, main is not unpacked, and the old main.jar in the
        // cache root is deleted.
        assertTrue(new File(cache + "tmp/vm/" + KXQPApplication.platformFileName).isFile());
        assertFalse(new File(cache + "tmp/main/main.jar").exists());
        assertFalse(new File(cache + "main.jar").exists());
    }

    @Test
    public void unZipFileRefusesEntriesOutsideItsFolder() throws Exception {
        File zip = new File(cache, "evil.zip");
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), zip("ok/inside.txt", "in", "../outside.txt", "out"));
        File target = new File(cache, "unzip");
        try {
            // The ../outside.txt entry must raise IOException, while the ok/inside.txt entry
            // before it still gets written and nothing appears outside the target folder.
            GameSdk.getInstance().unZipFile(zip, target.getPath());
            fail("an entry outside the folder was written");
        } catch (IOException expected) {
        }
        assertEquals("in", new String(Files.readAllBytes(new File(target, "ok/inside.txt").toPath())));
        assertFalse(new File(cache, "outside.txt").exists());

        File copy = new File(cache, "copy.txt");
        // copyFile is checked on the file that unZipFile has just written.
        GameSdk.getInstance().copyFile(new File(target, "ok/inside.txt"), copy);
        assertEquals("in", new String(Files.readAllBytes(copy.toPath())));
    }
}
