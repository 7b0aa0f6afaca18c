/*
 * A WebView configured at construction with JavaScript, DOM storage, app cache, file access and
 * multiple windows. It talks to the page by calling yspApp.notice with an event name. Network
 * changes and model loading use fire-and-forget javascript: URLs, while back and refresh use
 * evaluateJavascript, which hands the script result to the given callback. It keeps the
 * file-chooser chrome client it installs so callers can fetch it later.
 */
package com.dravevo.core.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dravevo.core.ui.client.FileChooserClient;

public class FaceWebView extends WebView {
    private FileChooserClient faceChromeClient;

    public FaceWebView(Context context) {
        super(context);
        configureSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        setHorizontalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        // Caps the application cache at 1024 * 1024 * 8 = 8388608 bytes.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setSupportMultipleWindows(true);
    }

    public void notifyNetDisconnected() {
        loadUrl("javascript:yspApp.notice('netDisconnected')");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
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

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void refresh(ValueCallback<String> callback) {
        evaluateJavascript("yspApp.notice('refresh');", callback);
    }

    public FileChooserClient getFaceWebChromeClient() {
        return faceChromeClient;
    }

    public void setFaceWebChromeClient(FileChooserClient chromeClient) {
        super.setWebChromeClient(chromeClient);
        this.faceChromeClient = chromeClient;
    }

}
