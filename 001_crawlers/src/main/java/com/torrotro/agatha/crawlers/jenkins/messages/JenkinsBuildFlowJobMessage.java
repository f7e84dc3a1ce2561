package com.torrotro.agatha.crawlers.jenkins.messages;

import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;

/**
 * Message that will be used to represent the Jenkins Flow job information.
 *
 * This Class is also used in the crawler workflow to identify which crawler implementation needs to be used in order
 * to retrieve all the flow job information.
 */
public class JenkinsBuildFlowJobMessage extends JenkinsJobMessage {

}
