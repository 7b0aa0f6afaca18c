/* Stand-in for the AppCan engine's EUExUtil (the host that loads the plug-in, not rebuilt): finds the
 * plug-in's resources by name in the host app's package. */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    private static Context sContext;

    /**
     * Called by EUExBase's constructor; lookups before any plug-in object exists fail.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    /**
     * The resource's id, 0 when there is none.
     */
    private static int getResID(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }
}
