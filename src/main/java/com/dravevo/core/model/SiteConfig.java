/*
 * Describes one site: title, scope, start URL, user agent, runtime version, adapter info, an
 * enabled flag, and three lists of URL rules, rule matchers and resource filters. Every string
 * field starts empty and every list starts empty, so getters return non-null values unless a
 * setter is passed null. The lists have no setters and are filled by mutating what the getters
 * return, which means callers share them with this object.
 */
package com.dravevo.core.model;

import java.util.ArrayList;
import java.util.List;

public class SiteConfig {
    private String title = "";
    private String scope = "";
    private String startUrl = "";
    private String userAgent = "";
    private String runtimeVersion = "";
    private List<UrlRule> rules = new ArrayList<>();
    private List<RuleMatcher> matchers = new ArrayList<>();
    private List<ResourceEntry> filters = new ArrayList<>();

    /**
     * The only field without a default; it stays null until setExcludeRule is called.
     */
    private ExcludeRule excludeRule;

    private String adapterInfo = "";

    /**
     * Defaults to true, unlike AppConfigInfo, so a site counts as enabled unless it is turned off.
     */
    private boolean enabled = true;

    public ExcludeRule getExcludeRule() {
        return excludeRule;
    }

    public void setExcludeRule(ExcludeRule excludeRule) {
        this.excludeRule = excludeRule;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    public List<UrlRule> getRules() {
        return rules;
    }

    public void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }

    public String getScope() {
        return scope;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public List<RuleMatcher> getMatchers() {
        return matchers;
    }

    public void setAdapterInfo(String adapterInfo) {
        this.adapterInfo = adapterInfo;
    }

    public List<ResourceEntry> getFilters() {
        return filters;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getAdapterInfo() {
        return adapterInfo;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
