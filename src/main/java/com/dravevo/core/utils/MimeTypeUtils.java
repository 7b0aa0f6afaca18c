package com.dravevo.core.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypeUtils {

    /**
     * The mime type for the extension of the path or URL (query and fragment ignored), or null when
     * the extension is missing or unknown.
     */
    public static String getMimeType(Context context, String path) {
        String name = path.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
