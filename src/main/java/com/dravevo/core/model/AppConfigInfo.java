package com.dravevo.core.model;

import java.util.List;

public class AppConfigInfo {

    private String host;
    private String path;
    private String scheme;
    private String query;
    private List<String> headers;
    private String method;

    private boolean enabled = false;

    private List<UniversalWebApp> rules;

    private List<AdapterApp> sources;

    private String token;

    public AppConfigInfo(String host, String path, String scheme, String query, List<String> headers, String method) {
        this.host = host;
        this.path = path;
        this.scheme = scheme;
        this.query = query;
        this.headers = headers;
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setToken(String token) {
        this.token = token;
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

    public String getQuery() {
        return query;
    }

    public List<String> getLogLevels() {
        return headers;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<AdapterApp> getSources() {
        return sources;
    }

    public String getToken() {
        return token;
    }

    public List<UniversalWebApp> getRules() {
        return rules;
    }
}
