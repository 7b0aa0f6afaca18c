/*
 * Receives download requests from the XWalk web view and builds a file name from the URL,
 * Content-Disposition and MIME type. For http and https URLs whose name does not end in .mht, it
 * packs the URL, that URL's cookie, the length, the name and the user agent into an XDownloadModel
 * and passes it to the callback. Other requests are dropped silently.
 */
package com.dravevo.core.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.utils.YspLogUtils;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;

/**
 * 上层接入框架下载监听
 * 在这里获取即将下载的文件信息，通过回调交给开发者自定义下载
 */

public class WebDownloadListener extends XWalkDownloadListener {

    private DownloadCallback callback;
    private XWalkCookieManager cookieManager = new XWalkCookieManager();

    public WebDownloadListener(Context context, DownloadCallback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * URLUtil.guessFileName builds the name first; if that name has no usable extension, one is
     * taken from the MIME type, so "report" with "application/pdf" becomes "report.pdf", while an
     * unknown MIME type leaves the name unchanged.
     */
    private String resolveFileName(String url, String contentDisposition, String mimeType) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        int lastDotPosition = fileName.lastIndexOf(".");
        String suffix = null;
        if (lastDotPosition > 1 && lastDotPosition < fileName.length()) {
            suffix = fileName.substring(lastDotPosition + 1);
        }

        if (suffix == null) {
            suffix = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (suffix != null) {
                fileName += "." + suffix;
            }
        }
        return fileName;
    }

    /**
     * 获取即将下载的文件信息
     *
     * @param url                下载文件的url
     * @param userAgent          浏览器userAgent
     * @param contentDisposition HTTP contentDisposition头，如果有的话
     * @param mimeType           资源的媒体类型
     * @param contentLength      文件长度
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimeType, long contentLength) {

        String fileName = resolveFileName(url, contentDisposition, mimeType);

        // Names ending in .mht, in any case, never reach the callback.
        if (TextUtils.isEmpty(fileName) || !fileName.toLowerCase().endsWith(".mht")) {

            Uri uri = Uri.parse(url);
            // Only http and https URLs are handed on; other schemes such as data or blob are
            // ignored.
            if (uri != null
                    && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                if (callback != null) {
                    // A non-empty _ysp_attachment_fileName query parameter overrides the resolved
                    // name.
                    String tempName = uri.getQueryParameter("_ysp_attachment_fileName");
                    if (!TextUtils.isEmpty(tempName)) {
                        fileName = tempName;
                    }

                    String log = fileName + "\n" + url + "\n" + userAgent
                            + "\n" + contentDisposition + "\n" + mimeType + "\n" + contentLength;
                    Log.d("_download", log);
                    YspLogUtils.d(log);

                    // The cookie is read from the web view's cookie store so that the later
                    // download request can carry the page's session.
                    XDownloadModel model = new XDownloadModel(url, contentDisposition,
                            cookieManager.getCookie(url), contentLength,
                            fileName, userAgent);

                    Log.d("_download_model", "process:" + android.os.Process.myPid() + "\n" + model.toString());
                    YspLogUtils.d("process:" + android.os.Process.myPid() + "\n" + model.toString());

                    callback.onDownload(url, model);
                }
            }
        }
    }

    /**
     * Implemented by the host to run the download itself, for example by passing the model to
     * YspDownload.startDownload.
     */
    public interface DownloadCallback {
        void onDownload(String url, XDownloadModel model);
    }

}
