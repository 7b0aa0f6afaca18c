/*
 * Answers a Crosswalk view's resource requests from local files, a developer app's HTTP server or
 * a bundled empty asset, and logs the start and end of each load. shouldInterceptLoadRequest tries
 * its cases in order and returns on the first that yields a stream; a null result lets the view
 * fetch the URL itself. onReceivedResponseHeaders stores each URL's Content-Length, which
 * onReceivedResponse logs and then removes. Without an appEntry, config matching, exclusion and
 * logging are skipped, and finished pages get an autoYSPlogin() call.
 */
package com.dravevo.core.ui.client;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravevo.core.manager.WebAppManager;
import com.dravevo.core.model.DeveloperAppEntry;
import com.dravevo.core.model.DeveloperAppModel;
import com.dravevo.core.model.ExcludeRule;
import com.dravevo.core.model.ResourceEntry;
import com.dravevo.core.model.RuleMatcher;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.ui.view.YspXWalkView;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.MimeTypeUtils;
import com.dravevo.core.utils.YspLogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public final class EnterResourceClient extends CallbackUiClient {

    /**
     * Null for a plain site. When set, its SiteConfig drives matching, engine paths, exclusion and
     * logging, and its developer app, if any, turns local lookups into HTTP fetches.
     */
    private DeveloperAppEntry appEntry;
    private DeveloperAppModel appModel;
    private WebAppManager manager;
    /**
     * Passed to readLocalResources as the start URL that picks which SiteConfig's filter scripts
     * are appended to the head init script.
     */
    private String pagePath = "";
    /**
     * Content-Length header per request URL, filled in onReceivedResponseHeaders and removed once
     * onReceivedResponse logs it, so entries for finished URLs do not pile up.
     */
    private Map<String, String> contentLengths = new HashMap<>();

    public EnterResourceClient(YspXWalkView webView, String pagePath, DeveloperAppEntry appEntry, NavigationCallback callback) {
        this(webView, callback);
        this.pagePath = pagePath;
        this.appEntry = appEntry;
        manager = WebAppManager.getInstance();
    }

    private EnterResourceClient(XWalkView webView, NavigationCallback callback) {
        super(webView, callback);
    }

    @Override
    public void onLoadFinished(XWalkView xWalkView, String url) {
        super.onLoadFinished(xWalkView, url);
        // Runs only for plain sites without an appEntry, once the view reports a non-empty URL,
        // and calls the page's autoYSPlogin function.
        if(!TextUtils.isEmpty(xWalkView.getUrl()) && appEntry == null)
            xWalkView.loadUrl("javascript: autoYSPlogin();");
    }

    @Override
    public void onLoadStarted(XWalkView xWalkView, String url) {
        super.onLoadStarted(xWalkView, url);
        if (appEntry == null) return;
        // URLs containing the engine path are logged as local loads and all others as network
        // loads; for example, with runtime version ^2.3.1, a URL containing engine/2.+ counts as
        // local.
        if (url.contains(buildEnginePath(appEntry.getConfig())))
            logLocalStart(url);
        else logNetStart(url);
    }

    @Override
    public void onReceivedResponse(XWalkView view, String url) {
        super.onReceivedResponse(view, url);
        Log.i("_onReceivedResponse", url);
        if (url.contains("runtimeEngineWithApp.html")) {
            YspLogUtils.d("heart beat : check");
            manager.sendHeartbeat();
        }
        if (appEntry == null) return;
        String contentLength = "";
        // Consumes the stored length; an empty string is logged when no Content-Length was
        // recorded for this URL.
        if (contentLengths.containsKey(url)) {
            contentLength = contentLengths.get(url);
            contentLengths.remove(url);
        }
        if (url.contains(buildEnginePath(appEntry.getConfig())))
            logLocalEnd(url, contentLength);
        else logNetEnd(url, contentLength);
    }

    @Override
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
        super.onReceivedResponseHeaders(view, request, response);

        if (appEntry == null) return;
        Map<String, String> headers = response.getResponseHeaders();
        // Only responses carrying a Content-Length key are recorded, keyed by the full request URL
        // so that onReceivedResponse can find them.
        if (headers.containsKey("Content-Length")) {
            String requestUrl = request.getUrl().toString();
            String contentLength = headers.get("Content-Length");
            contentLengths.put(requestUrl, contentLength);
        }
    }

    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        XWalkWebResourceResponse response = null;
        String url = request.getUrl().toString();
        Log.i("_shouldIntercept", url);
        Uri uri = Uri.parse(url);
        // Unparsable URLs and URLs without a path are left to the view by returning null.
        if (uri == null) return response;
        String path = uri.getEncodedPath();
        if (TextUtils.isEmpty(path)) return response;
        // The MIME type is derived from the path once and reused as the label for every response
        // built below.
        String mimeType = MimeTypeUtils.getMimeType(view.getContext(), path);

        if (url.startsWith("enterplorer://")) {
            if (appModel != null) {

                // Drops the last two characters of the app path before appending the request path;
                // a null stream falls through to the later cases.
                InputStream stream = fetchStream(appModel.getAppPath().substring(0, appModel.getAppPath().length() - 2) + path);
                if (stream != null)
                    return super.createXWalkWebResourceResponse(mimeType, "UTF-8", stream);
            } else {
                // Without an app model, host plus path name a file under the local web directory,
                // and openLocalFile refuses any path that resolves outside it; a missing file
                // falls through.
                String hostPath = uri.getHost() + path;
                String localPath = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "" + File.separator + hostPath;

                try {
                    return super.createXWalkWebResourceResponse(mimeType, "UTF-8", openLocalFile(new File(view.getContext().getFilesDir(), "web"), localPath));
                } catch (FileNotFoundException e) {
                }
            }
        }

        // For app entries, the head init script is the engine's own _init.js; if that file cannot
        // be opened, the next case builds the script instead.
        if (appEntry != null && path.endsWith("ysp_head_init.js")) {
            try {
                String enginePath = buildEnginePath(appEntry.getConfig());
                String localPath = view.getContext().getFilesDir().getPath() + File.separator + enginePath + File.separator + "_init.js";
                return super.createXWalkWebResourceResponse(mimeType, "UTF-8", new FileInputStream(localPath));
            } catch (Exception ignored) {
            }
        }

        if (path.endsWith("ysp_head_init.js")) {
            try {
                // Serves the _init.js resource read through FileUtils, followed by the filter
                // scripts of the site whose start URL equals pagePath, encoded with the platform
                // default charset.
                String initScript = FileUtils.readAssertResource(view.getContext(), "_init.js");
                String resourceStr = readLocalResources(view.getContext(), pagePath);
                InputStream inputStream = new ByteArrayInputStream((initScript + resourceStr).getBytes());
                return super.createXWalkWebResourceResponse(mimeType, "UTF-8", inputStream);
            } catch (Exception ignored) {
            }
        }

        if (path.endsWith("") || path.endsWith("ysp_body_init.js")) {
            try {
                return super.createXWalkWebResourceResponse(mimeType, "UTF-8", view.getContext().getAssets().open("empty"));
            } catch (Exception ignored) {
            }
        }


        if (appEntry != null) {
            // A URL matched by a config rule maps to scope/name. Developer apps fetch it from
            // their app path with the scope prefix removed; for example, scope app and name
            // js/a.js fetch appPath + js/a.js.
            String matchPath = matchLocalPath(appEntry.getConfig(), url);
            if (!TextUtils.isEmpty(matchPath)) {
                DeveloperAppModel model = appEntry.getDeveloperApp();
                if (model != null) {
                    InputStream stream = fetchStream(model.getAppPath() + matchPath.replace(appEntry.getConfig().getScope() + File.separator, ""));
                    if (stream != null)
                        return super.createXWalkWebResourceResponse(mimeType, "UTF-8", stream);

                } else {
                    // Without a developer app, the matched file is read from the local web
                    // directory; failures fall through.
                    String localPath = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "" + File.separator + matchPath;
                    try {
                        return super.createXWalkWebResourceResponse(mimeType, "UTF-8", new FileInputStream(localPath));
                    } catch (Exception ignored) {
                    }
                }

            }

            String enginePath = buildEnginePath(appEntry.getConfig());
            // Paths inside the engine directory with a trailing separator are mapped into the
            // developer app's remote path or the local web directory.
            if (path.startsWith(File.separator + enginePath + File.separator + "")) {
                DeveloperAppModel model = appEntry.getDeveloperApp();
                if (model != null) {
                    InputStream stream = fetchStream(model.getAppPath() + path.substring(path.indexOf("") + 12).replace(appEntry.getConfig().getScope() + File.separator, ""));
                    if (stream != null)
                        return super.createXWalkWebResourceResponse(mimeType, "UTF-8", stream);
                } else {
                    try {
                        String localPath = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "" + File.separator + path.substring(path.indexOf("") + 12);
                        return super.createXWalkWebResourceResponse(mimeType, "UTF-8", openLocalFile(new File(view.getContext().getFilesDir(), "web"), localPath));
                    } catch (Exception ignored) {
                    }
                }

            }

            // Any other engine path is read from files-dir storage, confined to the engine
            // directory.
            if (path.startsWith(File.separator + enginePath)) {
                try {
                    String localPath = view.getContext().getFilesDir().getPath() + path;
                    return super.createXWalkWebResourceResponse(mimeType, "UTF-8", openLocalFile(new File(view.getContext().getFilesDir(), "engine"), localPath));
                } catch (Exception ignored) {
                }
            }


            // Last case: an excluded MIME type gets the empty asset in place of the real content;
            // otherwise response stays null and the view loads the URL.
            if (!TextUtils.isEmpty(mimeType) && isExcluded(appEntry.getConfig(), url, mimeType)) {
                try {
                    response = super.createXWalkWebResourceResponse(mimeType, "UTF-8", view.getContext().getAssets().open("empty"));
                } catch (Exception ignored) {
                }
            }
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView xWalkView, String url) {
        // With a callback, an override ends navigation and the URL is recorded. The view then
        // loads the URL itself, unless this is a plain site whose URL the callback opened
        // elsewhere, in which case true stops the view.
        if (callback != null) {
            if(callback.shouldOverrideUrl(xWalkView, url))
                return true;
            callback.recordUrl(url);
            if (Uri.parse(url) == null)
                xWalkView.loadUrl(url);
            else if(appEntry != null || !callback.openUrlIfMatched(url))
                xWalkView.loadUrl(url);
            else return true;
        } else xWalkView.loadUrl(url);
        return false;
    }


    public void setAppModel(DeveloperAppModel appModel) {
        this.appModel = appModel;
    }

    /** Private */

    private InputStream fetchStream(String url) {
        // Blocking GET through the shared manager client. Only a 200 yields a stream, and reading
        // and closing it fall to the caller; other codes close the response, and IO errors return
        // null.
        OkHttpClient client = EnterClient.getInstances().getManagerClient();
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.code() == 200) return response.body().byteStream();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves both paths canonically and accepts only files strictly inside baseDir; for example,
     * base /f/web with path /f/web/../engine/a.js resolves to /f/engine/a.js and is refused as not
     * found.
     */
    private static FileInputStream openLocalFile(File baseDir, String localPath) throws FileNotFoundException {
        File file = new File(localPath);
        try {
            // The appended separator keeps a sibling directory such as /f/web2 from passing the
            // prefix test.
            String base = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base))
                throw new FileNotFoundException(localPath);
        } catch (IOException e) {
            throw new FileNotFoundException(localPath);
        }
        return new FileInputStream(file);
    }

    /**
     * Ignore patterns win: any full-regex URL match means not excluded, and an invalid pattern is
     * printed and skipped. Otherwise, a type keyword contained in the MIME type excludes the
     * resource; for example, keyword image excludes image/png.
     */
    private boolean isExcluded(SiteConfig config, String url, String mimeType) {
        ExcludeRule rule = config.getExcludeRule();
        if (rule != null) {
            for (String pattern : rule.getIgnores()) {
                try {
                    if (url.matches(pattern)) return false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            for (String keyword : rule.getTypes())
                if (mimeType.contains(keyword)) return true;
        }
        return false;

    }

    private String readLocalResources(Context context, String startUrl) {
        boolean shouldLoadLocal = false;
        // Copies the manager's site list so that clearing it below leaves the manager's list
        // untouched; a developer app narrows the search to its own config and switches reads to
        // HTTP.
        List<SiteConfig> configs = new ArrayList<>(manager.getWebApps());
        if (appEntry != null) {
            DeveloperAppModel model = appEntry.getDeveloperApp();
            if (model != null) {
                configs.clear();
                configs.add(appEntry.getConfig());
                shouldLoadLocal = true;
            }
        }
        for (SiteConfig config : configs) {
            // Only the first config whose start URL equals startUrl is used, and its filter files
            // are concatenated in order; no match yields an empty string.
            if (startUrl.equals(config.getStartUrl())) {
                String content = "";
                for (ResourceEntry entry : config.getFilters()) {
                    String path = entry.getPath();
                    String localPath;
                    boolean isEnterPath = path.startsWith("enterplorer://");
                    if (isEnterPath)
                        localPath = context.getFilesDir().getPath() + File.separator
                                + "web" + File.separator + "" + File.separator + path.replace("enterplorer://", "");
                    else
                        localPath = context.getFilesDir().getPath() + File.separator
                                + "web" + File.separator + "" + File.separator + config.getScope() + File.separator + path;
                    if (!shouldLoadLocal) content += FileUtils.readFile(localPath);
                    else {
                        String netPath = appEntry.getDeveloperApp().getAppPath();
                        if (isEnterPath)
                            netPath = netPath.substring(0, netPath.length() - 2) + Uri.parse(path).getEncodedPath();
                        else netPath += path;
                        content += fetchString(netPath);
                    }
                }
                return content;
            }

        }
        return "";
    }

    private String fetchString(String url) {
        // Same blocking fetch as fetchStream, but it returns the whole body text, or an empty
        // string on any non-200 status or IO error.
        OkHttpClient client = EnterClient.getInstances().getManagerClient();
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.code() == 200) return response.body().string();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String buildEnginePath(SiteConfig config) {
        // Caret versions collapse to their major number plus .+, so ^2.3.1 gives engine/2.+; other
        // versions are kept as written, so 1.4.0 gives engine/1.4.0.
        String engineName = config.getRuntimeVersion();
        if (!TextUtils.isEmpty(engineName)) {
            if (engineName.startsWith("^"))
                engineName = engineName.replace("^", "").split("\\.")[0] + ".+";
        } else engineName = "";
        return "engine" + File.separator + engineName;
    }

    private String matchLocalPath(SiteConfig config, String url) {
        // Returns scope/name for the first matcher, in config order, whose pattern fully matches
        // the URL; an invalid pattern is skipped, and no match gives an empty string.
        for (RuleMatcher matcher : config.getMatchers()) {
            for (String pattern : matcher.getMatchers()) {
                try {
                    if (url.matches(pattern))
                        return config.getScope() + File.separator + matcher.getName();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return "";
    }

    /** Logging */

    private void logNetStart(String url) {
        // Each log helper does nothing without an app entry and tags the URL with the config's
        // scope and runtime version.
        if (appEntry != null) {
            SiteConfig config = appEntry.getConfig();
            YspLogUtils.netResStart(url, config.getScope(), config.getRuntimeVersion());
        }
    }

    private void logLocalStart(String url) {
        if (appEntry != null) {
            SiteConfig config = appEntry.getConfig();
            YspLogUtils.localResStart(url, config.getScope(), config.getRuntimeVersion());
        }
    }

    private void logNetEnd(String url, String contentLength) {
        if (appEntry != null) {
            SiteConfig config = appEntry.getConfig();
            YspLogUtils.netResEnd(url, config.getScope(), config.getRuntimeVersion(), contentLength);
        }

    }

    private void logLocalEnd(String url, String contentLength) {
        if (appEntry != null) {
            SiteConfig config = appEntry.getConfig();
            YspLogUtils.localResEnd(url, config.getScope(), config.getRuntimeVersion(), contentLength);
        }

    }
}
