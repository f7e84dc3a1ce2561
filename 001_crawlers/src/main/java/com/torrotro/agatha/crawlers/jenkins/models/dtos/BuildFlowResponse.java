/*
 * Holds the job name from the base class and the job's builds; builds stays null until something
 * sets it.
 */
package com.torrotro.agatha.crawlers.jenkins.models.dtos;

import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBuild;

import java.util.List;

/**
 * A job with its builds.
 */
public class BuildFlowResponse extends JenkinsBaseResponse<JenkinsBuild> {
    private List<JenkinsBuild> builds;

    public List<JenkinsBuild> getBuilds() {
        return builds;
    }

    public void setBuilds(List<JenkinsBuild> builds) {
        this.builds = builds;
    }
}
