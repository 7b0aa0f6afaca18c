/* Stand-in for the AppCan engine's EBrowserView (the host that loads the plug-in, not rebuilt): the
 * engine's browser view, a plain WebView. */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

    public EBrowserView(Context context) {
        super(context);
    }
}
