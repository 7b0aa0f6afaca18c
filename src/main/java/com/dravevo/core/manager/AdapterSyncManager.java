/*
 * Brings local runtime engines and adapter packages in line with a server response, then stores
 * the resulting configuration and sets up WebAppManager. sync() is the entry point. For a full
 * sync it only runs persistCompanyInfo. Otherwise collectDownloads builds one Flowable per runtime
 * or package that needs downloading, and persistSyncConfig runs only after every one of them has
 * emitted. Those download steps share state with the persist step: downloadAdapter records what
 * the server lists in latestAdapters, and downloadHomeAdapter sets lastHomePageVersion.
 * persistSyncConfig reads both, so it has to run after collection. Each download unzips into a
 * "<name>_temp" directory and then renames it into place.
 */
package com.dravevo.core.manager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravevo.core.common.XCloudException;
import com.dravevo.core.common.database.DatabaseManager;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.RuntimeVersionInfo;
import com.dravevo.core.model.StringPair;
import com.dravevo.core.net.EnterApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.StringUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.selritor.net.GURLUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 适配包同步管理器，负责解析服务端返回数据、下载/解压适配包与运行时引擎，
 * 并在全部下载完成后持久化配置信息。
 */
final class AdapterSyncManager {

    /**
     * Used to open the shared SQLite database through DatabaseManager and to resolve the files
     * directory.
     */
    private Context context;
    /**
     * Base URL for adapter and homepage downloads, and for runtimes when the company sets
     * useManager; it is also passed into AppConfigInfo.
     */
    private String managerUrl;
    /**
     * Server reply; every step reads its "data" object, and "data.company" inside it is required.
     */
    private JSONObject responseData;
    /**
     * The "xCloud_config" preferences. They hold the adapter list, the last homepage version and
     * the secret key between syncs.
     */
    private SharedPreferences prefs;
    /**
     * App files directory. The engine, web and web/xcloud2json package roots are all built from
     * it.
     */
    private String filesPath = "";
    /**
     * Name of the installed old-style homepage package. It is loaded from prefs, cleared when the
     * server uses incremental versions, and set after a successful homepage download.
     */
    private String lastHomePageVersion = "";
    /**
     * appId to (version, package directory name) as stored by the previous sync. Entries left here
     * after persistSyncConfig removes the current appIds are treated as stale and deleted from
     * disk.
     */
    private Map<String, StringPair> adapterConfigs = new HashMap<>();
    /**
     * appId to (version, package directory name) for every valid application in this response,
     * whether or not it needed a download; this becomes the stored adapter list.
     */
    private Map<String, StringPair> latestAdapters = new HashMap<>();
    /**
     * When true, sync() skips all downloads and only rebuilds the company info.
     */
    private boolean fullSync = false;

    AdapterSyncManager(Context context, String managerUrl, JSONObject responseData, boolean fullSync) {
        this.context = context;
        this.managerUrl = managerUrl;
        this.responseData = responseData;
        filesPath = context.getFilesDir().getPath();
        prefs = context.getSharedPreferences("xCloud_config", Context.MODE_PRIVATE);
        this.fullSync = fullSync;

        // A full sync never compares versions, so the stored state is loaded only for an
        // incremental sync.
        if (!fullSync) {
            // The stored value is a JSON array of {appId, version, pac_name}. Malformed JSON is
            // swallowed, which leaves adapterConfigs empty so every adapter is downloaded again.
            String enterAdapterConfigInfo = prefs.getString("enter_adapter_config_info", "");
            if (!TextUtils.isEmpty(enterAdapterConfigInfo)) {
                try {
                    JSONArray array = new JSONArray(enterAdapterConfigInfo);
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        if (jsonObject != null) {
                            String appId = jsonObject.optString("appId");
                            String version = jsonObject.optString("version");
                            String pacName = jsonObject.optString("pac_name", "");
                            // Entries missing appId or version are dropped. A missing pac_name
                            // becomes "", which persistSyncConfig later skips when deleting.
                            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(version)) {
                                adapterConfigs.put(appId, new StringPair(version, pacName));
                            }
                        }
                    }
                } catch (JSONException ignore) {
                }
            }
            // Read from prefs; collectDownloads compares it with the homepage name in the response
            // to decide whether to download again.
            lastHomePageVersion = prefs.getString("sp_enterplorer_last_old_home_page_version", "");
        }
    }

    /**
     * 下载并解压运行时引擎包。非指定版本时服务端返回204则视为无需更新。
     * 成功后将运行时版本与管理服务器写入数据库。
     */
    private Flowable<Boolean> downloadRuntime(String companyId, EnterApi enterApi, JSONObject runtime, String encManagerServer) {
        String primaryVersion = runtime.optString("primaryVersion");
        String runtimeVersion = runtime.optString("runtimeVersion");
        // The server flag may later be overridden: buildRuntimeRequest marks the info as specific
        // when the version contains "-". The directory name chosen below follows that result.
        boolean isSpecificVersion = runtime.optBoolean("isSpecificVersion");
        RuntimeVersionInfo runtimeVersionInfo = new RuntimeVersionInfo(primaryVersion, runtimeVersion, isSpecificVersion);
        // Runtimes are unpacked under <files>/engine/<version>.
        String enginePath = filesPath + File.separator + "engine";
        Flowable<Boolean> pkgStream = null;
        // 为空时版本号pkg文件是最新的不需要再下载
        RequestBody body = buildRuntimeRequest(companyId, runtimeVersionInfo, encManagerServer);
        if (body != null) {
            // A specific runtime is stored under its full runtimeVersion and a non-specific one
            // under primaryVersion. The same name is the key of its runtime_engine_info row.
            final String name = runtimeVersionInfo.isSpecific() ? runtimeVersion : primaryVersion;
            final String tempPath = enginePath + File.separator + name + "_temp";
            // Rejects a version that would resolve outside the engine directory, such as "../x",
            // before anything is written.
            if (!isWithinDir(enginePath, name) || !isWithinDir(enginePath, name + "_temp")) {
                return Flowable.error(new XCloudException(String.format("运行时%s保存失败", name)));
            }

            // Each runtime is a single-item stream. It either emits true or fails with an
            // XCloudException carrying a message for the step that went wrong.
            pkgStream = enterApi.downloadRuntime(body).flatMap(new Function<Response<ResponseBody>, Publisher<Boolean>>() {
                @Override
                public Publisher<Boolean> apply(Response<ResponseBody> response) throws Exception {
                    int status = response.code();
                    String exceptionMsg;
                    if (200 == status) {
                        InputStream inputStream = response.body().byteStream();
                        // The body is unzipped into the temp directory first, so a failed
                        // extraction leaves the installed engine untouched.
                        if (FileUtils.unZipStream(inputStream, tempPath)) {
                            File realPathFile = new File(enginePath + File.separator + name);
                            // The old engine directory is removed before the rename, so that
                            // renameTo is not blocked by an existing non-empty target.
                            FileUtils.deletePathReal(realPathFile.getPath());
                            if (new File(tempPath).renameTo(realPathFile)) {
                                return Flowable.just(true);
                            } else {
                                exceptionMsg = String.format("运行时%s保存失败", name);
                            }
                        } else {
                            exceptionMsg = String.format("运行时%s解压失败", name);
                        }
                    } else if (204 == status && !isSpecificVersion) {
                        return Flowable.just(true);
                    } else {
                        YspLogUtils.d(String.format("运行时%s请求出错，错误状态码:" + status + "," + response.toString(), name));
                        exceptionMsg = String.format("运行时%s请求出错，错误状态码:" + status, name);
                    }
                    return Flowable.error(new XCloudException(exceptionMsg));
                }
            }).flatMap(new Function<Boolean, Publisher<Boolean>>() {
                @Override
                public Publisher<Boolean> apply(Boolean b) throws Exception {
                    // Stores which manager server this engine came from. buildRuntimeRequest
                    // compares it on later syncs to decide whether to skip or send currentVersion.
                    DatabaseManager manager = DatabaseManager.getInstance();
                    SQLiteDatabase database = manager.openDatabase(context);
                    // An update or insert keyed by runtime_version, run inside one transaction, so
                    // a version has at most one row written from here.
                    database.beginTransaction();
                    ContentValues cv = new ContentValues();
                    cv.put("runtime_version", name);
                    cv.put("enc_manager_server", encManagerServer);
                    Cursor cursor = database.query("runtime_engine_info", new String[]{"enc_manager_server"}, "runtime_version=?", new String[]{name}, null, null, null);
                    if (cursor.moveToNext()) {
                        database.update("runtime_engine_info", cv, "runtime_version=?", new String[]{name});
                    } else {
                        database.insert("runtime_engine_info", null, cv);
                    }
                    cursor.close();
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    manager.closeDatabase();
                    return Flowable.just(true);
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Any failure, whether status, unzip, rename or database, removes the partial
                    // temp directory so the next attempt starts clean.
                    FileUtils.deletePathReal(tempPath);
                    YspLogUtils.d(String.format("运行时%s处理异常：exception——>" + throwable.toString(), name));
                }
            }).subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io());
        }
        // Null when buildRuntimeRequest decides no request is needed; collectDownloads drops null
        // results.
        return pkgStream;
    }


    /**
     * 下载并解压适配包；若本地版本与服务端一致则跳过下载。
     */
    private Flowable<Boolean> downloadAdapter(EnterApi enterApi, JSONObject application) {
        String latestVersion = application.optString("version");
        String appId = application.optString("appId");
        String downloadUrl = application.optString("downloadUrl");
        // The package directory name comes from the last part of the download URL. It is also
        // stored as pac_name for later cleanup.
        final String pacName = StringUtils.getZipPkgDownloadUrlFileName(downloadUrl);

        String adapterDir = filesPath + File.separator + "web" + File.separator + "xcloud2json";
        // Applications with any empty field, or with a name that would leave web/xcloud2json, are
        // not added to latestAdapters. persistSyncConfig will therefore treat a stored entry for
        // that appId as stale.
        if (!TextUtils.isEmpty(latestVersion) && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(pacName)
                && isWithinDir(adapterDir, pacName) && isWithinDir(adapterDir, pacName + "_temp")) {
            // Recorded before the version check, so an up-to-date adapter that is skipped still
            // remains in the stored list.
            latestAdapters.put(appId, new StringPair(latestVersion, pacName));

            final String webPath = filesPath + File.separator + "web" + File.separator + "xcloud2json";
            File file = new File(filesPath + File.separator + "web" + File.separator + "xcloud2json", pacName);
            // A directory that is missing, unreadable or empty counts as needing an update even
            // when the stored version matches.
            boolean isNeedUpdate = !file.exists() || file.listFiles() == null || file.listFiles().length <= 0;
            // Downloads when the appId is new, the version differs, or the files are missing. For
            // example, stored A=1.0 and server A=1.1 gives a download, while A=1.1 with a
            // non-empty directory returns null below.
            if (!adapterConfigs.containsKey(appId) || !latestVersion.equals(adapterConfigs.get(appId).getFirst()) || isNeedUpdate) {
                final String tempPath = webPath + File.separator + pacName + "_temp";
                // Same temp-unzip, delete and rename sequence as for runtimes, but any non-200
                // status is an error because there is no "no change" reply here.
                return enterApi.fetchStream(downloadUrl).flatMap(new Function<Response<ResponseBody>, Publisher<Boolean>>() {
                    @Override
                    public Publisher<Boolean> apply(Response<ResponseBody> response) throws Exception {
                        int status = response.code();
                        String exceptionMsg;
                        if (200 == status) {
                            InputStream inputStream = response.body().byteStream();
                            if (FileUtils.unZipStream(inputStream, tempPath)) {
                                File realPathFile = new File(webPath + File.separator + pacName);
                                FileUtils.deletePathReal(realPathFile.getPath());
                                if (new File(tempPath).renameTo(realPathFile)) {
                                    return Flowable.just(true);
                                } else {
                                    exceptionMsg = String.format("适配包%s保存失败", pacName);
                                }
                            } else {
                                exceptionMsg = String.format("适配包%s解压失败", pacName);
                            }
                        } else {
                            YspLogUtils.d(String.format("适配包%s下载请求失败，状态码：" + status + "," + response.toString(), pacName));
                            exceptionMsg = String.format("适配包%s下载请出错，状态码：" + status, pacName);
                        }
                        return Flowable.error(new XCloudException(exceptionMsg));
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        FileUtils.deletePathReal(tempPath);
                        YspLogUtils.d(String.format("适配包%s处理异常：exception——>" + throwable.toString(), pacName));
                    }
                }).subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io());
            }
        }
        // Null means nothing to download for this application; the caller then adds no stream.
        return null;
    }

    /**
     * 从后端获取新的静态首页包并下载到本地
     */
    private Flowable<Boolean> downloadHomeAdapter(String downloadUrl, final String name) {
        // Old-style homepage packages are unpacked directly under <files>/web/<name>.
        final String xCloudWebPath = filesPath + File.separator + "web";
        if (!isWithinDir(xCloudWebPath, name) || !isWithinDir(xCloudWebPath, name + "_temp")) {
            return Flowable.error(new XCloudException("首页包适配包保存失败"));
        }
        // A client built per call against managerUrl with the manager OkHttp client, matching the
        // adapter downloads.
        EnterApi enterApi = new Retrofit.Builder()
                .client(EnterClient.getInstances().getManagerClient())
                .baseUrl(managerUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(EnterApi.class);

        final String tempPath = xCloudWebPath + File.separator + name + "_temp";
        return enterApi.fetchStream(downloadUrl).flatMap(new Function<Response<ResponseBody>, Publisher<Boolean>>() {
            @Override
            public Publisher<Boolean> apply(Response<ResponseBody> response) throws Exception {
                int status = response.code();
                String exceptionMsg;
                if (200 == status) {
                    InputStream inputStream = response.body().byteStream();
                    if (FileUtils.unZipStream(inputStream, tempPath)) {
                        File realPathFile = new File(xCloudWebPath + File.separator + name);
                        FileUtils.deletePathReal(realPathFile.getPath());
                        // The shared web/xcloud2json directory is cleared before the rename. The
                        // homepage package supplies its own copy of that folder, which replaces
                        // whatever the incremental adapters had put there.
                        FileUtils.deletePathReal(xCloudWebPath + File.separator + "xcloud2json");
                        if (new File(tempPath).renameTo(realPathFile)) {
                            // 将首页包内的 xcloud2json 拷贝到 web 目录下
                            File adapterFile = new File(realPathFile.getPath() + File.separator + "xcloud2json");
                            // Stays true when the package has no xcloud2json folder, so such a
                            // package still installs successfully.
                            boolean copied = true;
                            File[] files = adapterFile.listFiles();
                            // The folder is copied up to web/xcloud2json, and the copy inside the
                            // package is deleted afterwards so only one copy remains.
                            if (adapterFile.exists() && adapterFile.isDirectory() && files != null && files.length > 0) {
                                copied = FileUtils.copyFolder(adapterFile.getPath(), xCloudWebPath + File.separator + "xcloud2json");
                                FileUtils.deleteFile(adapterFile);
                            }
                            if (copied) {
                                // Saved to prefs by persistSyncConfig, which lets the next sync
                                // skip this homepage while its directory still exists.
                                lastHomePageVersion = name;
                                return Flowable.just(true);
                            } else {
                                // On a failed copy, both the new package and the partly copied
                                // web/xcloud2json are removed. The step then errors rather than
                                // leave a mixed state.
                                FileUtils.deletePathReal(realPathFile.getPath());
                                FileUtils.deletePathReal(xCloudWebPath + File.separator + "xcloud2json");
                                exceptionMsg = "首页包适配包配置出错";
                            }
                        } else {
                            exceptionMsg = "首页包适配包保存失败";
                        }
                    } else {
                        exceptionMsg = "首页包适配包解压出错";
                    }
                } else {
                    YspLogUtils.d("旧版适配包下载请求失败，状态码：" + status + "," + response.toString());
                    exceptionMsg = "适配包下载请求出错,状态码:" + status;
                }
                return Flowable.error(new XCloudException(exceptionMsg));
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Removes the temp directory on any failure. The final directory is handled in the
                // copy-failure branch above.
                FileUtils.deletePathReal(tempPath);
                YspLogUtils.d(String.format("首页适配包%s处理异常：exception——>" + throwable.toString(), name));
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    /**
     * Checks that basePath/name, after canonicalising "." and "..", lies strictly inside basePath.
     */
    private static boolean isWithinDir(String basePath, String name) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(basePath, name).getCanonicalPath();
            // The trailing separator demands a real child. With base /f/engine, name "1.0" gives
            // /f/engine/1.0 and passes; "" gives /f/engine and fails; "../x" gives /f/x and fails.
            // It also stops /f/engine2 from matching.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据 website 解析 hub 服务器地址：ysptest-* 走测试环境。
     */
    private String resolveHubUrl(String website) {
        // The default hub is returned for an empty website and for any website without one of the
        // two prefixes below.
        String url = "https://hub.example";
        if (TextUtils.isEmpty(website)) {
            return url;
        }
        if (website.startsWith("ysptest-") || website.startsWith("www.ysptest-")) {
            url = "https://hubtest.example";
        }
        return url;
    }

    /**
     * 构建下载运行时的请求体：
     * 1. 指定版本：已下载且管理服务器一致则跳过；否则带 specificVersion 重新下载。
     * 2. 非指定版本：已下载、含 .enc 文件且管理服务器一致则附带 runtimeVersion 与 currentVersion。
     * 返回 null 表示无需下载。
     */
    private RequestBody buildRuntimeRequest(String companyId, RuntimeVersionInfo runtimeVersionInfo, String encManagerServer) {
        // companyId and source are sent on every request; version fields are added depending on
        // the runtime type and what is on disk.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("companyId", companyId);
        builder.add("source", "mobile");
        String primaryVersion = runtimeVersionInfo.getPrimaryVersion();
        String runtimeVersion = runtimeVersionInfo.getSpecificVersion();
        // Any "-" in the version forces specific handling, even when the server sent
        // isSpecificVersion=false. This changes the directory name used by downloadRuntime.
        if (runtimeVersion.indexOf("-") != -1) {
            runtimeVersionInfo.setSpecific(true);
        }
        String enginePath = filesPath + File.separator + "engine";
        // This branch is the only one that can return null, i.e. skip the request altogether.
        if (runtimeVersionInfo.isSpecific()) {
            File current = new File(enginePath, runtimeVersion);
            // The engine is reused only if its directory exists and its stored enc_manager_server
            // equals the server in this response. A different server causes a fresh download.
            if (current.exists() && current.isDirectory() && current.length() > 0) {
                String localEncManagerServer = getEncManagerServer(runtimeVersion);
                if (!TextUtils.isEmpty(localEncManagerServer) && localEncManagerServer.equals(encManagerServer)) {
                    return null;
                }
            }
            // Otherwise it asks for the exact version by sending both primaryVersion and
            // specificVersion.
            builder.add("primaryVersion", primaryVersion);
            builder.add("specificVersion", runtimeVersion);
            return builder.build();
        } else {
            // Non-specific runtimes are installed under their primaryVersion directory; an absent
            // or empty directory means a plain full request.
            File currentPrimary = new File(enginePath, primaryVersion);
            File[] files = currentPrimary.listFiles();
            if (currentPrimary.exists() && files != null && files.length != 0) {
                for (File file : files) {
                    // Only a top-level package.json file is read, and the loop stops after the
                    // first one it finds.
                    if (file.isDirectory() || !file.getName().equals("package.json")) {
                        continue;
                    }
                    // The installed version is read from package.json's "version". If the file
                    // does not parse as JSON, the request falls through to the plain
                    // primaryVersion form.
                    String content = FileUtils.readFile(file.getAbsolutePath());
                    try {
                        JSONObject object = new JSONObject(content);
                        String currentVersion = object.optString("version");
                        // Added here so every return in this block carries primaryVersion.
                        builder.add("primaryVersion", primaryVersion);
                        if (!TextUtils.isEmpty(currentVersion)) {
                            boolean isEnc = false;
                            for (File f : files) {
                                if (f.getName().endsWith(".enc")) {
                                    isEnc = true;
                                    break;
                                }
                            }
                            // The incremental form is sent only when the directory also holds at
                            // least one ".enc" file. Without one the request stays plain, so the
                            // server returns a full package.
                            if (isEnc) {
                                String localEncManagerServer = getEncManagerServer(primaryVersion);
                                // If the engine was recorded against another manager server, or
                                // not recorded at all, the extra fields are left out so the whole
                                // engine is fetched again.
                                if (TextUtils.isEmpty(localEncManagerServer) || !localEncManagerServer.equals(encManagerServer)) {
                                    return builder.build();
                                }
                                // With runtimeVersion and currentVersion present, the server can
                                // reply 204, which downloadRuntime treats as up to date.
                                builder.add("runtimeVersion", runtimeVersion);
                                builder.add("currentVersion", currentVersion);
                                return builder.build();
                            }
                        }
                        return builder.build();
                    } catch (JSONException ignore) {
                    }
                    break;
                }
                // Reached when no package.json was found at the top level, or when parsing it
                // failed.
                return builder.add("primaryVersion", primaryVersion).build();
            } else {
                // No local copy of this primaryVersion, so a full request is made.
                builder.add("primaryVersion", primaryVersion);
                return builder.build();
            }
        }
    }

    /**
     * 当前总是返回 false，不跳过任何运行时。
     */
    private boolean isRuntimeSkipped(JSONObject runtime) throws Exception {
        return false;
    }

    /**
     * 收集所有待执行的下载 Flowable（运行时 + 适配包/首页包），
     * 若没有任何下载则直接完成同步。
     */
    private Flowable<List<Flowable<Boolean>>> collectDownloads() {
        // Emits a single list of pending downloads, or an error when data.company is missing. An
        // empty list is valid and means nothing needs fetching.
        return Flowable.create(new FlowableOnSubscribe<List<Flowable<Boolean>>>() {
            @Override
            public void subscribe(FlowableEmitter<List<Flowable<Boolean>>> emitter) throws Exception {
                List<Flowable<Boolean>> flowables = new ArrayList<>();
                // Missing "data" or "company" makes the whole sync fail with an XCloudException.
                JSONObject enterpriseData = responseData.optJSONObject("data");
                JSONObject company = enterpriseData != null ? enterpriseData.optJSONObject("company") : null;
                if (enterpriseData != null && company != null) {
                    final String managerServer = company.optString("managerServer");
                    String companyId = company.optString("companyId");
                    JSONArray runtimes = company.optJSONArray("runtimes");
                    // A missing or empty "runtimes" array skips all runtime work but still goes on
                    // to adapters.
                    int runtimeCount = runtimes != null ? runtimes.length() : 0;
                    if (runtimeCount > 0) {
                        final String website = company.optString("website");
                        String url;
                        //如果后台返回useManager(用于控制是否单独使用企业服务器)
                        boolean useManager = company.optBoolean("useManager", false);
                        // With useManager the runtimes come from managerUrl through the manager
                        // client; otherwise from the hub picked by resolveHubUrl, through the hub
                        // client.
                        if (useManager) {
                            url = managerUrl;
                        } else {
                            url = resolveHubUrl(website);
                        }
                        YspLogUtils.d("runtime download url:" + url);
                        EnterApi runtimeApi = new Retrofit.Builder()
                                .baseUrl(url).client(useManager ? EnterClient.getInstances().getManagerClient() : EnterClient.getInstances().getHubClient())
                                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                .build().create(EnterApi.class);
                        // Every runtime entry shares one API instance and this company's
                        // managerServer, which ends up in runtime_engine_info.
                        for (int i = 0; i < runtimeCount; i++) {
                            JSONObject runtime = runtimes.optJSONObject(i);
                            if (runtime != null && !isRuntimeSkipped(runtime)) {
                                Flowable<Boolean> result = downloadRuntime(companyId, runtimeApi, runtime, managerServer);
                                // Null means the installed engine already matches; nothing is
                                // queued for it.
                                if (result != null) {
                                    flowables.add(result);
                                }
                            }
                        }
                    } else {
                        YspLogUtils.d("运行时数目为0");
                    }

                    // 1. 适配包
                    JSONObject datajsApps = enterpriseData.optJSONObject("datajsApps");
                    // If the response has incrementalVersions, per-app adapters are used; if not,
                    // the code falls back to the single old-style homepage package.
                    JSONObject incrementalVersions = datajsApps != null ? datajsApps.optJSONObject("incrementalVersions") : null;
                    if (incrementalVersions != null) {
                        // Clearing this means the saved homepage version becomes empty, so
                        // switching back to homepage mode later downloads the homepage again.
                        lastHomePageVersion = "";
                        JSONArray applications = incrementalVersions.optJSONArray("applications");
                        int size = applications != null ? applications.length() : 0;
                        if (size > 0) {
                            EnterApi enterApi = new Retrofit.Builder()
                                    .client(EnterClient.getInstances().getManagerClient())
                                    .baseUrl(managerUrl)
                                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                    .build().create(EnterApi.class);
                            // Each call may add to latestAdapters even when it returns null, which
                            // is what persistSyncConfig later relies on.
                            for (int i = 0; i < size; i++) {
                                JSONObject application = applications.optJSONObject(i);
                                if (application != null) {
                                    Flowable<Boolean> downloadAdapter = downloadAdapter(enterApi, application);
                                    if (downloadAdapter != null) {
                                        flowables.add(downloadAdapter);
                                    }
                                }
                            }
                        } else {
                            YspLogUtils.d("适配包数目为0");
                        }

                    } else {
                        // 2. 旧版首页包
                        String homepage = enterpriseData.optString("homepage");
                        if (!TextUtils.isEmpty(homepage)) {
                            // The name is the last path segment without ".zip"; for example
                            // ".../pkg/home_3.zip" gives "home_3", which is also the directory
                            // under web.
                            String name = homepage.substring(homepage.lastIndexOf("/") + 1).replace(".zip", "");
                            File lastHomeFile = new File(filesPath + File.separator + "web", lastHomePageVersion);
                            // Downloads when there is no stored version, the name has changed, or
                            // the stored directory is gone.
                            if (TextUtils.isEmpty(lastHomePageVersion) || !name.equals(lastHomePageVersion) || !lastHomeFile.exists()) {
                                flowables.add(downloadHomeAdapter(homepage, name));
                            }
                        } else {
                            YspLogUtils.d("不使用增量更新方式，但是也不存在旧版适配包");
                        }
                    }
                    // The list is emitted even when empty; sync() then goes straight to
                    // persistSyncConfig.
                    emitter.onNext(flowables);
                } else {
                    emitter.onError(new XCloudException("接口缺少必要字段company"));
                }
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * 从数据库查询某个运行时版本对应的 enc_manager_server。
     */
    private String getEncManagerServer(String runtimeVersion) {
        // Returns "" when the version has no row; callers treat "" as "not recorded" and download
        // again.
        DatabaseManager manager = DatabaseManager.getInstance();
        Cursor cursor = manager.openDatabase(context)
                .query("runtime_engine_info", new String[]{"enc_manager_server"}, "runtime_version=?", new String[]{runtimeVersion}, null, null, null);
        String encManagerServer = "";
        // Keeps the last matching row. The upsert in downloadRuntime writes only one row per
        // version.
        while (cursor.moveToNext()) {
            encManagerServer = cursor.getString(0);
        }
        cursor.close();
        manager.closeDatabase();
        return encManagerServer;
    }

    /**
     * 持久化本次同步产生的配置信息：
     * 清理失效适配包、写入新的 secret key 与适配包版本、记录首页版本、
     * 校验 sdkSum、初始化 WebAppManager。
     */
    @SuppressLint("ApplySharedPref")
    private Flowable<JSONObject> persistSyncConfig() {
        // Runs after all downloads have emitted. It deletes stale adapters, saves the new state to
        // prefs, checks the checksum and initialises WebAppManager, in that order.
        return Flowable.create(new FlowableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(FlowableEmitter<JSONObject> emitter) throws Exception {
                // Removes every appId still present in the response. What remains in
                // adapterConfigs are apps the server no longer lists; for example stored {A, B}
                // with latest {A} leaves {B}.
                Iterator<Map.Entry<String, StringPair>> it = latestAdapters.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, StringPair> entry = it.next();
                    String appId = entry.getKey();
                    if (adapterConfigs.containsKey(appId)) {
                        adapterConfigs.remove(appId);
                    }
                }
                // Deletes the directory of each stale adapter. If latestAdapters is empty, as in
                // homepage mode, every previously stored adapter directory is removed.
                Iterator<Map.Entry<String, StringPair>> staleIterator = adapterConfigs.entrySet().iterator();
                while (staleIterator.hasNext()) {
                    Map.Entry<String, StringPair> staleEntry = staleIterator.next();
                    StringPair staleAdapter = staleEntry.getValue();
                    String pacName = staleAdapter.getSecond();
                    // Empty or out-of-tree names are skipped, so only direct children of
                    // web/xcloud2json are deleted.
                    if (!TextUtils.isEmpty(pacName) && isWithinDir(filesPath + File.separator + "web" + File.separator + "xcloud2json", pacName)) {
                        String filePath = filesPath + File.separator + "web" + File.separator + "xcloud2json" + File.separator + pacName;
                        FileUtils.deletePathReal(filePath);
                    }
                }
                JSONObject enterpriseData = responseData.optJSONObject("data");
                JSONObject company = enterpriseData != null ? enterpriseData.optJSONObject("company") : null;
                if (enterpriseData != null && company != null) {
                    String companyId = company.optString("companyId");
                    String created = company.optString("created");
                    String managerServer = company.optString("managerServer");
                    boolean privateDeployment = company.optBoolean("privateDeployment");
                    String website = company.optString("website");
                    // The new stored list is built only from latestAdapters, in the same {appId,
                    // version, pac_name} shape the constructor reads back.
                    JSONArray jsonArray = new JSONArray();
                    Iterator<Map.Entry<String, StringPair>> appIterator = latestAdapters.entrySet().iterator();
                    while (appIterator.hasNext()) {
                        Map.Entry<String, StringPair> entry = appIterator.next();
                        String appId = entry.getKey();
                        StringPair adapter = entry.getValue();
                        jsonArray.put(new JSONObject()
                                .put("appId", appId)
                                .put("version", adapter.getFirst())
                                .put("pac_name", adapter.getSecond()));
                    }

                    // The company record is serialised as JSON with a trailing separator on the
                    // files path.
                    String secretKey = new JSONObject()
                            .put("filepath", filesPath + File.separator)
                            .put("_id", companyId)
                            .put("created", created)
                            .put("managerServer", managerServer)
                            .put("privateDeployment", privateDeployment)
                            .put("website", website)
                            .toString();
                    // Written with commit() so the values are on disk before the stream continues,
                    // which is why the ApplySharedPref lint is suppressed. The write happens
                    // before the checksum check, so a failed check still leaves the new values
                    // saved.
                    prefs.edit().putString("sp_enterplorer_secret_key", secretKey)
                            .putString("enter_adapter_config_info", jsonArray.toString())
                            .putString("sp_enterplorer_last_old_home_page_version", lastHomePageVersion).commit();

                    String token = enterpriseData.optString("deviceToken", "");
                    int validCount = enterpriseData.optInt("validCount", 0);
                    long timestamp = enterpriseData.optLong("timestamp", 0);
                    String sdkSum1 = enterpriseData.optString("sdk_sum", "");
                    String uuid = enterpriseData.optString("uuid", "");
                    // The check runs only when token, sdk_sum and uuid are non-empty and
                    // validCount and timestamp are non-zero; otherwise it is skipped.
                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sdkSum1) && !TextUtils.isEmpty(uuid)) {
                        if (validCount != 0 && timestamp != 0) {
                            String str = new JSONObject()
                                    .put("token", token)
                                    .put("count", validCount)
                                    .put("timestamp", timestamp)
                                    .put("sdk_sum", sdkSum1)
                                    .put("deviceId", uuid)
                                    .toString();
                            // Anything other than the text "check success", compared ignoring
                            // case, including an empty result, fails the sync before WebAppManager
                            // is initialised.
                            String state = GURLUtils.checkSum(str);
                            if (TextUtils.isEmpty(state) || !"check success".equalsIgnoreCase(state)) {
                                emitter.onError(new XCloudException("sdkSum check failed：" + state));
                                return;
                            }
                            YspLogUtils.d("checkSum status:" + state);
                        }
                    }

                    // Only non-empty entries of company.logs are kept.
                    List<String> logs = new ArrayList<>();
                    JSONArray jsonLogs = company.optJSONArray("logs");
                    if (jsonLogs != null && jsonLogs.length() > 0) {
                        for (int i = 0, len = jsonLogs.length(); i < len; i++) {
                            String log = jsonLogs.optString(i);
                            if (!TextUtils.isEmpty(log)) {
                                logs.add(log);
                            }
                        }

                    }

                    // WebAppManager is initialised last, after the files and prefs are final, and
                    // the original response is emitted downstream.
                    AppConfigInfo appConfigInfo = new AppConfigInfo(companyId, token, uuid, managerUrl, logs, managerServer);
                    WebAppManager.getInstance().init(appConfigInfo, validCount, filesPath);
                    emitter.onNext(responseData);
                } else {
                    emitter.onError(new XCloudException("接口数据异常,请联系管理员..."));
                }
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Full-sync variant of the tail of persistSyncConfig. It builds the same AppConfigInfo and
     * initialises WebAppManager, but downloads nothing, deletes nothing, writes no prefs and runs
     * no checksum.
     */
    private Flowable<JSONObject> persistCompanyInfo() {
        return Flowable.create(new FlowableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(FlowableEmitter<JSONObject> emitter) throws Exception {
                // Same required data.company check as the incremental path, with the same error
                // when it is missing.
                JSONObject enterpriseData = responseData.optJSONObject("data");
                JSONObject company = enterpriseData != null ? enterpriseData.optJSONObject("company") : null;
                if (enterpriseData != null && company != null) {
                    String companyId = company.optString("companyId");
                    String token = enterpriseData.optString("deviceToken", "");
                    int validCount = enterpriseData.optInt("validCount", 0);
                    String uuid = enterpriseData.optString("uuid", "");

                    List<String> logs = new ArrayList<>();
                    JSONArray jsonLogs = company.optJSONArray("logs");
                    if (jsonLogs != null && jsonLogs.length() > 0) {
                        for (int i = 0, len = jsonLogs.length(); i < len; i++) {
                            String log = jsonLogs.optString(i);
                            if (!TextUtils.isEmpty(log)) {
                                logs.add(log);
                            }
                        }

                    }

                    String managerServer = company.optString("managerServer");

                    // Same argument order as in persistSyncConfig: companyId, token, uuid,
                    // managerUrl, logs, managerServer.
                    AppConfigInfo appConfigInfo = new AppConfigInfo(companyId, token, uuid, managerUrl, logs, managerServer);
                    WebAppManager.getInstance().init(appConfigInfo, validCount, filesPath);
                    emitter.onNext(responseData);
                } else {
                    emitter.onError(new XCloudException("接口数据异常,请联系管理员..."));
                }
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * 同步入口：先收集下载任务，全部完成后持久化配置；无下载则直接持久化。
     */
    Flowable<JSONObject> sync() {
        // A full sync returns early, so the constructor left adapterConfigs and
        // lastHomePageVersion empty and they are never used.
        if (fullSync) {
            return persistCompanyInfo();
        }
        // Collection runs first because it fills latestAdapters and lastHomePageVersion, which
        // persistSyncConfig reads.
        return collectDownloads().flatMap(new Function<List<Flowable<Boolean>>, Publisher<JSONObject>>() {
            @Override
            public Publisher<JSONObject> apply(List<Flowable<Boolean>> flowables) throws Exception {
                final int count = flowables.size();
                // With nothing to download, the config is saved at once, which still removes stale
                // adapters and refreshes prefs.
                if (count == 0) {
                    return persistSyncConfig();
                }
                // zip subscribes to all downloads, each on the io scheduler, and fires once every
                // one has emitted its single item. If any download fails, zip fails and the config
                // is not persisted.
                return Flowable.zip(flowables, new Function<Object[], Boolean>() {
                    @Override
                    public Boolean apply(Object[] objects) throws Exception {
                        // zip hands the combiner one element per source, so this compares the
                        // array length with the number of downloads collected.
                        return objects.length == count;
                    }
                }).flatMap(new Function<Boolean, Publisher<JSONObject>>() {
                    @Override
                    public Publisher<JSONObject> apply(Boolean isCompleted) throws Exception {
                        // A false result ends the stream with an XCloudException instead of saving
                        // the config.
                        if (isCompleted) {
                            return persistSyncConfig();
                        }
                        return Flowable.error(new XCloudException("未知错误..."));
                    }
                });
            }
        });
    }
}
