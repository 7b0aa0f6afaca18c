/* Stand-in for the web kernel's XWalkDownloadListener (a renderer, not rebuilt): told when a page asks for a
 * download. Set on an XWalkView; the stand-in view fetches nothing, so only callers invoke it. */
package org.xwalk.core;

import android.content.Context;

public abstract class XWalkDownloadListener {

    public XWalkDownloadListener(Context context) {
    }

    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition,
                                         String mimetype, long contentLength);
}
