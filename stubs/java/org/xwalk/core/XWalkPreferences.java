/* Stand-in for the web kernel's XWalkPreferences (a renderer, not rebuilt): process-wide kernel switches,
 * which nothing here acts on. */
package org.xwalk.core;

public class XWalkPreferences {
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
    }
}
