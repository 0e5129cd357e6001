/*
 * Catalogue entry read from the descriptor. Only the installed flag can change after loading,
 * through setInstalled, and the screen uses it to choose between opening the store page and
 * launching the app.
 */
package com.velnenor.centralappsbrasil.model;

public class App extends Item {
    private String packageName;
    private String company;
    private String icon;
    private boolean featured;
    private boolean installed;

    public String getPackageName() {
        return packageName;
    }
    public String getCompany() {
        return company;
    }
    public String getIcon() {
        return icon;
    }
    public boolean isFeatured() {
        return featured;
    }
    public boolean isInstalled() {
        return installed;
    }
    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
