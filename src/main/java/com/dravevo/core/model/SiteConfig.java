package com.dravevo.core.model;

import java.util.ArrayList;
import java.util.List;

public class SiteConfig {
    private String title = "";
    private String url = "";
    private String icon = "";
    private String summary = "";
    private String description = "";
    private List<UrlRule> rules = new ArrayList<>();
    private List<RuleMatcher> matchers = new ArrayList<>();
    private List<ResourceEntry> filters = new ArrayList<>();

    private ExcludeRule dataSource;

    private String pattern = "";

    private boolean enabled = true;

    public ExcludeRule getDataSource() {
        return dataSource;
    }

    public void setDataSource(ExcludeRule dataSource) {
        this.dataSource = dataSource;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<UrlRule> getRules() {
        return rules;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<RuleMatcher> getMatchers() {
        return matchers;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public List<ResourceEntry> getFilters() {
        return filters;
    }

    public String getSummary() {
        return summary;
    }

    public String getAdapterInfo() {
        return pattern;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
