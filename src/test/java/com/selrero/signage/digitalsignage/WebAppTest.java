/*
 * Checks that the web app is installed from the signage server, kept when the server is down and
 * replaced only when the version changes. Also covers downloads and directory deletion through the
 * interface, all within the files directory.
 */
package com.selrero.signage.digitalsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest extends SignageTestBase {

    private String installedIndex() throws Exception {
        // Reads the index.html that the last install left in webapp.
        return Files.readString(new File(activity.getFilesDir(), "webapp/index.html").toPath());
    }

    @Test
    public void startInstallsWebAppFromServerAndLoadsIt() throws Exception {
        start();
        assertSame(WebAppInterface.class, wai.getClass());
        assertEquals("<html>v1</html>", installedIndex());
        assertEquals(webAppUrl(), shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void startLoadsInstalledWebAppWhenServerIsDown() throws Exception {
        start();
        // The second start finds no server, so its version check fails and must fall back to the
        // installed copy.
        server.close();
        start();
        assertEquals("<html>v1</html>", installedIndex());
        assertEquals(webAppUrl(), shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void upgradeWebAppInstallsOnlyANewerVersionAndReloads() throws Exception {
        start();
        server.webApp("2", "<html>v2</html>");
        webView.loadUrl("about:blank");
        wai.upgradeWebApp();
        idle();
        assertEquals("<html>v2</html>", installedIndex());
        assertEquals(webAppUrl(), shadowWebView().getLastLoadedUrl());
        // Two zip downloads so far: version 1 at start and version 2 here.
        assertEquals(2, server.count("webapp.zip"));

        webView.loadUrl("about:blank");
        wai.upgradeWebApp();
        idle();
        // Same version again, so no further zip download, yet the page is still reloaded.
        assertEquals(2, server.count("webapp.zip"));
        assertEquals(webAppUrl(), shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void downloadFileSavesTheBodyUnderTheFilesDir() throws Exception {
        start();
        server.files.put("media/clip.txt", "clip".getBytes(StandardCharsets.UTF_8));
        wai.downloadFile(Configuration.baseUrl + "media/clip.txt", "clip.txt");
        assertEquals(1, wai.fileExists("clip.txt"));
        File saved = new File(wai.getLocalUrlPrefix().substring("file://".length()), "clip.txt");
        assertEquals("clip", Files.readString(saved.toPath()));

        wai.downloadFile(Configuration.baseUrl + "missing.txt", "missing.txt");
        // A 404 must leave no file.
        assertEquals(0, wai.fileExists("missing.txt"));
    }

    @Test
    public void deleteDirectoryRemovesAFolderInsideTheFilesDirOnly() throws Exception {
        start();
        assertEquals(1, wai.mkDir("media/sub"));
        Files.writeString(new File(activity.getFilesDir(), "media/sub/a.txt").toPath(), "a");
        File outside = new File(activity.getFilesDir().getParentFile(), "outside");
        assertTrue(outside.mkdirs());

        wai.deleteDirectory("media");
        // The path outside the files directory must be left alone, while "media" and its contents
        // go.
        wai.deleteDirectory("../outside");
        assertEquals(0, wai.fileExists("media"));
        assertTrue(outside.exists());
        assertFalse(new File(activity.getFilesDir(), "media").exists());
    }
}
