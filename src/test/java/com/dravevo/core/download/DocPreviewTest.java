/*
 * Tests how a TabFragment's download and document handling sends files to the conversion server,
 * the host activity or the download service. Each test gets its fragment from DownloadTest.host
 * with a FilePreviewConfig (or null) and a page URL. It then triggers the kernel's onDownloadStart
 * or the page's openDocument, and checks the recorded HTTP requests, the tab stack and what
 * reached the host. Rx chains run on the test thread, and MockWebServer answers from a queue, so
 * the enqueue order must match the order of the requests.
 */
package com.dravevo.core.download;

import static com.dravevo.core.TestSupport.field;
import static com.dravevo.core.download.DownloadTest.host;
import static com.dravevo.core.download.DownloadTest.kernel;
import static com.dravevo.core.download.DownloadTest.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dravevo.core.TestSupport;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.JavascriptInterfaceModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.ui.HostActivity;
import com.dravevo.core.ui.TabFragment;
import com.dravevo.stub.ManagerServer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;

/** Job 17: document preview through the conversion server, and openDocument from the page. */
@RunWith(RobolectricTestRunner.class)
public class DocPreviewTest {

    final MockWebServer server = new MockWebServer();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.synchronousRx();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Both Rx plugin sets are reset so that the trampoline schedulers from setUp do not leak
        // into other test classes.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void downloadPreviewUploadsTheFileAndOpensTheConvertedUrlInANewTab() throws Exception {
        File uploads = Files.createTempDirectory("uploads").toFile();
        // The upload folder reaches the stub through this system property; the assertions later
        // read report.txt from it.
        System.setProperty("stub.uploads", uploads.getPath());
        ManagerServer stub = ManagerServer.start(0, new File("stubs/server-data"));
        try {
            String base = "http://127.0.0.1:" + stub.getPort();
            TabFragment fragment = host(new FilePreviewConfig.Builder().setType(FilePreviewConfig.TYPE_MOBILE_DOWNLOAD_PREVIEW)
                    .setDocConvertServer(base + "/").build(), base + "/page?_ysp_forcepc=1");
            String fileUrl = base + "/files/report.txt?_ysp_forcepc=1";
            fragment.openNewWebViewLoadUrl(fileUrl);

            // With TYPE_MOBILE_DOWNLOAD_PREVIEW, the started download is uploaded to the
            // conversion server rather than saved.
            kernel(fragment).onDownloadStart(fileUrl, "UA", null, "text/plain", 10);

            // The tab that held only the file is popped; the converted file opens in a new tab.
            List<Object> tabs = field(fragment, "mTabItems");
            assertEquals(2, tabs.size());
            // The converted URL sits under the stub's /uploads path and keeps the _ysp_forcepc=1
            // parameter of the file URL.
            assertEquals(base + "/uploads/report.txt?_ysp_forcepc=1", field(fragment.getTopTabItem(), "url"));
            assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/files/report.txt").toPath()),
                    Files.readAllBytes(new File(uploads, "report.txt").toPath()));
        } finally {
            stub.stop();
            // Cleared in finally so that a failing assertion does not leave the property set for
            // later tests.
            System.clearProperty("stub.uploads");
        }
    }

    @Test
    public void onlinePreviewPostsTheUrlAndRoutesTheResultToTheHostOrToastsTheMessage() throws Exception {
        // Two queued answers for the two onDownloadStart calls: result 0 with the preview URL in
        // data, then result 5 with a message.
        server.enqueue(new MockResponse().setBody("{\"result\":0,\"data\":[\"http://conv.test/view?id=1\"]}"));
        server.enqueue(new MockResponse().setBody("{\"result\":5,\"message\":\"too big\"}"));
        TabFragment fragment = host(new FilePreviewConfig.Builder().setType(FilePreviewConfig.TYPE_ONLINE_PREVIEW)
                .setDocConvertServer(server.url("/conv/").toString()).setExternalPreview(true).build(),
                server.url("/page?_ysp_forcepc=1").toString());
        // A cookie for docs.test is set first; it shows up URL-encoded as the cookie form field.
        new XWalkCookieManager().setCookie("http://docs.test/", "sid=3");
        XWalkDownloadListener kernel = kernel(fragment);

        kernel.onDownloadStart("http://docs.test/a.pdf", "UA", null, "application/pdf", 1);
        RecordedRequest request = take(server);
        assertEquals("POST /dcs.web/onlinefile HTTP/1.1", request.getRequestLine());
        // The form fields come in this order: cookie, downloadUrl, convertType and isShowTitle.
        // The PDF gives convertType 14 here.
        assertEquals("cookie=sid%3D3&downloadUrl=http%3A%2F%2Fdocs.test%2Fa.pdf&convertType=14&isShowTitle=0",
                request.getBody().readUtf8());
        // With external preview set, the converted URL goes to the host activity, and
        // _ysp_forcepc=1 is joined with & because the URL already has a query.
        assertEquals("http://conv.test/view?id=1&_ysp_forcepc=1", ((HostActivity) fragment.getActivity()).previewResult);

        kernel.onDownloadStart("http://docs.test/b.doc", "UA", null, "application/msword", 1);
        // The Word file's request carries convertType 0, and the non-zero result's message is
        // shown as a toast.
        assertTrue(take(server).getBody().readUtf8().contains("&convertType=0&"));
        assertEquals("too big", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kingGridDocumentIsCutOutOfItsPackageAndUploaded() throws Exception {
        // The first answer is the packaged document: a header padded with spaces to 64 characters,
        // then data from which the assertions expect only HELLO to be uploaded.
        server.enqueue(new MockResponse().setBody(String.format("%-64s", "KG 3 2 5 ") + "abcdeHELLOrest"));
        server.enqueue(new MockResponse().setBody("{\"result\":0,\"data\":[\"http://conv.test/x.html\"]}"));
        TabFragment fragment = host(new FilePreviewConfig.Builder().setType(FilePreviewConfig.TYPE_MOBILE_DOWNLOAD_PREVIEW)
                .setDocConvertServer(server.url("/conv/").toString()).build(), server.url("/page?_ysp_forcepc=1").toString());

        // The headers and params in the JSON become the cookie and body of the download request.
        openDocument(fragment, "{\"extInfo\":\"JINGE\",\"downloadUrl\":\"" + server.url("/doc") + "\",\"docName\":\"x\","
                + "\"docType\":\".pdf\",\"downloadHttpHeaders\":{\"cookie\":\"sid=4\"},"
                + "\"downloadHttpParams\":[{\"key\":\"a!@#$b\",\"value\":\"1\"}]}");

        RecordedRequest download = take(server);
        assertEquals("POST /doc HTTP/1.1", download.getRequestLine());
        assertEquals("sid=4", download.getHeader("Cookie"));
        // The key's characters !@#$ are expected as a single space, and the body is one key=value
        // line ending in CRLF.
        assertEquals("a b=1\r\n", download.getBody().readUtf8());
        RecordedRequest uploaded = take(server);
        assertEquals("/dcs.web/upload", uploaded.getPath());
        String upload = uploaded.getBody().readUtf8();
        // The multipart upload carries convertType 14 and an isDelSrc field, and its file part is
        // named from docName plus docType (x.pdf) and holds only the five cut-out bytes.
        assertTrue(upload.contains("name=\"convertType\"\r\nContent-Length: 2\r\n\r\n14\r\n"));
        assertTrue(upload.contains("name=\"isDelSrc\""));
        assertTrue(upload.contains("filename=\"x.pdf\"\r\nContent-Type: application/octet-stream\r\nContent-Length: 5\r\n\r\nHELLO\r\n"));
        assertEquals("http://conv.test/x.html?_ysp_forcepc=1", field(fragment.getTopTabItem(), "url"));
        // The kingGridPath folder under the app's files dir is gone after the upload.
        assertFalse(new File(app.getFilesDir(), "kingGridPath").exists());

        // The next document's request carries its own cookie only.
        server.enqueue(new MockResponse().setBody(String.format("%-64s", "KG 3 2 5 ") + "abcdeHELLOrest"));
        server.enqueue(new MockResponse().setBody("{\"result\":1}"));
        openDocument(fragment, "{\"extInfo\":\"JINGE\",\"downloadUrl\":\"" + server.url("/doc")
                + "\",\"docName\":\"y\",\"docType\":\".pdf\",\"downloadHttpHeaders\":{\"cookie\":\"second=beta\"}}");
        assertEquals(Arrays.asList("second=beta"), take(server).getHeaders().values("Cookie"));
    }

    @Test
    public void withoutAPreviewConfigKingGridGoesToTheHostAndOtherDocumentsAreDownloaded() {
        TabFragment fragment = host(null, "http://page.test/?_ysp_forcepc=1");
        String kingGrid = "{\"extInfo\":\"ZHONGJIAO\",\"downloadUrl\":\"http://d.test/x\"}";
        openDocument(fragment, kingGrid);
        // With no preview config, the host activity gets the raw JSON, and no service is started
        // for it.
        assertEquals(kingGrid, ((HostActivity) fragment.getActivity()).kingGridParams);
        assertNull(shadowOf(app).getNextStartedService());

        openDocument(fragment, "{\"downloadUrl\":\"http://d.test/y\",\"docName\":\"y\",\"docType\":\".doc\","
                + "\"downloadType\":\"POST\",\"downloadHttpHeaders\":{\"cookie\":\"c=1\"},"
                + "\"downloadHttpParams\":[{\"key\":\"k\",\"value\":\"v\"}]}");
        XDownloadModel model = (XDownloadModel) shadowOf(app).getNextStartedService().getSerializableExtra("downloadModel");
        // The expected toString text holds the URL, the cookie c=1, the name y.doc built from
        // docName and docType, method POST and the params JSON, with null for the fields not
        // given.
        assertEquals("http://d.test/y\nnull\nc=1\n0\ny.doc\nnull\nPOST\n[{\"key\":\"k\",\"value\":\"v\"}]", model.toString());
    }

    /** The page calls openDocument on the interface its tab added to the web view. */
    private static void openDocument(TabFragment fragment, String json) {
        // Reads the web view's javascriptInterfaces map by reflection and calls openDocument on
        // the JavascriptInterfaceModel stored in it.
        Map<String, Object> interfaces = field(field(fragment.getTopTabItem(), "webView"), "javascriptInterfaces");
        ((JavascriptInterfaceModel) interfaces.get("")).openDocument(json);
        // Idling the main looper runs whatever openDocument posted there, so the caller's
        // assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
