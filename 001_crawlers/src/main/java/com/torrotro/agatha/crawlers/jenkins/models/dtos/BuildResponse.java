/*
 * Jenkins build response DTO, typed on JenkinsBuild with no added fields.
 */
package com.torrotro.agatha.crawlers.jenkins.models.dtos;

import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBuild;

public class BuildResponse extends JenkinsBaseResponse<JenkinsBuild> {
}
