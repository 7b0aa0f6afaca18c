/* Stand-in for the web kernel's XWalkWebResourceResponse (a renderer, not rebuilt): what a resource client
 * serves in place of the network (its data and response headers). */
package org.xwalk.core;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XWalkWebResourceResponse {
    private final InputStream data;
    private final Map<String, String> responseHeaders = new HashMap<>();

    XWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.data = data;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
