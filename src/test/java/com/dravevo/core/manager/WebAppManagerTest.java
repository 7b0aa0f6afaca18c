/*
 * Checks how WebAppManager builds its list of SiteConfig objects, first from manifest.json files
 * under the app's files directory and then from a cached JSON array. The first test writes one
 * manifest and one empty folder, runs init, and maps each manifest key to a getter. The second
 * test feeds initWithCache, checks how runtime_env and a missing options block come out, and then
 * checks that replaceWebApps swaps the list. Both tests use the shared getInstance singleton and
 * re-initialise it before asserting, so neither depends on the other's list.
 */
package com.dravevo.core.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.model.UrlRule;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: site configs read from the manifest folder and from a cached array. */
@RunWith(RobolectricTestRunner.class)
public class WebAppManagerTest {

    /**
     * The second override_urls entry has no origin_url, and the test expects only one matcher. So
     * an override without origin_url does not become a matcher: two entries in, one matcher out.
     */
    static final String MANIFEST = "{\"scope\":\"oa\",\"name\":\"OA\",\"start_url\":\"index.html\","
            + "\"runtime_version\":\"1.0.0\","
            + "\"override_urls\":[{\"target_url\":\"/home\",\"origin_url\":[\"/a\",\"/b\"]},{\"target_url\":\"/x\"}],"
            + "\"options\":{\"resource_intercept\":{\"type\":[\"image\"],\"ignore\":[\".*logo.*\"]},"
            + "\"resource_inject\":[{\"type\":\"js\",\"position\":\"head\",\"path\":\"a.js\"}],\"user_agent\":\"UA/1\"},"
            + "\"adapter_urls\":[{\"title\":\"t\",\"url\":\"http://oa.test/\",\"matcher\":[\"oa.test\"]}]}";

    @Test
    public void initReadsEveryManifestFolderAndParsesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String root = context.getFilesDir().getPath();
        File dir = new File(root, "web/xcloud2json/oa");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "manifest.json"))) {
            writer.write(MANIFEST);
        }
        // This folder has no manifest.json, so init must skip it. That is why the expected count
        // is 1, not 2.
        new File(root, "web/xcloud2json/nomanifest").mkdirs();
        List<String> levels = new ArrayList<>();
        levels.add("debug");

        WebAppManager manager = WebAppManager.getInstance();
        // The files directory is passed as the root, so init finds the manifest under
        // root/web/xcloud2json/oa.
        manager.init(new AppConfigInfo("c1", "token", "uuid", "http://m", levels, "http://s"), 10, root);

        assertEquals(1, manager.getWebApps().size());
        SiteConfig config = manager.getWebApps().get(0);
        assertEquals("oa", config.getScope());
        assertEquals("index.html", config.getStartUrl());
        assertEquals("1.0.0", config.getRuntimeVersion());
        assertEquals("UA/1", config.getUserAgent());
        assertEquals(1, config.getMatchers().size());
        assertEquals("/home", config.getMatchers().get(0).getName());
        assertEquals("[/a, /b]", config.getMatchers().get(0).getMatchers().toString());
        assertEquals("[image]", config.getExcludeRule().getTypes().toString());
        assertEquals("[.*logo.*]", config.getExcludeRule().getIgnores().toString());
        assertEquals("a.js", config.getFilters().get(0).getPath());
        UrlRule rule = config.getRules().get(0);
        assertEquals("http://oa.test/", rule.getTargetUrl());
        assertEquals("[oa.test]", rule.getMatchers().toString());
        assertTrue(config.isEnabled());
        // The whole manifest comes back as adapter info. Both sides go through
        // JSONObject.toString, so they are compared in the same serialised form.
        assertEquals(new JSONObject(MANIFEST).toString(), config.getAdapterInfo());
        // The log levels given in AppConfigInfo come back unchanged through getSdkConfig.
        assertEquals(levels, manager.getSdkConfig().getLogLevels());
    }

    @Test
    public void runtimeEnvOneWebViewDisablesAndCacheReplacesTheList() throws Exception {
        WebAppManager manager = WebAppManager.getInstance();
        JSONArray cached = new JSONArray()
                .put(new JSONObject("{\"scope\":\"a\",\"runtime_env\":\"1webview\"}"))
                .put(new JSONObject("{\"scope\":\"b\",\"runtime_env\":\"2webview\",\"options\":{}}"));
        // The config is null and the path holds no manifests, so both entries come only from the
        // cached array.
        manager.initWithCache(null, 5, "/tmp", cached);

        assertTrue(manager.isLoaded());
        assertEquals(2, manager.getWebApps().size());
        // A runtime_env of "1webview" gives a disabled config, and "2webview" gives an enabled
        // one.
        assertFalse(manager.getWebApps().get(0).isEnabled());
        assertTrue(manager.getWebApps().get(1).isEnabled());
        // An empty options object yields a null exclude rule but an empty user agent, not a null
        // one.
        assertNull(manager.getWebApps().get(1).getExcludeRule());
        assertEquals("", manager.getWebApps().get(1).getUserAgent());

        // Replacing drops both earlier entries rather than appending, so the list goes from 2 to
        // 1.
        manager.replaceWebApps(new JSONArray().put(new JSONObject("{\"scope\":\"c\"}")));
        assertEquals("c", manager.getWebApps().get(0).getScope());
        assertEquals(1, manager.getWebApps().size());
    }
}
