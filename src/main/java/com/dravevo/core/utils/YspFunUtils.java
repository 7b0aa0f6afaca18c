/*
 * Static entry points that hand runtime downloads to RuntimeLoader and app data update checks to
 * AppUpdateChecker.
 */
package com.dravevo.core.utils;

import android.content.Context;

import com.dravevo.core.common.DataJSCallback;
import com.dravevo.core.manager.AppUpdateChecker;
import com.dravevo.core.manager.RuntimeLoader;
import com.dravevo.core.model.SiteConfig;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

public class YspFunUtils {
    public static Flowable<String> downloadRT(Context context, final String rtVersion) {
        SiteConfig siteConfig = new SiteConfig();
        siteConfig.setRuntimeVersion(rtVersion);
        siteConfig.setScope("global_runtime_download");
        // Each SiteConfig emitted once the runtime is ready is replaced by the requested version
        // string, so subscribers receive the version rather than the config.
        return new RuntimeLoader(context, siteConfig).waitForRuntime().flatMap(
                new Function<SiteConfig, Publisher<String>>() {
                    @Override
                    public Publisher<String> apply(SiteConfig siteConfig) throws Exception {
                        return Flowable.just(rtVersion);
                    }
                }
        );
    }

    public static void updateXCloudData(Context context, String appId, String lastPullTime, final DataJSCallback dataCallback) {
        // The checker reports its outcome through dataCallback, and this method returns nothing.
        new AppUpdateChecker(context, appId, lastPullTime).checkUpdate(dataCallback);
    }
}
