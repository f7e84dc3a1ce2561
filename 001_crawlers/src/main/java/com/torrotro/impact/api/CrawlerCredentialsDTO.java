package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Where a data source is reached, and the credentials to reach it with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CrawlerCredentialsDTO {
    private String endpoint;
    /**
     * Several username and password pairs may share the endpoint; the Jenkins test sends an empty
     * list.
     */
    private List<CredentialsWrapper> credentials;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class CredentialsWrapper {
        private String username;
        private String password;
    }
}
