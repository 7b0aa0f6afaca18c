/*
 * A named list of matcher strings.
 */
package com.dravevo.core.model;

import java.util.ArrayList;
import java.util.List;

public class RuleMatcher {

    private String name;
    /**
     * Created empty and never replaced, so entries are added by mutating the list returned from
     * getMatchers.
     */
    private List<String> matchers = new ArrayList<>();


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMatchers() {
        return matchers;
    }
}
