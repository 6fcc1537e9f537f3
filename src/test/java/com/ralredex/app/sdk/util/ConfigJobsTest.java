/*
 * Checks that init fetches the game's archive config over HTTP, and that ArchiveFileUtils applies
 * the config's sdcard include and abandon lists. One ConfigServer per class answers from a temp
 * folder, and the JVM's HTTP proxy properties send the SDK's requests to it whatever host they
 * name. Each test writes or deletes <package>.json, calls init again, then polls readPatchConfig
 * until the kept text matches, since the fetch runs apart from the test thread.
 */
package com.ralredex.app.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralredex.app.sdk.ArchiveManager;
import com.ralredex.app.sdk.binder.ClientRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
    private static File configDir;
    private String pkg;
    private File sdcard;

    // Starts the config server's replacement on a free port, and points the SDK's requests at it.
    @BeforeClass
    public static void startConfigServer() throws Exception {
        configDir = Files.createTempDirectory("configs").toFile();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so ConfigServer can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // main returns once the server has started; nothing here stops it, and AfterClass only
        // clears the proxy properties.
        ConfigServer.main(new String[]{String.valueOf(port), configDir.getPath()});
        // HttpURLConnection reads http.proxyHost and http.proxyPort, so plain-HTTP requests go to
        // the stub, which answers by the URL path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopPointingAtConfigServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void setUp() {
        pkg = RuntimeEnvironment.getApplication().getPackageName();
        sdcard = Environment.getExternalStorageDirectory();
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about 10 seconds, then one last check so a timeout fails
        // the test instead of passing.
        for (int i = 0; i < 200 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }

    // Serves the config (none when null), sets the game up, and waits until the fetched config is kept.
    private void setUpGameWithConfig(String config) throws Exception {
        // The stub serves this file for /archive/<package>/<versionCode>; once the file is
        // deleted, the stub answers 404.
        File file = new File(configDir, pkg + ".json");
        if (config == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), config.getBytes());
        }
        ArchiveManager.getInstance().init(RuntimeEnvironment.getApplication(), "com.example.archive");
        // After a 404 the kept config reads as the empty string, replacing whatever an earlier
        // init kept.
        String expected = config == null ? "" : config;
        await(() -> expected.equals(ArchiveFileUtils.readPatchConfig()));
    }

    private File write(String path) throws Exception {
        File file = new File(sdcard, path);
        file.getParentFile().mkdirs();
        // Each file holds its own path as text, so a copy shows which file it came from.
        Files.write(file.toPath(), path.getBytes());
        return file;
    }

    @Test
    public void setupFetchesAndKeepsTheConfig() throws Exception {
        // The %s stays unfilled in the parsed include list.
        setUpGameWithConfig("{\"sdcard\": {\"include\": [\"Android/data/%s/files\"], \"abandon\": [\"GameSaves\"]}}");
        SdcardConfig config = ArchiveFileUtils.parseSdcardConfig();
        assertEquals(Arrays.asList("Android/data/%s/files"), config.include);
        assertEquals(Arrays.asList("GameSaves"), config.abandon);
    }

    @Test
    public void noOrMalformedConfigGivesEmptyLists() throws Exception {
        // The truncated JSON is still kept verbatim, as the wait shows, but parsing it gives empty
        // lists rather than an exception.
        setUpGameWithConfig("{\"sdcard\": {\"include\": [\"GameSaves\"]");
        assertEquals(Collections.emptyList(), ArchiveFileUtils.parseSdcardConfig().include);
        setUpGameWithConfig(null);
        SdcardConfig config = ArchiveFileUtils.parseSdcardConfig();
        // With no config at all, both lists come back empty, not null.
        assertEquals(Collections.emptyList(), config.include);
        assertEquals(Collections.emptyList(), config.abandon);
    }

    @Test
    public void zipFilesTakesTheIncludeFoldersInsteadOfTheNamedFiles() throws Exception {
        setUpGameWithConfig("{\"sdcard\": {\"include\": [\"Android/data/%s/files\"], \"abandon\": []}}");
        write("Android/data/" + pkg + "/files/slot1.dat");
        File named = write("GameSaves/slot1.dat");
        File save = new File(sdcard, "out/save.zip");
        // The named GameSaves file is ignored: with an include set, the include folder with %s
        // filled by the game's package is archived instead.
        assertTrue(new ClientRegistry().zipFiles("com.example.archive", false, save.getPath(), new String[]{named.getPath()}));
        try (FileInputStream file = new FileInputStream(save)) {
            // The 4-byte header precedes the zip even when from51 is false.
            file.skip(4);
            ZipInputStream zip = new ZipInputStream(file);
            assertEquals("Android/data/" + pkg + "/files/slot1.dat", zip.getNextEntry().getName());
            // A null next entry shows that the include folder's one file is all that went in.
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    public void copyToPackageDirMovesAbandonedFilesUnderTheInclude() throws Exception {
        setUpGameWithConfig("{\"sdcard\": {\"include\": [\"Android/data/%s/files\"], \"abandon\": [\"GameSaves\"]}}");
        File save = write("GameSaves/slot1/save.dat");
        // A file under the abandon folder lands under the include with its path below GameSaves
        // kept: GameSaves/slot1/save.dat becomes Android/data/<pkg>/files/slot1/save.dat.
        ArchiveFileUtils.copyToPackageDir(pkg, save);
        File copy = new File(sdcard, "Android/data/" + pkg + "/files/slot1/save.dat");
        assertEquals("GameSaves/slot1/save.dat", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void deleteForPackageDeletesEachIncludeFolder() throws Exception {
        setUpGameWithConfig("{\"sdcard\": {\"include\": [\"Android/data/%s/files\", \"Saves/%s\"], \"abandon\": []}}");
        write("Android/data/" + pkg + "/files/slot1/save.dat");
        write("Saves/" + pkg + "/save.dat");
        File other = write("Saves/com.example.other/save.dat");
        // Every include, each with %s filled by pkg, is removed with its contents;
        // Saves/com.example.other survives because only this package is substituted.
        ArchiveFileUtils.deleteForPackage(pkg);
        assertFalse(new File(sdcard, "Android/data/" + pkg + "/files").exists());
        assertFalse(new File(sdcard, "Saves/" + pkg).exists());
        assertTrue(other.exists());
    }
}
