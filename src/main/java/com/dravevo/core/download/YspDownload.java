/*
 * Runs downloads that are handed to it through start intents. For each request it builds an OkHttp
 * client that adds the model's cookie and user agent, reports body progress to a notification, and
 * may use NTLM authentication and an HTTP proxy. It then issues a streaming GET or POST through
 * Retrofit and writes the body under DOWNLOAD_PATH. On success it cancels the notification and
 * opens the file; on failure it cancels the notification and shows a toast. The service can be
 * started but not bound.
 */
package com.dravevo.core.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dravevo.core.R;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.download.progress.ProgressListener;
import com.dravevo.core.download.progress.ProgressResponseBody;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.NtlmAuthenticator;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Interceptor;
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
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * xCloud 下载服务
 */

public class YspDownload extends Service {

    /**
     * Setting the package on the intent keeps delivery inside this app.
     */
    public static final String ACTION_START_DOWNLOAD = "android.intent.action.ENTERPLORER_DOWNLOAD_SERVICES";
    private static final String EXTRA_DOWNLOAD_MODEL = "downloadModel";
    private static final String EXTRA_PROXY_IP = "download_proxy_ip";
    private static final String EXTRA_PROXY_PORT = "download_proxy_port";
    private static final String EXTRA_AUTHORIZATION = "download_authorization";
    /**
     * This is resolved once, when the class loads, on shared external storage.
     */
    private static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath() + "/dravevo/download/";
    /**
     * Created in onCreate, then used by every download and by each progress listener.
     */
    private NotificationManagerCompat mNotificationManager;

    public YspDownload() {
    }

    /**
     * No proxy or authorization extras are set, so they read as null and port 0, and the download
     * runs direct and without NTLM.
     */
    public static void startDownload(Context context, XDownloadModel model) {
        context.startService(new Intent(ACTION_START_DOWNLOAD).setPackage(context.getPackageName())
                .putExtra(EXTRA_DOWNLOAD_MODEL, model));
    }

    /**
     * The proxy applies only when proxyIp is non-empty and proxyPort is above zero; a non-null
     * authorization turns on NTLM.
     */
    public static void startDownload(Context context, XDownloadModel model,
                                     String proxyIp, int proxyPort,
                                     HttpAuthModel authorization) {
        context.startService(new Intent(ACTION_START_DOWNLOAD).setPackage(context.getPackageName())
                .putExtra(EXTRA_DOWNLOAD_MODEL, model)
                .putExtra(EXTRA_PROXY_IP, proxyIp)
                .putExtra(EXTRA_PROXY_PORT, proxyPort)
                .putExtra(EXTRA_AUTHORIZATION, authorization));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so clients must use startService through startDownload.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with another action starts nothing.
        if (intent != null && ACTION_START_DOWNLOAD.equals(intent.getAction())) {
            startDownload(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private interface DownloadApi {

        @Streaming
        @GET
        Flowable<Response<ResponseBody>> getFile(@Url String url);

        @Streaming
        @POST
        Flowable<Response<ResponseBody>> postFile(@Url String url, @Body RequestBody formBody);

    }

    /**
     * synchronized covers only this setup; the network and file work runs later on the io
     * scheduler.
     */
    private synchronized void startDownload(final Intent intent) {

        final XDownloadModel model = (XDownloadModel) intent.getSerializableExtra(EXTRA_DOWNLOAD_MODEL);

        Log.i("_ser_download_model", "process:" + android.os.Process.myPid() + "\n" + model.toString());
        YspLogUtils.d("service_process:" + android.os.Process.myPid() + "\n" + model.toString());

        String timestamp = String.valueOf(System.currentTimeMillis());
        // The id is five digits of the millisecond clock with the last digit dropped; a time
        // ending in ...543210 gives 54321, so the id ranges from 0 to 99999.
        final int notificationId = Integer.parseInt(timestamp.substring(timestamp.length() - 6, timestamp.length() - 1));

        // The client is built inside subscribe so that, through subscribeOn(io), this setup also
        // runs off the main thread.
        Flowable.create(new FlowableOnSubscribe<Flowable<Response<ResponseBody>>>() {
            @Override
            public void subscribe(FlowableEmitter<Flowable<Response<ResponseBody>>> emitter) throws Exception {

                Flowable<Response<ResponseBody>> downloadFlowable = null;

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                final String cookie = model.getCookie();
                final String userAgent = model.getUserAgent();
                // The header interceptor is added only when there is a cookie or a user agent to
                // send.
                if (!TextUtils.isEmpty(cookie) || !TextUtils.isEmpty(userAgent)) {
                    builder.addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request.Builder requestBuilder = chain.request().newBuilder();
                            if (!TextUtils.isEmpty(cookie)) requestBuilder.addHeader("Cookie", cookie);
                            if (!TextUtils.isEmpty(userAgent)) requestBuilder.addHeader("User-Agent", userAgent);
                            return chain.proceed(requestBuilder.build());
                        }
                    });
                }

                // Built here so its constructor can schedule the initial notification before any
                // bytes arrive.
                final NotificationProgressListener progressListener = new NotificationProgressListener(YspDownload.this,
                        model.getFileName(), mNotificationManager, notificationId);
                // The response body is wrapped so that reading it, which happens inside
                // FileUtils.writeToFile, reports progress to the listener.
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .body(new ProgressResponseBody(response.body(), progressListener))
                                .build();
                    }
                });

                // When present, NTLM credentials answer the server's authentication challenges.
                HttpAuthModel httpAuthModel = intent.getParcelableExtra(EXTRA_AUTHORIZATION);
                if (httpAuthModel != null) {
                    YspLogUtils.d("ntlm auth:" + httpAuthModel.getUserName());
                    builder.authenticator(new NtlmAuthenticator(httpAuthModel.getUserName(), httpAuthModel.getPassword()));
                }

                String proxyIp = intent.getStringExtra(EXTRA_PROXY_IP);
                int proxyPort = intent.getIntExtra(EXTRA_PROXY_PORT, 0);
                // Both a host and a positive port are required, so port 0 from a missing extra
                // disables the proxy.
                if (!TextUtils.isEmpty(proxyIp) && proxyPort > 0) {
                    YspLogUtils.d("proxy:" + proxyIp + "\n" + proxyPort);
                    InetSocketAddress address = new InetSocketAddress(proxyIp, proxyPort);
                    builder.proxy(new Proxy(Proxy.Type.HTTP, address));
                }

                OkHttpClient client = builder.build();
                EnterClient.getInstances().initSSLClient(client);

                String url = model.getUrl();

                // Retrofit needs a base URL to build; each call passes an absolute @Url, which
                // replaces it.
                DownloadApi downloadApi = new Retrofit.Builder()
                        .client(client)
                        .baseUrl("http://127.0.0.1:8080")
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build()
                        .create(DownloadApi.class);

                // The method is matched ignoring case, so "get" and "Get" both select GET.
                switch (model.getMethod().toUpperCase()) {
                    case "GET":
                        downloadFlowable = downloadApi.getFile(url);
                        break;
                    case "POST":
                        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        // formData is a JSON array of key/value objects;
                        // [{"key":"id","value":"7"}] gives one form part id=7. Non-object entries
                        // are skipped, and a missing key or value becomes an empty string.
                        JSONArray formDataArray = new JSONArray(model.getFormData());

                        for (int i = 0; i < formDataArray.length(); i++) {
                            JSONObject jsonObject = formDataArray.optJSONObject(i);
                            if (jsonObject != null) {
                                multipartBuilder
                                        .addFormDataPart(jsonObject.optString("key"), jsonObject.optString("value"));
                            }
                        }
                        RequestBody requestBody = multipartBuilder.build();

                        downloadFlowable = downloadApi.postFile(url, requestBody);
                        break;
                }

                // Only one request flowable is emitted; the next flatMap subscribes to it, which
                // sends the request.
                emitter.onNext(downloadFlowable);
            }
        }, BackpressureStrategy.BUFFER)
                .flatMap(new Function<Flowable<Response<ResponseBody>>, Publisher<Response<ResponseBody>>>() {
                    @Override
                    public Publisher<Response<ResponseBody>> apply(Flowable<Response<ResponseBody>> responseFlowable) throws Exception {
                        // This identity mapping flattens the inner Retrofit flowable so that its
                        // single Response flows on.
                        return responseFlowable;
                    }
                })
                .flatMap(new Function<Response<ResponseBody>, Publisher<String>>() {
                    @Override
                    public Publisher<String> apply(Response<ResponseBody> response) throws Exception {
                        Flowable<String> pathFlowable;

                        // Only 200 counts as success; any other code, such as 206 or 404, becomes
                        // an error carrying that code.
                        int code = response.code();
                        if (code == 200) {
                            // download success
                            String fileName = model.getFileName();
                            // The path check runs first and short-circuits, so a name that
                            // resolves outside the download folder is never written.
                            if (isInsideDownloadPath(fileName)
                                    && FileUtils.writeToFile(DOWNLOAD_PATH, fileName, response.body().byteStream())) {
                                // write file success
                                pathFlowable = Flowable.just(DOWNLOAD_PATH + fileName);
                            } else {
                                // XCloudException messages are shown as they are by the error
                                // consumer below.
                                pathFlowable = Flowable.error(new XCloudException("文件保存失败..."));
                            }
                        } else {
                            // download fail
                            pathFlowable = Flowable.error(new XCloudException("下载失败，状态码：" + code));
                        }
                        return pathFlowable;
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) throws Exception {
                        // Both consumers run on the main thread, so cancelling the notification,
                        // opening the file and showing the toast happen there.
                        mNotificationManager.cancel(notificationId);
                        FileUtils.openFile(YspDownload.this, path);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mNotificationManager.cancel(notificationId);
                        String err;
                        // Messages of this app's own errors are shown unchanged; any other error,
                        // such as a network IOException, gets a generic prefix.
                        if (throwable instanceof XCloudException) {
                            err = throwable.getMessage();
                        } else {
                            err = "下载失败...\n" + throwable.getMessage();
                        }
                        Toast.makeText(YspDownload.this, err, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name like "../a.txt" resolves to the
     * parent dravevo folder and fails the check.
     */
    private static boolean isInsideDownloadPath(String fileName) throws IOException {
        // The trailing separator stops a sibling folder such as "download2" from passing the
        // prefix test.
        String base = new File(DOWNLOAD_PATH).getCanonicalPath() + File.separator;
        return new File(DOWNLOAD_PATH + fileName).getCanonicalPath().startsWith(base);
    }

    private static class NotificationProgressListener implements ProgressListener {

        private long lastUpdateTime = 0;
        /**
         * Marked volatile because it is written by the main-thread task and read by onProgress on
         * the thread that reads the body.
         */
        private volatile NotificationCompat.Builder builder;
        private Context context;
        private String fileName;
        private NotificationManagerCompat notificationManager;
        private int notificationId;

        NotificationProgressListener(final Context context, String fileName,
                                     final NotificationManagerCompat notificationManager, final int notificationId) {
            this.context = context;
            this.fileName = fileName;
            this.notificationManager = notificationManager;
            this.notificationId = notificationId;

            // The notification and toast must be created on the main thread. Until this runs,
            // builder is still null and progress is not shown.
            AndroidSchedulers.mainThread().createWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    // Auto-cancel makes a tap remove the notification.
                    builder = new NotificationCompat.Builder(context);
                    builder.setAutoCancel(true);
                    builder.setSmallIcon(R.drawable.sdk_logo)
                            .setContentTitle(NotificationProgressListener.this.fileName)
                            .setProgress(100, 0, false)
                            .setContentText("开始下载...");
                    // The first notify shows 0 percent under the same id that onProgress and both
                    // consumers later use.
                    notificationManager.notify(notificationId, builder.build());
                    Toast.makeText(context, "开始下载:" + NotificationProgressListener.this.fileName, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onProgress(long bytesRead, long contentLength, boolean done) {
            long now = System.currentTimeMillis();
            // Updates the notification at most once every 2000 ms. The first call once the builder
            // exists always updates, since lastUpdateTime starts at 0.
            if (builder != null && now - lastUpdateTime > 2000) {
                // For example, 512 of 2048 bytes gives 25. An unknown length (-1) shows 0.
                int progress = bytesRead <= 0 || contentLength <= 0 ? 0 : (int) (100 * bytesRead / contentLength);
                // The percentage is also shown as content info text, for example "25%".
                builder.setProgress(100, progress, false).setContentInfo(progress + "%")
                        .setContentText("正在下载...");
                notificationManager.notify(notificationId, builder.build());
                lastUpdateTime = now;
            }

            // Fires once the end of the body has been read.
            if (done) {
                // onProgress runs off the main thread, so the toast is posted to it.
                AndroidSchedulers.mainThread().createWorker().schedule(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, fileName + "已下载完毕", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
