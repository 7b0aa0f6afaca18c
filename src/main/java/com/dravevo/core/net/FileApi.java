/*
 * Retrofit interface that posts a raw request body to two fixed paths, an upload endpoint and an
 * online-file endpoint, each returning a JSONObject.
 */
package com.dravevo.core.net;

import io.reactivex.Flowable;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface FileApi {


    @POST("/dcs.web/upload")
    @Streaming
    Flowable<JSONObject> upload(@Body RequestBody body);

    @POST("/dcs.web/onlinefile")
    @Streaming
    Flowable<JSONObject> onlineFile(@Body RequestBody body);

}
