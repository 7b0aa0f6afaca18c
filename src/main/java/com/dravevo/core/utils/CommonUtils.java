package com.dravevo.core.utils;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class CommonUtils {

    /**
     * Drops the named query parameters from the URL. The rest of the URL, including the order and
     * encoding of the other parameters and the fragment, is kept as it was; a query left empty is
     * dropped with its "?".
     */
    public static String removeParams(String url, String[] names) {
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return url;
        }
        int fragmentStart = url.indexOf('#', queryStart);
        String fragment = fragmentStart < 0 ? "" : url.substring(fragmentStart);
        String query = fragmentStart < 0 ? url.substring(queryStart + 1) : url.substring(queryStart + 1, fragmentStart);
        List<String> removed = Arrays.asList(names);
        StringBuilder kept = new StringBuilder();
        for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            String name = eq < 0 ? param : param.substring(0, eq);
            if (!param.isEmpty() && !removed.contains(name)) {
                kept.append(kept.length() == 0 ? "" : "&").append(param);
            }
        }
        return url.substring(0, queryStart) + (kept.length() == 0 ? "" : "?" + kept) + fragment;
    }

    /**
     * The URL's host; for enterplorer://scope/... that is the scope. Null when the URL has no host.
     */
    public static String getHost(String url) {
        return Uri.parse(url).getHost();
    }

    /**
     * The text without spaces, tabs and line breaks (any whitespace).
     */
    public static String replaceBlank(String str) {
        return str.replaceAll("\\s", "");
    }
}
