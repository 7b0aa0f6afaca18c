/*
 * Lets Retrofit read and write org.json JSONObject bodies. When the declared type is JSONObject,
 * it hands out the JSON response and request converters; for every other type it returns null,
 * which tells Retrofit to ask the next registered factory.
 */
package com.dravevo.core.net.convert;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converter.Factory for JSONObject bodies; other types are left to the next factory.
 */
public final class JsonConverterFactory extends Converter.Factory {

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    /**
     * Private, so instances come only from create().
     */
    private JsonConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // This is an identity check on the Type, so only JSONObject itself matches, not a
        // subclass.
        if (type == JSONObject.class) {
            return new JsonResponseBodyConverter<JSONObject>();
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type == JSONObject.class) {
            return new JsonRequestBodyConverter<JSONObject>();
        }
        return null;
    }
}
