/*
 * Finds the TextureView inside an XWalkView by walking its child views.
 */
package com.dravevo.core.utils;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.xwalk.core.XWalkView;

public class ViewUtils {

    /**
     * The TextureView the web view draws into, searched depth-first among its descendants, or null.
     */
    public static TextureView findXWalkTextureView(XWalkView view) {
        return findTextureView(view);
    }

    /**
     * Returns the first match in pre-order: child 0's whole subtree is searched before child 1 is
     * tested, so a nested TextureView under an earlier child wins over a direct one that comes
     * later.
     */
    private static TextureView findTextureView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextureView) {
                return (TextureView) child;
            }
            if (child instanceof ViewGroup) {
                TextureView found = findTextureView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
