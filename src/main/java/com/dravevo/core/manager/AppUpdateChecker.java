/*
 * Asks the manager server for updated package versions and site manifests, then stores the results
 * in the shared WebAppManager state and reports back to a JS callback. The constructor builds a
 * Retrofit API against the manager URL of the config that WebAppManager already holds. checkUpdate
 * zips two requests that run on io threads. The first turns the refreshData reply into AdapterApp
 * sources and UniversalWebApp rules on the shared AppConfigInfo and clears stale local data. The
 * second returns the manifest array, which is filtered against those sources and installed as
 * WebAppManager's site list; the callback then receives the refreshData "data" object on the main
 * thread.
 */
package com.dravevo.core.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dravevo.core.common.DataJSCallback;
import com.dravevo.core.common.DeviceInfo;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.model.AdapterApp;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.UniversalWebApp;
import com.dravevo.core.net.EnterApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.convert.JsonConverterFactory;
import com.dravevo.core.utils.StringUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 检查站点配置
 */
public class AppUpdateChecker {

    private Context context;
    private String appId;
    private String token;

    /**
     * Built once in the constructor and shared by both fetch methods.
     */
    private EnterApi managerApi;
    /**
     * Same AppConfigInfo object that WebAppManager returns, so setSources and setRules here change
     * the state every other reader sees.
     */
    private AppConfigInfo sdkConfig;

    /**
     * Reads the config from the WebAppManager singleton, so init or initWithCache must have run
     * first; its getManagerUrl() becomes the base URL of every request made here.
     */
    public AppUpdateChecker(Context context, String appId, String token) {
        this.context = context;
        this.appId = appId;
        this.token = token;
        this.sdkConfig = WebAppManager.getInstance().getSdkConfig();
        Retrofit managerRetrofit = new Retrofit.Builder()
                .client(EnterClient.getInstances().getManagerClient())
                .baseUrl(sdkConfig.getManagerUrl())
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        this.managerApi = managerRetrofit.create(EnterApi.class);
    }

    /**
     * 增量应用 versions校验
     */
    private Flowable<JSONObject> fetchIncrementalVersions() {
        // Sends the token, appId and the full device info from DeviceInfo; the flatMap below turns
        // a reply with status 1 into data and anything else into an error.
        return managerApi.refreshData(token, appId, new DeviceInfo(context).allInfo())
                .flatMap(new Function<JSONObject, Publisher<JSONObject>>() {
                    @Override
                    public Publisher<JSONObject> apply(JSONObject jsonObject) throws Exception {
                        if (1 == jsonObject.optInt("status", 0)) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data == null) {
                                // Status 1 with no "data" object still fails, so zip in
                                // checkUpdate reports an error and never replaces the web apps.
                                return Flowable.error(new XCloudException("接口异常..."));
                            } else {
                                JSONObject incrementalVersions = data.optJSONObject("incrementalVersions");
                                if (incrementalVersions != null) {
                                    JSONArray applications = incrementalVersions.optJSONArray("applications");
                                    List<AdapterApp> appTypeList = new ArrayList<>();
                                    if (applications != null) {
                                        int lengthApp = applications.length();
                                        for (int index = 0; index < lengthApp; index++) {
                                            JSONObject application = applications.optJSONObject(index);
                                            String downloadUrl = application.optString("downloadUrl", "");
                                            String appId = application.optString("appId", "");
                                            String versionNum = application.optString("version", "");
                                            // An entry missing any of downloadUrl, appId or
                                            // version is skipped; e.g.
                                            // {"downloadUrl":"a.zip","appId":"x"} with no version
                                            // is dropped.
                                            if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(appId) ||
                                                    TextUtils.isEmpty(versionNum)) continue;

                                            AdapterApp adapterApp = new AdapterApp(downloadUrl, appId, versionNum);
                                            appTypeList.add(adapterApp);
                                        }
                                    }
                                    // Replaces the sources even when "applications" is absent, in
                                    // which case the stored list becomes empty.
                                    sdkConfig.setSources(appTypeList);

                                    JSONArray universalWebApps = incrementalVersions.optJSONArray("universalWebApps");
                                    List<UniversalWebApp> rulesList = new ArrayList<>();
                                    if (universalWebApps != null) {
                                        int length = universalWebApps.length();
                                        for (int index = 0; index < length; index++) {
                                            JSONObject webApp = universalWebApps.optJSONObject(index);
                                            String downloadUrl = webApp.optString("downloadUrl", "");
                                            String appId = webApp.optString("appId", "");
                                            String versionNum = webApp.optString("version", "");
                                            // Same three-field filter as the applications loop
                                            // above.
                                            if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(appId) ||
                                                    TextUtils.isEmpty(versionNum)) continue;

                                            UniversalWebApp universalWebApp = new UniversalWebApp(downloadUrl, appId, versionNum);
                                            rulesList.add(universalWebApp);
                                        }
                                    }
                                    sdkConfig.setRules(rulesList);
                                    //清除垃圾数据
                                    new AppDataCleaner(context, appTypeList, rulesList).clean();
                                    return Flowable.just(data);
                                } else {
                                    // A reply without "incrementalVersions" is treated as a server
                                    // that lacks this feature, and the whole update check fails.
                                    return Flowable.error(new XCloudException("接口不支持此功能"));
                                }
                            }
                        } else {
                            // Any status other than 1, including a missing one, uses the server's
                            // "message" or the default text as the error.
                            return Flowable.error(new XCloudException(jsonObject.optString("message", "未知接口异常，请联系管理员")));
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    /**
     * 检查是否有个性化URL配置
     */
    private Flowable<JSONArray> fetchUniversalWebApps() {
        // Fetches the site manifests for this token and appId; an array of manifest JSON objects
        // is expected under "data".
        return managerApi.getManifest(token, appId)
                .flatMap(new Function<JSONObject, Publisher<JSONArray>>() {
                    @Override
                    public Publisher<JSONArray> apply(JSONObject jsonObject) throws Exception {
                        if (1 == jsonObject.optInt("status", 0)) {
                            JSONArray data = jsonObject.optJSONArray("data");
                            // A missing "data" array becomes an empty one, so the check still
                            // succeeds and replaceWebApps clears the site list.
                            if (data == null) data = new JSONArray("[]");
                            return Flowable.just(data);
                        } else {
                            return Flowable.error(new XCloudException(jsonObject.optString("message", "未知接口异常，请联系管理员")));
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    public void checkUpdate(final DataJSCallback callback) {
        // zip calls the combiner only after both requests have emitted, and any error from either
        // one goes straight to the error consumer.
        Flowable.zip(
                fetchIncrementalVersions(),//检查更新：增量包
                fetchUniversalWebApps(),//检查更新：个性化url
                new BiFunction<JSONObject, JSONArray, JSONObject>() {
                    @Override
                    public JSONObject apply(JSONObject jsonObject, JSONArray jsonArray) throws Exception {
                        // Reads the sources that fetchIncrementalVersions stored before it
                        // emitted, so this is the list parsed in this same check.
                        List<AdapterApp> sources = WebAppManager.getInstance().getSdkConfig().getSources();
                        List<String> zipFileNames = new ArrayList<>();
                        for (AdapterApp adapterApp : sources) {
                            // Download URLs whose derived zip file name is empty add nothing, so
                            // they can match no manifest.
                            String zipFileName = StringUtils.getZipPkgDownloadUrlFileName(adapterApp.getDownloadUrl());
                            if (!TextUtils.isEmpty(zipFileName)) {
                                zipFileNames.add(zipFileName);
                            }
                        }
                        // 只保留本地已有增量包的站点配置
                        JSONArray matchedWebApps = new JSONArray();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject manifestEntry = jsonArray.optJSONObject(i);
                            if (manifestEntry != null) {
                                String scope = manifestEntry.optString("scope");
                                if (!TextUtils.isEmpty(scope)) {
                                    // Exact string match: a manifest is kept only if its "scope"
                                    // equals the file name derived from some source's download
                                    // URL.
                                    if (zipFileNames.contains(scope)) {
                                        matchedWebApps.put(manifestEntry);
                                    }
                                }
                            }
                        }
                        // Runs on an io thread and swaps the whole site list, so manifests without
                        // a matching package are removed from WebAppManager.
                        WebAppManager.getInstance().replaceWebApps(matchedWebApps);
                        // The callback gets the refreshData "data" object, not the filtered
                        // manifests.
                        return jsonObject;
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        callback.success(jsonObject.toString());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors of any kind are turned into a message string by XCloudSDKManager
                        // before they reach the callback.
                        String errorMsg = XCloudSDKManager.getInstance().generateError(throwable);
                        callback.error(errorMsg);
                    }
                });
    }
}
