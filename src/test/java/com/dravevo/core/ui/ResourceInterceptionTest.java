/*
 * Tests what a tab's resource clients answer when the web kernel asks to load a URL: a served
 * body, an empty asset, or null so that the kernel fetches the URL itself. Files are written under
 * the app's files folder through write, a tab is opened in the host activity, and serve hands one
 * URL to the top view's resource client and reads back its answer. The second test drives
 * ResourceWebViewClient directly with a plain WebView. The third points a developer app at a
 * MockWebServer and reads its requests back in order. Every test starts from the signed-in state
 * that TabTestBase builds before each test.
 */
package com.dravevo.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dravevo.core.manager.WebAppManager;
import com.dravevo.core.model.DeveloperAppEntry;
import com.dravevo.core.model.DeveloperAppModel;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.ui.client.ResourceWebViewClient;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.xwalk.core.XWalkView;

/** Job 12: what the tabs' resource clients answer in place of the network. */
public class ResourceInterceptionTest extends TabTestBase {
    /**
     * Expected opening of every served ysp_head_init.js that is built from a config. The adapter's
     * resource_inject bodies follow it, so oa.zip's head script is INIT_JS + "INJ;".
     */
    static final String INIT_JS = "/* Head script injected into adapted pages; the adapter's injected resources are appended after it. */\n";

    @Test
    public void enterplorerPagesAndTheHeadScriptComeFromTheFilesFolder() throws Exception {
        // oa.zip's folder holds the page and inj.js, which OA lists under resource_inject.
        // secret.txt sits outside that folder so that a path which climbs out of it can be tried.
        write("web/oa.zip/index.html", "page");
        write("web/oa.zip/inj.js", "INJ;");
        write("secret.txt", "secret");
        XWalkView view = web(open("enterplorer://oa.zip/index.html"));
        // The folder between "web" and the scope is an empty literal: files/web/<scope>/, not web/xcloud2json/<scope>/.
        assertEquals("page", serve(view, "enterplorer://oa.zip/index.html"));
        // A path that leaves the folder is refused; then endsWith("") (an empty literal) answers it with the empty asset.
        assertEquals("", serve(view, "enterplorer://oa.zip/../../secret.txt"));
        // On this enterplorer tab the head script is answered for any host and is built from
        // oa.zip's config: INIT_JS followed by the body of inj.js.
        assertEquals(INIT_JS + "INJ;", serve(view, "http://any.test/ysp_head_init.js"));
        assertEquals("", serve(view, "http://any.test/a.png"));

        // Runtime 2.3.1's folder gets _init.js and a.js. On a page matched by OA's adapter_urls,
        // the head script is _init.js alone ("RT;"), with no INIT_JS and no injected resources.
        write("engine/2.3.1/_init.js", "RT;");
        write("engine/2.3.1/a.js", "A");
        XWalkView matched = web(open("http://oa.test:8080/index"));
        assertEquals("RT;", serve(matched, "http://oa.test:8080/ysp_head_init.js"));
        // endsWith("") answers every other path with the empty asset before the engine, adapter and exclusion rules.
        assertEquals("", serve(matched, "http://oa.test:8080/engine/2.3.1/a.js"));

        // The same matched URL with _ysp_forcepc=1 opens as a plain page.
        XWalkView forcedPc = web(open("http://oa.test:8080/index?_ysp_forcepc=1"));
        // On the forced-PC tab the head script is answered empty, and other files get null, so the
        // kernel fetches them from the network.
        assertEquals("", serve(forcedPc, "http://oa.test:8080/ysp_head_init.js"));
        assertNull(serve(forcedPc, "http://oa.test:8080/a.js"));
    }

    @Test
    public void theSecondViewsClientServesAdapterAndEngineFilesAndExcludedTypesEmpty() throws Exception {
        write("web/oa.zip/page.html", "PAGE");
        write("engine/2.3.1/a.js", "A");
        write("secret.txt", "secret");
        // The entry pairs the adapter URL with WebAppManager's first web app, which is OA because
        // OA comes first in the array that TabTestBase loads.
        ResourceWebViewClient client = new ResourceWebViewClient(
                new DeveloperAppEntry("adapter://oa/home", WebAppManager.getInstance().getWebApps().get(0)));
        WebView view = new WebView(host);
        assertEquals("PAGE", body(client.shouldInterceptRequest(view, "http://oa.test:8080/page?x=1")));
        // Paths under /engine/2.3.1/ are served from the runtime folder. A path that climbs out of
        // that folder with "../" gets null.
        assertEquals("A", body(client.shouldInterceptRequest(view, "http://oa.test:8080/engine/2.3.1/a.js")));
        assertNull(client.shouldInterceptRequest(view, "http://oa.test:8080/engine/2.3.1/../../secret.txt"));
        // "woff" counts as the font type listed in resource_intercept, so it is answered empty.
        // keep.woff matches the ignore pattern ".*keep.*" and gets null instead.
        assertEquals("", body(client.shouldInterceptRequest(view, "http://oa.test:8080/f.woff")));
        assertNull(client.shouldInterceptRequest(view, "http://oa.test:8080/keep.woff"));
    }

    @Test
    public void aDeveloperAppsFilesAreFetchedFromItsServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // Answers manifest.json with the developer app's config and answers every other path with
        // "served " + path, so each assertion shows which path was requested.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().endsWith("manifest.json")
                        ? json("{'scope':'dev','runtime_version':'2.3.1','start_url':'http://dev.test/home',"
                        + "'adapter_urls':[{'url':'adapter://dev','matcher':['http://dev\\\\.test/.*']}],"
                        + "'options':{'resource_inject':[{'path':'inj.js'}]}}") : "served " + request.getPath());
            }
        });
        // Port 0 lets the server pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            EnterClient.getInstances().initManagerClient("", "", 0);
            // With the trailing "./", the manifest request arrives as /app/manifest.json, while
            // page requests keep the double slash shown below.
            String appPath = "http://127.0.0.1:" + server.getPort() + "/app/./";
            XWalkView view = web(open(new TabFragment.Builder().setUrl("enterplorer://dev/index.html")
                    .setDeveloperAppModel(new DeveloperAppModel("enterplorer://dev/index.html", appPath, ""))));
            // takeRequest returns requests in the order they arrived, so the manifest is fetched
            // before the start page.
            assertEquals("/app/manifest.json", server.takeRequest().getPath());
            // enterplorer:// paths are fetched below the app path less its last two characters ("./").
            assertEquals("/app//index.html", server.takeRequest().getPath());
            // The view still reports the enterplorer URL even though the body came over HTTP.
            assertEquals("enterplorer://dev/index.html", view.getUrl());
            assertEquals("served /app//js/a.js", serve(view, "enterplorer://dev/js/a.js"));
            // On a matched page the head script is built from the developer app's own config; the company's configs stay.
            XWalkView matched = web(open(new TabFragment.Builder().setUrl("http://dev.test/home")
                    .setDeveloperAppModel(new DeveloperAppModel("http://dev.test/home", appPath, ""))));
            // inj.js from the developer app's resource_inject is fetched as /app/inj.js, with a
            // single slash, unlike the pages above.
            assertEquals(INIT_JS + "served /app/inj.js", serve(matched, "http://dev.test/ysp_head_init.js"));
            // OA, PC and GONE are still the only three web apps; the developer app's manifest is
            // not added to the list.
            assertEquals(3, WebAppManager.getInstance().getWebApps().size());
        } finally {
            server.shutdown();
        }
    }

    /**
     * Reads the whole stream through text(InputStream). It is only used where a non-null response
     * is expected; the null cases are checked with assertNull on the raw response.
     */
    private static String body(WebResourceResponse response) throws IOException {
        return text(response.getData());
    }
}
