package com.torrotro.agatha.crawlers.jenkins.models.dtos;

/**
 * A Jenkins api/json answer listing items of type T.
 */
public class JenkinsBaseResponse<T> {
    /**
     * Subclasses add the item list. Only the name is common.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
