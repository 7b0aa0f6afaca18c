/*
 * Pairs a SiteConfig with a display title and an optional DeveloperAppModel that is attached later
 * through setDeveloperApp.
 */
package com.dravevo.core.model;

public class DeveloperAppEntry {
    private SiteConfig config;
    /**
     * Defaults to an empty string, so the one-argument constructor leaves getTitle non-null.
     */
    private String title = "";
    /**
     * Stays null until setDeveloperApp is called.
     */
    private DeveloperAppModel developerApp;

    public DeveloperAppEntry(SiteConfig config) {
        this.config = config;
    }

    public DeveloperAppEntry(String title, SiteConfig config) {
        this.title = title;
        this.config = config;
    }

    public String getTitle() {
        return title;
    }

    public void setDeveloperApp(DeveloperAppModel developerApp) {
        this.developerApp = developerApp;
    }

    public SiteConfig getConfig() {
        return config;
    }

    public DeveloperAppModel getDeveloperApp() {
        return developerApp;
    }
}
