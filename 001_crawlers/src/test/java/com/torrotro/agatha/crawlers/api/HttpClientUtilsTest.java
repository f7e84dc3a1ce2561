/*
 * Checks that syncRequest fails with IllegalStateException when the JVM has no trust store
 * property that would accept the ingestion stub's certificate.
 */
package com.torrotro.agatha.crawlers.api;

import static org.junit.jupiter.api.Assertions.assertThrows;

import akka.http.javadsl.model.HttpRequest;
import com.torrotro.agatha.AgathaConfiguration;

import org.junit.jupiter.api.Test;

import stubs.IngestionStub;

/**
 * Requests to the ingestion service check its certificate.
 */
class HttpClientUtilsTest {

    @Test
    void serverWithUntrustedCertificateIsRefused() throws Exception {
        IngestionStub ingestion = new IngestionStub().start(AgathaConfiguration.getIngestionRestPort());
        // clearProperty returns the previous value so finally can restore it. JenkinsCrawlerTest
        // points this property at the stub's keystore, and leaving it set would let the request
        // succeed.
        String trustStore = System.clearProperty("javax.net.ssl.trustStore");
        try {
            assertThrows(IllegalStateException.class, () -> HttpClientUtils.syncRequest(
                    HttpRequest.GET("https://localhost:" + AgathaConfiguration.getIngestionRestPort() + "/admin/state")));
        } finally {
            // The value is restored only when one existed, because System.setProperty rejects a
            // null value.
            if (trustStore != null) {
                System.setProperty("javax.net.ssl.trustStore", trustStore);
            }
            ingestion.stop();
        }
    }
}
