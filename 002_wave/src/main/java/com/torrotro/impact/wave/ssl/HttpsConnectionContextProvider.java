package com.torrotro.impact.wave.ssl;

import akka.actor.ActorSystem;
import akka.http.javadsl.HttpsConnectionContext;

import com.typesafe.sslconfig.akka.AkkaSSLConfig;

import java.security.SecureRandom;
import java.util.Optional;

import javax.net.ssl.SSLContext;

public class HttpsConnectionContextProvider {
    private HttpsConnectionContextProvider() {
    }

    public static HttpsConnectionContext httpsConnectionContext(ActorSystem system) {
        // If something goes wrong here, I want it to fail hard & early
        SSLContext context;
        try {
            // Use the platform's default trust managers to validate certificate chains
            context = SSLContext.getInstance("SSL");

            context.init(null, null, new SecureRandom());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        // Carries the SSL settings configured for this actor system into the connection context.
        AkkaSSLConfig defaultSSLConfig = AkkaSSLConfig.get(system);

        // Empty optionals keep the default cipher suites, protocols, client-auth mode and SSL
        // parameters.
        return HttpsConnectionContext.https(context, Optional.of(defaultSSLConfig), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

}
