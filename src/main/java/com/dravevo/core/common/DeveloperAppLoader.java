/*
 * Wraps a developer app model and builds a Flowable that, once subscribed, fetches manifest.json
 * from the app's path with the manager client and parses it into a SiteConfig through
 * WebAppManager. Nothing is fetched before subscription.
 */
package com.dravevo.core.common;

import com.dravevo.core.manager.WebAppManager;
import com.dravevo.core.model.DeveloperAppModel;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.net.EnterClient;

import io.reactivex.Flowable;

import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 开发者模式: reads the developer app's manifest.json from its server. Runs on the subscriber's
 * thread.
 */
public class DeveloperAppLoader {

    private DeveloperAppModel model;

    public DeveloperAppLoader(DeveloperAppModel model) {
        this.model = model;
    }

    public Flowable<SiteConfig> loadSiteConfig() {
        return Flowable.fromCallable(new Callable<SiteConfig>() {
            @Override
            public SiteConfig call() throws Exception {
                String url = model.getAppPath() + "manifest.json";
                Request request = new Request.Builder().url(url).build();
                Response response = EnterClient.getInstances().getManagerClient().newCall(request).execute();
                try {
                    // Any status but 200 fails the Flowable with an XCloudException that carries
                    // the code; the finally closes the response on both paths.
                    if (response.code() != 200) {
                        throw new XCloudException("开发者应用manifest.json获取失败：" + response.code());
                    }
                    return WebAppManager.getInstance().parseWebApp(new JSONObject(response.body().string()));
                } finally {
                    response.close();
                }
            }
        });
    }
}
