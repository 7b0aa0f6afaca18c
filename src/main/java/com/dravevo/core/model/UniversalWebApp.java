/*
 * Immutable holder for one list entry: its download URL, app ID and version, fixed in the
 * constructor and read through getters.
 */
package com.dravevo.core.model;

/**
 * 小程序信息: one entry of the company's "universalWebApps" list.
 */
public class UniversalWebApp {
    private String downloadUrl;
    private String appId;
    private String version;

    public UniversalWebApp(String downloadUrl, String appId, String version) {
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
