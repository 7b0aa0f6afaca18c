/* Stand-in for the web kernel's XWalkJavascriptResult (a renderer, not rebuilt): the answer to a page's
 * confirm/prompt dialog. No JavaScript runs here, so only callers create one. */
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void confirm();
}
