/*
 * Launches the app as a tap on its icon would and checks the start-up order. Permissions are
 * requested first, and the web view stays empty until they are granted. After the grant, the
 * bundled theme page loads and the user agent ends with the app's extra fields.
 */
package com.brivilio.airoomyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivilio.lib.request.HttpRequest;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchAsksForPermissionsThenLoadsTheHomePageWithTheAppUserAgent() throws Exception {
        UpdateServer server = new UpdateServer(null, null);
        HttpRequest.getInstance().setServer(server.url());

        PageWebActivity activity = Phone.<PageWebActivity>launch().get();
        WebView web = activity.findViewById(R.id.web);
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Nothing has loaded yet, because loading waits for the permission result.
        assertNull(shadowOf(web).getLastLoadedUrl());

        Phone.grant(activity);
        assertEquals("file:///android_asset/theme/index.html", shadowOf(web).getLastLoadedUrl());
        String agent = web.getSettings().getUserAgentString();
        // The pattern anchors the AppExtra part at the very end of the agent. It requires the size
        // as two numbers and fixes the version and channel values.
        assertTrue(agent, agent.matches(".* AppExtra\\(.*;Size/\\d+x\\d+;Version/1\\.0\\.2;Channel/baidu\\)"));
        server.stop();
    }
}
