/*
 * Forwards window-close, page-stop and file-chooser events from a Crosswalk view to an optional
 * ChooserCallback, and reports every page stop as 100 percent progress. When a chooser opens, the
 * view's ValueCallback is kept so that the host can hand back the picked file through
 * getFileCallback.
 */
package com.dravevo.core.ui.client;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public final class EnterXWalkUIClient extends XWalkUIClient {
    private EnterXWalkUIClient.ChooserCallback callback;
    private ValueCallback<Uri> fileCallback;

    public EnterXWalkUIClient(XWalkView xwalkView, EnterXWalkUIClient.ChooserCallback callback) {
        super(xwalkView);

        this.callback = callback;
    }

    /**
     * Holds the callback from the latest chooser request made while a ChooserCallback was set, or
     * null before any such request.
     */
    public ValueCallback<Uri> getFileCallback() {
        return this.fileCallback;
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, XWalkUIClient.ConsoleMessageType messageType) {
        return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
    }

    public void onJavascriptCloseWindow(XWalkView view) {
        if (this.callback != null) {
            this.callback.onCloseWindow();
        }

    }

    public boolean onJsConfirm(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        // An empty confirm message is accepted without showing a dialog; true tells the view the
        // result has already been given.
        if(TextUtils.isEmpty(message)) {
            result.confirm();
            return true;
        }

        return super.onJsConfirm(view, url, message, result);
    }

    public boolean onJsPrompt(XWalkView view, String url, String message, String defaultValue, XWalkJavascriptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public void onPageLoadStopped(XWalkView view, String url, XWalkUIClient.LoadStatus status) {
        if (this.callback != null) {
            this.callback.onProgress(100);
        }

    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uriValueCallback, String acceptType, String capture) {
        if (this.callback != null) {
            // Without a ChooserCallback, the request is neither stored nor answered here.
            this.fileCallback = uriValueCallback;
            this.callback.onOpenFileChooser();
        }

    }

    public interface ChooserCallback {
        void onProgress(int progress);

        void onCloseWindow();

        void onOpenFileChooser();
    }
}
