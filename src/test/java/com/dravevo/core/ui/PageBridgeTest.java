/*
 * Drives the JavascriptInterfaceModel bridge and the view client of a TabFragment shown in
 * HostActivity, using TabTestBase helpers such as open, bridge, tabs, web, scripts and idle. Each
 * test acts through the bridge or the fragment, then checks the scripts sent to the views, the tab
 * count, the host's events list, or private fields read with field. Posted work only shows up
 * after idle, so each asynchronous step is followed by idle before asserting.
 */
package com.dravevo.core.ui;

import static com.dravevo.core.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.dravevo.core.manager.LogManager;
import com.dravevo.core.model.AutoLoginModel;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.JavascriptInterfaceModel;
import com.dravevo.core.model.NamedItem;
import com.dravevo.core.model.RequestHeaderSSOModel;
import com.dravevo.core.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.selritor.net.GURLUtils;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;

/** Jobs 11 and 13: the page bridge, host interfaces and notices, and the page sign-in helpers. */
public class PageBridgeTest extends TabTestBase {

    @Test
    public void bridgeGivesTheModelAdapterInfoAndHostInterfacesReachTheKernel() throws Exception {
        Object hostApi = new Object();
        // The _ysp_appname parameter is stripped from the target URL, so the model's targetURL
        // keeps only x=1. The URL is also run through Uri.encode.
        TabFragment fragment = new TabFragment.Builder().setUrl("http://oa.test:8080/index?_ysp_appname=n&x=1")
                .setAppMenu("menu").setDebugMode(true).build();
        fragment.addJavascriptInterface(hostApi, "hostApi");
        host.show(fragment);

        JavascriptInterfaceModel bridge = bridge(fragment);
        assertEquals(new JSONObject().put("modelURL", "xcloud2json/oa/home").put("targetURL",
                Uri.encode("http://oa.test:8080/index?x=1")).put("hasAutoLogin", false).toString(), bridge.getModel());
        assertEquals(new JSONObject(OA).toString(), bridge.getAdapterInfo());
        assertEquals("menu", bridge.getMenu());
        assertTrue(bridge.isDebug());
        assertEquals("4.0.0", bridge.getEnterplorerVersions());
        // In debug mode, the loaded URL carries the isDebug marker followed by the model path.
        assertTrue(web(fragment).getUrl().contains("&isDebug=10oa/home&"));

        // The new tab's page matches no config, so the top tab's bridge returns empty strings for
        // the model and the adapter info.
        fragment.openNewWebViewLoadUrl("http://plain.test/");
        assertEquals("", bridge(fragment).getModel());
        assertEquals("", bridge(fragment).getAdapterInfo());
        // A host interface added before show is attached to every tab's view, including the one
        // opened later.
        for (TabItem tab : tabs(fragment)) {
            assertSame(hostApi, ((Map<?, ?>) field(tab.getWebView(), "javascriptInterfaces")).get("hostApi"));
        }

        fragment.loadJSApi("javascript:api()");
        // The javascript: prefix is dropped, and only the body is run.
        assertTrue(scripts(web(fragment)).contains("api()"));
        fragment.postNativeEvent(new NamedItem("orders-synced"));
        // Native events go to the first tab's view, wrapped in a call to
        // window._yspNativeEventHandler with the quoted name.
        assertTrue(scripts(tabs(fragment).get(0).getWebView()).contains("window._yspNativeEventHandler(\"orders-synced\")"));
        fragment.release();
        // This has no assertion: the test only requires that posting after release does not throw.
        fragment.postNativeEvent(new NamedItem("after-release"));
    }

    @Test
    public void autoLoginAnswersWithinItsTenMinuteWindow() {
        String url = "http://plain.test/login?_ysp_appid=1";
        host.autoLogin = new AutoLoginModel("//user", "//pass", "//submit", "bob", "pw");
        TabFragment fragment = open(url);
        JavascriptInterfaceModel bridge = bridge(fragment);
        assertEquals("//user", bridge.getUserElementXPath(url));
        assertEquals("//pass", bridge.getPassElementXPath(url));
        assertEquals("//submit", bridge.getSubmitElementXPath(url));
        assertTrue(bridge.canAutoLogin(url));
        assertEquals("bob", bridge.getUsername(url));
        // A URL other than the one the model was asked for gets an empty password.
        assertEquals("", bridge.getPassword("http://other.test/login"));
        assertEquals("pw", bridge.getPassword(url));
        // The password was handed out just now: no user name and no auto-login for ten minutes.
        assertEquals("", bridge.getUsername(url));
        assertFalse(bridge.canAutoLogin(url));

        // With always-auto-login, the window does not apply: the password and then the user name
        // are both returned again.
        JavascriptInterfaceModel always = bridge(host.show(new TabFragment.Builder().setUrl(url).setAlwaysAutoLogin(true).build()));
        assertEquals("pw", always.getPassword(url));
        assertEquals("bob", always.getUsername(url));

        host.autoLogin = null;
        // Without a host model, the XPath getter returns the text "null", while the password and
        // user name getters return empty strings.
        assertEquals("null", bridge.getUserElementXPath(url));
        assertEquals("", always.getPassword(url));
        assertEquals("", always.getUsername(url));
    }

    @Test
    public void openWindowAndMatchedLinksOpenTabsAndCloseWindowClosesOne() {
        TabFragment fragment = open("http://plain.test/");
        bridge(fragment).openWindow("http://oa.test:8080/x");
        assertEquals(2, tabs(fragment).size());
        // A matched URL opens a new tab whose top view counts as an adapter view.
        assertTrue(fragment.isTopWebViewAdapter());

        bridge(fragment).openWindow("http://plain.test/y");
        assertEquals(3, tabs(fragment).size());
        // An unmatched URL asks the host first. Because the host answered false, the tab still
        // opened, and the count went from 2 to 3.
        assertTrue(host.events.contains("noMatcher http://plain.test/y"));
        host.handlesNoMatcher = true;
        bridge(fragment).openWindow("http://plain.test/z");
        // Now the host handles it, so no tab opens and the count stays at 3.
        assertEquals(3, tabs(fragment).size());
        bridge(fragment).openWindow("http://plain.test/z?_ysp_forcepc=1");
        // With _ysp_forcepc=1, a tab opens even though the host handles unmatched URLs.
        assertEquals(4, tabs(fragment).size());

        // A link on an unmatched page: a matched URL opens in a new tab, another one loads in place.
        XWalkView view = tabs(fragment).get(0).getWebView();
        // true means the client took over the link, and the tab count rises from 4 to 5.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "http://pc.test/link"));
        assertEquals(5, tabs(fragment).size());
        assertTrue(fragment.isTopWebViewAdapter());
        assertFalse(client(view).shouldOverrideUrlLoading(view, "http://plain.test/link"));
        assertEquals("http://plain.test/link", view.getUrl());

        bridge(fragment).closeWindow();
        // The close is posted, so the count only drops from 5 to 4 after idle.
        idle();
        assertEquals(4, tabs(fragment).size());
    }

    @Test
    public void refreshScopesAndMessagesBetweenTheViews() {
        TabFragment fragment = open("http://oa.test:8080/index");
        JavascriptInterfaceModel bridge = bridge(fragment);
        XWalkView view = web(fragment);
        int loads = Collections.frequency(host.events, "progress 100");
        bridge.refresh("back");
        idle();
        // Each "back" refresh adds two finished loads, counted as "progress 100" events.
        assertEquals(loads + 2, Collections.frequency(host.events, "progress 100"));
        bridge.refresh("face");
        idle();
        // A "face" refresh adds no finished load.
        assertEquals(loads + 2, Collections.frequency(host.events, "progress 100"));
        fragment.refresh();
        // fragment.refresh sends the refresh notice script and adds two more finished loads.
        assertTrue(scripts(view).contains("yspApp.notice('refresh');"));
        assertEquals(loads + 4, Collections.frequency(host.events, "progress 100"));

        bridge.postMessage("1", "a \"b\"");
        idle();
        // Before any page-ready call, the message waits in pendingXWalkMessages.
        assertEquals(1, ((List<?>) field(bridge, "pendingXWalkMessages")).size());
        bridge.refresh("all");
        idle();
        // refresh("all") empties the queue of waiting messages.
        assertEquals(0, ((List<?>) field(bridge, "pendingXWalkMessages")).size());
        bridge.postMessage("1", "a \"b\"\\");
        bridge.pageReadyForWebView("0");
        idle();
        // The message text has its quotes and backslash escaped with backslashes, and the whole
        // call is then percent-encoded.
        assertTrue(scripts(view).contains(" yspUser.onMessage(%220%22, %22a%20%5C%22b%5C%22%5C%5C%22)"));
        bridge.postMessage("1", "c");
        idle();
        // Once the page has signalled ready, a new message is sent at once rather than queued.
        assertTrue(scripts(view).contains(" yspUser.onMessage(%221%22, %22c%22)"));
        // Channel 0 goes to the second view, which one-view tabs never have: the message waits.
        bridge.postMessage("0", "d");
        idle();
        assertEquals(1, ((List<?>) field(bridge, "pendingWebViewMessages")).size());
    }

    @Test
    public void saveLogWritesOnlyTheConfiguredLevels() throws Exception {
        // Log writes need external storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File((String) field(LogManager.class, "logDirPath"), "dynamic.log");
        log.delete();
        JavascriptInterfaceModel bridge = bridge(open("http://plain.test/"));
        // Only the error entry should reach the file. The info entry and the entry with no level
        // must not be written.
        bridge.saveLog("{\"level\":\"info\",\"m\":\"i\"}");
        bridge.saveLog("{\"m\":\"default\"}");
        bridge.saveLog("{\"level\":\"error\",\"m\":\"e\"}");
        ((ExecutorService) field(LogManager.class, "executor")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        String text = FileUtils.readFile(log.getPath());
        assertTrue(text, text.contains("\"m\":\"e\""));
        assertFalse(text.contains("\"m\":\"i\"") || text.contains("default"));
    }

    @Test
    public void networkChangesReachMatchedPages() {
        TabFragment fragment = open("http://oa.test:8080/index");
        // The same list object is read again after each broadcast, so it collects every notice
        // script.
        List<String> scripts = scripts(web(fragment));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        idle();
        // The first connectivity broadcast after the page opens sends no notice.
        assertEquals(0, scripts.size());
        app.sendBroadcast(change);
        idle();
        assertTrue(scripts.contains("yspApp.notice('netConnected',{netType:'TYPE_WIFI'})"));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        idle();
        // Each connected network sends netConnected with the name of its type, here TYPE_WIFI then
        // TYPE_MOBILE.
        assertTrue(scripts.contains("yspApp.notice('netConnected',{netType:'TYPE_MOBILE'})"));
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        idle();
        // No active network sends netDisconnected.
        assertTrue(scripts.contains("yspApp.notice('netDisconnected')"));
    }

    @Test
    public void httpAuthTokensHeadersAndCookiesSignThePageIn() {
        ArrayList<HttpAuthModel> auths = new ArrayList<>();
        auths.add(new HttpAuthModel("auth.test", "u", "p"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-T", "1");
        ArrayList<RequestHeaderSSOModel> sso = new ArrayList<>();
        sso.add(new RequestHeaderSSOModel("sso.a.test", headers));
        TabFragment fragment = open(new TabFragment.Builder().setUrl("http://plain.test/")
                .setHttpAuthorizations(auths).setRequestHeaderSSO(sso));
        // SSO headers are stored as JSON keyed by host with dots turned into dashes, so sso.a.test
        // becomes sso-a-test.
        assertEquals("{\"sso-a-test\":{\"X-T\":\"1\"}}", field(GURLUtils.class, "sHeaders"));

        // On a first attempt, a known host gets the stored user name and password.
        XWalkHttpAuthHandler first = authenticate(fragment, true, "auth.test");
        assertEquals("u", field(first, "username"));
        assertEquals("p", field(first, "password"));
        // A retry asks the host, which records "auth auth.test". Because the host answers false,
        // the handler is cancelled and no user name is set.
        XWalkHttpAuthHandler retry = authenticate(fragment, false, "auth.test");
        assertNull(field(retry, "username"));
        assertTrue(host.events.contains("auth auth.test"));
        assertTrue((Boolean) field(retry, "cancelled"));
        // An unknown host is cancelled even on a first attempt.
        assertTrue((Boolean) field(authenticate(fragment, true, "other.test"), "cancelled"));

        // New data for a known host replaces its entry, so the list still holds one model.
        fragment.notifyHttpAuthDataChanged("auth.test", "u2", "p2");
        assertEquals("u2", field(authenticate(fragment, true, "auth.test"), "username"));
        assertEquals(1, ((List<?>) field(fragment, "mHttpAuthModels")).size());
    }

    /**
     * Builds a handler with the given first-attempt flag, passes it to the top view's client, and
     * returns it so the test can read its private fields.
     */
    private XWalkHttpAuthHandler authenticate(TabFragment fragment, boolean firstAttempt, String authHost) {
        XWalkHttpAuthHandler handler = new XWalkHttpAuthHandler(firstAttempt);
        client(web(fragment)).onReceivedHttpAuthRequest(web(fragment), handler, authHost, "realm");
        return handler;
    }
}
