/*
 * Immutable holder for a single name set at construction.
 */
package com.dravevo.core.model;

public class NamedItem {

    private String name;

    public NamedItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
