/* Stand-in for the AppCan engine's EUExBase (the host that loads the plug-in, not rebuilt): the base of a
 * plug-in object, bound to the context and browser view the engine loads it in. */
package org.sytavik.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    protected Context mContext;
    protected EBrowserView mBrwView;

    /**
     * Also initialises EUExUtil with the context, as the engine does when it loads a plug-in.
     */
    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
        EUExUtil.init(context);
    }

    /**
     * Called by the engine when the plug-in object is released.
     */
    protected abstract boolean clean();

    /**
     * Runs the script ("javascript:..." URL) in the browser view, on the main thread.
     */
    public void onCallback(final String js) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mBrwView.loadUrl(js);
            }
        });
    }

    /**
     * Starts the activity from the plug-in's context, in a new task when that context is not an
     * activity.
     */
    public void startActivity(Intent intent) {
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }
}
