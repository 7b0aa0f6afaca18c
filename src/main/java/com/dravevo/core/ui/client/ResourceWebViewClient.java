/*
 * Android WebView counterpart of the Crosswalk resource client: requests are answered from a
 * developer app's HTTP server, local files under files-dir or the empty asset, and every served
 * resource is logged as a local load. shouldInterceptRequest tries its cases in order and returns
 * on the first stream; a null result lets the WebView load the URL itself. Link navigation always
 * stays inside the same view.
 */
package com.dravevo.core.ui.client;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravevo.core.model.DeveloperAppEntry;
import com.dravevo.core.model.DeveloperAppModel;
import com.dravevo.core.model.ExcludeRule;
import com.dravevo.core.model.RuleMatcher;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.utils.MimeTypeUtils;
import com.dravevo.core.utils.YspLogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ResourceWebViewClient extends WebViewClient {

    private DeveloperAppEntry appEntry;

    public ResourceWebViewClient(DeveloperAppEntry appEntry) {
        this.appEntry = appEntry;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Every clicked URL is loaded in this same view, and true tells the WebView not to handle
        // it again.
        webView.loadUrl(url);
        return true;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        Uri uri = Uri.parse(url);
        if (uri == null)
            return null;
        String path = uri.getEncodedPath();
        if (TextUtils.isEmpty(path))
            return null;
        String mimeType = MimeTypeUtils.getMimeType(view.getContext(), path);
        if (url.startsWith("enterplorer://")) {
            if (appEntry != null) {
                DeveloperAppModel appModel = appEntry.getDeveloperApp();
                if(appModel != null) {
                    logLocalStart(url);
                    // For developer apps, the resource is fetched from the app path minus its last
                    // two characters, plus the encoded path.
                    InputStream stream = fetchStream(appModel.getAppPath().substring(0, appModel.getAppPath().length() - 2) + uri.getEncodedPath());
                    logLocalEnd(url);
                    return new WebResourceResponse(mimeType, "UTF-8", stream);
                }
            } else {
                logLocalStart(url);
                // Plain sites read host plus path under the local web directory, confined by
                // openLocalFile, and a missing file falls through. An app entry without a
                // developer app serves nothing here and moves on to the rules below.
                String localPath = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "" + File.separator + uri.getHost() + uri.getEncodedPath();
                try {
                    FileInputStream stream = openLocalFile(new File(view.getContext().getFilesDir(), "web"), localPath);
                    logLocalEnd(url);
                    return new WebResourceResponse(mimeType, "UTF-8", stream);
                } catch (FileNotFoundException e) {
                }
            }
        }

        if (appEntry != null) {
            // A config rule match gives scope/name. Developer apps fetch it remotely with the
            // scope prefix removed, plain entries read it from the local web directory, and a
            // failed fetch or open falls through.
            String matchPath = matchLocalPath(appEntry.getConfig(), url);
            if (!TextUtils.isEmpty(matchPath)) {
                DeveloperAppModel appModel = appEntry.getDeveloperApp();
                if(appModel != null) {
                    logLocalStart(url);
                    InputStream stream = fetchStream(appModel.getAppPath() + matchPath.replace(appEntry.getConfig().getScope() + File.separator, ""));
                    if (stream != null) {
                        logLocalEnd(url);
                        return new WebResourceResponse(mimeType, "UTF-8", stream);
                    }
                } else {
                    logLocalStart(url);
                    String localPath = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "" + File.separator + matchPath;
                    try {
                        FileInputStream stream = new FileInputStream(localPath);
                        logLocalEnd(url);
                        return new WebResourceResponse(mimeType, "UTF-8", stream);
                    } catch (Exception ignored) {
                    }
                }
            }

            String enginePath = buildEnginePath(appEntry.getConfig());
            // Paths inside the engine directory with a trailing separator are mapped into the
            // developer app's remote path or the local web directory.
            if (path.startsWith(File.separator + enginePath + File.separator + "")) {
                DeveloperAppModel appModel = appEntry.getDeveloperApp();
                if(appModel != null) {
                    logLocalStart(url);
                    InputStream stream = fetchStream(appModel.getAppPath() + path.substring(path.indexOf("") + 12).replace(appEntry.getConfig().getScope() + File.separator, ""));
                    if (stream != null) {
                        logLocalEnd(url);
                        return new WebResourceResponse(mimeType, "UTF-8", stream);
                    }
                } else {
                    logLocalStart(url);
                    try {
                        String localPath = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "" + File.separator + path.substring(path.indexOf("") + 12);
                        FileInputStream stream = openLocalFile(new File(view.getContext().getFilesDir(), "web"), localPath);
                        logLocalEnd(url);
                        return new WebResourceResponse(mimeType, "UTF-8", stream);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Remaining engine paths are read from files-dir storage, confined to the engine
            // directory; for example, /engine/2.+/core.js is read from
            // filesDir/engine/2.+/core.js.
            if (path.startsWith(File.separator + enginePath)) {
                try {
                    logLocalStart(url);
                    String localPath = view.getContext().getFilesDir().getPath() + path;
                    FileInputStream stream = openLocalFile(new File(view.getContext().getFilesDir(), "engine"), localPath);
                    logLocalEnd(url);
                    return new WebResourceResponse(mimeType, "UTF-8", stream);
                } catch (Exception ignored) {
                }
            }


            // Excluded MIME types get the empty asset instead of the real content; otherwise null
            // is returned and the WebView fetches normally.
            if (!TextUtils.isEmpty(mimeType) && isExcluded(appEntry.getConfig(), url, mimeType)) {
                try {
                    logLocalStart(url);
                    InputStream stream = view.getContext().getAssets().open("empty");
                    logLocalEnd(url);
                    response = new WebResourceResponse(mimeType, "UTF-8", stream);
                } catch (Exception ignored) {
                }
            }
        }

        return response;
    }


    /**
     * Ignore patterns are checked first, and a full URL match keeps the resource; invalid patterns
     * are printed and skipped. Then any type keyword contained in the MIME type excludes it, as
     * video does for video/mp4.
     */
    private boolean isExcluded(SiteConfig config, String url, String mimeType) {
        ExcludeRule rule = config.getExcludeRule();
        if (rule != null) {
            for (String pattern : rule.getIgnores()) {
                try {
                    if (url.matches(pattern))
                        return false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            for (String keyword : rule.getTypes()) {
                if (mimeType.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;

    }


    /**
     * A caret version keeps only its major part plus .+, so ^3.0.2 gives engine/3.+; a missing
     * version gives the bare engine directory.
     */
    private String buildEnginePath(SiteConfig config) {
        String engineName = config.getRuntimeVersion();
        if (!TextUtils.isEmpty(engineName)) {
            if (engineName.startsWith("^"))
                engineName = engineName.replace("^", "").split("\\.")[0] + ".+";
        } else
            engineName = "";
        return "engine" + File.separator + engineName;
    }

    private String matchLocalPath(SiteConfig config, String url) {
        // The first matcher, in config order, with a pattern matching the whole URL wins and
        // yields scope/name; no match gives an empty string.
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

    private void logLocalStart(String url) {
        if (appEntry != null) {
            SiteConfig siteConfig = appEntry.getConfig();
            YspLogUtils.localResStart(url, siteConfig.getScope(), siteConfig.getRuntimeVersion());
        }
    }

    /**
     * Content length is always logged as 0 here, as this client never reads response headers.
     */
    private void logLocalEnd(String url) {
        if (appEntry != null) {
            SiteConfig siteConfig = appEntry.getConfig();
            YspLogUtils.localResEnd(url, siteConfig.getScope(), siteConfig.getRuntimeVersion(), "0");
        }

    }

    /**
     * Blocking GET on the shared manager client. A 200 hands back the body stream for the WebView
     * to read; any other code closes the response, and IO errors return null.
     */
    private InputStream fetchStream(String url) {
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
     * Accepts only files whose canonical path lies strictly inside baseDir's canonical path plus a
     * separator, so ../ segments or links leading out, or a sibling such as web2, are reported as
     * not found.
     */
    private static FileInputStream openLocalFile(File baseDir, String localPath) throws FileNotFoundException {
        File file = new File(localPath);
        try {
            String base = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base))
                throw new FileNotFoundException(localPath);
        } catch (IOException e) {
            throw new FileNotFoundException(localPath);
        }
        return new FileInputStream(file);
    }
}
