/*
 * Retrofit interface for downloading from absolute URLs, either by GET or by POST with a body.
 */
package com.dravevo.core.net;

import io.reactivex.Flowable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadApi {

    @GET
    @Streaming
    Flowable<Response<ResponseBody>> fetch(@Url String url);

    @POST
    @Streaming
    Flowable<Response<ResponseBody>> fetchWithBody(@Url String url,@Body RequestBody body);
}
