/* Stand-in for the web kernel's XWalkCookieManager (a renderer, not rebuilt): the kernel's global cookie
 * store, kept in memory per host (name=value pairs; attributes after the first ';' are dropped). */
package org.xwalk.core;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class XWalkCookieManager {
    private static final Map<String, Map<String, String>> COOKIES = new HashMap<>();
    private static boolean acceptCookie = true;

    public void setAcceptCookie(boolean accept) {
        acceptCookie = accept;
    }

    public void setCookie(String url, String value) {
        String host = Uri.parse(url).getHost();
        String pair = value.split(";", 2)[0].trim();
        int eq = pair.indexOf('=');
        if (!acceptCookie || host == null || eq < 1) return;
        synchronized (COOKIES) {
            Map<String, String> cookies = COOKIES.get(host);
            if (cookies == null) {
                cookies = new LinkedHashMap<>();
                COOKIES.put(host, cookies);
            }
            cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
    }

    /** The cookies for url's host as "a=1; b=2", or null when there are none. */
    public String getCookie(String url) {
        String host = Uri.parse(url).getHost();
        synchronized (COOKIES) {
            Map<String, String> cookies = host == null ? null : COOKIES.get(host);
            if (cookies == null || cookies.isEmpty()) return null;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            return sb.toString();
        }
    }
}
