package com.torrotro.agatha.crawlers.jenkinscommons;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the URLs the Jenkins crawl steps fetch.
 */
public class JenkinsURLHelper {

    private JenkinsURLHelper() {
    }

    /**
     * Example: ("http://j/job/a", "api/json") and ("http://j/job/a/", "api/json") both give
     * "http://j/job/a/api/json".
     */
    public static String apiUrl(String url, String suffix) {
        return url.endsWith("/") ? url + suffix : url + "/" + suffix;
    }

    /**
     * Jenkins names its items under its own root URL, which may differ from the endpoint the crawl
     * started from; the item's path is put under the base URL's scheme, host and port. Example:
     * ("http://jenkins.local:8080/job/a/", "https://ci.example.com/") gives
     * "https://ci.example.com/job/a/".
     */
    public static String jobUrl(String url, String baseUrl) throws CrawlerWorkException {
        try {
            URI job = new URI(url);
            URI base = new URI(baseUrl);
            // The base URL needs a scheme and host, and the item URL a path. A relative base fails
            // here.
            if (base.getScheme() == null || base.getRawAuthority() == null || job.getRawPath() == null) {
                throw new CrawlerWorkException("Not an absolute URL: [" + url + "] under [" + baseUrl + "]");
            }
            // The item's query and fragment are dropped. Its path stays percent-encoded as it was.
            return base.getScheme() + "://" + base.getRawAuthority() + job.getRawPath();
        } catch (URISyntaxException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
