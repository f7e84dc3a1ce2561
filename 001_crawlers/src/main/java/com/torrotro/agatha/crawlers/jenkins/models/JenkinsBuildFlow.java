/*
 * Job entity whose follow-up crawl messages are JenkinsBuildFlowJobMessage instances.
 */
package com.torrotro.agatha.crawlers.jenkins.models;

import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsBuildFlowJobMessage;

public class JenkinsBuildFlow extends JenkinsBaseEntity<JenkinsBuildFlowJobMessage> {
}
