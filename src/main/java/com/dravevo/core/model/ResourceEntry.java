/*
 * Holds one injection rule's type, position and path; only the path is exposed through a getter.
 */
package com.dravevo.core.model;

/**
 * 脚本注入规则: one entry of "resource_inject".
 */
public class ResourceEntry {
    private String type;
    private String position;
    private String path;

    public ResourceEntry(String type, String position, String path) {
        this.type = type;
        this.position = position;
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
