/* Stand-in for the web kernel's XWalkView (a renderer, not rebuilt): a FrameLayout holding a TextureView.
 * It runs no JavaScript and fetches nothing: loadUrl records the page in the history and drives the clients
 * synchronously; "javascript:" URLs and evaluateJavascript only record their script (answer null). */
package org.xwalk.core;

import android.content.Context;
import android.view.TextureView;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {
    private final XWalkSettings settings = new XWalkSettings();
    private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private final List<String> evaluatedScripts = new ArrayList<>();
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;
    private XWalkDownloadListener downloadListener;
    private String userAgent;
    private String url;

    public XWalkView(Context context) {
        super(context);
        addView(new TextureView(context));
    }

    public void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            evaluatedScripts.add(url.substring("javascript:".length()));
            return;
        }
        history.push(url);
        load(url);
    }

    /** One page load: the resource client may serve the page; then the load finishes. */
    void load(String url) {
        this.url = url;
        if (resourceClient != null) {
            resourceClient.onLoadStarted(this, url);
            XWalkWebResourceRequest request = new XWalkWebResourceRequest(url, "GET", null);
            XWalkWebResourceResponse response = resourceClient.shouldInterceptLoadRequest(this, request);
            if (response != null) {
                resourceClient.onReceivedResponseHeaders(this, request, response);
                resourceClient.onReceivedResponse(this, url);
            }
            resourceClient.onProgressChanged(this, 100);
            resourceClient.onLoadFinished(this, url);
        }
        if (uiClient != null) uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
    }

    public void reload(int mode) {
        if (url != null) load(url);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
        if (callback != null) callback.onReceiveValue(null);
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public void removeJavascriptInterface(String name) {
        javascriptInterfaces.remove(name);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUrl() {
        return url;
    }

    /** No page is rendered, so the title is the URL, as for a page without a title. */
    public String getTitle() {
        return url;
    }

    public void stopLoading() {
    }

    public void onDestroy() {
        resourceClient = null;
        uiClient = null;
        javascriptInterfaces.clear();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        downloadListener = listener;
    }
}
