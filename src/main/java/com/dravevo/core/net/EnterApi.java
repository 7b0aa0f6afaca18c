/*
 * Retrofit declarations for the backend: company info, manifest, data refresh, login, heartbeat,
 * debug upload, and streamed or JSON fetches of arbitrary URLs. Methods returning JSONObject need
 * a converter on the building Retrofit instance that can produce that type.
 */
package com.dravevo.core.net;

import io.reactivex.Flowable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface EnterApi {
    @FormUrlEncoded
    @POST("/v2/companyInfo")
    Flowable<JSONObject> getCompanyInfo(@Field("cid") String cid);

    @GET("/v2/manifest")
    Flowable<JSONObject> getManifest(@Query("companyId") String companyId, @Query("uuid") String uuid);

    @FormUrlEncoded
    @POST("/v2/refresh/data")
    Flowable<JSONObject> refreshData(@Field("company") String company, @Field("uuid") String uuid, @Field("deviceInfo") String deviceInfo);

    @FormUrlEncoded
    @POST("/v2/newLogin")
    Flowable<JSONObject> login(@Field("companyId") String companyId, @Field("timestamp") long timestamp, @Field("deviceInfo") String deviceInfo, @Field("sdk_sum") String sdkSum);

    /**
     * Unlike the other fixed paths, this one has no leading slash, so Retrofit resolves it
     * relative to the base URL's path rather than from the host root. Example: with a base URL
     * ending in /api/, it becomes /api/v2/heartbeat, while "/v2/newLogin" stays /v2/newLogin.
     */
    @FormUrlEncoded
    @POST("v2/heartbeat")
    Flowable<JSONObject> heartbeat(@Field("companyId") String companyId, @Field("timestamp") long timestamp, @Field("deviceToken") String deviceToken, @Field("uuid") String uuid, @Field("sdk_sum") String sdkSum);

    /**
     * Each map entry becomes one multipart part, named by its key.
     */
    @Multipart
    @POST("/debug/upload")
    Flowable<JSONObject> uploadDebug(@PartMap Map<String, RequestBody> map);

    @GET
    @Streaming
    Flowable<Response<ResponseBody>> fetchStream(@Url String url);

    @GET
    Flowable<JSONObject> fetchJson(@Url String url);

    /**
     * The response body is streamed back rather than buffered, as with fetchStream.
     */
    @POST("/api/runtime/download")
    @Streaming
    Flowable<Response<ResponseBody>> downloadRuntime(@Body RequestBody body);
}
