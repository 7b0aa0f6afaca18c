/*
 * Reads an entire response body as text and parses it into a JSONObject; parse errors are rethrown
 * as IOException, and the body is closed on every path, whether parsing succeeds or fails.
 */
package com.dravevo.core.net.convert;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

/**
 * Converter: ResponseBody to JSONObject
 */

final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, JSONObject> {
    @Override
    public JSONObject convert(ResponseBody value) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(value.string());
        } catch (JSONException ex) {
            throw new IOException(ex);
        } finally {
            value.close();
        }
        return data;
    }
}
