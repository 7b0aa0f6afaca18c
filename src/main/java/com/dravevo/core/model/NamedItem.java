package com.dravevo.core.model;

public class NamedItem {

    private String name;

    public String getName() {
        return name;
    }
}
