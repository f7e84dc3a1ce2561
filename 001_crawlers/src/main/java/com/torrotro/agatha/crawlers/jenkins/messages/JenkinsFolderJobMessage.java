package com.torrotro.agatha.crawlers.jenkins.messages;

import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;

/**
 * Message that will be used to represent the Jenkins Folder information.
 *
 * This Class is also used in the crawler workflow to identify which crawler implementation needs to be used in order
 * to retrieve all the folder information.
 */
public class JenkinsFolderJobMessage extends JenkinsJobMessage {

}
