/*
 * Links a title and target URL to a list of matcher strings, which starts empty and is filled
 * through getMatchers.
 */
package com.dravevo.core.model;

import java.util.ArrayList;
import java.util.List;

public class UrlRule {
    private String title = "";
    private String targetUrl = "";
    private List<String> matchers = new ArrayList<>();

    public List<String> getMatchers() {
        return matchers;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @Override
    public String toString() {
        // Debug text; title has a setter but no getter, so this is the only place it is read back.
        return "title:" + title + "    targetURL:" + targetUrl + "     matchersLists:" + matchers;
    }
}
