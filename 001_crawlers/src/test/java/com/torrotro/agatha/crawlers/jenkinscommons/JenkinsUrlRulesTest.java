/*
 * Calls JenkinsBaseEntity.validateUrl through a small helper and calls JenkinsURLHelper.jobUrl
 * directly. It checks both the results and the CrawlerWorkException thrown on bad input.
 */
package com.torrotro.agatha.crawlers.jenkinscommons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBaseEntity;

import org.junit.jupiter.api.Test;

/**
 * How a Jenkins item's URL becomes the URL crawled and the id stored.
 */
class JenkinsUrlRulesTest {

    /**
     * validateUrl runs after url and baseUrl are set and before getId is read, and it is what
     * rejects bad URLs in the cases below.
     */
    private static String id(String url, String baseUrl) throws CrawlerWorkException {
        JenkinsBaseEntity<?> entity = new JenkinsBaseEntity<>();
        entity.setUrl(url);
        entity.setBaseUrl(baseUrl);
        entity.validateUrl();
        return entity.getId();
    }

    @Test
    void idIsTheJobPathUnderTheServerWithoutJobSegments() throws CrawlerWorkException {
        // Removing the base leaves "job/team/job/app/12/". Dropping the "job" segments and the
        // trailing slash then gives "team/app/12".
        assertEquals("team/app/12", id("http://j:8080/job/team/job/app/12/", "http://j:8080/"));
        // A base with a path, /ci/, is removed whole, and %20 is decoded to a space.
        assertEquals("team/my app/12", id("http://j/ci/job/team/job/my%20app/12", "http://j/ci/"));
        // A null URL and a relative URL both throw.
        assertThrows(CrawlerWorkException.class, () -> id(null, "http://j/"));
        assertThrows(CrawlerWorkException.class, () -> id("job/a", "http://j/"));
    }

    @Test
    void jobUrlPutsTheItemPathUnderTheBaseUrl() throws CrawlerWorkException {
        assertEquals("http://127.0.0.1:18080/job/team/job/app/",
                JenkinsURLHelper.jobUrl("http://localhost:8080/job/team/job/app/", "http://127.0.0.1:18080/"));
        // An unescaped space in the item URL throws, and so does a base that is not a URL.
        assertThrows(CrawlerWorkException.class, () -> JenkinsURLHelper.jobUrl("http://j/job/a b", "http://j/"));
        assertThrows(CrawlerWorkException.class, () -> JenkinsURLHelper.jobUrl("/job/a/", "not a url"));
    }
}
