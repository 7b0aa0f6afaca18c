/* Stand-in for the web kernel's XWalkSettings (a renderer, not rebuilt): one view's settings; only the
 * text zoom is kept. */
package org.xwalk.core;

public class XWalkSettings {
    private int textZoom = 100;

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }

    public void setUseWideViewPort(boolean use) {
    }

    public void setLoadWithOverviewMode(boolean overview) {
    }

    public void setSupportZoom(boolean support) {
    }
}
