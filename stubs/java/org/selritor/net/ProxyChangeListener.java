/* Stand-in for the web kernel natives' ProxyChangeListener (not rebuilt): the proxy comes from the
 * http.proxyHost / http.proxyPort system properties. */
package org.selritor.net;

import android.text.TextUtils;

public class ProxyChangeListener {

    /**
     * The proxy from http.proxyHost and http.proxyPort (port 80 when the port is unset), or null
     * when no host is set.
     */
    public static ProxyConfig getProxyConfig() {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return new ProxyConfig(host, Integer.getInteger("http.proxyPort", 80));
    }

    public static class ProxyConfig {
        public final String mHost;
        public final int mPort;

        public ProxyConfig(String host, int port) {
            mHost = host;
            mPort = port;
        }
    }
}
