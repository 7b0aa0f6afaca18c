/*
 * Base for the tab tests. Before each test it makes RxJava run synchronously, routes the Android
 * main-thread scheduler to MAIN, writes runtime 2.3.1's package.json and database row, loads OA,
 * PC and GONE into WebAppManager as cached configs, installs oa.zip and pc.zip, and starts a
 * HostActivity. The helpers then write files under the files folder, open fragments in the host,
 * and read private fields of the kernel's views through TestSupport.field to see what a tab
 * loaded, evaluated or answered. tearDown empties TabManager and resets both Rx plugin hooks,
 * because these singletons outlive a single test.
 */
package com.dravevo.core.ui;

import static com.dravevo.core.TestSupport.field;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dravevo.core.TestSupport;
import com.dravevo.core.common.database.DatabaseManager;
import com.dravevo.core.manager.TabManager;
import com.dravevo.core.manager.WebAppManager;
import com.dravevo.core.model.AdapterApp;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.JavascriptInterfaceModel;
import com.dravevo.core.ui.view.YspXWalkView;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * TabFragment in a host activity, with the SDK as a sign-in leaves it: WebAppManager holds the company's
 * site configs (initWithCache) and runtime 2.3.1 and the adapters oa.zip and pc.zip are installed.
 * gone.zip has a config but no adapter package.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TabTestBase {
    /** Matched for http://oa.test:8080/...; its start_url is the enterplorer page whose injected resources it lists. */
    static final String OA = json("{'scope':'oa.zip','name':'OA','start_url':'enterplorer://oa.zip/index.html',"
            + "'runtime_version':'2.3.1','override_urls':[{'target_url':'page.html','origin_url':['http://oa\\\\.test:8080/page.*']}],"
            + "'options':{'resource_intercept':{'type':['font'],'ignore':['.*keep.*']},'resource_inject':[{'path':'inj.js'}],"
            + "'user_agent':'UA/1'},'adapter_urls':[{'url':'adapter://oa/home','matcher':['http://oa\\\\.test:8080/.*']}]}");
    /**
     * PC has no start_url and no options, and matches pages on pc.test.
     */
    static final String PC = json("{'scope':'pc.zip','runtime_version':'2.3.1','adapter_urls':[{'url':'adapter://pc','matcher':['http://pc\\\\.test/.*']}]}");
    /**
     * GONE is configured but never installed by signIn, so tabs that match it fail until
     * install("gone.zip") is called.
     */
    static final String GONE = json("{'scope':'gone.zip','runtime_version':'2.3.1','adapter_urls':[{'url':'adapter://gone','matcher':['http://gone\\\\.test/.*']}]}");

    /** Main-thread work runs at once; delayed work (a tab's views destroyed 1 s after it closes) waits on the paused looper. */
    static final Scheduler MAIN = new Scheduler() {
        @Override
        public Worker createWorker() {
            return new Worker() {
                // Zero-delay work runs on the trampoline, at once on the calling thread; delayed
                // work waits on the main looper until idle() runs it.
                final Worker now = Schedulers.trampoline().createWorker();
                final Worker later = AndroidSchedulers.from(Looper.getMainLooper()).createWorker();

                @Override
                public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                    return delay > 0 ? later.schedule(run, delay, unit) : now.schedule(run);
                }

                @Override
                public void dispose() {
                    now.dispose();
                    later.dispose();
                }

                @Override
                public boolean isDisposed() {
                    // Only the looper worker's state is reported; dispose() disposes both workers
                    // together.
                    return later.isDisposed();
                }
            };
        }
    };

    Context app;
    HostActivity host;

    static String json(String text) {
        // Lets configs be written with single quotes. A value that needs an apostrophe cannot be
        // written this way.
        return text.replace('\'', '"');
    }

    @Before
    public void signIn() throws Exception {
        TestSupport.synchronousRx();
        // Every AndroidSchedulers.mainThread() call in the code under test now gets MAIN.
        RxAndroidPlugins.setMainThreadSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return MAIN;
            }
        });
        app = RuntimeEnvironment.getApplication();
        AppConfigInfo info = new AppConfigInfo("c1", "token", "uuid", "http://127.0.0.1:9/", Arrays.asList("error"), "enc");
        // An empty, mutable source list that install() appends to.
        info.setSources(new ArrayList<AdapterApp>());
        // Runtime folder and database row are prepared before initWithCache, which reads the
        // installed runtime.
        write("engine/2.3.1/package.json", "{\"version\":\"2.3.1\",\"mode\":\"2webview\"}");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(app);
        db.execSQL("insert or replace into runtime_engine_info values('2.3.1','enc')");
        DatabaseManager.getInstance().closeDatabase();
        // The array order puts OA at index 0 of getWebApps().
        WebAppManager.getInstance().initWithCache(info, 10, app.getFilesDir().getPath(), new JSONArray("[" + OA + "," + PC + "," + GONE + "]"));
        install("oa.zip");
        install("pc.zip");
        // setup() takes the activity through create, start and resume before any fragment is
        // shown.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TabManager.getInstance().removeAllViews();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** An adapter package as a download leaves it: a source, its folder and its row. */
    void install(String scope) {
        // Mirrors a download: a source under the manager URL, an empty web/xcloud2json/<scope>
        // folder, and an adapter_info row with version "1".
        WebAppManager.getInstance().getSdkConfig().getSources().add(new AdapterApp("http://127.0.0.1:9/" + scope, scope, "1"));
        new File(app.getFilesDir(), "web/xcloud2json/" + scope).mkdirs();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(app);
        db.execSQL("insert or replace into adapter_info values(?,?,'1')", new Object[]{scope, scope});
        DatabaseManager.getInstance().closeDatabase();
    }

    void write(String path, String text) throws IOException {
        File file = new File(app.getFilesDir(), path);
        // Creates missing parent folders so nested paths such as web/oa.zip/inj.js work.
        // FileWriter replaces any earlier content.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    TabFragment open(TabFragment.Builder builder) {
        return host.show(builder.build());
    }

    TabFragment open(String url) {
        return open(new TabFragment.Builder().setUrl(url));
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static YspXWalkView web(TabFragment fragment) {
        return fragment.getTopTabItem().getWebView();
    }

    static List<TabItem> tabs(TabFragment fragment) {
        return field(fragment, "mTabItems");
    }

    static List<String> scripts(XWalkView view) {
        return field(view, "evaluatedScripts");
    }

    /** The page bridge, as the kernel holds it: TabItem adds it under its name, an empty literal. */
    static JavascriptInterfaceModel bridge(TabFragment fragment) {
        // The kernel view's private map of JavaScript interfaces, keyed by name.
        Map<String, Object> interfaces = field(web(fragment), "javascriptInterfaces");
        return (JavascriptInterfaceModel) interfaces.get("");
    }

    static XWalkResourceClient client(XWalkView view) {
        return field(view, "resourceClient");
    }

    /** What the tab's resource client answers for url: null (the kernel loads it) or the served text. */
    static String serve(XWalkView view, String url) throws IOException {
        XWalkWebResourceResponse response = client(view).shouldInterceptLoadRequest(view,
                new XWalkWebResourceRequest(url, "GET", null));
        return response == null ? null : text((InputStream) field(response, "data"));
    }

    static String text(InputStream in) throws IOException {
        // The buffer is available() plus 64 KiB. Reading stops at the end of the stream, or when
        // the buffer is full, because read then returns 0.
        byte[] bytes = new byte[in.available() + 65536];
        int n = 0;
        for (int r; (r = in.read(bytes, n, bytes.length - n)) > 0; ) {
            n += r;
        }
        in.close();
        // Only the n bytes actually read are decoded, as UTF-8.
        return new String(bytes, 0, n, "UTF-8");
    }
}
