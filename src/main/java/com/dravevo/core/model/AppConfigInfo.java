/*
 * Holds one app configuration. Connection details (host, path, scheme, manager URL and server, log
 * levels) are fixed at construction. Rules, sources, website and an enabled flag are set
 * afterwards through setters. Lists are stored and returned as given, so callers share them with
 * this object rather than holding copies.
 */
package com.dravevo.core.model;

import java.util.List;

public class AppConfigInfo {

    private String host;
    private String path;
    private String scheme;
    private String managerUrl;
    private List<String> logLevels;
    private String managerServer;

    /**
     * Starts false and stays false until setEnabled is called, so a freshly constructed instance
     * reports isEnabled() as false.
     */
    private boolean enabled = false;

    private List<UniversalWebApp> rules;

    private List<AdapterApp> sources;

    private String website;

    /**
     * rules, sources and website are not taken here and stay null until their setters run, so
     * getters for them can return null.
     */
    public AppConfigInfo(String host, String path, String scheme, String managerUrl, List<String> logLevels, String managerServer) {
        this.host = host;
        this.path = path;
        this.scheme = scheme;
        this.managerUrl = managerUrl;
        this.logLevels = logLevels;
        this.managerServer = managerServer;
    }

    public String getManagerServer() {
        return managerServer;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setSources(List<AdapterApp> sources) {
        this.sources = sources;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public void setRules(List<UniversalWebApp> rules) {
        this.rules = rules;
    }

    public String getPath() {
        return path;
    }

    public String getScheme() {
        return scheme;
    }

    public String getManagerUrl() {
        return managerUrl;
    }

    public List<String> getLogLevels() {
        return logLevels;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<AdapterApp> getSources() {
        return sources;
    }

    public String getWebsite() {
        return website;
    }

    public List<UniversalWebApp> getRules() {
        return rules;
    }
}
