/* Stand-in for the web kernel's XWalkHttpAuthHandler (a renderer, not rebuilt): one HTTP auth challenge;
 * remembers the credentials it was given or that it was cancelled. */
package org.xwalk.core;

public class XWalkHttpAuthHandler {
    private final boolean firstAttempt;
    private String username;
    private String password;
    private boolean cancelled;

    public XWalkHttpAuthHandler(boolean firstAttempt) {
        this.firstAttempt = firstAttempt;
    }

    public boolean isFirstAttempt() {
        return firstAttempt;
    }

    public void proceed(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void cancel() {
        cancelled = true;
    }
}
