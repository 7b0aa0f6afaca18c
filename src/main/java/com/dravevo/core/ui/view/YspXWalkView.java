/*
 * An XWalkView that sends events to the page's yspApp.notice function. Network changes and model
 * loading go through javascript: URLs, while back and refresh use evaluateJavascript with a result
 * callback. It adds one-step history navigation that reports whether a move happened. It also
 * wraps the XWalk client setters, keeping the installed UI client so getWebChromeClient can return
 * it.
 */
package com.dravevo.core.ui.view;

import android.content.Context;
import android.webkit.ValueCallback;

import com.dravevo.core.ui.client.CallbackUiClient;
import com.dravevo.core.ui.client.EnterXWalkUIClient;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkView;

public class YspXWalkView extends XWalkView {

    private EnterXWalkUIClient chromeClient;

    public YspXWalkView(Context context) {
        super(context);
    }

    public void notifyBack(ValueCallback<String> callback) {
        evaluateJavascript("yspApp.notice('back')", callback);
    }

    public void loadModel(String modelUrl, String targetUrl, boolean hasAutoLogin) {
        String url = "javascript:yspApp.notice('loadModel',{modelURL:'" +
                "xcloud2json/" +
                escapeJsString(modelUrl.replace("adapter://", "")) +
                "',targetURL:'" +
                escapeJsString(String.valueOf(targetUrl)) +
                "',hasAutoLogin:" + hasAutoLogin +
                "})";
        loadUrl(url);
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "/.:-_?=&#".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            }
        }
        return sb.toString();
    }

    public void notifyNetConnected(boolean isWifi) {
        String url = "javascript:yspApp.notice('netConnected',{netType:'" + (isWifi ? "TYPE_WIFI" : "TYPE_MOBILE") + "'})";
        loadUrl(url);
    }

    /**
     * Moves one entry forward only when history allows it and returns whether it moved.
     */
    public boolean navigateForward() {
        boolean navigated = false;
        if (super.getNavigationHistory().canGoForward()) {
            super.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
            navigated = true;
        }
        return navigated;
    }

    public void refresh(ValueCallback<String> callback) {
        evaluateJavascript("yspApp.notice('refresh');", callback);
    }

    /**
     * Moves one entry back when possible and returns false when there is no earlier entry.
     */
    public boolean navigateBack() {
        boolean navigated = false;
        if (super.getNavigationHistory().canGoBack()) {
            super.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            navigated = true;
        }
        return navigated;
    }


    public void notifyNetDisconnected() {
        loadUrl("javascript:yspApp.notice('netDisconnected')");
    }

    public EnterXWalkUIClient getWebChromeClient() {
        return chromeClient;
    }

    public void setWebChromeClient(EnterXWalkUIClient uiClient) {
        this.chromeClient = uiClient;
        setUIClient(uiClient);
    }


    /**
     * Installs the client as the XWalk resource client; despite the WebView-style name, only a
     * CallbackUiClient is accepted.
     */
    public void setWebViewClient(CallbackUiClient client) {
        setResourceClient(client);
    }


    public void setYspDownloadListener(XWalkDownloadListener listener) {
        setDownloadListener(listener);
    }
}
