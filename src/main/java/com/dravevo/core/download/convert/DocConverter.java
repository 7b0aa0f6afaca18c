/*
 * Converts the document described by an XDownloadModel on the doc convert server and emits the
 * server's result path as a single-item Flowable<String>. The preview config type decides how the
 * file reaches the server. With TYPE_ONLINE_PREVIEW the server gets the download URL and cookie
 * and fetches the file itself. Otherwise the app downloads the file with its own client (cookie,
 * user agent, credentials, proxy) and uploads the bytes. Both branches end in the same step that
 * reads the server's JSON reply, and the network work starts only when the returned Flowable is
 * subscribed.
 */
package com.dravevo.core.download.convert;

import android.net.Uri;
import android.text.TextUtils;

import com.dravevo.core.common.XCloudException;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.net.DownloadApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.FileApi;
import com.dravevo.core.net.NtlmAuthenticator;
import com.dravevo.core.net.convert.JsonConverterFactory;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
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

// Doc 下载转换器
public class DocConverter {

    private XDownloadModel downloadModel;
    private FilePreviewConfig previewConfig;
    /**
     * Template for the download client: each subscription copies it through build().newBuilder(),
     * so the interceptor, authenticator and proxy added per download never land on this builder.
     * Connect, read and write timeouts are 1200 seconds each, i.e. 20 minutes.
     */
    private final OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
            .connectTimeout(1200L, TimeUnit.SECONDS)
            .readTimeout(1200L, TimeUnit.SECONDS)
            .writeTimeout(1200L, TimeUnit.SECONDS);
    /**
     * Builder for the convert-server client; unlike httpBuilder it is changed in place, so a proxy
     * set from previewConfig stays on it for every later client this instance builds.
     */
    private final OkHttpClient.Builder convertBuilder = new OkHttpClient.Builder()
            .connectTimeout(1200L, TimeUnit.SECONDS)
            .readTimeout(1200L, TimeUnit.SECONDS)
            .writeTimeout(1200L, TimeUnit.SECONDS);
    /**
     * Proxy for downloading the source file only; the convert server's proxy comes from
     * previewConfig instead. It is applied only when the host is non-empty and the port is above
     * zero.
     */
    private String proxyHost = "";
    private int proxyPort = 0;
    /**
     * Credentials for the source download; null means no authenticator is installed.
     */
    private HttpAuthModel authModel;

    public DocConverter(XDownloadModel downloadModel,FilePreviewConfig previewConfig, String proxyHost, int proxyPort, HttpAuthModel authModel){
        this.downloadModel = downloadModel;
        this.previewConfig = previewConfig;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.authModel = authModel;
    }

    public Flowable<String> convert(){

        // One trailing slash is stripped and exactly one added back for Retrofit's base URL, so
        // 'srv/' and 'srv' both become 'srv/', while 'srv//' keeps a double slash.
        String server = previewConfig.getDocConvertServer();
        if(server.endsWith("/")){
            server = server.substring(0,server.length() -1);
        }

        final String serverHost = server + "/";
        Flowable<JSONObject> convertFlowable  = null;

        // Online preview hands the download URL to the server; every other type downloads locally
        // and uploads the bytes.
        if(previewConfig.getType() == FilePreviewConfig.TYPE_ONLINE_PREVIEW){

            // 由转换服务器直接根据下载地址获取文件
            convertFlowable = Flowable.just(downloadModel)
                    .flatMap(new Function<XDownloadModel, Publisher<JSONObject>>() {
                        @Override
                        public Publisher<JSONObject> apply(XDownloadModel downloadModel) throws Exception {
                            String fileName = downloadModel.getFileName();
                            // The conversion type comes from the file name: a name ending in
                            // '.pdf' sends 14, any other sends 0; the test is case-sensitive, so
                            // 'A.PDF' sends 0.
                            int convertType = 0;
                            if(fileName.endsWith(".pdf")){
                                convertType = 14;
                            }
                            FormBody.Builder bodyBuilder = new FormBody.Builder();
                            String cookie = downloadModel.getCookie();
                            // The form always carries downloadUrl, convertType and isShowTitle
                            // '0'; the cookie field is added only when the model's cookie is
                            // non-empty.
                            if(!TextUtils.isEmpty(cookie)){
                                bodyBuilder.add("cookie",cookie);
                            }
                            bodyBuilder.add("downloadUrl", downloadModel.getUrl())
                                    .add("convertType", convertType + "")
                                    .add("isShowTitle","0");

                            FormBody body = bodyBuilder.build();
                            String httpProxyHost = previewConfig.getProxyIP();
                            int httpProxyPort = previewConfig.getProxyPort();

                            // A proxy is set only when both host and port are given; otherwise
                            // convertBuilder keeps whatever proxy it already has, if any.
                            if (!TextUtils.isEmpty(httpProxyHost) && httpProxyPort > 0) {
                                InetSocketAddress siAddr = new InetSocketAddress(httpProxyHost, httpProxyPort);
                                Proxy proxy = new Proxy(Proxy.Type.HTTP, siAddr);
                                convertBuilder.proxy(proxy);
                            }
                            OkHttpClient client = convertBuilder.build();
                           // A new Retrofit instance is built per subscription around the current
                           // client, and the JSON reply of FileApi.onlineFile flows into the
                           // shared result step at the end of convert.
                           return new Retrofit.Builder()
                                    .client(client)
                                    .baseUrl(serverHost)
                                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                    .addConverterFactory(JsonConverterFactory.create())
                                    .build()
                                    .create(FileApi.class)
                                    .onlineFile(body);
                        }
                    });
        }else{

            // Flowable.create defers client setup to subscription time and turns any exception
            // thrown there, such as a JSONException from malformed form data, into onError. Its
            // one item is the request Flowable itself, which the next flatMap unwraps.
            convertFlowable =
                    Flowable.create(new FlowableOnSubscribe<Flowable<Response<ResponseBody>>>() {
                @Override
                public void subscribe(FlowableEmitter<Flowable<Response<ResponseBody>>> emitter) throws Exception {
                    // Fresh builder copied from the template on each subscription, so repeated
                    // subscriptions do not stack interceptors or authenticators.
                    OkHttpClient.Builder clientBuilder = httpBuilder.build().newBuilder();
                    String cookie = downloadModel.getCookie();
                    String userAgent = downloadModel.getUserAgent();
                    // The interceptor is installed only when a cookie or a user agent exists, and
                    // inside it each header is added only if its value is non-empty; addHeader
                    // appends, so a header of the same name already on the request is kept.
                    if(!TextUtils.isEmpty(cookie) || !TextUtils.isEmpty(userAgent)){
                        Interceptor interceptor = new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Chain chain) throws IOException {
                                Request.Builder modifiedRequestBuilder = chain
                                        .request().newBuilder();
                                if(!TextUtils.isEmpty(cookie)){
                                    modifiedRequestBuilder.addHeader("Cookie",cookie);
                                }
                                if(!TextUtils.isEmpty(userAgent)){
                                    modifiedRequestBuilder.addHeader("User-Agent",userAgent);
                                }

                                return chain.proceed(modifiedRequestBuilder.build());
                            }
                        };

                        clientBuilder.addInterceptor(interceptor);
                    }
                    // 添加HTTP认证
                    if(authModel != null){
                        // With credentials present, NtlmAuthenticator is set from authModel's user
                        // name and password.
                        clientBuilder.authenticator(new NtlmAuthenticator(authModel.getUserName(),
                                authModel.getPassword()));
                    }
                    // The download proxy comes from the constructor arguments, not from
                    // previewConfig.
                    if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
                        InetSocketAddress address = new InetSocketAddress(proxyHost, proxyPort);
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                        clientBuilder.proxy(proxy);
                    }
                    OkHttpClient client = clientBuilder.build();
                    // The finished client is passed to EnterClient's initSSLClient before any
                    // request is made with it.
                    EnterClient.getInstances().initSSLClient(client);
                    String downloadUrl = downloadModel.getUrl();
                    MultipartBody multipartBody = null ;
                    DownloadApi api = new Retrofit.Builder().client(client)
                            .baseUrl("http://127.0.0.1:8080")
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .build().create(DownloadApi.class);
                    Flowable<Response<ResponseBody>> requestFlowable = null;
                    // The method is matched after upper-casing, so 'get' and 'Get' both take the
                    // GET path.
                    switch (downloadModel.getMethod().toUpperCase()){
                        case "GET":
                            requestFlowable = api.fetch(downloadUrl);
                            break;
                        case "POST":
                            MultipartBody.Builder builder = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM);
                            // getFormData must hold a JSON array of objects with key and value;
                            // non-object entries are skipped and a missing key or value becomes an
                            // empty string. For example [{"key":"id","value":"7"},3] yields the
                            // single form part id=7.
                            JSONArray formArray = new JSONArray(downloadModel.getFormData());
                            for(int i = 0 ; i < formArray.length() ; i++){
                                JSONObject object = formArray.optJSONObject(i);
                                if(object == null){
                                    continue;
                                }
                                String key = object.optString("key");
                                String value = object.optString("value");
                                builder.addFormDataPart(key,value);
                            }
                            multipartBody = builder.build();
                            requestFlowable = api.fetchWithBody(downloadUrl,multipartBody);
                            break;
                    }

                    // Exactly one item is emitted, followed by completion.
                    emitter.onNext(requestFlowable);
                    emitter.onComplete();
                }
            }, BackpressureStrategy.BUFFER).flatMap(new Function<Flowable<Response<ResponseBody>>, Publisher<Response<ResponseBody>>>() {
                @Override
                public Publisher<Response<ResponseBody>> apply(Flowable<Response<ResponseBody>> responseFlowable) throws Exception {
                    // Flattens the emitted request Flowable so the HTTP responses themselves
                    // continue downstream.
                    return responseFlowable;
                }
            }).flatMap(new Function<Response<ResponseBody>, Publisher<JSONObject>>() {
                @Override
                public Publisher<JSONObject> apply(Response<ResponseBody> response) throws Exception {
                    int code = response.code();
                    Flowable<JSONObject> retFlowable = null ;
                    // Only status 200 proceeds; any other code, other 2xx codes included, ends the
                    // stream with an XCloudException carrying that code.
                    if (code == 200) {
                        String fileName = downloadModel.getFileName();
                        // The whole body is read into memory here and then uploaded as one
                        // octet-stream part.
                        byte[] data = response.body().bytes();
                       // 将下载到的文件内容上传到转换服务器
                        int convertType = 0;
                        if(fileName.endsWith(".pdf")){
                            convertType = 14;
                        }
                        MediaType mediaType = MediaType.parse("application/octet-stream");
                        RequestBody body = RequestBody.create(mediaType, data);
                        // The upload carries convertType, the raw file name as htmlTitle,
                        // isShowTitle '0', and a 'file' part whose filename is
                        // Uri.encode(fileName), so 'a b.doc' is sent as 'a%20b.doc'.
                        MultipartBody multipartBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("convertType",convertType + "")
                                .addFormDataPart("htmlTitle",fileName)
                                .addFormDataPart("isShowTitle","0")
                                .addFormDataPart("file",Uri.encode(fileName),body)
                                .build();
                        // Same conditional proxy as the online path, set on the same shared
                        // convertBuilder.
                        String httpProxyHost = previewConfig.getProxyIP();
                        int httpProxyPort = previewConfig.getProxyPort();
                        if (!TextUtils.isEmpty(httpProxyHost) && httpProxyPort > 0) {
                            InetSocketAddress siAddr = new InetSocketAddress(httpProxyHost, httpProxyPort);
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, siAddr);
                            convertBuilder.proxy(proxy);
                        }
                        OkHttpClient client = convertBuilder.build();

                        EnterClient.getInstances().initSSLClient(client);

                        // The JSON reply of FileApi.upload is what the final step below parses.
                        retFlowable = new Retrofit.Builder()
                                .client(client)
                                .baseUrl(serverHost)
                                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                .addConverterFactory(JsonConverterFactory.create())
                                .build()
                                .create(FileApi.class)
                                .upload(multipartBody);
                    }else{
                      retFlowable =  Flowable.error(new XCloudException("文件下载失败，错误状态码:" + code));
                    }
                    return retFlowable ;
                }
            });
        }
        // Shared final step for both branches: turns the server's JSON reply into the result path
        // string.
        return convertFlowable.flatMap(new Function<JSONObject, Publisher<String>>() {
            @Override
            public Publisher<String> apply(JSONObject jsonObject) throws Exception {
                // A missing result key defaults to 100, so only an explicit 0 counts as success.
                // On success the path is the first element of data; getJSONArray throws if data is
                // missing or is not an array, which ends the stream in error.
                int result = jsonObject.optInt("result", 100);
                String resultPath = "";
                if (result == 0) {
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    if (dataArray != null) {
                        resultPath = dataArray.optString(0);
                    }
                }

                Flowable<String> retFlowable = null;
                // An empty path, from a non-zero result or an empty data array, becomes an
                // XCloudException with the server's message, or the default text when message is
                // absent.
                if (!TextUtils.isEmpty(resultPath)) {
                    retFlowable =  Flowable.just(resultPath);
                } else {
                    retFlowable = Flowable.error(new XCloudException(jsonObject.optString("message", "文件转换失败...")));
                }
                return retFlowable;
            }
        });
    }

}
