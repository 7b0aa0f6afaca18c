package com.dravevo.core.utils;

import android.net.Uri;
import android.text.TextUtils;

public class StringUtils {

    /**
     * The zip's file name: the last path segment of the download URL, extension kept ("a.zip" for
     * ".../a.zip?v=1"), which is also the scope of the package's site config. "" when there is none.
     */
    public static String getZipPkgDownloadUrlFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }
}
