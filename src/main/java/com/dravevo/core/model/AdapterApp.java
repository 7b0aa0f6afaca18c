/*
 * Immutable holder for one adaptation package entry: where to download it, its app ID and its
 * version, all fixed in the constructor and read through getters.
 */
package com.dravevo.core.model;

/**
 * 适配包信息: one entry of the company's "applications" list.
 */
public class AdapterApp {
    private String downloadUrl;
    private String appId;
    private String version;

    public AdapterApp(String downloadUrl, String appId, String version) {
        this.downloadUrl = downloadUrl;
        this.appId = appId;
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getVersion() {
        return version;
    }
}
