/*
 * Makes sure the runtime engine and the adapter package a SiteConfig needs are present under the
 * app's files directory, downloading and unzipping them when they are not. prepare() zips
 * downloadRuntime() and downloadAdapters() and emits the SiteConfig, while waitForRuntime() waits
 * for the runtime alone. Each download decides from local files and a SQLite record
 * (runtime_engine_info or adapter_info, through DatabaseManager) whether a request is needed. A
 * download is unzipped into a "_temp" directory, the old directory is deleted, the temp directory
 * is renamed into place, and then the record is upserted. Server details and the source list come
 * from WebAppManager.getInstance().getSdkConfig().
 */
package com.dravevo.core.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravevo.core.common.XCloudException;
import com.dravevo.core.common.database.DatabaseManager;
import com.dravevo.core.model.AdapterApp;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.RuntimeVersionInfo;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.net.DownloadApi;
import com.dravevo.core.net.EnterApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.StringUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Each instance serves one SiteConfig; the flowables it returns do their network and file work
 * only when subscribed.
 */
public class RuntimeLoader {

    private Context context;
    private SiteConfig siteConfig;
    /**
     * A snapshot of the sources taken at construction. prepare() uses it only for its emptiness
     * check, while downloadAdapters() reads the sources again.
     */
    private List<AdapterApp> adapters;
    private String filesDir;

    public RuntimeLoader(Context context, SiteConfig siteConfig) {
        this.context = context;
        this.filesDir = context.getFilesDir().getPath();
        this.siteConfig = siteConfig;
        this.adapters = WebAppManager.getInstance().getSdkConfig().getSources();
    }

    /**
     * Returns the manager server recorded when this runtime version was last downloaded, or ""
     * when no row exists.
     */
    private String getEncManagerServer(String runtimeVersion) {
        String encManagerServer = "";
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase database = databaseManager.openDatabase(context);
        Cursor cursor = database.query("runtime_engine_info",
                                       new String[]{"enc_manager_server"},
                                       "runtime_version=?", new String[]{runtimeVersion}, null, null, null);
        // If several rows match, the last one read wins.
        while (cursor.moveToNext()) {
            encManagerServer = cursor.getString(0);
        }
        cursor.close();
        databaseManager.closeDatabase();
        return encManagerServer;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Because a separator is appended,
     * the base itself does not count as inside. For example, base /f/engine with path
     * /f/engine/../x resolves to /f/x and returns false; an IOException also yields false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null only when a specific runtime is already present and was recorded under the
     * current manager server. Otherwise it returns a form body carrying companyId and source, plus
     * version fields.
     */
    private RequestBody buildRequestBody(String companyId, RuntimeVersionInfo rtVerInfo) {
        RequestBody requestBody = null;

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("companyId", companyId);
        formBuilder.add("source", "mobile");

        String primaryVersion = rtVerInfo.getPrimaryVersion();
        String specificVersion = rtVerInfo.getSpecificVersion();

        // A hyphenated version such as "2.3.1-rc" is treated as a specific build even when the
        // runtime version began with "^".
        if (specificVersion.indexOf("-") != -1) {
            rtVerInfo.setSpecific(true);
        }

        // Specific runtimes live in engine/<specificVersion>, for example engine/2.3.1. Range
        // runtimes live in engine/<primaryVersion>, for example engine/2.+.
        String rtDirPath = filesDir + File.separator + "engine";
        if (rtVerInfo.isSpecific()) {
            File privateRtFile = new File(rtDirPath, specificVersion);
            if (privateRtFile.exists() && privateRtFile.isDirectory()) {
                if (privateRtFile.length() > 0) {
                    String encManagerServer = getEncManagerServer(specificVersion);
                    String serverEncServer = WebAppManager.getInstance().getSdkConfig().getManagerServer();
                    // The local copy is reused only if it was fetched while getManagerServer() returned
                    // the same value as now. An empty record always forces a new request.
                    if (!TextUtils.isEmpty(encManagerServer) && encManagerServer.equals(serverEncServer)) {
                        // runtime is available, no need to request
                        return requestBody;
                    }
                }
            }
            // The directory is missing or empty, or its record does not match, so the exact
            // version is requested.
            formBuilder.add("primaryVersion", primaryVersion);
            formBuilder.add("specificVersion", specificVersion);
            requestBody = formBuilder.build();
        } else {
            // Range case: with no directory, or an empty one, only primaryVersion is sent.
            File engineDirParent = new File(rtDirPath, primaryVersion);
            File[] files = engineDirParent.listFiles();
            if (!engineDirParent.exists() || files == null || files.length == 0) {
                formBuilder.add("primaryVersion", primaryVersion);
                requestBody = formBuilder.build();
            } else {
                boolean isEncrypt = false;
                // Only top-level entries are scanned. The first plain file named package.json
                // decides the body, and every other entry is skipped.
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.getName().equals("package.json")) {
                            String str = FileUtils.readFile(file.getAbsolutePath());
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                String currentVersion = jsonObject.optString("version");
                                // primaryVersion is added once here, before the optional fields
                                // below, so the body built at the break carries it exactly once.
                                formBuilder.add("primaryVersion", primaryVersion);

                                if (!TextUtils.isEmpty(currentVersion)) {
                                    // Any top-level file ending in ".enc" marks the installed
                                    // runtime as encrypted.
                                    for (File innerFile : files) {
                                        if (innerFile.getName().endsWith(".enc")) {
                                            isEncrypt = true;
                                            break;
                                        }
                                    }

                                    // runtimeVersion and currentVersion are only sent for an
                                    // encrypted install whose record matches the current manager
                                    // server. In every other case only primaryVersion is sent.
                                    if (isEncrypt) {
                                        String encManagerServer = getEncManagerServer(primaryVersion);
                                        String serverEncServer = WebAppManager.getInstance().getSdkConfig().getManagerServer();
                                        if (!TextUtils.isEmpty(encManagerServer) &&
                                            encManagerServer.equals(serverEncServer)) {
                                            formBuilder.add("runtimeVersion", specificVersion);
                                            formBuilder.add("currentVersion", currentVersion);
                                        }
                                    }
                                }

                                requestBody = formBuilder.build();
                                break;
                            } catch (JSONException excp) {
                                // An unparsable package.json is handled like a fresh install:
                                // primaryVersion only.
                                formBuilder.add("primaryVersion", primaryVersion);
                                requestBody = formBuilder.build();
                                break;
                            }
                        } else {
                            // no package.json,循环到下一次
                            continue;
                        }
                    } else {
                        // is directory , 循环到下一次
                        continue;
                    }
                }

                // No package.json was found, so requestBody is still null. This fallback means the
                // range branch never returns null.
                if (requestBody == null) {
                    // no package.json in the runtime directory
                    formBuilder.add("primaryVersion", primaryVersion);
                    requestBody = formBuilder.build();
                }

            }

        }

        return requestBody;
    }

    private String resolveHubUrl(String website) {
        return TextUtils.isEmpty(website) ? "https://hub.sdk-service.example" :
               (website.startsWith("ysptest-") || website.startsWith("www.ysptest-")) ? "https://hubtest.sdk-service.example" :
               "https://hub.sdk-service.example";
    }

    /**
     * Parses the runtime version. "^2.3.1" gives primary "2.+", specific "2.3.1", not specific.
     * "2.3.1" gives the same strings, but specific. Emits true when the runtime is ready.
     */
    private Flowable<Boolean> downloadRuntime() {
        final String runtimeVersion = siteConfig.getRuntimeVersion();
        String primaryVersion = "";
        String specificVersion = "";
        boolean specific = false;
        // replace() strips every caret, and the major part is whatever precedes the first dot. For
        // example, "^10" gives primary "10.+" and specific "10".
        if (runtimeVersion.startsWith("^")) {
            String versionNoPrefix = runtimeVersion.replace("^", "");
            String[] items = versionNoPrefix.split("\\.");
            primaryVersion = items[0] + ".+";
            specificVersion = versionNoPrefix;
        } else {
            String[] items = runtimeVersion.split("\\.");
            primaryVersion = items[0] + ".+";
            specificVersion = runtimeVersion;
            specific = true;
        }
        RuntimeVersionInfo runtimeVersionInfo = new RuntimeVersionInfo(primaryVersion, specificVersion, specific);

        AppConfigInfo appConfigInfo = WebAppManager.getInstance().getSdkConfig();
        // The company id sent to the server is read from getHost() of the current SDK config.
        final String companyId = appConfigInfo.getHost();
        // buildRequestBody, including its database read, runs right away on the calling thread.
        // Only the request and the steps after it are moved to io threads by subscribeOn.
        RequestBody requestBody = buildRequestBody(companyId, runtimeVersionInfo);
        Flowable<Boolean> runtimeFlowable = null;

        // A null body means the local specific runtime can be reused, so no request is built.
        if (requestBody != null) {
            // 运行时信息不存在
            String finalVersion = specific ? runtimeVersion : primaryVersion;
            final String runtimePathPrefix = filesDir + File.separator + "engine";
            final String rtDirPath = runtimePathPrefix + File.separator + finalVersion;
            final String rtTempPath = rtDirPath + "_temp";
            // Rejects runtime versions whose path would leave the engine directory, e.g. ones
            // containing "../".
            if (!isInsideDir(runtimePathPrefix, rtDirPath) || !isInsideDir(runtimePathPrefix, rtTempPath)) {
                return Flowable.error(new XCloudException(String.format("运行时%s路径无效", finalVersion)));
            }

            AppConfigInfo sdkInfo = WebAppManager.getInstance().getSdkConfig();
            boolean isEnabled = sdkInfo.isEnabled();

            // 下载runtime逻辑
            String server = "";
            // isEnabled is useManager from the login data. When it is true, the manager URL and
            // manager client are used; otherwise the hub URL and hub client are used.
            if (isEnabled) {
                server = sdkInfo.getManagerUrl();
            } else {
                server = resolveHubUrl(sdkInfo.getWebsite());
            }

            // Used only in the log calls; the request path itself is defined by
            // EnterApi.downloadRuntime.
            String url = server + "/api/runtime/download";

            // No converter factory is added, so the response arrives as a raw ResponseBody that is
            // streamed into the unzip.
            EnterApi rtApi = new Retrofit.Builder().baseUrl(server)
                    .client(isEnabled ? EnterClient.getInstances().getManagerClient() :
                            EnterClient.getInstances().getHubClient())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(EnterApi.class);

            YspLogUtils.rtFileDownloadStart(url, siteConfig.getScope(), siteConfig.getRuntimeVersion());
            runtimeFlowable = rtApi.downloadRuntime(requestBody).flatMap(new Function<Response<ResponseBody>, Flowable<Boolean>>() {
                @Override
                public Flowable<Boolean> apply(Response<ResponseBody> response) throws Exception {
                    YspLogUtils.d("运行时：" + response.toString());
                    int code = response.code();
                    String errorMsg = "";
                    if (200 == code) {
                        // Extracting into the temp path first means a failed unzip leaves the
                        // current directory untouched. The old directory is deleted only after
                        // extraction succeeds.
                        if (FileUtils.unZipStream(response.body().byteStream(), rtTempPath)) {
                            File rtDir = new File(rtDirPath);
                            File rtTempDir = new File(rtTempPath);
                            FileUtils.deletePathReal(rtDir.getPath());
                            if (rtTempDir.renameTo(rtDir)) {
                                // 成功
                                DatabaseManager dbManager = DatabaseManager.getInstance();
                                SQLiteDatabase database = dbManager.openDatabase(context);
                                // Upserts the row that buildRequestBody later compares against
                                // getManagerServer(). The transaction keeps the query and write together.
                                database.beginTransaction();
                                ContentValues values = new ContentValues();
                                values.put("runtime_version", finalVersion);
                                // Stores the current manager server so that buildRequestBody can
                                // later decide whether this copy may be reused.
                                values.put("enc_manager_server",
                                           WebAppManager.getInstance().getSdkConfig().getManagerServer());
                                Cursor cursor = database.query("runtime_engine_info",
                                                               new String[]{"enc_manager_server"},
                                                               "runtime_version=?",
                                                               new String[]{finalVersion}, null, null, null);
                                // Updates the existing row for this version, or inserts one, so
                                // there is at most one row per version from this path.
                                if (cursor.moveToNext()) {
                                    database.update("runtime_engine_info", values,
                                                    "runtime_version=?", new String[]{finalVersion});
                                } else {
                                    database.insert("runtime_engine_info", null, values);
                                }
                                cursor.close();
                                // Marking the transaction successful before endTransaction is what
                                // commits the upsert; without it the write would be rolled back.
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                dbManager.closeDatabase();
                                return Flowable.just(true);
                            } else {
                                errorMsg = String.format("运行时%s保存失败", finalVersion);
                            }
                        } else {
                            errorMsg = String.format("运行时%s解压失败", finalVersion);
                        }
                    } else if (204 == code && runtimeVersion.startsWith("^")) {
                        return Flowable.just(true);
                    } else {
                        // The status code is concatenated into the format string, and finalVersion
                        // fills the %s.
                        errorMsg = String.format("运行时%s请求出错，错误状态码:" + code, finalVersion);
                    }
                    return Flowable.error(new XCloudException(errorMsg));
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    // Runs for any failure, including network errors, and removes the partial temp
                    // extraction so the next attempt starts clean.
                    FileUtils.deletePathReal(rtTempPath);
                    YspLogUtils.rtFileDownloadError(url, t.getMessage(), siteConfig.getScope(), siteConfig.getRuntimeVersion());
                }
            }).doOnNext(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean is) throws Exception {
                    YspLogUtils.rtFileDownloadEnd(url, siteConfig.getScope(), siteConfig.getRuntimeVersion());
                }
            }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io());
        } else {
            // 运行时信息存在，无需下载
            runtimeFlowable = Flowable.just(true);
        }

        return runtimeFlowable;
    }

    /**
     * Picks the source whose download file name equals siteConfig.getScope(). If none matches, it
     * emits an error without any network call.
     */
    private Flowable<Boolean> downloadAdapters() {
        // The sources are read afresh here, not from the constructor snapshot.
        AppConfigInfo xcloudAppInfo = WebAppManager.getInstance().getSdkConfig();
        String adapterUrl = siteConfig.getScope();
        AdapterApp adapterApp = null;
        Iterator<AdapterApp> iterator = xcloudAppInfo.getSources().iterator();
        while (iterator.hasNext()) {
            AdapterApp appInfo = iterator.next();
            String downloadUrl = appInfo.getDownloadUrl();
            String pacName = StringUtils.getZipPkgDownloadUrlFileName(downloadUrl);
            // The first source whose download-URL file name equals the scope is used; any later
            // matches are ignored.
            if (!TextUtils.isEmpty(pacName) && pacName.equals(adapterUrl)) {
                adapterApp = appInfo;
                break;
            }
        }
        Flowable<Boolean> adapterFlowable = null;

        if (adapterApp == null) {
            adapterFlowable = Flowable.error(new XCloudException("没有此适配包,请联系管理员..."));
        } else {
            String appId = adapterApp.getAppId();
            String recordAppId = "";
            String recordVersion = "";

            DatabaseManager databaseManager = DatabaseManager.getInstance();
            SQLiteDatabase database = databaseManager.openDatabase(context);
            Cursor cursor = database.query("adapter_info", new String[]{"version"},
                                           "appId=?", new String[]{appId}, null, null, null);
            // Only the first row is read; recordAppId is set only when a row exists.
            while (cursor.moveToNext()) {
                recordVersion = cursor.getString(0);
                recordAppId = appId;
                break;
            }
            cursor.close();
            databaseManager.closeDatabase();

            final String downloadUrl = adapterApp.getDownloadUrl();
            final String version = adapterApp.getVersion();
            final String pacName = StringUtils.getZipPkgDownloadUrlFileName(downloadUrl);

            File adapterFile = new File(filesDir + File.separator
                                        + "web" + File.separator
                                        + "xcloud2json" + File.separator + pacName);

            String adapterBasePath = filesDir + File.separator + "web" + File.separator + "xcloud2json";
            // Both the final and the temp adapter paths must stay strictly inside xcloud2json;
            // otherwise the flow ends with an error.
            if (!isInsideDir(adapterBasePath, adapterFile.getPath())
                || !isInsideDir(adapterBasePath, adapterBasePath + File.separator + pacName + "_temp")) {
                adapterFlowable = Flowable.error(new XCloudException(String.format("适配包%s路径无效", pacName)));
            } else if (TextUtils.isEmpty(recordAppId) || !recordVersion.equals(version) || !adapterFile.exists()) {
                // 本地jpk不存在或者版本不相等,下载

                // 下载jpk逻辑
                YspLogUtils.adapterFileDownloadStart(downloadUrl, siteConfig.getScope(), siteConfig.getRuntimeVersion());
                // Reached when there is no adapter_info row, the stored version differs from the
                // source's version by exact string comparison, or the unpacked directory is
                // missing.
                final String adapterTempPath = adapterBasePath + File.separator + pacName + "_temp";
                String managerUrl = xcloudAppInfo.getManagerUrl();

                // Adapters are always fetched from the manager URL with the manager client,
                // whatever the useManager flag says.
                DownloadApi api = new Retrofit.Builder().client(EnterClient.getInstances().getManagerClient())
                        .baseUrl(managerUrl)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build().create(DownloadApi.class);
                adapterFlowable = api.fetch(downloadUrl).flatMap(new Function<Response<ResponseBody>, Flowable<Boolean>>() {
                    @Override
                    public Flowable<Boolean> apply(Response<ResponseBody> response) throws Exception {
                        YspLogUtils.d("适配包：" + response.toString());
                        String errorMsg = "";
                        int code = response.code();
                        if (200 == code) {
                            // Follows the same temp-then-replace order as the runtime download:
                            // unzip, delete the old directory, then rename the temp directory.
                            if (FileUtils.unZipStream(response.body().byteStream(), adapterTempPath)) {
                                File adapterDir = new File(adapterBasePath + File.separator + pacName);
                                FileUtils.deletePathReal(adapterDir.getPath());
                                File adapterTempDir = new File(adapterTempPath);
                                if (adapterTempDir.renameTo(adapterDir)) {
                                    // 更新数据库
                                    ContentValues values = new ContentValues();
                                    // The row is keyed by appId. The stored version is what the
                                    // next call compares with the source's version.
                                    values.put("appId", appId);
                                    values.put("pac_name", pacName);
                                    values.put("version", version);
                                    DatabaseManager databaseManager = DatabaseManager.getInstance();
                                    SQLiteDatabase database = databaseManager.openDatabase(context);
                                    Cursor cursor = database.query("adapter_info", null,
                                                                   "appId=?", new String[]{appId}, null, null, null);
                                    if (cursor.moveToNext()) {
                                        database.update("adapter_info", values, "appId=?",
                                                        new String[]{appId});
                                    } else {
                                        database.insert("adapter_info", null, values);
                                    }
                                    cursor.close();
                                    databaseManager.closeDatabase();
                                    return Flowable.just(true);
                                } else {
                                    errorMsg = String.format("适配包%s保存失败", pacName);
                                }
                            } else {
                                errorMsg = String.format("适配包%s解压失败", pacName);
                            }
                        } else {
                            errorMsg = String.format("适配包%s下载请求出错，状态码：" + code, pacName);
                        }
                        return Flowable.error(new XCloudException(errorMsg));
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        // Removes any partial temp extraction and logs the failure for this
                        // download URL.
                        FileUtils.deletePathReal(adapterTempPath);
                        YspLogUtils.adapterFileDownloadError(downloadUrl, t.getMessage(),
                                                             siteConfig.getScope(), siteConfig.getRuntimeVersion());
                    }
                }).doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean is) throws Exception {
                        YspLogUtils.adapterFileDownloadEnd(downloadUrl, siteConfig.getScope(), siteConfig.getRuntimeVersion());
                    }
                }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io());
            } else {
                // 本地jpk存在，无需下载
                adapterFlowable = Flowable.just(true);
            }
        }

        return adapterFlowable;
    }

    /**
     * Emits siteConfig once both the runtime and the adapter are ready; the two downloads run
     * concurrently on io threads. An error from either fails the result, and zip cancels the
     * other.
     */
    public Flowable<SiteConfig> prepare() {
        Flowable<SiteConfig> siteConfigFlowable = null;

        // Uses the constructor snapshot. An empty or null list fails before any download is built.
        if (adapters == null || adapters.size() == 0) {
            siteConfigFlowable = Flowable.error(new XCloudException("无可用适配包,请联系管理员..."));
        } else {
            siteConfigFlowable = Flowable.zip(downloadRuntime(), downloadAdapters(),
                                              new BiFunction<Boolean, Boolean, SiteConfig>() {
                                                  @Override
                                                  public SiteConfig apply(Boolean runtimeReady, Boolean adapterReady) throws Exception {
                                                      return siteConfig;
                                                  }
                                              }).flatMap(new Function<SiteConfig, Flowable<SiteConfig>>() {
                @Override
                public Flowable<SiteConfig> apply(SiteConfig config) throws Exception {
                    return Flowable.just(config);
                }
            });
        }

        return siteConfigFlowable;
    }

    /**
     * Waits only for the runtime: the adapter lookup and the empty-source check in prepare() are
     * not performed here.
     */
    public Flowable<SiteConfig> waitForRuntime() {
        return downloadRuntime().flatMap(new Function<Boolean, Flowable<SiteConfig>>() {
            @Override
            public Flowable<SiteConfig> apply(Boolean runtimeReady) throws Exception {
                return Flowable.just(siteConfig);
            }
        });
    }

}
