/*
 * Drives the download path end to end under Robolectric: the kernel's download callback on a
 * hosted TabFragment, the file-name and scheme rules of WebDownloadListener, and the YspDownload
 * service fetching from a MockWebServer. The service tests call YspDownload.startDownload, take
 * the started Intent back from the shadow application, run the service in place and read the
 * latest toast as the outcome. The fetch tests cover cookies, user agent, multipart POST bodies,
 * an optional proxy and 401 authentication. setUp installs synchronous Rx, and tearDown shuts the
 * server and resets both Rx plugin holders so no scheduler override leaks into the next test.
 */
package com.dravevo.core.download;

import static com.dravevo.core.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dravevo.core.TestSupport;
import com.dravevo.core.manager.WebAppManager;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.ui.HostActivity;
import com.dravevo.core.ui.TabFragment;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;
import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;

/** Job 16: the kernel's download -> TabFragment.yspDownload -> the YspDownload service, run as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and tearDown
     * shuts it down.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Its shadow records started services and activities in order; the tests pop them with
     * getNextStartedService and getNextStartedActivity.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.synchronousRx();
    }

    @After
    public void tearDown() throws Exception {
        // The Rx plugin holders are static, so they are reset after the server stops; otherwise
        // the hooks from this test would carry into the next one.
        server.shutdown();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void kernelDownloadClosesTheFileTabAndTheServiceSavesAndOpensTheFile() throws Exception {
        // The body is five bytes, matching the contentLength of 5 passed to onDownloadStart below.
        server.enqueue(new MockResponse().setBody("hello"));
        String url = server.url("/get?_ysp_forcepc=1").toString();
        // The cookie is set for this exact URL so the test can check that the service forwards it
        // as the Cookie header.
        new XWalkCookieManager().setCookie(url, "sid=7");
        TabFragment fragment = host(null, url);
        HostActivity activity = (HostActivity) fragment.getActivity();
        // Calls the listener as the kernel would, with a Content-Disposition that names report.pdf
        // and a user agent the request must carry.
        kernel(fragment).onDownloadStart(url, "UA/9", "attachment; filename=\"report.pdf\"", "application/pdf", 5);

        // The tab held only the file: without a preview config it is closed like a window.
        assertFalse(fragment.isAdded());
        // Counts backTop events rather than only checking for one, so closing the tab twice would
        // fail the test.
        assertEquals(1, Collections.frequency(activity.events, "backTop"));
        // The listener only starts the service; running it here does the actual fetch against the
        // server.
        runService(shadowOf(app).getNextStartedService());
        RecordedRequest request = take(server);
        assertEquals("sid=7", request.getHeader("Cookie"));
        assertEquals("UA/9", request.getHeader("User-Agent"));
        // The file is saved under the service's private DOWNLOAD_PATH, read by reflection, with
        // the name taken from Content-Disposition.
        File file = new File(downloadPath(), "report.pdf");
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // After saving, the service starts a VIEW activity on the file URI with the download's
        // MIME type.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(file), open.getData());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void fileNameRulesAndSkippedDownloads() {
        final List<String> names = new ArrayList<>();
        // The callback records only downloads the listener accepts, so rejected calls leave no
        // entry.
        WebDownloadListener listener = new WebDownloadListener(app, new WebDownloadListener.DownloadCallback() {
            @Override
            public void onDownload(String url, XDownloadModel model) {
                names.add(model.getFileName());
            }
        });
        listener.onDownloadStart("http://h.test/get?id=1", "UA", "attachment; filename=\"r.docx\"", null, 1);
        listener.onDownloadStart("http://h.test/get", "UA", null, "application/pdf", 1);
        listener.onDownloadStart("https://h.test/get?_ysp_attachment_fileName=%E6%8A%A5.xls", "UA", null, "application/pdf", 1);
        listener.onDownloadStart("http://h.test/page.mht", "UA", null, "multipart/related", 1);
        listener.onDownloadStart("ftp://h.test/a.pdf", "UA", null, "application/pdf", 1);
        // Five calls give three names. A quoted Content-Disposition filename gives r.docx. Without
        // one, the last path segment get takes the pdf extension from application/pdf. The
        // _ysp_attachment_fileName parameter arrives percent-decoded as 报.xls. The
        // multipart/related page and the ftp URL produce no callback.
        assertEquals("[r.docx, get.pdf, 报.xls]", names.toString());
    }

    @Test
    public void postSendsTheFormDataArrayAsMultipartWithTheCookie() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // Sends method post, cookie sid=2, file p.txt and a JSON array of form fields mixing a
        // full entry, a bare number and an entry with no value.
        runService(new XDownloadModel(server.url("/post").toString(), "post", "sid=2", "p.txt",
                "[{\"key\":\"a\",\"value\":\"1\"},7,{\"key\":\"b\"}]"), null, 0, null);
        RecordedRequest request = take(server);
        assertEquals("POST", request.getMethod());
        assertEquals("sid=2", request.getHeader("Cookie"));
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"a\"\r\nContent-Length: 1\r\n\r\n1\r\n"));
        assertTrue(body.contains("name=\"b\"\r\nContent-Length: 0\r\n\r\n\r\n"));
        // Field a carries its value 1, and field b with no value is sent as an empty part of
        // length 0. The bare 7 is not an object and makes no part, so splitting on
        // Content-Disposition gives three pieces, meaning two headers.
        assertEquals(2, body.split("Content-Disposition").length - 1);
    }

    @Test
    public void proxyOnlyWithHostAndPositivePort() throws Exception {
        MockWebServer proxy = new MockWebServer();
        proxy.enqueue(new MockResponse().setBody("via proxy"));
        server.enqueue(new MockResponse().setBody("direct"));
        String url = server.url("/a.txt").toString();
        // With a host and a positive port the request goes to the proxy, which sees an
        // absolute-form request line holding the full target URL.
        runService(new XDownloadModel(url, "a.txt"), "127.0.0.1", proxy.getPort(), null);
        assertEquals("GET " + url + " HTTP/1.1", take(proxy).getRequestLine());
        // Port 0 counts as no proxy even with a host given, so this download reaches the server
        // directly.
        runService(new XDownloadModel(url, "a.txt"), "127.0.0.1", 0, null);
        assertEquals("/a.txt", take(server).getPath());
        // The proxy's count stays at one, so the second download never touched it.
        assertEquals(1, proxy.getRequestCount());
        proxy.shutdown();
    }

    @Test
    public void a401IsAnsweredThroughTheNtlmAuthenticator() throws Exception {
        // Only the user and password given here, bob and pw, are checked below.
        HttpAuthModel auth = new HttpAuthModel("127.0.0.1", "bob", "pw");
        String url = server.url("/a.txt").toString();
        // No challenge: the Basic credentials.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("ok"));
        runService(new XDownloadModel(url, "a.txt"), null, 0, auth);
        // Each authenticated download makes two requests: the refused one, which is discarded, and
        // the retry carrying Authorization.
        take(server);
        assertEquals(Credentials.basic("bob", "pw"), take(server).getHeader("Authorization"));
        // "NTLM <Type 2>": the Type 3 message, bare Base64 without a scheme word (the code's literals are empty).
        String type2 = Base64.encode(new Type2Message(0x201, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "D").toByteArray());
        server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "NTLM " + type2));
        server.enqueue(new MockResponse().setBody("ok"));
        runService(new XDownloadModel(url, "a.txt"), null, 0, auth);
        take(server);
        String type3 = take(server).getHeader("Authorization");
        // Checked by prefix because the Type 3 bytes vary; decoding them with jcifs confirms the
        // user name.
        assertTrue(type3.startsWith("TlRMTVNTUAAD"));
        assertEquals("bob", new Type3Message(Base64.decode(type3)).getUser());
        // A bare "NTLM" challenge (a server's first) breaks the authenticator: the download fails, Type 1 is never sent.
        server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "NTLM"));
        assertTrue(runService(new XDownloadModel(url, "a.txt"), null, 0, auth).startsWith("下载失败...\n"));
        // The five requests are two for each of the first two downloads plus the single refused
        // request of the last one.
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void namesOutsideTheFolderAndNon200AnswersAreToasted() throws Exception {
        server.enqueue(new MockResponse().setBody("x"));
        String url = server.url("/x").toString();
        // A name that climbs out of the download folder gets the save-failure toast, and nothing
        // is written beside the folder.
        assertEquals("文件保存失败...", runService(new XDownloadModel(url, "../x"), null, 0, null));
        assertFalse(new File(downloadPath(), "../x").exists());
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 reply gives a toast holding the status code, and no VIEW activity is started
        // afterwards.
        assertEquals("下载失败，状态码：404", runService(new XDownloadModel(url, "x"), null, 0, null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private String runService(XDownloadModel model, String proxyIp, int proxyPort, HttpAuthModel auth) {
        YspDownload.startDownload(app, model, proxyIp, proxyPort, auth);
        return runService(shadowOf(app).getNextStartedService());
    }

    /**
     * Checks the action, creates the service and delivers one start command with id 1. The latest
     * toast text is returned, which is null if none was shown.
     */
    static String runService(Intent intent) {
        assertEquals(YspDownload.ACTION_START_DOWNLOAD, intent.getAction());
        Robolectric.buildService(YspDownload.class, intent).create().startCommand(0, 1);
        return ShadowToast.getTextOfLatestToast();
    }

    static RecordedRequest take(MockWebServer server) throws InterruptedException {
        // Waits at most five seconds, so a request that never arrives fails with "no request"
        // instead of hanging the test.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        return request;
    }

    static String downloadPath() {
        return field(YspDownload.class, "DOWNLOAD_PATH");
    }

    /** A TabFragment in a host activity, its first tab loading url (forced to PC mode: no app lookup). */
    static TabFragment host(FilePreviewConfig config, String url) {
        // What a sign-in leaves behind: the SDK config (no log levels) and no web apps.
        WebAppManager.getInstance().initWithCache(new AppConfigInfo("c", "t", "u", "http://m", new ArrayList<String>(), "http://s"),
                10, RuntimeEnvironment.getApplication().getFilesDir().getPath(), new JSONArray());
        // setup drives the activity through create, start and resume, so a fragment can be
        // committed to it at once.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        TabFragment fragment = new TabFragment.Builder().setUrl(url).setFilePreview(config).build();
        // commitNow attaches the fragment synchronously, so its top tab and web view exist when
        // host returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The download listener the top tab set on its web view, which the kernel calls. */
    static XWalkDownloadListener kernel(TabFragment fragment) {
        // Reaches through two private fields: the top tab's webView, then the downloadListener set
        // on it.
        return field(field(fragment.getTopTabItem(), "webView"), "downloadListener");
    }
}
