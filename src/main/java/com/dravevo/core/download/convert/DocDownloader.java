/*
 * Fetches a packaged document described by a task JSON string, extracts the embedded file and
 * writes it under the app's files directory, emitting the written path. The first step builds a
 * per-call OkHttp client with cookie, credentials and proxy, then sends the downloadHttpParams as
 * a text body. The second step saves the response, reads segment lengths from its 64-byte header
 * and copies the file out. outputName is set in the first step and read in the second, so the
 * steps must run in that order.
 */
package com.dravevo.core.download.convert;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dravevo.core.common.XCloudException;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.net.DownloadApi;
import com.dravevo.core.net.NtlmAuthenticator;
import com.dravevo.core.net.convert.JsonConverterFactory;
import com.dravevo.core.utils.FileUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

class DocDownloader {

    protected Context context;
    /**
     * Task description holding downloadUrl, docName, docType, downloadHttpParams and
     * downloadHttpHeaders.cookie; it is parsed again on each subscription.
     */
    private String taskJson = "";
    private String proxyHost = "";
    private int proxyPort = 0;
    /**
     * Set to docName plus docType during the download step, e.g. 'report' and '.doc' give
     * 'report.doc'; a missing key adds an empty string. Each subscription overwrites it.
     */
    private String outputName = "";
    /**
     * Static, so shared by every instance; the shown code only copies it through
     * build().newBuilder() and never changes it.
     */
    private static final  OkHttpClient.Builder sharedBuilder =new OkHttpClient.Builder()
            .connectTimeout(1200L, TimeUnit.SECONDS)
            .readTimeout(1200L, TimeUnit.SECONDS)
            .writeTimeout(1200L, TimeUnit.SECONDS);

    private HttpAuthModel authModel;

    DocDownloader(Context context,String taskJson,String proxyHost,int proxyPort,HttpAuthModel authModel){
        this.context = context ;
        this.authModel = authModel;
        this.taskJson = taskJson;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public Flowable<String> downloadDocument(){
        // Flowable.just(true) only triggers the flatMap, so task parsing and client setup run at
        // subscription time and their exceptions arrive as onError.
        return  Flowable.just(true).flatMap(new Function<Boolean, Publisher<Response<ResponseBody>>>() {
            @Override
            public Publisher<Response<ResponseBody>> apply(Boolean aBoolean) throws Exception {
                OkHttpClient.Builder builder = sharedBuilder.build().newBuilder();
                JSONObject taskObj = new JSONObject(taskJson);
                final String url = taskObj.optString("downloadUrl");
                outputName = taskObj.optString("docName", "") + taskObj.optString("docType", "");
                String paramsText = "";
                JSONArray httpParamsArray = taskObj.optJSONArray("downloadHttpParams");
                if (httpParamsArray != null) {
                    int paramsCount = httpParamsArray.length();
                    for (int i = 0; i < paramsCount; i++) {
                        JSONObject item = httpParamsArray.optJSONObject(i);
                        if (item != null) {
                            String key = item.optString("key");
                            String value = item.optString("value", "");
                            if (!TextUtils.isEmpty(key)) {
                                // Each entry with a non-empty key becomes a 'key=value' line
                                // ending in CRLF, with each literal '!@#$' in the key turned into
                                // a space; key 'a!@#$b' with value '1' gives 'a b=1\r\n'.
                                // Non-object entries and entries without a key are skipped.
                                paramsText += key.replaceAll("\\!\\@\\#\\$", " ") + "=" + value + "\r\n";
                            }
                        }
                    }
                }
                MediaType mediaType = MediaType.parse("text/plain");
                // The joined text is percent-decoded with Uri.decode before sending, so '%3D' in a
                // value arrives as '='.
                RequestBody body = RequestBody.create(mediaType, Uri.decode(paramsText));
                String cookie = "";
                final JSONObject httpHeaders = taskObj.optJSONObject("downloadHttpHeaders");
                if (httpHeaders != null) {
                    // Only the cookie entry of downloadHttpHeaders is used.
                    cookie = httpHeaders.optString("cookie", "");
                }
                // The Cookie header is added to every request only when the cookie is non-empty.
                if (!TextUtils.isEmpty(cookie)) {
                    final String cookieHeader = cookie;
                    Interceptor interceptor = new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request.Builder modifiedRequestBuilder = chain
                                    .request().newBuilder();
                            modifiedRequestBuilder.addHeader("Cookie",cookieHeader);

                            return chain.proceed(modifiedRequestBuilder.build());
                        }
                    };
                    builder.addInterceptor(interceptor);
                }
                if(authModel != null){
                    builder.authenticator(new NtlmAuthenticator(authModel.getUserName(),
                            authModel.getPassword()));
                }
                if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
                    InetSocketAddress address = new InetSocketAddress(proxyHost, proxyPort);
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                    builder.proxy(proxy);
                }
                OkHttpClient client = builder.build();


                // The parameter text is passed as the body of fetchWithBody to downloadUrl.
                return new Retrofit.Builder().client(client)
                        .baseUrl("http://127.0.0.1:8080")
                        .addConverterFactory(JsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build().create(DownloadApi.class).fetchWithBody(url, body);
            }
        }).flatMap(new Function<Response<ResponseBody>, Publisher<String>>() {
            @Override
            public Publisher<String> apply(final Response<ResponseBody> response) throws Exception {
                int code = response.code();
                Flowable<String> resFlow = null;
                // Any code other than 200 ends the stream with an XCloudException carrying that
                // code.
                if (code == 200) {
                    // Temp and output files live in kingGridPath under the app's files directory;
                    // LocalDocConverter deletes that whole folder afterwards.
                    File folder = new File(context.getFilesDir() + File.separator + "kingGridPath");
                    if (!folder.exists() || !folder.isDirectory()) {
                        folder.mkdirs();
                    }
                    String path = folder.getPath();
                    String folderPath = folder.getCanonicalPath();
                    String outputPath = new File(path + File.separator + outputName).getCanonicalPath();
                    // Canonical paths keep outputName inside the folder: '../a.doc' resolves
                    // outside and is rejected, and an empty name resolves to the folder itself,
                    // which also fails the check.
                    if (!outputPath.startsWith(folderPath + File.separator)) {
                        return Flowable.error(new XCloudException("文件名不正确:" + outputName));
                    }
                    // The full response is saved to a timestamp-named temp file before any
                    // parsing.
                    String tempName = "temp_" + System.currentTimeMillis();
                    FileUtils.writeToFile(path, tempName, response.body().byteStream());
                    String originFileContent = FileUtils.readFile(path + File.separator + tempName);
                    // Matches three numbers between whitespace, read as the start length, middle
                    // length and file length.
                    String pattern = "\\s+(\\d*)\\s+(\\d*)\\s+(\\d*)\\s+";

                    // 文件头部64个字节内记录了各段长度
                    originFileContent = originFileContent.substring(0, Math.min(64, originFileContent.length()));
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(originFileContent);
                    // With no match in the first 64 characters the stream fails with an
                    // XCloudException.
                    if (m.find()) {
                        int start = Integer.parseInt(m.group(1));
                        int middle = Integer.parseInt(m.group(2));
                        int fileLength = Integer.parseInt(m.group(3));
                        FileInputStream in = new FileInputStream(path + File.separator + tempName);
                        OutputStream out = new FileOutputStream(path + File.separator + outputName);
                        try {
                            // The file starts after the 64-byte header plus the start and middle
                            // segments; header numbers 10, 20 and 300 skip 94 bytes and read the
                            // next 300. readFully throws EOFException if fewer than fileLength
                            // bytes remain.
                            in.skip(start + middle + 64);
                            byte[] fileBytes = new byte[fileLength];
                            new DataInputStream(in).readFully(fileBytes, 0, fileLength);
                            out.write(fileBytes);
                        } finally {
                            // Both streams are closed and the temp file deleted whether the copy
                            // succeeds or throws.
                            in.close();
                            out.close();
                            new File(path + File.separator + tempName).delete();
                        }
                        resFlow = Flowable.just(path + File.separator + outputName);
                    } else {
                        resFlow = Flowable.error(new XCloudException("提取文件失败:" + code));
                    }
                } else {
                    resFlow =Flowable.error(new XCloudException("下载失败,错误状态码:" + code));
                }
                return  resFlow;
            }
        });

    }
}
