/*
 * Keeps the file-path callback of the latest chooser request for the host to answer later, and
 * lets the listener decide whether a chooser is shown.
 */
package com.dravevo.core.ui.client;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserClient extends WebChromeClient {

    private ChooserListener listener;
    private ValueCallback<Uri[]> filePathCallback;

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public FileChooserClient(ChooserListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        // True promises the WebView that the stored callback will be invoked; false covers a
        // missing or declining listener.
        return listener != null && listener.hasChooserListener();
    }


    public interface ChooserListener {
        boolean hasChooserListener();
    }
}
