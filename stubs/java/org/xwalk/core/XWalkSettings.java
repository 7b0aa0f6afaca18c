/* Stand-in for the web kernel's XWalkSettings (a renderer, not rebuilt): one view's settings, holding the
 * values set through it. */
package org.xwalk.core;

public class XWalkSettings {
    private int textZoom = 100;
    private boolean useWideViewPort;
    private boolean loadWithOverviewMode;
    private boolean supportZoom = true;

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }

    public void setUseWideViewPort(boolean use) {
        useWideViewPort = use;
    }

    public void setLoadWithOverviewMode(boolean overview) {
        loadWithOverviewMode = overview;
    }

    public void setSupportZoom(boolean support) {
        supportZoom = support;
    }
}
