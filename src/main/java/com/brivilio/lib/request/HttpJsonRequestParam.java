/*
 * Collects request params into one JSON object through chained put calls. toString gives the JSON
 * text that HttpRequest.action posts as the body.
 */
package com.brivilio.lib.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The params of a request, sent as a JSON object.
 */
public class HttpJsonRequestParam {
    private final JSONObject mJson = new JSONObject();

    public HttpJsonRequestParam put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            // The checked JSONException becomes an unchecked one so that put can stay chainable.
            // org.json throws it for a null key or a non-finite number.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
