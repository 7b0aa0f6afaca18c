/*
 * Tests EUEXCloudAdapter's entry points initSDK, loginSDK and showCloudAdapte, each called with a
 * String[] argument. The plug-in is built on an EBrowserView subclass that records each loadUrl
 * instead of loading it, so every callback is read back as a javascript: URL. callbacks() idles
 * the main looper first, because the tests expect the callbacks to be posted there. Login runs
 * against a local ManagerServer stub serving stubs/server-data, and showCloudAdapte is checked
 * through the activity it starts.
 */
package org.sytavik.wbpalmstar.plugin.uexCloudAdapte;

import static com.dravevo.core.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dravevo.core.R;
import com.dravevo.core.TestSupport;
import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.ui.TabFragment;
import com.dravevo.stub.ManagerServer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.engine.EBrowserView;

/** Job 18: the plug-in called as the AppCan engine calls it; its callbacks read from the browser view. */
@RunWith(RobolectricTestRunner.class)
public class EUEXCloudAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every URL given to the browser view, in call order.
     */
    private final List<String> loaded = new ArrayList<>();
    private EUEXCloudAdapter plugin;

    @Before
    public void setUp() {
        TestSupport.synchronousRx();
        plugin = new EUEXCloudAdapter(app, new EBrowserView(app) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        });
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** The script the engine's browser view was given for the callback, run on the main looper. */
    private static String js(String name, String data) {
        // The data is placed inside single quotes in the script, so any quote inside it must
        // arrive already escaped.
        return "javascript:if(uexCloudAdapte." + name + "){uexCloudAdapte." + name + "('" + data + "');}";
    }

    private List<String> callbacks() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    @Test
    public void initSdkConfiguresTheSdkFromItsJsonAndAnswersZeroForOtherText() {
        XCloudSDKManager sdk = XCloudSDKManager.getInstance();
        // managerProxy is "host:port", and its port becomes the manager client's proxy port, 3128.
        plugin.initSDK(new String[]{"{\"companyName\":\"acme\",\"managerServer\":\"http://127.0.0.1:9\","
                + "\"managerProxy\":\"127.0.0.1:3128\"}"});
        assertEquals("acme", field(sdk, "mCompanyName"));
        assertEquals("http://127.0.0.1:9", field(sdk, "mManagerAddress"));
        assertEquals(3128, ((InetSocketAddress) EnterClient.getInstances().getManagerClient().proxy().address()).getPort());

        // An empty object resets the company name and manager address to their defaults and
        // removes the proxy.
        plugin.initSDK(new String[]{"{}"});
        assertEquals("sdk.dravevo.info1", field(sdk, "mCompanyName"));
        assertEquals("http://sdk.dravevo.info", field(sdk, "mManagerAddress"));
        assertNull(EnterClient.getInstances().getManagerClient().proxy());

        // Text that is not JSON leaves the settings unchanged, and a proxy without a port is
        // refused. The four calls therefore answer ok, ok, refused, refused.
        plugin.initSDK(new String[]{"not json"});
        assertEquals("http://sdk.dravevo.info", field(sdk, "mManagerAddress"));
        plugin.initSDK(new String[]{"{\"managerProxy\":\"proxy.test\"}"});
        String ok = js("cbInitSDK", "{\"isSuccess\":1}");
        String refused = js("cbInitSDK", "{\"isSuccess\":0}");
        assertEquals(List.of(ok, ok, refused, refused), callbacks());
    }

    /** The refused licence, then a server message that must be quoted for JSON and for the page's script. */
    @Test
    public void loginSdkAnswersWithTheSignInsMessageQuoted() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        // Port 0 lets the stub pick a free port.
        ManagerServer server = ManagerServer.start(0, new File("stubs/server-data"));
        try {
            // "demo" fails the licence check, and "o'neil/x" is an unknown company. In the second
            // message "/" becomes \/ for JSON, then the backslash is doubled and the apostrophe
            // escaped for the script string, giving o\'neil\\/x.
            for (String company : new String[]{"demo", "o'neil/x"}) {
                plugin.initSDK(new String[]{"{\"companyName\":\"" + company + "\",\"managerServer\":\"http://127.0.0.1:"
                        + server.getPort() + "\"}"});
                plugin.loginSDK(new String[0]);
            }
        } finally {
            server.stop();
        }
        String ok = js("cbInitSDK", "{\"isSuccess\":1}");
        assertEquals(List.of(ok, js("cbLoginSDK", "{\"isSuccess\":0,\"msg\":\"sdkSum check failed：check failed\"}"),
                ok, js("cbLoginSDK", "{\"isSuccess\":0,\"msg\":\"no company named o\\'neil\\\\/x\"}")), callbacks());
    }

    @Test
    public void showCloudAdapteOpensTheTabAndReportsEachCloseOnce() {
        // Without arguments only a toast is shown and no activity is started.
        plugin.showCloudAdapte(new String[0]);
        assertEquals("检查参数", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        String path = "http://127.0.0.1:9/index.html";
        // navColor "#FF0000" colours the bar Color.RED, and navTitle sets the title text.
        ActivityController<ShowAdapterActivity> first = open("{\"path\":\"" + path + "\",\"navTitle\":\"OA\",\"navColor\":\"#FF0000\"}",
                Color.RED, path);
        assertEquals("OA", ((TextView) first.get().findViewById(R.id.tv_title)).getText().toString());
        close(first);
        assertEquals(List.of(js("cbCloudAdapteClosed", "{\"isSuccess\":0}")), callbacks());

        // With no navColor the bar keeps the default "#32527B". Each close adds exactly one
        // callback.
        close(open("{\"path\":\"" + path + "\"}", Color.parseColor("#32527B"), path));
        assertEquals(2, callbacks().size());

        // A colour parseColor refuses keeps the default; turning the device recreates the page without closing it.
        ActivityController<ShowAdapterActivity> turned = open("{\"path\":\"" + path + "\",\"navColor\":\"#F00\"}", Color.parseColor("#32527B"), path);
        // A recreate keeps the count at 2; only the close that follows adds the third callback.
        turned.recreate();
        assertEquals(2, callbacks().size());
        close(turned);
        assertEquals(3, callbacks().size());
    }

    /** Opens the activity the plug-in asked for and checks its bar colour, tab and loading dialog. */
    private ActivityController<ShowAdapterActivity> open(String json, int color, String path) {
        plugin.showCloudAdapte(new String[]{json});
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<ShowAdapterActivity> controller =
                Robolectric.buildActivity(ShowAdapterActivity.class, intent).setup();
        ShowAdapterActivity activity = controller.get();
        // The bar's background must be a ColorDrawable for its colour to be read.
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.title_bar).getBackground()).getColor());
        TabFragment tab = (TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_browser_tab);
        assertEquals(path, tab.getTopItemOriginUrl());
        // The loading dialog is not showing once the activity has been set up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    /** The back control of the title bar, then the activity's end. */
    private void close(ActivityController<ShowAdapterActivity> controller) {
        // onClickEvent(null) acts as the title bar's back control. The activity is then driven
        // through pause, stop and destroy, since finish alone does not end it here.
        controller.get().onClickEvent(null);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
