/*
 * Checks the three outcomes of HttpRequest against a local update server that offers an app
 * release whose file is plain text. Each call goes through answer, which turns the asynchronous
 * listener into a blocking result the assertions can compare.
 */
package com.brivilio.airoomyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivilio.lib.request.HttpJsonRequestParam;
import com.brivilio.lib.request.HttpRequest;
import com.brivilio.lib.request.HttpRequestError;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;

import updateserver.UpdateServer;

public class HttpRequestTest {

    /** Sends the action and answers what the listener heard: the reply's JSON or the error. */
    private static String answer(String action) throws InterruptedException {
        // Capacity one fits the single callback each action makes. poll returns null when nothing
        // arrives within ten seconds, and a null makes the assertions below fail.
        BlockingQueue<String> heard = new ArrayBlockingQueue<>(1);
        HttpRequest.getInstance().action(action, new HttpJsonRequestParam().put("app_version_code", 1),
                new HttpRequest.OnResultListener() {
                    @Override
                    public void onSuccess(JSONObject data, Response response) {
                        heard.add("success " + data);
                    }

                    @Override
                    public void onFail(HttpRequestError error) {
                        heard.add("fail " + error);
                    }
                });
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void jsonReplySucceedsWhileAnErrorStatusOrAReplyThatIsNotJsonFails() throws Exception {
        File apk = new File(Files.createTempDirectory("release").toFile(), "app.apk");
        Files.write(apk.toPath(), "not json".getBytes());
        // The release file holds "not json". Fetching it as an action is expected to give a
        // successful status with a body that is not a JSON object.
        UpdateServer server = new UpdateServer(new UpdateServer.Release("app", "1.0.3", 10003, apk), null);
        HttpRequest.getInstance().setServer(server.url());

        assertTrue(answer("CheckNewVersion").startsWith("success {\"result\":{\"new\":"));
        // An unknown action is expected to answer 404, which onResponse turns into onFail with the
        // status code in the message.
        assertEquals("fail HttpRequestError{Missing: HTTP 404}", answer("Missing"));
        assertTrue(answer("files/app.apk").startsWith("fail HttpRequestError{files/app.apk: org.json.JSONException"));
        server.stop();
    }
}
