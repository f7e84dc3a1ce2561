package com.torrotro.agatha.crawlers.jenkins.messages;

import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;

/**
 * Message that will be used to represent the Jenkins Build job information.
 * <p>
 * This Class is also used in the crawler workflow to identify which crawler implementation needs to be used in order
 * to retrieve all the build job information.
 */
public class JenkinsBuildJobMessage extends JenkinsJobMessage {
    /**
     * Build number, whether the build was still running, and a type string, carried to the build
     * crawl.
     */
    private int number;
    private boolean building;
    private String type;

    public JenkinsBuildJobMessage setNumber(int number) {
        this.number = number;
        return this;
    }

    public int getNumber() {
        return number;
    }

    public JenkinsBuildJobMessage setBuilding(boolean building) {
        this.building = building;
        return this;
    }

    public boolean isBuilding() {
        return building;
    }

    public JenkinsBuildJobMessage setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }
}
