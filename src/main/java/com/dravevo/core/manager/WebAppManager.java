/*
 * Process-wide holder for the SDK config, the root directory, the parsed SiteConfig list and the
 * heartbeat countdown. init fills the list from manifest.json files under rootDir/web/xcloud2json.
 * initWithCache fills it from a given array and sets loaded. replaceWebApps, called by
 * AppUpdateChecker, swaps in server entries. Each of the three clears the list before it parses
 * JSON through parseWebApp. sendHeartbeat counts calls down and, once the counter is at 3 or
 * below, sends a signed heartbeat; a reply that passes verification resets the counter. Only
 * heartbeatCount is guarded by lock.
 */
package com.dravevo.core.manager;

import android.text.TextUtils;

import com.dravevo.core.common.XCloudException;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.ExcludeRule;
import com.dravevo.core.model.ResourceEntry;
import com.dravevo.core.model.RuleMatcher;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.model.UrlRule;
import com.dravevo.core.net.EnterApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.convert.JsonConverterFactory;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.selritor.net.GURLUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 检查站点配置
 */
public final class WebAppManager {

    /**
     * Created lazily on the first heartbeat that sends a request and reused afterwards.
     */
    private EnterApi managerApi;
    private AppConfigInfo sdkConfig;
    /**
     * Countdown of sendHeartbeat calls. It starts at the count given to init or initWithCache and
     * is reset to the server's validCount after each verified heartbeat.
     */
    private int heartbeatCount;
    private String rootDir;

    /**
     * Becomes true only in initWithCache; init leaves it unchanged.
     */
    private boolean loaded = false;
    private List<SiteConfig> webApps = new ArrayList<>();

    /**
     * Guards heartbeatCount between the caller's thread and the main-thread success consumer.
     */
    private final Object lock = new Object();

    private WebAppManager() {
    }

    public static WebAppManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 静态内部类单例模式
     */
    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call, through the JVM's class initialization.
         */
        private static final WebAppManager INSTANCE = new WebAppManager();
    }

    /**
     * Signs the heartbeat inputs by building a JSON object with sdk, timestamp, token and deviceId
     * keys and returning GURLUtils.getSDKSum over its text. If a put throws, the partly filled
     * object is still summed.
     */
    private String signRequest(String clientId, long timestamp, String token, String uuId) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdk", clientId);
            json.put("timestamp", timestamp);
            json.put("token", token);
            json.put("deviceId", uuId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return GURLUtils.getSDKSum(json.toString());
    }

    /**
     * A null array adds nothing, so after a clear the list stays empty. Each element is parsed
     * into one SiteConfig, in array order.
     */
    private void appendWebApps(JSONArray data) {
        if (data != null) {
            int length = data.length();
            for (int index = 0; index < length; index++) {
                JSONObject jsonObject = data.optJSONObject(index);

                SiteConfig siteConfig = parseWebApp(jsonObject);

                webApps.add(siteConfig);
            }
        }
    }

    /**
     * 解析本地保存的站点配置
     */
    private void loadLocalManifests() {
        // Expects one subdirectory per site, each holding its own manifest.json.
        File path = new File(rootDir + File.separator + "web" + File.separator + "xcloud2json");
        if (!path.exists()) {
            return;
        }
        File[] files = path.listFiles();
        for (File file : files) {
            // Plain files directly in xcloud2json are ignored; only subdirectories are searched.
            if (file.isDirectory()) {
                File manifest = new File(file, "manifest.json");
                if (manifest.exists() && !manifest.isDirectory()) {
                    String content = FileUtils.readFile(manifest.getAbsolutePath());
                    JSONObject json = null;
                    try {
                        json = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A manifest that fails to parse is logged and skipped, and the other sites
                    // still load.
                    if (json != null) {
                        SiteConfig siteConfig = parseWebApp(json);
                        webApps.add(siteConfig);
                    }
                }
            }
        }
    }

    /**
     * Maps manifest keys onto SiteConfig: scope, name to title, start_url, runtime_version and
     * options.user_agent. Missing strings become "". The full JSON text is kept as the adapter info.
     */
    public SiteConfig parseWebApp(JSONObject json) {
        SiteConfig siteConfig = new SiteConfig();

        siteConfig.setScope(json.optString("scope", ""));//初始化host
        siteConfig.setTitle(json.optString("name", ""));//初始化标题名
        siteConfig.setStartUrl(json.optString("start_url", ""));//单页面应用映射目录
        siteConfig.setRuntimeVersion(json.optString("runtime_version", ""));//版本key

        /**
         * 目标路径映射常规路径
         * 重写跳转映射Rule
         */
        JSONArray overrideUrls = json.optJSONArray("override_urls");
        // Each override_urls object becomes a RuleMatcher named by target_url whose patterns are
        // the strings in origin_url.
        if (overrideUrls != null) {
            List<RuleMatcher> matchers = siteConfig.getMatchers();
            for (int i = 0; i < overrideUrls.length(); i++) {
                JSONObject rule = overrideUrls.optJSONObject(i);
                if (rule != null) {
                    RuleMatcher ruleMatcher = new RuleMatcher();
                    ruleMatcher.setName(rule.optString("target_url"));
                    JSONArray originUrls = rule.optJSONArray("origin_url");
                    if (originUrls != null) {
                        List<String> patterns = ruleMatcher.getMatchers();
                        for (int j = 0; j < originUrls.length(); j++) {
                            patterns.add(originUrls.optString(j));
                        }
                        // Added only when origin_url is an array, so a rule without one is
                        // dropped.
                        matchers.add(ruleMatcher);
                    }
                }
            }
        }

        /**
         * 解析渲染规则
         */
        JSONObject options = json.optJSONObject("options");
        // Without "options", the config gets no ExcludeRule, no injection entries and no user
        // agent.
        if (options != null) {
            /**
             * 静态拦截规则
             */
            JSONObject resourceIntercept = options.optJSONObject("resource_intercept");
            if (resourceIntercept != null) {
                ExcludeRule excludeRule = new ExcludeRule();
                JSONArray types = resourceIntercept.optJSONArray("type");
                if (types != null && types.length() > 0) {
                    List<String> typeList = excludeRule.getTypes();
                    for (int i = 0; i < types.length(); i++) {
                        typeList.add(types.optString(i));
                    }
                }
                JSONArray ignore = resourceIntercept.optJSONArray("ignore");
                if (ignore != null && ignore.length() > 0) {
                    List<String> ignoreList = excludeRule.getIgnores();
                    for (int i = 0; i < ignore.length(); i++) {
                        ignoreList.add(ignore.optString(i));
                    }
                }

                // Set whenever resource_intercept is an object, even if both the type and ignore
                // lists are empty.
                siteConfig.setExcludeRule(excludeRule);
            }

            /**
             * 脚本注入规则
             */
            JSONArray resourceInject = options.optJSONArray("resource_inject");
            if (resourceInject != null) {
                List<ResourceEntry> filters = siteConfig.getFilters();
                for (int i = 0; i < resourceInject.length(); i++) {
                    JSONObject jsonObject = resourceInject.optJSONObject(i);
                    if (jsonObject != null) {
                        String type = jsonObject.optString("type");
                        String position = jsonObject.optString("position");
                        String path = jsonObject.optString("path");
                        // Missing type, position or path values are stored as empty strings,
                        // because optString without a default returns "".
                        filters.add(new ResourceEntry(type, position, path));
                    }
                }
            }

            // An absent user_agent is stored as "".
            siteConfig.setUserAgent(options.optString("user_agent"));
        }

        /**
         * 跳转重定向规则
         */
        JSONArray adapterUrls = json.optJSONArray("adapter_urls");
        if (adapterUrls != null) {
            List<UrlRule> rules = siteConfig.getRules();
            for (int i = 0; i < adapterUrls.length(); i++) {
                JSONObject jsonObject = adapterUrls.optJSONObject(i);
                if (jsonObject != null) {
                    UrlRule urlRule = new UrlRule();
                    urlRule.setTitle(jsonObject.optString("title", ""));
                    urlRule.setTargetUrl(jsonObject.optString("url", ""));
                    JSONArray matcher = jsonObject.optJSONArray("matcher");
                    if (matcher != null) {
                        for (int j = 0; j < matcher.length(); j++) {
                            String key = matcher.optString(j, "");
                            urlRule.getMatchers().add(key);
                        }
                    }
                    // Added even without a "matcher" array, in which case the rule has no match
                    // keys.
                    rules.add(urlRule);
                }
            }
        }
        /**
         * 运行环境
         */
        String runtimeEnv = json.optString("runtime_env", "");
        // Only the exact value "1webview" disables the site; a missing or other runtime_env
        // enables it.
        if (!TextUtils.isEmpty(runtimeEnv) && "1webview".equals(runtimeEnv)) {
            siteConfig.setEnabled(false);//禁用配置
        } else {
            siteConfig.setEnabled(true);//启用配置
        }

        siteConfig.setAdapterInfo(json.toString());//原始JSONString
        return siteConfig;
    }

    /**
     * 初始化本地站点配置
     */
    public void init(AppConfigInfo appConfigInfo, int defaultCount, String rootPath) {
        // Replaces the config, resets the heartbeat countdown and rereads the manifests from disk
        // under the new root path.
        this.sdkConfig = appConfigInfo;
        this.heartbeatCount = defaultCount;
        this.rootDir = rootPath;

        webApps.clear();
        loadLocalManifests();
    }

    /**
     * 使用本地缓存站点配置初始化
     */
    public void initWithCache(AppConfigInfo appConfigInfo, int defaultCount, String rootPath, JSONArray webApps) {
        this.sdkConfig = appConfigInfo;
        this.heartbeatCount = defaultCount;
        this.rootDir = rootPath;

        this.webApps.clear();
        // Takes the site list from the given array and reads nothing from disk.
        appendWebApps(webApps);

        loaded = true;
    }

    /**
     * 替换服务器站点配置信息
     */
    void replaceWebApps(JSONArray data) {
        // Package-private; AppUpdateChecker calls it with the manifests that matched local
        // packages.
        this.webApps.clear();
        appendWebApps(data);
    }

    /**
     * 发送心跳
     */
    public void sendHeartbeat() {
        synchronized (lock) {
            // Each call takes one off the counter. For example, with init's count at 5, the first
            // call leaves 4 and sends nothing, and the second leaves 3 and sends a heartbeat.
            // Every later call also sends one until a success resets the counter.
            heartbeatCount--;

            if (heartbeatCount <= 3) {
                YspLogUtils.d("heart beat : start");

                final String host = sdkConfig.getHost();
                final long timestamp = System.currentTimeMillis();
                final String uri = sdkConfig.getPath();
                final String scheme = sdkConfig.getScheme();
                // The host, path and scheme are passed into signRequest's clientId, token and uuId
                // parameters and sent with the timestamp and sum.
                final String sum = signRequest(host, timestamp, uri, scheme);
                if (managerApi == null) {
                    Retrofit managerRetrofit = new Retrofit.Builder()
                            .client(EnterClient.getInstances().getManagerClient())
                            .baseUrl(sdkConfig.getManagerUrl())
                            .addConverterFactory(JsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .build();
                    managerApi = managerRetrofit.create(EnterApi.class);
                }
                managerApi.heartbeat(host, timestamp, uri, scheme, sum)
                        .flatMap(new Function<JSONObject, Publisher<Integer>>() {
                            @Override
                            public Publisher<Integer> apply(JSONObject res) throws Exception {
                                // A missing status counts as -1, which is a failure.
                                if (res.optInt("status", -1) == 1) {
                                    JSONObject itemObject = res.optJSONObject("data");
                                    int validCount = itemObject.optInt("validCount", 0);
                                    long msgtimestamp = itemObject.optLong("timestamp");
                                    String msgsdk_sum = itemObject.optString("sdk_sum", "");

                                    // The reply is checked by rebuilding a JSON object from the
                                    // config's path and scheme and the returned count, timestamp
                                    // and sdk_sum. GURLUtils.checkSum must return "check success",
                                    // compared without case.
                                    JSONObject msgparams = new JSONObject();
                                    msgparams.put("token", sdkConfig.getPath());
                                    msgparams.put("count", validCount);
                                    msgparams.put("timestamp", msgtimestamp);
                                    msgparams.put("sdk_sum", msgsdk_sum);
                                    msgparams.put("deviceId", sdkConfig.getScheme());

                                    String success = GURLUtils.checkSum(msgparams.toString());

                                    if (!TextUtils.isEmpty(success) && "check success".equalsIgnoreCase(success)) {
                                        // The verified validCount becomes the new countdown.
                                        return Flowable.just(validCount);
                                    } else {
                                        return Flowable.error(new XCloudException("checkSum status：" + success));
                                    }
                                } else {
                                    return Flowable.error(new XCloudException("心跳发送失败：" + res.optString("message")));
                                }
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer count) throws Exception {
                                // Runs on the main thread, under the same lock as sendHeartbeat.
                                synchronized (lock) {
                                    // For example, a validCount of 10 restarts the countdown, so
                                    // the next request goes out on the 7th call after this.
                                    heartbeatCount = count.intValue();
                                }
                                YspLogUtils.d("heart beat success：" + count);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // A failure is only logged. The counter stays at 3 or below, so
                                // the next sendHeartbeat call tries again.
                                String errorMsg = throwable.toString();
                                YspLogUtils.d("heart beat failed：" + errorMsg);
                            }
                        });
                return;
            }
        }
    }

    public AppConfigInfo getSdkConfig() {
        return sdkConfig;
    }

    public List<SiteConfig> getWebApps() {
        // Returns the live list, which init, initWithCache and replaceWebApps clear and refill in
        // place.
        return webApps;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
