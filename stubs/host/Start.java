/*
 * The start: runs the app in Robolectric, its host here, as a phone's launcher would, against the update
 * server's stand-in (updateserver.UpdateServer) on localhost, with an app release 1.0.3 on offer.
 * It grants the permissions as a user would, then prints what the screen loaded and what the update check
 * brought up. Run it with `mvn -q test-compile exec:exec`.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivilio.airoomyun.PageWebActivity;
import com.brivilio.airoomyun.R;
import com.brivilio.lib.request.HttpRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        File apk = new File(Files.createTempDirectory("releases").toFile(), "app-1.0.3.apk");
        Files.write(apk.toPath(), "the APK of release 1.0.3".getBytes());
        UpdateServer.Release app = new UpdateServer.Release("app", "1.0.3", 10003, apk);
        app.title = "发现新版本";
        app.remindWord = "新版本修复了已知问题。";
        UpdateServer server = new UpdateServer(app, null);
        HttpRequest.getInstance().setServer(server.url());

        PageWebActivity activity = Phone.<PageWebActivity>launch().get();
        Phone.grant(activity);

        WebView web = activity.findViewById(R.id.web);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());

        if (Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("update check: " + text(dialog, R.id.update_title) + " / "
                    + text(dialog, R.id.update_version) + " / " + text(dialog, R.id.update_message));
        } else {
            System.out.println("update check: nothing shown (" + server.checks() + " answered)");
        }
        server.stop();
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }
}
