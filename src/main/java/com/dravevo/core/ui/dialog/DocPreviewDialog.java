/*
 * Builds a non-cancelable dialog from the doc-preview layout. setCancelable(false) blocks outside
 * touches and the key listener consumes Back, so the only exit is the cancel button. The listener
 * given to setCancelClickListener must therefore dismiss the dialog itself.
 */
package com.dravevo.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dravevo.core.R;

public class DocPreviewDialog extends Dialog {

    private TextView cancelButton;

    public DocPreviewDialog(@NonNull Context context) {
        this(context, R.style.dialog_doc_preview);
    }

    public DocPreviewDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_doc_preview, null);
        setContentView(contentView);
        cancelButton = contentView.findViewById(R.id.btn_cancel_preview);
        setCancelable(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true for Back swallows that key event, while every other key returns
                // false and gets default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
