/*
 * Sends a value as a request body by writing its toString() text under a UTF-8 JSON media type, so
 * that text must already be JSON.
 */
package com.dravevo.core.net.convert;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

final class JsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");

    @Override
    public RequestBody convert(T value) throws IOException {
        return RequestBody.create(JSON_TYPE, value.toString());
    }
}
