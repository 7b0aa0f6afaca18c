/*
 * Runs WebAppManager's server jobs against two servers: a MockWebServer with scripted JSON
 * replies, and a ManagerServer serving the files under stubs/server-data. Each test first calls
 * signedIn to give WebAppManager the state a sign-in leaves. It then drives the heartbeat, the
 * incremental update check, runtime and adapter downloads, mini-program loading, or log writing
 * and upload. setUp clears the cached database helper, resets the manager client and starts the
 * ManagerServer with its uploads directed to a temp folder. tearDown stops both servers and resets
 * Rx. The query, insert and JSON helpers come from SignInTest.
 */
package com.dravevo.core.manager;

import static com.dravevo.core.TestSupport.field;
import static com.dravevo.core.manager.SignInTest.insert;
import static com.dravevo.core.manager.SignInTest.into;
import static com.dravevo.core.manager.SignInTest.q;
import static com.dravevo.core.manager.SignInTest.rows;
import static com.dravevo.core.manager.SignInTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.dravevo.core.R;
import com.dravevo.core.TestSupport;
import com.dravevo.core.common.DataJSCallback;
import com.dravevo.core.common.database.DatabaseManager;
import com.dravevo.core.model.AdapterApp;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.model.UniversalWebApp;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.ui.client.EnterResourceClient;
import com.dravevo.core.ui.view.YspXWalkView;
import com.dravevo.core.utils.YspFunUtils;
import com.dravevo.core.utils.YspLogUtils;
import com.dravevo.stub.ManagerServer;

import io.reactivex.Flowable;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.selritor.net.GURLUtils;

/** Jobs 4 to 8, begun behind the licence check with WebAppManager set as a sign-in stores it. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final WebAppManager manager = WebAppManager.getInstance();
    private final MockWebServer web = new MockWebServer();
    private ManagerServer stub;
    /**
     * Root URL of the ManagerServer, used where downloads must fetch real served files.
     */
    private String base;
    /**
     * The folder where the ManagerServer writes uploaded logs, passed to it through the
     * stub.uploads system property.
     */
    private File uploads;

    @Before
    public void setUp() throws Exception {
        TestSupport.synchronousRx();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        set(DatabaseManager.getInstance(), "helper", null);
        EnterClient.getInstances().initManagerClient("", "", 0);
        uploads = Files.createTempDirectory("uploads").toFile();
        // Set before start so the ManagerServer knows where to save uploads; tearDown clears it.
        System.setProperty("stub.uploads", uploads.getPath());
        // Port 0 lets the ManagerServer take a free port, read back with getPort to build base.
        stub = ManagerServer.start(0, new File("stubs/server-data"));
        base = "http://127.0.0.1:" + stub.getPort();
    }

    @After
    public void tearDown() throws IOException {
        stub.stop();
        web.shutdown();
        System.clearProperty("stub.uploads");
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void heartbeatWaitsForCountThreeThenSendsASignedRequestWhoseReplyIsRefused() throws Exception {
        // The reply is queued before any request is made; its sdk_sum s is not a valid signature.
        web.enqueue(new MockResponse().setBody(q("{'status':1,'data':{'validCount':10,'timestamp':7,'sdk_sum':'s'}}")));
        set(manager, "managerApi", null);
        signedIn("http://127.0.0.1:" + web.getPort());
        YspXWalkView view = new YspXWalkView(app);
        EnterResourceClient client = new EnterResourceClient(view, "", null, null);
        client.onReceivedResponse(view, "http://h/runtimeEngineWithApp.html");
        // The first runtimeEngineWithApp response sends nothing; only the second one triggers the
        // heartbeat.
        assertEquals(0, web.getRequestCount());
        client.onReceivedResponse(view, "http://h/runtimeEngineWithApp.html");
        RecordedRequest request = web.takeRequest();
        assertEquals("/v2/heartbeat", request.getPath());
        // The form body is appended to a dummy URL as a query string so HttpUrl decodes each
        // field.
        HttpUrl form = HttpUrl.parse("http://h/?" + request.getBody().readUtf8());
        // Rebuilds the signed JSON from sdk, the timestamp the request actually sent, token and
        // deviceId, then checks sdk_sum against GURLUtils.getSDKSum of it.
        String signed = new JSONObject().put("sdk", "demo-0001").put("timestamp", Long.parseLong(form.queryParameter("timestamp")))
                .put("token", "tok").put("deviceId", "dev").toString();
        assertEquals("demo-0001 tok dev " + GURLUtils.getSDKSum(signed), form.queryParameter("companyId") + " "
                + form.queryParameter("deviceToken") + " " + form.queryParameter("uuid") + " " + form.queryParameter("sdk_sum"));
        // After the refused reply the counter reads 3, read by reflection and unboxed through
        // Integer.
        assertEquals(3, (int) (Integer) field(manager, "heartbeatCount"));
    }

    @Test
    public void updateCheckReplacesAppsCleansDroppedOnesAndKeepsKnownManifests() throws Exception {
        AppConfigInfo config = signedIn("http://127.0.0.1:" + web.getPort());
        // A stale adapter folder and database row for gone.zip, which the update must remove.
        File gone = new File(files, "web/xcloud2json/gone.zip");
        assertTrue(gone.mkdirs());
        insert("adapter_info", "a0", "gone.zip");
        // Two replies are queued in the order the update requests them: the incremental versions,
        // then the web-app list, whose third entry has a name but no scope.
        web.enqueue(new MockResponse().setBody(q("{'status':1,'data':{'incrementalVersions':{'applications':[{'appId':'a1',"
                + "'version':'1','downloadUrl':'http://h/alpha.zip'},{'appId':'a2','downloadUrl':'http://h/beta.zip'}],"
                + "'universalWebApps':[{'appId':'u1','version':'1','downloadUrl':'http://h/hello.zip'}]}}}")));
        web.enqueue(new MockResponse().setBody(q("{'status':1,'data':[{'scope':'alpha.zip'},{'scope':'beta.zip'},{'name':'x'}]}")));

        // On success update returns "ok " followed by the reply data.
        assertTrue(update().startsWith("ok {\"incrementalVersions\""));
        assertEquals("a1 u1", config.getSources().get(0).getAppId() + " " + config.getRules().get(0).getAppId());
        // One source is kept out of the two applications; a2 is the entry without a version.
        assertEquals(1, config.getSources().size());
        assertFalse(gone.exists());
        // adapter_info ends empty: the gone.zip row is dropped and no row is added for the new
        // apps.
        assertEquals("[]", rows("select appId from adapter_info"));
        // Of the three web-app entries, only alpha.zip is listed.
        assertEquals(1, manager.getWebApps().size());
        assertEquals("alpha.zip", manager.getWebApps().get(0).getScope());

        // A status 0 reply hands its message straight to the error callback.
        web.enqueue(new MockResponse().setBody(q("{'status':0,'message':'refused'}")));
        assertEquals("refused", update());
    }

    @Test
    public void runtimeAndAdapterAreDownloadedUnpackedRecordedAndReused() throws Exception {
        AppConfigInfo config = signedIn(base);
        config.setSources(Arrays.asList(new AdapterApp(base + "/adapters/alpha.zip", "a1", "v1")));
        // Runtime 2.3.1 is fetched from the ManagerServer, unpacked under engine/2.3.1 and
        // recorded with the server base as its row.
        assertEquals("2.3.1", YspFunUtils.downloadRT(app, "2.3.1").blockingFirst());
        File runtime = new File(files, "engine/2.3.1");
        assertTrue(new File(runtime, "package.json").exists());
        assertEquals("[2.3.1 " + base + "]", rows("select * from runtime_engine_info"));

        File mark = new File(runtime, "mark");
        // A marker placed after unpacking shows that prepare reuses the runtime folder instead of
        // unpacking it again.
        assertTrue(mark.createNewFile());
        SiteConfig site = new SiteConfig();
        site.setScope("alpha.zip");
        site.setRuntimeVersion("2.3.1");
        // prepare emits the same SiteConfig it was given, after fetching the alpha.zip adapter
        // named by the source set above.
        assertSame(site, new RuntimeLoader(app, site).prepare().blockingFirst());
        assertTrue(mark.exists());
        assertTrue(new File(files, "web/xcloud2json/alpha.zip/manifest.json").exists());
        // The adapter_info row holds the appId, package and version given to AdapterApp.
        assertEquals("[a1 alpha.zip v1]", rows("select * from adapter_info"));
    }

    @Test
    public void runtimeReply204IsAcceptedForCaretVersionsOnlyAndEscapesAreRefused() throws Exception {
        signedIn("http://127.0.0.1:" + web.getPort());
        web.enqueue(new MockResponse().setResponseCode(204));
        web.enqueue(new MockResponse().setResponseCode(204));
        // With two 204 replies queued, the caret version accepts the empty answer and emits
        // itself, while the exact 2.3.1 fails with the status in its message.
        assertEquals("^2.3.1", YspFunUtils.downloadRT(app, "^2.3.1").blockingFirst());
        assertEquals("运行时2.3.1请求出错，错误状态码:204", error(YspFunUtils.downloadRT(app, "2.3.1")));
        // The caret request sends only primaryVersion 2.+, encoded as %2B; the exact request also
        // adds specificVersion=2.3.1.
        assertEquals("companyId=demo-0001&source=mobile&primaryVersion=2.%2B", web.takeRequest().getBody().readUtf8());
        assertTrue(web.takeRequest().getBody().readUtf8().endsWith("&primaryVersion=2.%2B&specificVersion=2.3.1"));
        // A version containing .. is refused as an invalid path.
        assertEquals("运行时../x路径无效", error(YspFunUtils.downloadRT(app, "../x")));
    }

    @Test
    public void miniProgramIsDownloadedOnceReusedAtAnEqualVersionAndRefusedOtherwise() throws Exception {
        AppConfigInfo config = signedIn(base);
        config.setRules(Arrays.asList(new UniversalWebApp(base + "/uwa/hello.zip", "u1", "v1")));
        UniversalWebAppLoader loader = new UniversalWebAppLoader(app);
        String url = "enterplorer://universal.web.app/hello.zip";
        File dir = new File(files, "uwa/hello.zip");
        // The last segment of the custom-scheme URL names the package, which is unpacked to
        // uwa/hello.zip and returned as a file URL to its index.html.
        assertEquals("file://" + dir + "/index.html", loader.loadUniversalApp(url).blockingFirst());
        assertTrue(new File(dir, "index.html").exists());
        assertEquals("[u1 hello.zip v1]", rows("select appId, pkg_name, version from universal_web_app_info"));

        File mark = new File(dir, "mark");
        assertTrue(mark.createNewFile());
        // At the same version v1 the marker survives; after the rule moves to v2 the folder is
        // replaced and the marker is gone.
        loader.loadUniversalApp(url).blockingFirst();
        assertTrue(mark.exists());
        config.setRules(Arrays.asList(new UniversalWebApp(base + "/uwa/hello.zip", "u1", "v2")));
        loader.loadUniversalApp(url).blockingFirst();
        assertFalse(mark.exists());

        // An unknown package, an empty last segment and an empty rule list each give their own
        // resource-string error.
        assertEquals(app.getString(R.string.no_this_uwa_cfg), error(loader.loadUniversalApp("enterplorer://universal.web.app/b.zip")));
        assertEquals(app.getString(R.string.error_uwa_url), error(loader.loadUniversalApp("enterplorer://universal.web.app/")));
        config.setRules(new ArrayList<UniversalWebApp>());
        assertEquals(app.getString(R.string.no_uwa_download_cfg), error(loader.loadUniversalApp(url)));
    }

    @Test
    public void logsAreWrittenByLevelAndUploadedOnce() throws Exception {
        // External storage is marked mounted before LogManager.init sets up its log folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The company id is stored in the xCloud_config preferences under
        // authentication_company_id.
        app.getSharedPreferences("xCloud_config", Context.MODE_PRIVATE).edit()
                .putString("authentication_company_id", "demo-0001").commit();
        LogManager.getInstance().init(app);
        set(LogManager.getInstance(), "apiService", null);
        File dir = new File((String) field(LogManager.class, "logDirPath"));
        File dynamicLog = new File(dir, "dynamic.log");
        dynamicLog.delete();

        signedIn(base, "error");
        // At level error the match line is dropped; after switching to debug the next match is
        // written, so only matched-url appears.
        YspLogUtils.matchStart("skipped-url");
        signedIn(base, "debug");
        YspLogUtils.matchStart("matched-url");
        YspLogUtils.adapterLog(q("{'page':'p1'}"));
        YspLogUtils.d("daily line");
        ((ExecutorService) field(LogManager.class, "executor")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // Daily logs are named by today's date in yyyy-MM-dd form under the default locale.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertTrue(read(new File(dir, today + ".log")).contains("daily line"));
        String dynamic = read(dynamicLog);
        assertTrue(dynamic, dynamic.contains("\"action\":\"match\"") && dynamic.contains("matched-url"));
        assertTrue(dynamic, dynamic.contains("\"page\":\"p1\"") && !dynamic.contains("skipped-url"));

        // The first upload sends dynamic.log to the ManagerServer and deletes it locally, so the
        // second upload finds nothing to send; the uploaded copy equals what was written.
        assertEquals("ok", upload());
        assertFalse(dynamicLog.exists());
        assertEquals(dynamic, read(new File(uploads, "dynamic.log")));
        assertEquals("没有可上传日志", upload());
    }

    /** WebAppManager as a sign-in leaves it: company demo-0001, token tok, device dev, count 5, no apps. */
    private AppConfigInfo signedIn(String server, String... levels) {
        // The given levels become the config's log levels, and server is passed in both address
        // positions.
        AppConfigInfo config = new AppConfigInfo("demo-0001", "tok", "dev", server, Arrays.asList(levels), server);
        config.setEnabled(true);
        config.setSources(new ArrayList<AdapterApp>());
        config.setRules(new ArrayList<UniversalWebApp>());
        manager.initWithCache(config, 5, files.getPath(), null);
        return config;
    }

    /**
     * The callback has run by the time updateXCloudData returns because Rx is synchronous here;
     * otherwise result[0] would still be null.
     */
    private String update() {
        final String[] result = {null};
        YspFunUtils.updateXCloudData(app, "dev", "demo-0001", new DataJSCallback() {
            @Override
            public void success(String data) {
                result[0] = "ok " + data;
            }

            @Override
            public void error(String msg) {
                result[0] = msg;
            }
        });
        return result[0];
    }

    private String upload() {
        String[] result = {null};
        YspLogUtils.uploadLog("tester", "dynamic.log", into(result));
        return result[0];
    }

    private static String error(Flowable<?> flowable) {
        // test() subscribes without waiting; with synchronous Rx any error is already recorded.
        // Returns "no error" when the list is empty.
        List<Throwable> errors = flowable.test().errors();
        return errors.isEmpty() ? "no error" : errors.get(0).getMessage();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
