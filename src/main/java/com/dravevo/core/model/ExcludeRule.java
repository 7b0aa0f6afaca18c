package com.dravevo.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 静态拦截规则: mime type keywords ("type") answered empty, and URL regexes ("ignore") never
 * intercepted.
 */
public class ExcludeRule {
    private List<String> types = new ArrayList<>();
    private List<String> ignores = new ArrayList<>();

    public List<String> getTypes() {
        return types;
    }

    public List<String> getIgnores() {
        return ignores;
    }
}
