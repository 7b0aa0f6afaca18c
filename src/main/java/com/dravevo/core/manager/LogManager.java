/*
 * Keeps two kinds of local log files and uploads one of them to the management server. init stores
 * device and session fields that are appended to every dynamic log entry and written as the header
 * of each daily file, so it should run before any logging. logEvent and writeDynamicLogAsync
 * append JSON entries to dynamic.log, and writeDailyLog appends timestamped text lines to a
 * per-day file. All writes go through one single-thread executor, so they land in call order.
 * uploadDynamicLog sends dynamic.log as a multipart request and deletes the file when the server
 * reports status 1.
 */
package com.dravevo.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.dravevo.core.common.Callback;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.net.EnterApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.convert.JsonConverterFactory;
import com.dravevo.core.utils.SystemUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Singleton reached through getInstance; the constructor is private.
 */
public final class LogManager {

    /**
     * Fixed log directory on external storage, built once when the class loads.
     */
    private static final String logDirPath;

    /**
     * A single worker thread runs every file write one at a time, so appended entries never
     * interleave.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards uploadDynamicLog so two callers cannot check the file and build the API client at the
     * same moment.
     */
    private static final Object lock = new Object();

    private EnterApi apiService;
    /**
     * These static fields stay empty strings until init runs; uploads sent before then carry empty
     * values.
     */
    private static String companyId = "";
    private static String managerServer = "";
    private static String deviceId = "";
    /**
     * Key/value pairs copied into every dynamic log entry and into each daily file's header line.
     */
    private Map<String, String> commonParams = new HashMap<>();

    static {
        logDirPath = Environment.getExternalStorageDirectory().getPath() + File.separator
                + "com.ysp.xcloud" + File.separator + "log";
    }

    private LogManager() {

    }

    /**
     * The Holder class creates the instance the first time this is called.
     */
    public static LogManager getInstance() {
        return LogManager.Holder.INSTANCE;
    }

    /**
     * Reads the company id and manager server from the xCloud_config preferences and gathers
     * device details; calling it again replaces them all.
     */
    public void init(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("xCloud_config", Context.MODE_PRIVATE);
        companyId = sharedPreferences.getString("authentication_company_id", "");
        managerServer = sharedPreferences.getString("manager_server", "");
        deviceId = SystemUtils.getDevicesID(context);

        // The session id is the current time in milliseconds, so each init starts a new session.
        String sessionId = "" + System.currentTimeMillis();
        String device = SystemUtils.getDevicesName();
        String version = SystemUtils.getVersionName(context);
        String platform = SystemUtils.getPlatform(context);
        String osVersion = SystemUtils.getSystemVersion();

        commonParams.put("sessionID", sessionId);
        commonParams.put("device", device);
        commonParams.put("version", version);
        commonParams.put("platform", platform);
        commonParams.put("OSVersion", osVersion);
        commonParams.put("OS", "Android");
    }

    /**
     * The JSON text is parsed on the worker thread, and malformed text is only printed and not
     * written.
     */
    public void writeDynamicLogAsync(final String json) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    writeDynamicLog(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The lock covers only the file check and the pipeline setup; the upload itself runs later on
     * an io thread, outside the lock.
     */
    public void uploadDynamicLog(final String userName, final String fileName, final Callback callback) {
        synchronized (lock) {
            final File dynamicLogFile = new File(logDirPath, "dynamic.log");
            // A missing or zero-length dynamic.log ends in the callback error at the bottom and
            // makes no request.
            if (dynamicLogFile.exists() && dynamicLogFile.length() > 0) {
                // The API client is built once from the SDK config's manager URL and reused for
                // later uploads.
                if (apiService == null) {
                    AppConfigInfo config = WebAppManager.getInstance().getSdkConfig();
                    if (config != null) {
                        apiService = new Retrofit.Builder().client(EnterClient.getInstances().getManagerClient())
                                .baseUrl(config.getManagerUrl())
                                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                .addConverterFactory(JsonConverterFactory.create())
                                .build().create(EnterApi.class);
                    } else {
                        if (callback != null) {
                            callback.error("适配数据未初始化...");
                        }
                        return;
                    }
                }

                Flowable.create(new FlowableOnSubscribe<Map<String, RequestBody>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Map<String, RequestBody>> emitter) throws Exception {
                        Map<String, String> params = new HashMap<>();
                        params.put("userName", userName);
                        params.put("deviceType", commonParams.get("device"));
                        params.put("platform", "Android");
                        params.put("deviceUDID", deviceId);
                        params.put("companyId", companyId);
                        params.put("managerServer", managerServer);
                        RequestBody requestBody = RequestBody.create(MediaType.parse("*/*"), dynamicLogFile);
                        Map<String, RequestBody> requestBodies = toRequestBodies(params);
                        // The key closes the quoted field name and adds a filename attribute, so
                        // when the key is used as a multipart part name the file part is named
                        // file and carries fileName.
                        requestBodies.put("file\"; filename=\"" + fileName + "\"", requestBody);
                        emitter.onNext(requestBodies);
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .flatMap(new Function<Map<String, RequestBody>, Flowable<JSONObject>>() {
                    @Override
                    public Flowable<JSONObject> apply(Map<String, RequestBody> map) throws Exception {
                        return apiService.uploadDebug(map);
                    }
                })
                .flatMap(new Function<JSONObject, Flowable<Boolean>>() {
                    @Override
                    public Flowable<Boolean> apply(JSONObject jsonObject) throws Exception {
                        Flowable<Boolean> flowable;
                        // Only status 1 counts as success. Then dynamic.log is deleted, so later
                        // entries start a new file. Any other status becomes an error carrying the
                        // server's message, or a default text if it has none.
                        if (1 == jsonObject.optInt("status", 0)) {
                            dynamicLogFile.delete();
                            flowable = Flowable.just(true);
                        } else {
                            flowable = Flowable.error(new XCloudException(jsonObject.optString("message", "日志上传失败，未知异常...")));
                        }
                        return flowable;
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (callback != null) {
                            callback.success();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            callback.error(throwable.toString());
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.error("没有可上传日志");
                }
            }
        }
    }

    /**
     * The entry is built on the caller's thread, but the file write is queued on the worker
     * thread, so the method returns before the entry is stored.
     */
    public void logEvent(final String level, final String action, JSONObject content, int status, String scope, String rtVersion) {
        try {
            final JSONObject entry = new JSONObject();

            entry.put("time", SystemUtils.getISOTimeFormat());
            entry.put("level", level);
            entry.put("action", action);
            entry.put("RTVersion", rtVersion);
            entry.put("scope", scope);
            entry.put("role", "Android");
            entry.put("content", content);
            entry.put("status", status);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeDynamicLog(entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each value into a text body; a null map gives an empty map.
     */
    private Map<String, RequestBody> toRequestBodies(Map<String, String> params) {
        Map<String, RequestBody> bodies = new HashMap<>();
        if(params != null){
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodies.put(entry.getKey(), toTextBody(entry.getValue()));
            }
        }
        return bodies;
    }

    /**
     * Writes into the same object it was given, and a common key overwrites any field of the same
     * name already in the entry.
     */
    private JSONObject appendCommonParams(JSONObject jsonObject) throws JSONException {
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * Each entry is written as its JSON text plus a trailing comma, so two calls leave
     * {...},{...}, in the file, which is not a complete JSON array by itself.
     */
    private void writeDynamicLog(JSONObject jsonObject) throws JSONException {
        jsonObject = appendCommonParams(jsonObject);
        String content = jsonObject.toString() + ",";
        String logDir = getLogDir();
        // If the directory is not available the entry is silently dropped.
        if (! TextUtils.isEmpty(logDir)) {
            File dynamicFile = new File(logDir, "dynamic.log");
            FileWriter dynamicFW = null;
            try {
                dynamicFW = new FileWriter(dynamicFile, true);
                dynamicFW.write(content);
                dynamicFW.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dynamicFW != null) {
                    try {
                        dynamicFW.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A null value becomes an empty text body rather than failing.
     */
    private RequestBody toTextBody(String value){
        String temp = "";
        if (value != null) {
            temp = value;
        }
        return RequestBody.create(MediaType.parse("multipart/form-data"), temp);
    }

    /**
     * Appends one line to a file named after today's date, for example 2020-01-31.log, on the
     * worker thread.
     */
    public void writeDailyLog(final String content) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String logDir = getLogDir();
                if (! TextUtils.isEmpty(logDir)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date now = new Date(System.currentTimeMillis());
                    String name = dateFormat.format(now);
                    File logFile = new File(logDir, name + ".log");

                    // This must be checked before the FileWriter is opened, because opening it in
                    // append mode creates the file.
                    boolean isFileExist = logFile.exists();

                    FileWriter dailyFW = null;
                    try {
                        dailyFW = new FileWriter(logFile, true);
                        if (!isFileExist) {
                            // A new daily file starts with one line holding the common params as
                            // JSON.
                            dailyFW.write(appendCommonParams(new JSONObject()) + System.getProperty("line.separator"));
                        }
                        // For example, 14:03:07.045 is written as "[14:03:07:045] " followed by
                        // the content.
                        SimpleDateFormat timeFormat = new SimpleDateFormat("[HH:mm:ss:SSS] ", Locale.getDefault());
                        dailyFW.write(timeFormat.format(now) + content + System.getProperty("line.separator"));
                        dailyFW.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dailyFW != null) {
                            try {
                                dailyFW.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the log path only when external storage is mounted and the directory exists or can
     * be created; otherwise it returns an empty string, and callers skip writing.
     */
    private String getLogDir() {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(logDirPath);
            if (dir.exists()) {
                path = logDirPath;
            } else {
                boolean isCreated = dir.mkdirs();
                if (isCreated) {
                    path = logDirPath;
                }
            }
        }
        return path;
    }

    /**
     * The JVM creates INSTANCE when Holder is first used, which makes getInstance both lazy and
     * thread-safe.
     */
    private static final class Holder {
        private static final LogManager INSTANCE = new LogManager();
    }
}
