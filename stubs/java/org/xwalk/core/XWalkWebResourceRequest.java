/* Stand-in for the web kernel's XWalkWebResourceRequest (a renderer, not rebuilt): a request the kernel
 * offers to the resource client before loading it. */
package org.xwalk.core;

import android.net.Uri;

import java.util.Map;

public class XWalkWebResourceRequest {
    private final Uri url;

    public XWalkWebResourceRequest(String url, String method, Map<String, String> requestHeaders) {
        this.url = Uri.parse(url);
    }

    public Uri getUrl() {
        return url;
    }
}
