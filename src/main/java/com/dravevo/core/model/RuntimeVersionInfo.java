package com.dravevo.core.model;

/**
 * 运行时版本: primary version such as "2.+", specific version such as "2.3.1", and whether the
 * specific build is asked for.
 */
public class RuntimeVersionInfo {
    private String primaryVersion;
    private String specificVersion;
    private boolean specific;

    public RuntimeVersionInfo(String primaryVersion, String specificVersion, boolean specific) {
        this.primaryVersion = primaryVersion;
        this.specificVersion = specificVersion;
        this.specific = specific;
    }

    public String getPrimaryVersion() {
        return primaryVersion;
    }

    public String getSpecificVersion() {
        return specificVersion;
    }

    public boolean isSpecific() {
        return specific;
    }

    public void setSpecific(boolean specific) {
        this.specific = specific;
    }
}
