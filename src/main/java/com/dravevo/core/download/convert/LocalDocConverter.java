/*
 * Downloads and extracts a document through DocDownloader, uploads the extracted file to the doc
 * convert server and emits the result path the server returns. The server URL is trimmed once in
 * the constructor, and an empty one fails before anything is downloaded. After a result path or
 * any error, the whole kingGridPath folder that DocDownloader writes into is deleted.
 */
package com.dravevo.core.download.convert;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dravevo.core.common.XCloudException;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.FileApi;
import com.dravevo.core.net.convert.JsonConverterFactory;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class LocalDocConverter extends DocDownloader {
    private String docConvertServer = "";
    /**
     * Convert-server client builder, changed in place by the proxy step, so a proxy once set stays
     * for this instance's later uploads; timeouts are 1200 seconds.
     */
    private final OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
            .connectTimeout(1200L, TimeUnit.SECONDS)
            .readTimeout(1200L, TimeUnit.SECONDS)
            .writeTimeout(1200L, TimeUnit.SECONDS);
    private FilePreviewConfig previewConfig ;

    public LocalDocConverter(Context context, FilePreviewConfig previewConfig ,String taskJson,
                             String proxyHost, int proxyPort, HttpAuthModel authModel) {
        super(context,taskJson,proxyHost,proxyPort,authModel);
        this.previewConfig = previewConfig ;
        // One trailing slash is removed here and added back when the base URL is built, so 'srv/'
        // becomes 'srv' and then 'srv/'.
        docConvertServer = previewConfig.getDocConvertServer();
        if (docConvertServer.endsWith("/")) {
            docConvertServer = docConvertServer.substring(0, docConvertServer.length() - 1);
        }
    }

    public Flowable<String> convert() {
        // Checked after trimming, so a server of just '/' also fails here.
        if(TextUtils.isEmpty(docConvertServer)){
            return Flowable.error(new XCloudException("文档服务器的url不正确"));
        }
        return downloadDocument().flatMap(new Function<String, Publisher<JSONObject>>() {
            @Override
            public Publisher<JSONObject> apply(String filePath) throws Exception {
                File file = new File(filePath);
                Flowable<JSONObject> uploadRequest = null;
                if (file.exists()) {
                    YspLogUtils.d("文件存在——>" + filePath);
                    int convertType = 0;
                    // A path ending in '.pdf' sends convertType 14, any other sends 0; the test is
                    // case-sensitive.
                    if (filePath.endsWith(".pdf")) {
                        convertType = 14;
                    }
                    MediaType mediaType = MediaType.parse("application/octet-stream");
                    RequestBody body = RequestBody.create(mediaType, file);
                    // Unlike DocConverter's upload, this sends isDelSrc '1' and no htmlTitle, and
                    // the body is read from the file on disk rather than a byte array in memory.
                    MultipartBody multipartBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("convertType", convertType + "")
                            .addFormDataPart("isDelSrc", "1")
                            .addFormDataPart("isShowTitle", "0")
                            .addFormDataPart("file", Uri.encode(file.getName()), body)
                            .build();

                    String httpProxyHost = previewConfig.getProxyIP();
                    int httpProxyPort = previewConfig.getProxyPort();

                    // The proxy from previewConfig is set only when both host and port are given.
                    if (!TextUtils.isEmpty(httpProxyHost) && httpProxyPort > 0) {
                        InetSocketAddress siAddr = new InetSocketAddress(httpProxyHost, httpProxyPort);
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, siAddr);
                        httpBuilder.proxy(proxy);
                    }
                    OkHttpClient client = httpBuilder.build();

                    EnterClient.getInstances().initSSLClient(client);

                    uploadRequest = new Retrofit.Builder()
                            .client(client)
                            .baseUrl(docConvertServer + "/")
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .addConverterFactory(JsonConverterFactory.create())
                            .build()
                            .create(FileApi.class)
                            .upload(multipartBody);
                } else {
                    // A missing extracted file ends the stream with an XCloudException.
                    return Flowable.error(new XCloudException("文件不存在..."));
                }
                return uploadRequest;
            }
        }).flatMap(new Function<JSONObject, Publisher<String>>() {
            @Override
            public Publisher<String> apply(JSONObject response) throws Exception {
                YspLogUtils.d("转换服务器返回：" + response);
                // Same rule as DocConverter: a missing result defaults to 100, and only 0 with a
                // non-empty first data element succeeds; the server's message is not used here.
                int result = response.optInt("result", 100);
                String resultPath = "";
                if (result == 0) {
                    JSONArray dataArray = response.getJSONArray("data");
                    if (dataArray != null) {
                        resultPath = dataArray.optString(0);
                    }
                }
                Flowable<String> retFlowable = null;
                if (!TextUtils.isEmpty(resultPath)) {
                    retFlowable = Flowable.just(resultPath);
                } else {
                    retFlowable = Flowable.error(new XCloudException("文件转换失败..."));
                }
                return retFlowable;
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On any error the whole kingGridPath folder is deleted, including every temp or
                // extracted file in it.
                String tempPath = context.getFilesDir().getPath() + File.separator + "kingGridPath";
                FileUtils.deletePathReal(tempPath);
            }
        }).doOnNext(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // The folder is also deleted once a result path is emitted; this runs before
                // downstream receives the path.
                String tempPath = context.getFilesDir().getPath() + File.separator + "kingGridPath";
                FileUtils.deletePathReal(tempPath);
            }
        });
    }
}
