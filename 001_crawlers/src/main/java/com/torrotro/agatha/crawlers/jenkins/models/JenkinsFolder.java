/*
 * Folder entity whose follow-up crawl messages are JenkinsFolderJobMessage instances.
 */
package com.torrotro.agatha.crawlers.jenkins.models;

import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsFolderJobMessage;

public class JenkinsFolder extends JenkinsBaseEntity<JenkinsFolderJobMessage> {
}
