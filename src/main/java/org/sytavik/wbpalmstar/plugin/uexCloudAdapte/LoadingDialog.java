package org.sytavik.wbpalmstar.plugin.uexCloudAdapte;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner shown while ShowAdapterActivity sets up its tab; the title is the waiting text.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
