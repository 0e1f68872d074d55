/*
 * A plain holder for one web-site tile; every field starts as null and is set only through the
 * setters, with no checks.
 */
package net.lannofen.emopic.model;

/**
 * One web-site tile: name, icon string and URL.
 */
public class WebPage {
    private String name;
    private String icon;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
