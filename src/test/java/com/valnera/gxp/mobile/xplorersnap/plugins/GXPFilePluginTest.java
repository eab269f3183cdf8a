/*
 * Tests GXPFilePlugin's actions end to end under Robolectric. A PixServer on a free local port
 * serves one 100,000-byte file from a temporary folder. Each test sends an action and its string
 * arguments through Launcher.send, then checks the PluginResult status against the Status ordinal.
 * It also checks the files the action wrote or removed under the Downloads directory and the
 * download cache directory.
 */
package com.valnera.gxp.mobile.xplorersnap.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.valnera.gxp.mobile.xplorersnap.Launcher;
import com.valnera.gxp.mobile.xplorersnap.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PixServer;

@RunWith(RobolectricTestRunner.class)
public class GXPFilePluginTest {

    private static final byte[] BYTES = new byte[100_000];
    private static PixServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // The seed 1 gives the same bytes on every run, so a failed byte-for-byte comparison can
        // be repeated.
        new Random(1).nextBytes(BYTES);
        Path folder = Files.createTempDirectory("files");
        Files.write(folder.resolve("doc.pdf"), BYTES);
        // Port 0 lets the system pick a free port, and server.port() reads back the bound one for
        // the URL. The account only matters when a request carries Basic authentication.
        server = new PixServer(0, "user@example.com", "secret", folder);
        url = "http://127.0.0.1:" + server.port() + "/doc.pdf";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The arguments are wrapped in a JSONArray, so each one reaches the plugin as a string.
     * Launcher.send waits at most a minute and gives null when no result arrives, so getStatus on
     * that null throws in the caller.
     */
    private static PluginResult send(MainActivity activity, String action, String... args) throws Exception {
        return Launcher.send(activity, "GXPFilePlugin", action, new JSONArray(args).toString());
    }

    /**
     * Resolves a name against the public Downloads directory, where download and downloadBrowse
     * are expected to save. The name may carry a subfolder, as in "reports/doc.pdf".
     */
    private static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void downloadSavesTheBodyUnderDownloadsAndNothingOutsideIt() throws Exception {
        // A fresh MainActivity serves each send. Here the body must land under Downloads/reports,
        // the folder named by the second argument.
        PluginResult result = send(Launcher.start(), "download", url, "reports", "doc.pdf", "", "");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertArrayEquals(BYTES, Files.readAllBytes(downloads("reports/doc.pdf").toPath()));

        // The folder "../x" would resolve above Downloads, so the plugin must refuse it with
        // exactly this message.
        result = send(Launcher.start(), "download", url, "../x", "doc.pdf", "", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Directory is outside of the download folder", result.getStrMessage());

        // The ".missing" suffix names no file, so the server answers 404. The action must report
        // ERROR and leave no partial file behind.
        result = send(Launcher.start(), "download", url + ".missing", "", "missing.pdf", "", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertFalse(downloads("missing.pdf").exists());
    }

    @Test
    public void downloadBrowseSavesTheBodyWithNoResult() throws Exception {
        PluginResult result = send(Launcher.start(), "downloadBrowse", url, "", "doc.pdf", "", "");
        // downloadBrowse reports NO_RESULT rather than OK. It still must have written the whole
        // body. Launcher.send still returns, because the NO_RESULT result also goes through
        // sendPluginResult.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), result.getStatus());
        assertArrayEquals(BYTES, Files.readAllBytes(downloads("doc.pdf").toPath()));
    }

    @Test
    public void downloadCacheAnswersThePathOfTheSavedBody() throws Exception {
        File cached = new File(Environment.getDownloadCacheDirectory(), "cached.pdf");
        // Deleting first keeps a file from an earlier run from passing the byte comparison below.
        cached.delete();
        PluginResult result = send(Launcher.start(), "downloadCache", url, "", "cached.pdf", "", "");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The OK message is the path string of the saved file inside
        // Environment.getDownloadCacheDirectory.
        assertEquals(cached.getPath(), result.getStrMessage());
        assertArrayEquals(BYTES, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void viewLocalFileStartsActionViewWithTheMimeType() throws Exception {
        MainActivity activity = Launcher.start();
        assertEquals(PluginResult.Status.OK.ordinal(),
                send(activity, "viewLocalFile", "file:///sdcard/Download/doc.pdf").getStatus());

        // Reads the intent the plugin started. Its type must come from the ".pdf" extension of the
        // file URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("file:///sdcard/Download/doc.pdf"), intent.getData());
        assertEquals("application/pdf", intent.getType());

        // no app on the device can view it
        shadowOf(activity.getApplication()).checkActivities(true);
        // Once checkActivities(true) is set, Robolectric fails to start an activity that nothing
        // resolves, so the same call must now answer ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                send(activity, "viewLocalFile", "file:///sdcard/Download/doc.pdf").getStatus());
    }

    @Test
    public void removeLocalFileDeletesTheFile() throws Exception {
        // The file is written first because the plugin gets only its file: URI.
        File file = downloads("old.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BYTES);

        assertEquals(PluginResult.Status.OK.ordinal(),
                send(Launcher.start(), "removeLocalFile", Uri.fromFile(file).toString()).getStatus());
        assertFalse(file.exists());
        // The second removal finds no file, and it must answer ERROR rather than OK.
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                send(Launcher.start(), "removeLocalFile", Uri.fromFile(file).toString()).getStatus());
    }

    @Test
    public void unknownActionAnswersInvalidAction() throws Exception {
        // Launcher.send calls execute directly and ignores its return value, unlike
        // PluginManager.exec, which turns false into INVALID_ACTION. So this passes only if the
        // plugin sends INVALID_ACTION itself.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), send(Launcher.start(), "nothing").getStatus());
    }
}
