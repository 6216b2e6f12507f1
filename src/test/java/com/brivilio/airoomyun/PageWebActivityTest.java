/*
 * Exercises PageWebActivity in Robolectric: the dialog shown when permissions are refused, the
 * two-step back exit, and the JavaScript bridge the page uses to store values, navigate and start
 * activities. It also checks that SimpleWebActivity loads the URL it is given. Each test gets its
 * own local update server from the before and after methods, so the update check at launch has a
 * server to answer.
 */
package com.brivilio.airoomyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.brivilio.lib.request.HttpRequest;

import host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PageWebActivityTest {
    private static final String HOME = "file:///android_asset/theme/index.html";
    private UpdateServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new UpdateServer(null, null);
        // HttpRequest is a singleton, so every request from the launched activity uses the address
        // set here.
        HttpRequest.getInstance().setServer(mServer.url());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Launches the app and refuses its permissions: the 温馨提示 dialog shows. */
    private static AlertDialog refuse(PageWebActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED. The dialog
        // is still expected because the permissions themselves stay ungranted, so the test relies
        // on the activity checking the actual permission state.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void refusedPermissionsOpenTheAppSettingsAndTheHomePageLoadsOnceGranted() throws Exception {
        ActivityController<PageWebActivity> controller = Phone.launch();
        PageWebActivity activity = controller.get();
        AlertDialog dialog = refuse(activity);

        // The positive button is expected to open this package's app details settings, the same
        // intent PermissionUtils.toPermissionSetting builds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.brivilio.airoomyun", settings.getDataString());

        // Granting the permissions and then pausing and resuming plays a return from the settings
        // screen. On resume the dialog is expected to close and the home page to load.
        shadowOf(activity.getApplication()).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        assertEquals(HOME, shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void refusedPermissionsExitCloses() throws Exception {
        PageWebActivity activity = Phone.<PageWebActivity>launch().get();
        refuse(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // waitFor runs main-thread work for up to ten seconds, so a finish that is posted rather
        // than called directly still counts.
        assertTrue(Phone.waitFor(activity::isFinishing));
    }

    @Test
    public void backWithNoHistoryToastsThenASecondBackLeaves() throws Exception {
        PageWebActivity activity = Phone.<PageWebActivity>launch().get();
        Phone.grant(activity);
        activity.onBackPressed();
        assertEquals("再按一次退出" + activity.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageBridgeStoresReplacesAndStartsActivities() throws Exception {
        PageWebActivity activity = Phone.<PageWebActivity>launch().get();
        Phone.grant(activity);
        WebView web = activity.findViewById(R.id.web);
        PageWebActivity.JsInterface bridge = (PageWebActivity.JsInterface) shadowOf(web).getJavascriptInterface("pageWebBrige");

        assertTrue(bridge.set("token", "abc"));
        assertEquals("abc", bridge.get("token"));

        // The page calls the bridge on a thread of its own; the WebView is touched on the main thread alone.
        shadowOf(web).setCanGoBack(true);
        // An array slot lets the lambda hand back a throwable. An exception left on the other
        // thread would not fail the test.
        Throwable[] failure = new Throwable[1];
        Thread pageThread = new Thread(() -> {
            try {
                bridge.loadUrl("file:///android_asset/theme/list.html");
                bridge.postUrl("http://localhost/form", "a=1");
                bridge.goBack();
                bridge.replaceUrl("file:///android_asset/theme/other.html");
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        pageThread.start();
        pageThread.join();
        assertNull(failure[0]);
        // Right after the thread ends, the last URL is still the home page. The bridge calls are
        // expected to be posted to the main looper, not run on the page's thread.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // Idling runs the posted calls in order: load, post, back, then replace. The assertions
        // then expect one goBack, a history clear and the replacing URL as the last load.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals("file:///android_asset/theme/other.html", shadowOf(web).getLastLoadedUrl());

        // With an empty first argument and a class name, that activity starts. The JSON's fields
        // arrive as extras, the number as an int and the text as a string.
        bridge.startActivity("", SimpleWebActivity.class.getName(), "{\"name\":\"课程\",\"count\":3}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("count", -1));
        assertEquals("课程", started.getStringExtra("name"));
    }

    @Test
    public void simpleWebActivityLoadsTheUrlItIsStartedWith() {
        Intent intent = new Intent().putExtra("url", HOME);
        SimpleWebActivity activity = Robolectric.buildActivity(SimpleWebActivity.class, intent).setup().get();
        // setup drives the activity through create and resume, so the URL from the url extra has
        // loaded by then.
        assertEquals(HOME, shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
