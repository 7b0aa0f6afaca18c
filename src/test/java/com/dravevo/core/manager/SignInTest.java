/*
 * Covers SDK setup and sign-in. This includes reading config.metadata from assets, splitting a
 * manager proxy, refusing an empty config and the authRequest message for each failed reply. It
 * also covers the licence check that refuses sign-in on the manager and the legacy path, and what
 * LoginResponseHandler stores and unpacks for manager codes 1 and 0. Replies come from a
 * MockWebServer or from a ManagerServer serving stubs/server-data. setUp sets the Android ID,
 * clears the database helper and authSuccess, and resets the manager client, so each test signs in
 * from scratch. The static helpers at the end are also used by ServerJobsTest.
 */
package com.dravevo.core.manager;

import static com.dravevo.core.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.dravevo.core.R;
import com.dravevo.core.TestSupport;
import com.dravevo.core.common.Callback;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.common.database.DatabaseManager;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.net.EnterClient;
import com.dravevo.stub.ManagerServer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subscribers.TestSubscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.selritor.net.GURLUtils;

/** Jobs 1 and 2: SDK setup, sign-in refused by the licence check on both paths, and what a sign-in does behind it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The message authRequest reports when the licence check fails, expected on both sign-in
     * paths.
     */
    static final String REFUSED = "sdkSum check failed：check failed";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final XCloudSDKManager sdk = XCloudSDKManager.getInstance();
    private final MockWebServer web = new MockWebServer();
    private ManagerServer stub;
    private String base;

    @Before
    public void setUp() throws Exception {
        TestSupport.synchronousRx();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The device has no IMEI and no serial number ("unknown"); its Android ID identifies it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        set(DatabaseManager.getInstance(), "helper", null);
        set(sdk, "authSuccess", false);
        EnterClient.getInstances().initManagerClient("", "", 0);
        stub = ManagerServer.start(0, new File("stubs/server-data"));
        base = "http://127.0.0.1:" + stub.getPort();
    }

    @After
    public void tearDown() throws IOException {
        stub.stop();
        web.shutdown();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void setupReadsConfigMetadataSplitsTheProxyAndRefusesAnEmptyConfig() throws Exception {
        // init(app) reads the app's own config.metadata: company demo and a manager address with
        // no proxy, so the client gets none.
        sdk.init(app);
        assertEquals("demo http://127.0.0.1:8790", field(sdk, "mCompanyName") + " " + field(sdk, "mManagerAddress"));
        assertTrue((Boolean) field(sdk, "isConfigSuccess"));
        assertNull(EnterClient.getInstances().getManagerClient().proxy());

        sdk.init(withConfig("{'companyName':'c','managerServer':'http://m','managerProxy':'http://10.1.2.3:3128/'}"));
        InetSocketAddress proxy = (InetSocketAddress) EnterClient.getInstances().getManagerClient().proxy().address();
        assertEquals("10.1.2.3:3128", proxy.getHostString() + ":" + proxy.getPort());

        // a fresh process: nothing configured before the empty config.metadata
        set(sdk, "mCompanyName", "");
        set(sdk, "mManagerAddress", "");
        Context empty = withConfig("");
        // An empty config.metadata, and then configServer with an empty address, each leave
        // authRequest refusing with check_sdk_config.
        sdk.init(empty);
        assertEquals(app.getString(R.string.check_sdk_config), auth(empty));
        sdk.configServer(app, "", "demo");
        assertEquals(app.getString(R.string.check_sdk_config), auth(app));
    }

    @Test
    public void signInAtTheManagerServerIsRefusedByTheLicenceCheck() {
        set(sdk, "sharedPreferences", null); // a host that calls configServer without init
        // configServer alone, aimed at the ManagerServer, still stores company id demo-0001 and a
        // secret key containing it before the licence check refuses.
        sdk.configServer(app, base, "demo");
        WebAppManager.getInstance().initWithCache(null, 0, "", null);
        assertEquals(REFUSED, auth(app));
        assertEquals("demo-0001", prefs().getString(XCloudSDKManager.AUTH_COMPANY_ID, ""));
        assertTrue(prefs().getString("sp_enterplorer_secret_key", "").contains("demo-0001"));
        // The refused sign-in leaves the manager's config null, as the reset just above left it.
        assertNull(WebAppManager.getInstance().getSdkConfig());
    }

    @Test
    public void signInFailuresGiveTheirMessagesAndTheLegacyPathIsRefusedToo() throws Exception {
        sdk.init(app);
        sdk.configServer(app, "http://127.0.0.1:" + web.getPort(), "demo");
        String company = "{'status':1,'data':{'companyId':'c1'}}";
        // Two replies: the company lookup, then the login. The lookup body is cid=demo.
        assertEquals("denied", auth(company, "{'status':0,'message':'denied'}"));
        assertEquals("cid=demo", web.takeRequest().getBody().readUtf8());
        HttpUrl login = HttpUrl.parse("http://h/?" + web.takeRequest().getBody().readUtf8());
        // The login's sdk_sum must equal GURLUtils.getSDKSum of sdk c1, deviceId android-7 and the
        // timestamp actually sent.
        String signed = new JSONObject().put("sdk", "c1").put("deviceId", "android-7")
                .put("timestamp", Long.parseLong(login.queryParameter("timestamp"))).toString();
        assertEquals("c1 " + GURLUtils.getSDKSum(signed), login.queryParameter("companyId") + " " + login.queryParameter("sdk_sum"));

        String noMessage = app.getString(R.string.no_error_msg_interface);
        // A status 0 message is passed through unchanged. Status 2, or status 1 without data,
        // gives no_error_msg_interface. After a good lookup, a login with no data, with data but
        // no company, or with empty data each gives its own message.
        assertEquals("no company", auth("{'status':0,'message':'no company'}"));
        assertEquals(noMessage, auth("{'status':2}"));
        assertEquals(noMessage, auth("{'status':1}"));
        assertEquals(app.getString(R.string.login_interface_no_data), auth(company, "{'status':1}"));
        assertEquals("company字段为null", auth(company, "{'status':1,'data':{'managerCode':1}}"));
        assertEquals("接口缺少必要字段company", auth(company, "{'status':1,'data':{}}"));

        // managerCode < 1 with the licence fields: AdapterSyncManager refuses and leaves WebAppManager alone
        WebAppManager.getInstance().initWithCache(null, 0, "", null);
        // managerCode 0 with the licence fields present goes down the legacy path and still ends
        // in REFUSED.
        assertEquals(REFUSED, auth(company, "{'status':1,'data':{'managerCode':0,'company':{'companyId':'c1'},"
                + "'deviceToken':'t','validCount':10,'timestamp':1,'sdk_sum':'s','uuid':'u'}}"));
        assertNull(WebAppManager.getInstance().getSdkConfig());

        // generateError joins the messages of a CompositeException's causes with a newline; an
        // IOException with no message shows its class name.
        assertEquals("a\njava.io.IOException",
                sdk.generateError(new CompositeException(new XCloudException("a"), new IOException())));
    }

    @Test
    public void managerModeStoresAppsCleansDroppedOnesAndKeepsKnownManifests() throws Exception {
        prefs().edit().putInt("manager_version", 1).commit();
        // Old adapter and uwa folders and rows that the new reply no longer lists, plus alpha.zip,
        // which it does list.
        File oldAdapter = mkdirs("web/xcloud2json/old.zip");
        File oldUwa = mkdirs("uwa/old.zip");
        File alpha = mkdirs("web/xcloud2json/alpha.zip");
        insert("adapter_info", "a0", "old.zip");
        insert("adapter_info", "a1", "alpha.zip");
        insert("universal_web_app_info", "u0", "old.zip");

        // Manager code 1 with two applications and one universal app; a2 has no version.
        assertEquals("ok", login(1, "", "'datajsApps':{'incrementalVersions':{'applications':[" + app("a1", "adapters/alpha")
                + ",{'appId':'a2','downloadUrl':'B/adapters/beta.zip'}],'universalWebApps':[" + app("u1", "uwa/hello") + "]}}"));
        AppConfigInfo config = WebAppManager.getInstance().getSdkConfig();
        assertEquals(1, config.getSources().size());
        assertEquals("a1 u1", config.getSources().get(0).getAppId() + " " + config.getRules().get(0).getAppId());
        // Only a1 stays in adapter_info, and universal_web_app_info ends empty: the u0 row is
        // dropped and none is added for u1.
        assertEquals("[a1]", rows("select appId from adapter_info"));
        assertEquals("[]", rows("select appId from universal_web_app_info"));
        assertFalse(oldAdapter.exists() || oldUwa.exists());
        assertTrue(alpha.exists());
        assertEquals(1, WebAppManager.getInstance().getWebApps().size());
        assertEquals("alpha.zip", WebAppManager.getInstance().getWebApps().get(0).getScope());
    }

    @Test
    public void legacySyncUnpacksHomepageRuntimeAndAdaptersSkipsStoredVersionsAndRefusesEscapes() throws Exception {
        // Legacy code 0 unpacks the homepage zip into web/home, and beta.zip's manifest exists
        // afterwards.
        assertEquals("ok", login(0, "", "'homepage':'B/home.zip'"));
        assertTrue(new File(files, "web/home").isDirectory());
        assertTrue(new File(files, "web/xcloud2json/beta.zip/manifest.json").exists());
        File homeMark = new File(files, "web/home/mark");
        assertTrue(homeMark.createNewFile());
        // The marker in web/home survives a second identical login, so the unpacked homepage is
        // not unpacked again.
        assertEquals("ok", login(0, "", "'homepage':'B/home.zip'"));
        assertTrue(homeMark.exists());

        String runtime = ",'runtimes':[{'primaryVersion':'2.+','runtimeVersion':'2.3.1'}]";
        // The second adapter's path puts .. and an encoded slash before escape, and it must not be
        // written outside xcloud2json.
        String adapters = "'datajsApps':{'incrementalVersions':{'applications':[" + app("a1", "adapters/alpha") + ","
                + app("a9", "adapters/..%2Fescape") + "]}}";
        assertEquals("ok", login(0, runtime, adapters));
        // The runtime is stored under its primary version 2.+, and its row holds that version and
        // the base with a trailing slash.
        assertTrue(new File(files, "engine/2.+/package.json").exists());
        assertEquals("[2.+ " + base + "/]", rows("select * from runtime_engine_info"));
        File mark = new File(files, "web/xcloud2json/alpha.zip/mark");
        assertTrue(mark.createNewFile());
        assertFalse(new File(files, "web/escape.zip").exists());
        assertEquals(2, WebAppManager.getInstance().getWebApps().size());

        // Repeating the adapter login leaves alpha.zip's marker in place. A runtime whose primary
        // version contains .. fails with a save error.
        assertEquals("ok", login(0, "", adapters));
        assertTrue(mark.exists());
        assertEquals("运行时../x保存失败", login(0, runtime.replace("2.+", "../x"), ""));

        // A version with a dash is asked for as a specific build, and kept under its own name.
        stub.stop();
        File data = Files.createTempDirectory("data").toFile();
        Files.copy(new File("stubs/server-data/company.json").toPath(), new File(data, "company.json").toPath());
        assertTrue(new File(data, "runtimes/2.4.0-rc").mkdirs());
        Files.copy(new File("stubs/server-data/runtimes/2.3.1/package.json").toPath(), new File(data, "runtimes/2.4.0-rc/package.json").toPath());
        stub = ManagerServer.start(0, data);
        base = "http://127.0.0.1:" + stub.getPort();
        assertEquals("ok", login(0, runtime.replace("2.3.1", "2.4.0-rc"), ""));
        assertTrue(new File(files, "engine/2.4.0-rc/package.json").exists());
        assertTrue(rows("select * from runtime_engine_info").contains("2.4.0-rc " + base + "/"));
    }

    /** A login reply, with B/ standing for the stand-in's address, handed to LoginResponseHandler; "ok" or the error. */
    private String login(int managerCode, String company, String data) throws Exception {
        // B/ in managerServer and in the download URLs becomes the live ManagerServer address
        // before parsing. company adds fields inside company, and data adds fields beside it.
        String reply = "{'status':1,'data':{'managerCode':" + managerCode + ",'company':{'companyId':'demo-0001',"
                + "'managerServer':'B/','useManager':true" + company + "}" + (data.isEmpty() ? "" : "," + data) + "}}";
        TestSubscriber<JSONObject> result = new LoginResponseHandler(app, base,
                new JSONObject(q(reply).replace("B/", base + "/"))).start().test();
        // start().test() completes synchronously; the result is the first error's message, or
        // "ok".
        return result.errorCount() > 0 ? result.errors().get(0).getMessage() : "ok";
    }

    private static String app(String appId, String path) {
        // A versioned application entry whose download URL is B/ followed by path and .zip.
        return "{'appId':'" + appId + "','version':'1','downloadUrl':'B/" + path + ".zip'}";
    }

    /** Replies queued on the mock server, then authRequest. */
    private String auth(String... replies) {
        for (String reply : replies) {
            // Replies are queued in the order authRequest makes its requests.
            web.enqueue(new MockResponse().setBody(q(reply)));
        }
        set(sdk, "authSuccess", false);
        return auth(app);
    }

    private String auth(Context context) {
        String[] result = {null};
        sdk.authRequest(context, into(result));
        return result[0];
    }

    /** A context whose assets hold only config.metadata with the given text. */
    private Context withConfig(String metadata) throws Exception {
        // A unique name for each call so contexts made in one test never share an asset zip.
        File zip = new File(app.getCacheDir(), "assets" + System.nanoTime() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/config.metadata"));
            out.write(q(metadata).getBytes("UTF-8"));
        }
        // A new AssetManager is created reflectively and given only this zip through addAssetPath,
        // so config.metadata is its sole asset.
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("xCloud_config", Context.MODE_PRIVATE);
    }

    private File mkdirs(String path) {
        File dir = new File(files, path);
        assertTrue(dir.mkdirs());
        return dir;
    }

    // ---- shared with ServerJobsTest ----

    /** JSON written with single quotes. */
    static String q(String json) {
        // Every single quote becomes a double quote, including any inside a value.
        return json.replace('\'', '"');
    }

    /** A Callback that keeps "ok" or the error message in result[0]. */
    static Callback into(final String[] result) {
        return new Callback() {
            @Override
            public void success() {
                result[0] = "ok";
            }

            @Override
            public void error(String msg) {
                result[0] = msg;
            }
        };
    }

    static void set(Object target, String name, Object value) {
        try {
            // Looks only on the target's own class, not its superclasses; a missing field fails
            // the test as an AssertionError.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void insert(String table, String appId, String pkg) {
        ContentValues values = new ContentValues();
        values.put("appId", appId);
        // adapter_info stores the package under pac_name and the other tables under pkg_name. The
        // version is always 0.
        values.put(table.startsWith("adapter") ? "pac_name" : "pkg_name", pkg);
        values.put("version", "0");
        // Opened and closed through DatabaseManager on each call, so no handle stays open between
        // helper calls.
        DatabaseManager.getInstance().openDatabase(RuntimeEnvironment.getApplication()).insert(table, null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    /** The rows of a query, each as its columns joined by spaces. */
    static String rows(String sql) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(RuntimeEnvironment.getApplication());
        Cursor cursor = db.rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns are joined by single spaces and the rows print as a list, so the query for
            // appId, package and version gives [a1 alpha.zip v1].
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append(' ').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return rows.toString();
    }
}
