/*
 * Extends the shared Crosswalk resource client so that page progress, HTTP auth requests and load
 * errors are first offered to an optional NavigationCallback, and rejects every SSL certificate
 * error. With a null callback the base behaviour runs. The URL-related callback methods are left
 * for subclasses to call from their own hooks.
 */
package com.dravevo.core.ui.client;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;

public class CallbackUiClient extends BaseUiClient {

    /**
     * May be null; each hook checks it before use, and subclasses in this package read it
     * directly.
     */
    NavigationCallback callback;
    final String pageEncoding = "UTF-8";

    CallbackUiClient(XWalkView webView, NavigationCallback callback) {
        super(webView);
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(XWalkView xWalkView, int progress) {
        super.onProgressChanged(xWalkView, progress);
        if (callback != null) callback.onProgress(progress);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        // A true return means the callback has handled the auth request; false, or no callback at
        // all, falls back to the base handler.
        if (callback == null || !callback.onHttpAuthRequest(view, handler, host, realm))
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoadError(XWalkView xWalkView, int errorCode, String description, String failingUrl) {
        if (callback != null) callback.onLoadError();
        super.onReceivedLoadError(xWalkView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> proceedCallback, SslError error) {
        // Do not proceed past certificate errors
        proceedCallback.onReceiveValue(false);
    }

    public interface NavigationCallback {
        void onProgress(int progress);

        boolean shouldOverrideUrl(XWalkView view, String url);

        boolean onHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm);

        boolean openUrlIfMatched(String uri);

        void onLoadError();

        void recordUrl(String url);
    }
}
