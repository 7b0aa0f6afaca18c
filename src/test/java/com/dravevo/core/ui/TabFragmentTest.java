/*
 * Tests TabFragment inside the Robolectric host activity. It checks how a URL turns into a tab's
 * load (engine URL, user agent, cookies and URL tokens), how the error and loading views react,
 * how tabs stack up and unwind through back and close, how text zoom, watermark and snapshots are
 * applied, and how file chooser and camera results reach the page. Each test opens a fragment
 * through open, then inspects the top TabItem's views, private fields of the kernel views read
 * with field(...), and the events list that HostActivity records. TabManager is a shared
 * singleton, so tearDown empties it after every test.
 */
package com.dravevo.core.ui;

import static com.dravevo.core.TestSupport.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.dravevo.core.R;
import com.dravevo.core.manager.TabManager;
import com.dravevo.core.model.CookieModel;
import com.dravevo.core.model.JavascriptInterfaceModel;
import com.dravevo.core.model.UrlTokenSSOModel;
import com.dravevo.core.model.WaterMarkConfig;
import com.dravevo.core.ui.client.FileChooserClient;
import com.dravevo.core.ui.client.ResourceInterceptClient;
import com.dravevo.core.ui.view.FaceWebView;
import com.dravevo.core.ui.view.WaterMarkView;
import com.dravevo.core.utils.SystemUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkView;

/** Jobs 9, 10, 14 and 15: opening pages, the tab stack, the tab's look, file chooser and camera. */
public class TabFragmentTest extends TabTestBase {

    /**
     * Reads a TextView's text under root. It fails with ClassCastException if the id names some
     * other kind of view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void matchedPageLoadsItsEngineUrlWithUserAgentAndCookies() {
        ArrayList<CookieModel> cookies = new ArrayList<>();
        // A cookie for the oa.test root; the cookie manager hands back only its "sid=7" part.
        cookies.add(new CookieModel("http://oa.test:8080/", "sid=7; path=/"));
        // _ysp_appid is removed from the targetURL passed to the engine page (only "index?x=1"
        // remains), but the address bar keeps the URL as given.
        String url = "http://oa.test:8080/index?_ysp_appid=1&x=1";
        TabFragment fragment = open(new TabFragment.Builder().setUrl(url).setCookies(cookies));

        XWalkView view = web(fragment);
        // The runtime mode parameter and the one after it are empty literals: "&isDebug=0" + "" + "0" + "" + "oa/home".
        assertEquals("http://oa.test:8080/engine/2.3.1/app.html?ua=Enterplorer-4.0.0,Android-" + Build.VERSION.RELEASE
                + "&isDebug=00oa/home&targetURL=" + Uri.encode("http://oa.test:8080/index?x=1") + "&hasAutoLogin=false", view.getUrl());
        // The user agent comes from OA's options.user_agent.
        assertEquals("UA/1", field(view, "userAgent"));
        assertEquals("sid=7", new XWalkCookieManager().getCookie("http://oa.test:8080/a"));
        assertTrue(fragment.isTopWebViewAdapter());
        assertEquals(url, fragment.getURLFromAddrBar());
        // HostActivity records progress reports as "progress N"; 100 means the load finished.
        assertTrue(host.events.contains("progress 100"));
        // The runtime's package.json mode is compared with an empty literal, so the two-view flow never runs.
        assertEquals(1, ((ViewGroup) view.getParent()).getChildCount());

        // pc.test matches PC, which sets no user_agent option. The new tab therefore gets the
        // desktop Chromium string with the Enterplorer-android suffix and also loads through the
        // engine page.
        fragment.openNewWebViewLoadUrl("http://pc.test/a");
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/45.0.2454.101 "
                + "Chrome/45.0.2454.101 Safari/537.36 Enterplorer-android/4.0.0", field(web(fragment), "userAgent"));
        assertTrue(web(fragment).getUrl().startsWith("http://pc.test/engine/2.3.1/app.html?"));
    }

    @Test
    public void unmatchedAndForcedPcPagesLoadPlainWithTheirHostsUrlToken() {
        // Each token belongs to a host name; oa.test's token is used for oa.test:8080 as well.
        ArrayList<UrlTokenSSOModel> tokens = new ArrayList<>();
        tokens.add(new UrlTokenSSOModel("plain.test", "tk=1"));
        tokens.add(new UrlTokenSSOModel("oa.test", "tk=2"));
        TabFragment fragment = open(new TabFragment.Builder().setUrl("http://plain.test/p").setUrlTokenSSO(tokens));
        // With no query string the token is added after "?"; when a query exists it is added after
        // "&".
        assertEquals("http://plain.test/p?tk=1", web(fragment).getUrl());
        assertFalse(fragment.isCurrentYspWebApp());

        fragment.openNewWebViewLoadUrl("http://plain.test/q?a=1");
        assertEquals("http://plain.test/q?a=1&tk=1", web(fragment).getUrl());
        fragment.openNewWebViewLoadUrl("http://other.test/");
        // A host without a token loads unchanged.
        assertEquals("http://other.test/", web(fragment).getUrl());
        fragment.openNewWebViewLoadUrl("http://oa.test:8080/i?_ysp_forcepc=1");
        // A forced-PC page still gets its host's token. Its client is the plain
        // ResourceInterceptClient, and the tab does not count as an adapter tab.
        assertEquals("http://oa.test:8080/i?_ysp_forcepc=1&tk=2", web(fragment).getUrl());
        assertTrue(client(web(fragment)) instanceof ResourceInterceptClient);
        assertFalse(fragment.isTopWebViewAdapter());
    }

    @Test
    public void failuresShowTheErrorViewWithWorkingButtonsAndTheLoadingViewShowsItsText() throws Exception {
        // none.zip has no config in WebAppManager, so the manifest error shows. The open-PC button
        // stays hidden because there is no web page behind an enterplorer URL.
        TabFragment fragment = open("enterplorer://none.zip/index.html");
        View first = fragment.getTopTabItem().getRootView();
        assertEquals(View.VISIBLE, first.findViewById(R.id.rv_page_load_error_container).getVisibility());
        assertEquals("接口未返回当前应用的manifest", text(first, R.id.tv_error_msg));
        assertEquals(View.GONE, first.findViewById(R.id.tv_open_pc_page).getVisibility());

        // gone.test matches GONE, whose package was never installed. This time the error offers
        // the open-PC button.
        fragment.openNewWebViewLoadUrl("http://gone.test/a");
        View second = fragment.getTopTabItem().getRootView();
        assertEquals("没有此适配包,请联系管理员...", text(second, R.id.tv_error_msg));
        assertEquals(View.VISIBLE, second.findViewById(R.id.tv_open_pc_page).getVisibility());
        // The PC button hides the error and loads the original URL plainly in the same tab.
        second.findViewById(R.id.tv_open_pc_page).performClick();
        assertEquals(View.INVISIBLE, second.findViewById(R.id.rv_page_load_error_container).getVisibility());
        assertEquals("http://gone.test/a", web(fragment).getUrl());

        fragment.openNewWebViewLoadUrl("http://gone.test/b");
        View third = fragment.getTopTabItem().getRootView();
        // gone.zip is installed between the failure and the reload, so reloading finds the package
        // and loads the engine page.
        install("gone.zip");
        third.findViewById(R.id.tv_reload_tab_item).performClick();
        assertEquals(View.INVISIBLE, third.findViewById(R.id.rv_page_load_error_container).getVisibility());
        assertTrue(web(fragment).getUrl().startsWith("http://gone.test/engine/2.3.1/app.html?"));
        // A fourth tab fails again and is closed with its own button. Three tabs remain, the third
        // shows again, and the host is told "backPre true" because tabs remain below it.
        fragment.openNewWebViewLoadUrl("enterplorer://none.zip/x");
        fragment.getTopTabItem().getRootView().findViewById(R.id.tv_close_tab_item).performClick();
        assertEquals(3, tabs(fragment).size());
        assertEquals(View.VISIBLE, third.getVisibility());
        assertTrue(host.events.contains("backPre true"));

        // The bridge's loading calls are posted to the main looper, so idle() runs them before the
        // view is checked.
        JavascriptInterfaceModel bridge = bridge(fragment);
        View loading = fragment.getTopTabItem().getRootView().findViewById(R.id.fl_adapter_loading);
        bridge.showLoading("wait");
        idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("wait", text(fragment.getTopTabItem().getRootView(), R.id.waiting_tv));
        bridge.hideLoading();
        idle();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // Once the host reports that it shows its own loading view, the tab's loading view stays
        // hidden.
        host.ownLoading = true;
        bridge.showLoading("host");
        idle();
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void tabsStackUpAndGoBackDownToTheHost() {
        TabFragment fragment = open("http://oa.test:8080/index");
        TabItem first = fragment.getTopTabItem();
        // openPCPage reads the page's target URL from the bridge, adds _ysp_forcepc=1, and pushes
        // it as a new tab that hides the first one.
        bridge(fragment).setTargetURL("http://oa.test:8080/index");
        fragment.openPCPage();
        assertEquals(View.INVISIBLE, first.getRootView().getVisibility());
        assertEquals("http://oa.test:8080/index?_ysp_forcepc=1", web(fragment).getUrl());

        // A second load inside the same tab gives onTabBack history to walk back through before it
        // pops the tab.
        web(fragment).loadUrl("http://oa.test:8080/next");
        fragment.onTabBack();
        assertEquals("http://oa.test:8080/index?_ysp_forcepc=1", web(fragment).getUrl());
        fragment.forward();
        assertEquals("http://oa.test:8080/next", web(fragment).getUrl());
        // The first back returns within the tab's history; the second closes the forced-PC tab.
        fragment.onTabBack();
        fragment.onTabBack();
        assertEquals(1, tabs(fragment).size());
        assertEquals(View.VISIBLE, first.getRootView().getVisibility());
        assertTrue(host.events.contains("backPre false"));

        // A matched tab asks its page first; no answer from the page and a runtime above 2.1.9 mean back.
        fragment.onTabBack();
        assertTrue(scripts(first.getWebView()).contains("yspApp.notice('back')"));
        assertTrue(host.events.contains("backTop"));

        // With no active network, a new tab is refused with a toast and the stack does not change.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fragment.openNewWebViewLoadUrl("http://plain.test/");
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(1, tabs(fragment).size());
    }

    @Test
    public void closingTheLastTabRemovesTheFragmentAndLoadAdapterActionKeepsTheFirst() {
        TabFragment fragment = open("http://plain.test/1");
        TabItem first = fragment.getTopTabItem();
        fragment.openNewWebViewLoadUrl("http://plain.test/2");
        fragment.openNewWebViewLoadUrl("http://plain.test/3");
        // loadAdapterAction closes every tab above the first one and passes the event string to
        // the first page's _yspNativeEventHandler.
        fragment.loadAdapterAction("evt");
        assertEquals(1, tabs(fragment).size());
        assertEquals(View.VISIBLE, first.getRootView().getVisibility());
        assertTrue(scripts(first.getWebView()).contains("window._yspNativeEventHandler(\"evt\")"));

        // The page closes its last tab. After the posted work runs, the fragment is gone from the
        // host and from TabManager, and the host gets "backTop".
        bridge(fragment).closeWindow();
        idle();
        assertFalse(fragment.isAdded());
        assertEquals(0, TabManager.getInstance().getSize());
        assertTrue(host.events.contains("backTop"));
    }

    @Test
    public void tabManagerCapsOpenTabsAndNamesTheNextIndex() {
        TabManager manager = TabManager.getInstance();
        // TabManager is a process-wide singleton, so it is emptied first.
        manager.removeAllViews();
        TabFragment[] fragments = new TabFragment[6];
        for (int i = 0; i < 6; i++) {
            fragments[i] = new TabFragment.Builder().build();
            manager.addView(fragments[i]);
        }
        // Six tabs are added but only five are kept: the oldest, fragments[0], is dropped, so
        // index 0 now holds fragments[1].
        assertEquals(5, manager.getSize());
        assertSame(fragments[1], manager.getFragment(0));
        // removeView returns the index to show next. Trace: remove 1 of 5 gives 1, because the
        // next tab slides in; remove 3, the last of 4, gives 2, the tab before it; remove 0 of 3
        // gives 0; remove 1, the last of 2, gives 0; remove 0 of 1 gives -1 because none remain.
        assertEquals(1, manager.removeView(1));
        assertEquals(2, manager.removeView(3));
        assertEquals(0, manager.removeView(0));
        assertEquals(0, manager.removeView(1));
        assertEquals(-1, manager.removeView(0));
    }

    @Test
    public void textZoomWatermarkSnapshotAndTitleMakeTheTabsLook() {
        // The device ID is appended to the watermark texts, "#FF0000" parses to Color.RED, and the
        // text size and alpha are passed through unchanged.
        WaterMarkConfig mark = new WaterMarkConfig.Builder().setWtmTexts(Arrays.asList("A")).setShowDeviceID(true)
                .setWtmColor("#FF0000").setWtmTextSize(30).setWtmTransparency(0.5f).build();
        TabFragment fragment = open(new TabFragment.Builder().setUrl("http://plain.test/").setTextZoom(120).setWaterMark(mark));
        WaterMarkView view = (WaterMarkView) fragment.getView().findViewById(R.id.water_mark_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("A", SystemUtils.getDevicesID(host)), field(view, "texts"));
        assertEquals(Color.RED, (int) field(view, "textColor"));
        assertEquals(30, (int) field(view, "textSize"));
        assertEquals(0.5f, (float) field(view, "textAlpha"), 0);
        // A fragment built without a watermark hides the watermark view.
        TabFragment plain = host.show(new TabFragment.Builder().setUrl("http://plain.test/").build());
        assertEquals(View.GONE, plain.getView().findViewById(R.id.water_mark_view).getVisibility());

        assertEquals(120, (int) field(web(fragment).getSettings(), "textZoom"));
        fragment.openNewWebViewLoadUrl("http://plain.test/2");
        // The new size reaches tabs already open and tabs opened later, so every tab reads 150.
        fragment.changeWebDefaultFontSize(150);
        fragment.openNewWebViewLoadUrl("http://plain.test/3");
        for (TabItem tab : tabs(fragment)) {
            assertEquals(150, (int) field(tab.getWebView().getSettings(), "textZoom"));
        }

        // The kernel reports a failed load: the failure view shows, and the snapshot is taken of it.
        client(web(fragment)).onReceivedLoadError(web(fragment), -2, "failed", "http://plain.test/3");
        idle();
        // true takes a snapshot of the top tab into a .jpg file; false returns the same file name.
        String name = fragment.getTabAvatarName(true);
        assertTrue(name.endsWith(".jpg") && new File(name).isFile());
        assertEquals(name, fragment.getTabAvatarName(false));
        View failure = fragment.getTopTabItem().getRootView().findViewById(R.id.rl_web_view_load_failure_refresh);
        // The refresh click hides the failure view. Both the title and the origin URL then read as
        // the third tab's URL.
        failure.performClick();
        assertEquals(View.INVISIBLE, failure.getVisibility());
        assertEquals("http://plain.test/3", fragment.getTopItemWebViewTitle());
        assertEquals("http://plain.test/3", fragment.getTopItemOriginUrl());
    }

    @Test
    public void chooserResultsAndPicturesReachTheTopTab() throws Exception {
        TabFragment fragment = open("http://plain.test/");
        final Object[] chosen = new Object[2];
        // openFileChooser starts an activity for a result, and receiveResult delivers the picked
        // URI to the callback.
        web(fragment).getWebChromeClient().openFileChooser(web(fragment), new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                chosen[0] = value;
            }
        }, "*/*", "");
        Uri file = Uri.parse("content://files/1");
        ShadowActivity activity = shadowOf(host);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0]);

        // 5174 belongs to the second (face) view, which the empty runtime mode never creates; one is put in its place.
        TabItem tab = fragment.getTopTabItem();
        // The face view is placed into TabItem's private field so that its chooser client is
        // reached through the tab.
        FaceWebView face = new FaceWebView(host);
        face.setFaceWebChromeClient(new FileChooserClient(tab));
        Field faceField = TabItem.class.getDeclaredField("faceWebView");
        faceField.setAccessible(true);
        faceField.set(tab, face);
        assertFalse(face.getSettings().getAllowUniversalAccessFromFileURLs());
        // true means the client keeps the callback and will answer it once the chooser returns.
        assertTrue(face.getFaceWebChromeClient().onShowFileChooser(face, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[1] = value;
            }
        }, null));
        // Several picks arrive as ClipData, and the callback receives them all in order.
        Intent many = new Intent();
        many.setClipData(new ClipData("f", new String[]{"*/*"}, new ClipData.Item(file)));
        many.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/2")));
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, many);
        assertEquals(Arrays.asList(file, Uri.parse("content://files/2")), Arrays.asList((Uri[]) chosen[1]));

        // The camera request asks for a 2×1 picture, so the 4×2 red shot below is scaled down.
        fragment.getPicture("{\"sourceType\":\"camera\",\"targetWidth\":2,\"targetHeight\":1}");
        Intent camera = activity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap shot = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        activity.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        // The last evaluated script carries the picture as console.log('<base64>'). substring(13,
        // length - 2) strips the 13-character prefix "console.log('" and the closing "')".
        String script = scripts(web(fragment)).get(scripts(web(fragment)).size() - 1);
        assertTrue(script.startsWith("console.log('"));
        byte[] pixels = Base64.decode(script.substring(13, script.length() - 2), Base64.DEFAULT);
        // Eight bytes are two ARGB_8888 pixels of four bytes each, so the page receives the raw
        // pixels of the scaled bitmap.
        ByteBuffer scaled = ByteBuffer.allocate(8);
        Bitmap.createScaledBitmap(shot, 2, 1, true).copyPixelsToBuffer(scaled);
        assertArrayEquals(scaled.array(), pixels);
    }
}
