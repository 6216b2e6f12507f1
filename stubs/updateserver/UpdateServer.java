/*
 * Stand-in for the app's update server, which can't be had here: a small HTTP server on a free localhost port.
 * It answers the CheckNewVersion action from the releases it is given, by comparing them with the
 * app_version_code and theme_version that the request carries, and serves the releases' files under /files/.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {

    /** An app release (with its version code and APK) or a theme release (with its zip). */
    public static class Release {
        final String type;
        final String version;
        final int versionCode;
        final File file;
        public String title = "";
        public String desc = "";
        public String remindWord = "";
        public boolean forceUpdate;
        public boolean noRemind;
        public boolean noFinishRemind;

        public Release(String type, String version, int versionCode, File file) {
            this.type = type;
            this.version = version;
            this.versionCode = versionCode;
            this.file = file;
        }
    }

    private final HttpServer mServer;
    private final Release mApp;
    private final Release mTheme;
    private final AtomicInteger mChecks = new AtomicInteger();

    /** Starts serving; app or theme may be null. */
    public UpdateServer(Release app, Release theme) throws IOException {
        mApp = app;
        mTheme = theme;
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/CheckNewVersion", this::checkNewVersion);
        mServer.createContext("/files/", this::serveFile);
        mServer.start();
    }

    public String url() {
        return "http://localhost:" + mServer.getAddress().getPort() + "/";
    }

    /** How many CheckNewVersion requests it has answered. */
    public int checks() {
        return mChecks.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void checkNewVersion(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Release release = null;
            if (mApp != null && request.optInt("app_version_code") < mApp.versionCode) {
                release = mApp;
            } else if (mTheme != null && !mTheme.version.equals(request.optString("theme_version"))) {
                release = mTheme;
            }
            JSONObject result = new JSONObject();
            if (release != null) {
                result.put("new", new JSONObject()
                        .put("type", release.type)
                        .put("version", release.version)
                        .put("title", release.title)
                        .put("desc", release.desc)
                        .put("remind_word", release.remindWord)
                        .put("force_update", release.forceUpdate)
                        .put("no_remind", release.noRemind)
                        .put("no_finish_remind", release.noFinishRemind)
                        .put("download_url", url() + "files/" + release.file.getName())
                        .put("download_filename", release.file.getName())
                        .put("filesize", release.file.length()));
            }
            reply(exchange, 200, new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
        mChecks.incrementAndGet();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (Release release : new Release[]{mApp, mTheme}) {
            if (release != null && release.file.getName().equals(name)) {
                reply(exchange, 200, Files.readAllBytes(release.file.toPath()));
                return;
            }
        }
        reply(exchange, 404, new byte[0]);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
