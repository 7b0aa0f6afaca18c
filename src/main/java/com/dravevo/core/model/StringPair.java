package com.dravevo.core.model;

public class StringPair {
    private String name;
    private String value;

    public StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getFirst() {
        return name;
    }

    public String getSecond() {
        return value;
    }
}
