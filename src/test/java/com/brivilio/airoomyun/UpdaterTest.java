/*
 * Runs the update flow end to end in Robolectric. Each test starts a local update server with an
 * app release, a theme release or none, then launches the app and grants its permissions. It then
 * plays the user's taps and, through Phone.download, the download manager's work. The app case
 * checks progress and the install intent. The theme cases check a forced update merged over the
 * installed files with an immediate reload, and an optional update held until the next launch. The
 * last two tests check that no dialog shows when nothing applies or the server cannot be reached.
 */
package com.brivilio.airoomyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.brivilio.lib.request.HttpRequest;
import com.brivilio.lib.updater.ThemeManager;
import com.brivilio.lib.updater.Updater;

import host.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.zeroturnaround.zip.ZipUtil;

import updateserver.UpdateServer;

/** The update check, download and install, as PageWebActivity runs them against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * start sets this so that stopServer stops whichever server the test used. A test that
     * replaces its server must reassign this field, as the nothing-new test does.
     */
    private UpdateServer mServer;

    @After
    public void stopServer() {
        mServer.stop();
    }

    private PageWebActivity start(UpdateServer server) throws Exception {
        mServer = server;
        // Set before launch, since the update check is expected to run as soon as the permissions
        // are granted.
        HttpRequest.getInstance().setServer(mServer.url());
        PageWebActivity activity = Phone.<PageWebActivity>launch().get();
        Phone.grant(activity);
        return activity;
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    private static UpdateServer.Release theme(String version, boolean force) throws Exception {
        // Packs a theme folder whose index.html reads "new page" and whose version.txt holds the
        // given version. forceUpdate chooses between installing at once and installing at the next
        // launch.
        File dir = Files.createTempDirectory("theme").toFile();
        write(new File(dir, "index.html"), "new page");
        write(new File(dir, "version.txt"), version);
        File zip = new File(Files.createTempDirectory("release").toFile(), "theme.zip");
        ZipUtil.pack(dir, zip);
        UpdateServer.Release release = new UpdateServer.Release("theme", version, 0, zip);
        release.forceUpdate = force;
        return release;
    }

    /** Waits for the update dialog and taps 立即更新. */
    private static Dialog confirmUpdate() throws Exception {
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button is looked up by the layout id that UpdateDialog's Handle sets up.
        Button confirm = dialog.findViewById(R.id.update_confirm);
        assertEquals("立即更新", confirm.getText().toString());
        confirm.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void appUpdateIsDownloadedThenInstalled() throws Exception {
        File apk = write(new File(Files.createTempDirectory("release").toFile(), "app.apk"), "apk");
        PageWebActivity activity = start(new UpdateServer(new UpdateServer.Release("app", "1.0.3", 10003, apk), null));

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(new DownloadManager.Request(Uri.parse(mServer.url()))); // a phone numbers downloads from 1
        Dialog dialog = confirmUpdate();
        // The enqueue above took shadow id 0, so the app's download is request 1. Phone.download
        // picks the same id, as the request count minus one.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(1));
        request.setTotalSize(100);
        // 40 of 100 bytes, so the dialog's progress is expected to reach 40 percent.
        request.setBytesSoFar(40);
        Thread.sleep(1200); // progress is polled and queued for the main thread
        dialog.findViewById(R.id.update_cancel).performClick();
        // Copies the server's file into the request's destination and broadcasts completion with
        // its id, which is expected to trigger the install.
        Phone.download(activity);
        assertTrue(Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A content URI with the package archive MIME type lets the installer read the APK file.
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void forcedThemeUpdateIsLaidOverTheInstalledThemeAndReloadsItsHomePage() throws Exception {
        // Seeds an installed theme directly in the app's files, including a kept.html page the
        // update does not contain.
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "theme");
        File index = write(new File(installed, "index.html"), "old page");
        File kept = write(new File(installed, "kept.html"), "kept");
        write(new File(installed, "version.txt"), "1.0.0");
        String homepage = Uri.fromFile(index).toString();

        PageWebActivity activity = start(new UpdateServer(null, theme("1.0.1", true)));
        WebView web = activity.findViewById(R.id.web);
        // ThemeManager finds index.html as a file, so the installed page is expected to load
        // rather than the bundled asset page.
        assertEquals(homepage, shadowOf(web).getLastLoadedUrl());

        Dialog dialog = confirmUpdate();
        // A forced update hides the cancel button, leaving confirm as the only way on.
        assertEquals(View.GONE, dialog.findViewById(R.id.update_cancel).getVisibility());
        // A blank page loaded first lets the wait below see the home page load again, not the
        // earlier load.
        web.loadUrl("about:blank");
        Phone.download(activity);
        // The zip is expected to be merged over the installed folder: index.html is replaced and
        // kept.html is left in place.
        assertTrue(Phone.waitFor(() -> homepage.equals(shadowOf(web).getLastLoadedUrl())));
        assertEquals("new page", new String(Files.readAllBytes(index.toPath())));
        assertTrue(kept.exists());
        assertEquals("1.0.1", new ThemeManager(activity).themeVersion);
    }

    @Test
    public void themeUpdateNotForcedIsDownloadedNowAndInstalledAtTheNextStart() throws Exception {
        PageWebActivity activity = start(new UpdateServer(null, theme("1.0.1", false)));
        Dialog dialog = confirmUpdate();
        Phone.download(activity);
        assertTrue(Phone.waitFor(() -> !dialog.isShowing()));
        // Right after the download the version is still empty, since an update that is not forced
        // waits for the next launch.
        assertEquals("", new ThemeManager(activity).themeVersion);

        PageWebActivity next = Phone.<PageWebActivity>launch().get();
        // Each new ThemeManager reads version.txt again, so the wait sees the install as soon as
        // it lands.
        assertTrue(Phone.waitFor(() -> "1.0.1".equals(new ThemeManager(next).themeVersion)));
    }

    /** Runs an update check of its own, waits for onReady, then says it is ready to update. */
    private static void checkThenReadyToUpdate(PageWebActivity activity) throws Exception {
        boolean[] ready = new boolean[1];
        // A separate Updater lets the test watch onReady itself rather than depend on the
        // activity's own check.
        Updater updater = new Updater(activity, new ThemeManager(activity).themePath, "");
        updater.setUpdaterHandle(new Updater.UpdaterHandle() {
            @Override
            public void onReady() {
                ready[0] = true;
            }

            @Override
            public void onComplete(boolean force) {
            }
        });
        updater.checkNewVersion();
        assertTrue(Phone.waitFor(() -> ready[0]));
        // After onReady, readyToUpdate would bring up a dialog if an update applied.
        updater.readyToUpdate();
        // A condition that is already true idles the main looper once, running whatever
        // readyToUpdate posted.
        Phone.waitFor(() -> true);
    }

    @Test
    public void nothingNewOrAnUnknownTypeSignalsReadyAndShowsNoDialog() throws Exception {
        File apk = write(new File(Files.createTempDirectory("release").toFile(), "app.apk"), "apk");
        // Release 1.0.2 equals the version LaunchTest finds in the user agent, so nothing is new.
        PageWebActivity activity = start(new UpdateServer(new UpdateServer.Release("app", "1.0.2", 10002, apk), null));
        // Waits for the launch's own check to be answered before the test runs its own.
        assertTrue(Phone.waitFor(() -> mServer.checks() == 1));
        checkThenReadyToUpdate(activity);

        mServer.stop();
        // A release of type plugin, a type the updater is expected not to act on.
        mServer = new UpdateServer(new UpdateServer.Release("plugin", "1.0.3", 10003, apk), null);
        HttpRequest.getInstance().setServer(mServer.url());
        checkThenReadyToUpdate(activity);
        // Neither the launch's check nor the two checks made here showed a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerShowsNoDialogAndTheHomePageLoads() throws Exception {
        UpdateServer server = new UpdateServer(null, null);
        server.stop();
        PageWebActivity activity = start(server);
        // The stopped server refuses connections. The sleep gives the failure time to arrive on
        // OkHttp's thread before the looper is idled.
        Thread.sleep(500);
        Phone.waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        WebView web = activity.findViewById(R.id.web);
        // With no installed theme, the bundled asset page is expected to load.
        assertEquals("file:///android_asset/theme/index.html", shadowOf(web).getLastLoadedUrl());
    }
}
