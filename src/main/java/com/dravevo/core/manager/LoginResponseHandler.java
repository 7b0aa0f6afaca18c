/*
 * Turns a login response into SDK configuration and, when the response carries a managerCode of 1
 * or more, initialises WebAppManager from it. start() is the entry point: a zero status or a
 * missing data object becomes an error flowable, a managerCode below 1 is handed to
 * AdapterSyncManager, and any other response goes through handleLoginData(). handleLoginData reads
 * company, device and app-list fields from the data object and writes several entries to the
 * "xCloud_config" SharedPreferences. It then lets AppDataCleaner remove app data that is no longer
 * listed. Unless skipManifest is set, it fetches the manifest and keeps only entries whose scope
 * matches an adapter package name, then emits the original response.
 */
package com.dravevo.core.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dravevo.core.R;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.model.AdapterApp;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.UniversalWebApp;
import com.dravevo.core.net.EnterApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.convert.JsonConverterFactory;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.StringUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.selritor.net.GURLUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Package-private wrapper around one login response; callers build it and subscribe to the
 * flowable returned by start().
 */
class LoginResponseHandler {

    private Context context;
    private String filesDir;
    private SharedPreferences prefs;
    private String managerUrl;
    /**
     * The full login response as received; the payload sits under "data", and the successful paths
     * of handleLoginData emit this same object.
     */
    private JSONObject response;
    /**
     * When true, the checksum validation and the manifest request are both skipped, and
     * WebAppManager is initialised with null manifest entries; the flag is also passed on to
     * AdapterSyncManager.
     */
    private boolean skipManifest = false;

    LoginResponseHandler(Context context, String managerUrl, JSONObject loginInfo) {
        this.context = context;
        this.managerUrl = managerUrl;
        this.response = loginInfo;
        this.filesDir = context.getFilesDir().getPath();
        // Every preference this class reads or writes lives in the "xCloud_config" file, including
        // manager_version, which links the two login branches.
        this.prefs = context.getSharedPreferences("xCloud_config", Context.MODE_PRIVATE);
    }

    LoginResponseHandler(Context context, String managerUrl, JSONObject loginInfo, boolean skipManifest) {
        // Reuses the three-argument constructor so the files path and preferences are set the same
        // way before the flag is applied.
        this(context, managerUrl, loginInfo);
        this.skipManifest = skipManifest;
    }

    // Manager上线时处理逻辑
    @SuppressLint("ApplySharedPref")
    private Flowable<JSONObject> handleLoginData() throws JSONException {
        // 首次（或重置）强制删除缓存逻辑
        int lastManagerVersion = prefs.getInt("manager_version", 0);
        // A stored value below 1 means the previous login did not complete this branch: the key
        // was absent (default 0) or start()'s legacy branch reset it to 0. In that case the cached
        // adapter directory and two cached strings are cleared, and commit() writes them before
        // anything else runs.
        if (lastManagerVersion < 1) {
            String adapterDirPath = filesDir + File.separator + "web" + File.separator + "xcloud2json";
            FileUtils.deleteFileHoldPath(adapterDirPath);
            prefs.edit().putString("enter_adapter_config_info", "")
                    .putString("sp_enterplorer_last_old_home_page_version", "").commit();
        }

        JSONObject dataObject = response.optJSONObject("data");
        // Recorded after the purge check so the next login skips the purge. start() only reaches
        // this method when managerCode is at least 1, so the stored value is always 1 or more.
        prefs.edit().putInt("manager_version", dataObject.optInt("managerCode", 0)).apply();
        JSONObject companyObj = dataObject.optJSONObject("company");

        // Returned as an error flowable rather than thrown, so subscribers see it through onError
        // like the other failures.
        if (companyObj == null) {
            return Flowable.error(new XCloudException("company字段为null"));
        }

        String companyId = companyObj.optString("companyId");
        String created = companyObj.optString("created");
        String managerServer = companyObj.optString("managerServer");
        boolean privateDeployment = companyObj.optBoolean("privateDeployment");
        String website = companyObj.optString("website");

        // Company details are stored as one JSON string, together with the files path ending in a
        // separator.
        JSONObject jsonObject = new JSONObject().put("filepath", filesDir + File.separator)
                .put("_id", companyId).put("created", created)
                .put("managerServer", managerServer)
                .put("privateDeployment", privateDeployment).put("website", website);

        String secretKey = jsonObject.toString();
        // commit() writes synchronously, so the stored company JSON is in place before the network
        // steps below start.
        prefs.edit().putString("sp_enterplorer_secret_key", secretKey).commit();

        String deviceToken = dataObject.optString("deviceToken", "");
        int count = dataObject.optInt("validCount", 0);
        long timestamp = dataObject.optLong("timestamp", 0);
        String sdkSum = dataObject.optString("sdk_sum", "");
        String deviceId = dataObject.optString("uuid", "");

        // SDK有效性验证
        if (!skipManifest && !TextUtils.isEmpty(deviceToken) && !TextUtils.isEmpty(sdkSum)
            && !TextUtils.isEmpty(deviceId) && count != 0 && timestamp != 0) {

            // Validation only runs when skipManifest is false and all five values are non-empty or
            // non-zero. If any one is missing, the check is skipped rather than failed.
            JSONObject tempObject = new JSONObject().put("token", deviceToken).put("count", count)
                    .put("timestamp", timestamp).put("sdk_sum", sdkSum).put("deviceId", deviceId);

            // Only a status equal to "check success", ignoring case, passes. Any other result,
            // including an empty one, ends the flow with an error whose message includes the
            // status.
            String status = GURLUtils.checkSum(tempObject.toString());
            if (!TextUtils.isEmpty(status) && "check success".equalsIgnoreCase(status)) {
                // checkSum成功
                YspLogUtils.d("checkSum status:" + status);
            } else {
                // checkSum失败
                return Flowable.error(new XCloudException("sdkSum check failed：" + status));
            }
        }

        // 系统日志列表
        List<String> systemLogs = new ArrayList<>();
        // Log entries are read from the company object, not from data; blank strings are dropped.
        JSONArray logArray = companyObj.optJSONArray("logs");
        if (logArray != null && logArray.length() > 0) {
            int length = logArray.length();
            for (int i = 0; i < length; i++) {
                String log = logArray.optString(i);
                if (!TextUtils.isEmpty(log)) {
                    systemLogs.add(log);
                }
            }
        }

        // 存储XCloud配置信息
        AppConfigInfo sdkInfo = new AppConfigInfo(companyId, deviceToken, deviceId, managerUrl, systemLogs, managerServer);
        // RuntimeLoader reads this flag to choose between the manager URL and the hub when it
        // downloads runtimes.
        sdkInfo.setEnabled(companyObj.optBoolean("useManager", false));

        // 扩展字段
        sdkInfo.setWebsite(website);

        // 获取适配器apps
        JSONArray appArray = null;
        JSONArray rulesArray = null;
        // Both lists come from data.datajsApps.incrementalVersions. If any level is missing, both
        // lists end up empty rather than failing.
        JSONObject datajsApps = dataObject.optJSONObject("datajsApps");
        if (datajsApps != null) {
            JSONObject incrementalVersions = datajsApps.optJSONObject("incrementalVersions");
            if (incrementalVersions != null) {
                appArray = incrementalVersions.optJSONArray("applications");
                rulesArray = incrementalVersions.optJSONArray("universalWebApps");
            }

        }
        List<AdapterApp> adapterApps = new ArrayList<>();
        // Entries missing downloadUrl, appId or version are dropped. For example, an entry with
        // only appId and version never becomes an AdapterApp.
        if (appArray != null) {
            for (int i = 0, length = appArray.length(); i < length; i++) {
                JSONObject appObj = appArray.optJSONObject(i);
                String downloadUrl = appObj.optString("downloadUrl", "");
                String appId = appObj.optString("appId", "");
                String version = appObj.optString("version", "");
                if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(appId)
                    && !TextUtils.isEmpty(version)) {
                    adapterApps.add(new AdapterApp(downloadUrl, appId, version));
                }
            }
        }
        sdkInfo.setSources(adapterApps);

        // 获取规则集合
        List<UniversalWebApp> rules = new ArrayList<>();
        // Uses the same three-field filter as the adapter list above.
        if (rulesArray != null) {
            for (int i = 0, length = rulesArray.length(); i < length; i++) {
                JSONObject ruleObj = rulesArray.optJSONObject(i);
                String downloadUrl = ruleObj.optString("downloadUrl", "");
                String appId = ruleObj.optString("appId", "");
                String version = ruleObj.optString("version", "");
                if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(appId)
                    && !TextUtils.isEmpty(version)) {
                    rules.add(new UniversalWebApp(downloadUrl, appId, version));
                }
            }

        }
        sdkInfo.setRules(rules);

        // Cleanup runs synchronously on the calling thread, before the manifest request and
        // whether or not that request later succeeds.
        AppDataCleaner appDataCleaner = new AppDataCleaner(context, adapterApps, rules);
        appDataCleaner.clean();

        if (!skipManifest) {
            // A Retrofit instance is built for this call only. JsonConverterFactory lets
            // getManifest produce a JSONObject.
            OkHttpClient client = EnterClient.getInstances().getManagerClient();
            return new Retrofit.Builder().client(client)
                    .baseUrl(managerUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(JsonConverterFactory.create())
                    .build()
                    .create(EnterApi.class)
                    .getManifest(companyId, deviceId)
                    .flatMap(new Function<JSONObject, Publisher<JSONArray>>() {
                        @Override
                        public Publisher<JSONArray> apply(JSONObject manifestResponse) throws Exception {
                            YspLogUtils.d("manifest：" + manifestResponse.toString());
                            // Only status 1 counts as success. Any other status, or a missing one,
                            // becomes an error carrying the server message or a local fallback
                            // string.
                            if (1 == manifestResponse.optInt("status", 0)) {
                                JSONArray dataArray = manifestResponse.optJSONArray("data");
                                // A success response without a data array yields an empty
                                // manifest, not an error.
                                if (dataArray == null) {
                                    dataArray = new JSONArray("[]");
                                } else {
                                    // Collects the file names of the adapters' download URLs. For
                                    // example, with adapters named A and B and manifest scopes A
                                    // and C, only the A entry is kept.
                                    List<String> webAppNames = new ArrayList<>();
                                    for (AdapterApp adapterApp : adapterApps) {
                                        String pacName = StringUtils.getZipPkgDownloadUrlFileName(
                                                adapterApp.getDownloadUrl());
                                        if (!TextUtils.isEmpty(pacName)) {
                                            webAppNames.add(pacName);
                                        }
                                    }
                                    JSONArray matchedEntries = new JSONArray();
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject object = dataArray.optJSONObject(i);
                                        if (object != null) {
                                            String scope = object.optString("scope");
                                            // Entries with an empty scope, or whose scope names no
                                            // adapter, are dropped; kept entries stay in manifest
                                            // order.
                                            if (!TextUtils.isEmpty(scope) && webAppNames.contains(scope)) {
                                                matchedEntries.put(object);
                                            }
                                        }
                                    }
                                    dataArray = matchedEntries;
                                }
                                return Flowable.just(dataArray);
                            } else {
                                String message = manifestResponse.optString("message",
                                                                    context.getString(R.string.no_error_msg_interface));
                                return Flowable.error(new XCloudException(message));
                            }
                        }
                    }).flatMap(new Function<JSONArray, Publisher<JSONObject>>() {
                        @Override
                        public Publisher<JSONObject> apply(JSONArray manifestEntries) throws Exception {
                            // validCount is passed on as count; the filtered manifest is the only
                            // manifest data WebAppManager receives on this path.
                            WebAppManager.getInstance().initWithCache(sdkInfo, count, filesDir, manifestEntries);
                            return Flowable.just(response);
                        }
                    });
        } else {
            // With skipManifest set, no request is made and initialisation happens synchronously
            // before the response is emitted.
            WebAppManager.getInstance().initWithCache(sdkInfo, count, filesDir, null);
            return Flowable.just(response);
        }
    }

    public Flowable<JSONObject> start() throws Exception {
        Flowable<JSONObject> flow = null;

        int status = response.optInt("status", 0);

        // Any non-zero status is treated as success. A missing status defaults to 0 and so takes
        // the error branch.
        if (status != 0) {
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                flow = Flowable.error(new XCloudException(context.getString(R.string.login_interface_no_data)));
            } else {
                // A missing managerCode defaults to -1, which selects the legacy adapter path.
                int managerCode = data.optInt("managerCode", -1);
                if (managerCode < 1) {
                    // 传统适配器APP逻辑
                    flow = new AdapterSyncManager(context, managerUrl, response, skipManifest)
                            .sync().doOnNext(new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject jsonObject) throws Exception {
                                    // Resetting to 0 makes the next login that reaches
                                    // handleLoginData purge the adapter cache, because its check
                                    // is for values below 1.
                                    prefs.edit().putInt("manager_version", 0).apply();
                                }
                            });
                } else {
                    // 新的上线或下载重置安装逻辑
                    flow = handleLoginData();
                }
            }
        } else {
            // Uses the server message when present; otherwise falls back to a localised string.
            String errorMsg = response.optString("message",
                                                 context.getString(R.string.login_interface_error_no_msg));
            flow = Flowable.error(new XCloudException(errorMsg));
        }

        return flow;
    }
}
