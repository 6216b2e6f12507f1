/*
 * Posts a JSON body to the server address joined with an action path and reports each call's
 * outcome to its listener once. All calls share one client. setServer must run before action,
 * because the URL is the plain concatenation of the two strings. The call is queued
 * asynchronously. A network error, a non-2xx status and a body that does not parse as a JSON
 * object each become onFail carrying the action name. Only a parsed object reaches onSuccess.
 */
package com.brivilio.lib.request;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an action with its params as JSON to the server (POST {server}{action}) and answers with its JSON reply.
 * The listener is called on OkHttp's thread.
 */
public class HttpRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * getInstance creates this lazily and is synchronized, so concurrent first calls share one
     * instance, its client and its server address.
     */
    private static HttpRequest sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private String mServer;

    public interface OnResultListener {
        void onSuccess(JSONObject data, Response response);

        void onFail(HttpRequestError error);
    }

    public static synchronized HttpRequest getInstance() {
        if (sInstance == null) {
            sInstance = new HttpRequest();
        }
        return sInstance;
    }

    /**
     * The server's address, the app's setting R.string.request_server.
     */
    public void setServer(String server) {
        mServer = server;
    }

    public void action(final String action, HttpJsonRequestParam param, final OnResultListener listener) {
        Request request = new Request.Builder()
                .url(mServer + action)
                .post(RequestBody.create(JSON, param.toString()))
                .build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail(new HttpRequestError(action, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including both early returns.
                // body.string() reads the whole body before it is closed.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        listener.onFail(new HttpRequestError(action, "HTTP " + response.code()));
                        return;
                    }
                    JSONObject data;
                    try {
                        // A JSON array or plain text throws JSONException here. For example,
                        // HttpRequestTest's release file holding "not json" fails here.
                        data = new JSONObject(body.string());
                    } catch (JSONException | IOException e) {
                        listener.onFail(new HttpRequestError(action, e.toString()));
                        return;
                    }
                    listener.onSuccess(data, response);
                }
            }
        });
    }
}
