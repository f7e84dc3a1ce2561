/*
 * Sends HTTP requests through one shared Akka actor system and stream materializer, adding the
 * configured default basic-auth credentials and a TLS context to every request.
 * requestReturnsResponse is the single path the other request methods take. request and
 * requestExpectingSuccess fold the streamed response body into one ByteString, and the sync
 * variants block on those stages. On each request, an HTTPS proxy is taken from the http_proxy
 * environment variable when it parses. ingestionUrl only builds URLs for the configured ingestion
 * REST endpoint.
 */
package com.torrotro.agatha.crawlers.api;

import akka.actor.ActorSystem;
import akka.http.javadsl.ClientTransport;
import akka.http.javadsl.Http;
import akka.http.javadsl.HttpsConnectionContext;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.headers.BasicHttpCredentials;
import akka.http.javadsl.model.headers.HttpCredentials;
import akka.http.javadsl.settings.ConnectionPoolSettings;
import akka.stream.ActorMaterializer;
import akka.stream.Materializer;
import akka.util.ByteString;

import com.typesafe.sslconfig.akka.AkkaSSLConfig;
import com.torrotro.agatha.AgathaConfiguration;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;

public class HttpClientUtils {

    /**
     * Created once when the class loads and not shut down here; all requests share its connection
     * pools, and the materializer below runs every body fold.
     */
    private static ActorSystem actorSystem = ActorSystem.create("httpClientSystem");
    private static Materializer materializer = ActorMaterializer.create(actorSystem);

    private HttpClientUtils() {
    }

    public static ByteString syncRequest(HttpRequest httpRequest) {
        try {
            return request(httpRequest).toCompletableFuture().get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Execution interrupted", e);
        } catch (ExecutionException e) {
            // The cause holds the stage's failure, such as a connection error; non-2xx replies do
            // not end up here, because request never checks the status.
            throw new IllegalStateException("Execution exception", e);
        }
    }

    public static HttpResponse syncRequestReturnsResponse(HttpRequest httpRequest) {
        try {
            // The response comes back with its entity unread, so reading it is left to the caller.
            return requestReturnsResponse(httpRequest).toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Execution interrupted", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Execution exception", e);
        }
    }

    public static CompletionStage<HttpResponse> requestReturnsResponse(HttpRequest request) {
        BasicHttpCredentials httpCredentials = HttpCredentials.createBasicHttpCredentials(
            AgathaConfiguration.getDefaultApiUsername(),
            AgathaConfiguration.getDefaultApiPassword()
        );

        // Looked up on every request; when it is absent, the two-argument singleRequest uses the
        // actor system's default pool settings.
        Optional<ConnectionPoolSettings> connectionPoolSettings = getConnectionPoolSettings();
        if (connectionPoolSettings.isPresent()) {
            return Http.get(actorSystem).singleRequest(
                request.addCredentials(httpCredentials),
                httpsConnectionContext(actorSystem),
                connectionPoolSettings.get(),
                actorSystem.log()
            );
        } else {
            return Http.get(actorSystem).singleRequest(
                request.addCredentials(httpCredentials),
                httpsConnectionContext(actorSystem)
            );
        }
    }

    /**
     * Like request, but the stage fails when the answer is not a 2xx one.
     */
    public static CompletionStage<ByteString> requestExpectingSuccess(HttpRequest request) {
        return requestReturnsResponse(request).thenCompose(response -> {
            // The body is drained on both paths: on success it is the result, and on failure its
            // text goes into the error message.
            CompletionStage<ByteString> body = response.entity().getDataBytes()
                .runFold(ByteString.empty(), ByteString::concat, materializer);
            if (response.status().isSuccess()) {
                return body;
            }
            return body.thenApply(b -> {
                // Throwing inside thenApply completes the stage exceptionally, so callers see this
                // exception wrapped in a CompletionException, or in an ExecutionException when
                // they call get().
                throw new IllegalStateException(response.status() + " from " + request.getUri() + ": " + b.utf8String());
            });
        });
    }

    // Routes requests through the proxy given in the http_proxy environment variable, if any.
    private static Optional<ConnectionPoolSettings> getConnectionPoolSettings() {
        try {
            String proxy = System.getenv("http_proxy");
            if (proxy == null) {
                return Optional.empty();
            }
            URI uri = new URI(proxy);

            // httpsProxy tunnels the connection through the proxy; the address is left unresolved,
            // so no DNS lookup happens while the settings are built.
            ClientTransport clientTransport = ClientTransport.httpsProxy(InetSocketAddress.createUnresolved(
                uri.getHost(),
                uri.getPort()
            ));
            return Optional.of(ConnectionPoolSettings.create(actorSystem).withTransport(clientTransport));
        } catch (URISyntaxException e) {
            // A malformed proxy value falls back to a direct connection instead of failing the
            // request.
            return Optional.empty();
        }
    }

    public static CompletionStage<ByteString> request(HttpRequest request) {
        // Concatenates every body chunk onto an initially empty ByteString, so an empty entity
        // yields ByteString.empty(); any status, including errors, is returned as plain bytes.
        return requestReturnsResponse(request).thenCompose(response -> response.entity().getDataBytes().runFold(
            ByteString.empty(),
            ByteString::concat,
            materializer
        ));
    }

    // TLS context that checks the server certificate against the platform's default trust
    // managers (javax.net.ssl.trustStore) and verifies the host name.
    private static HttpsConnectionContext httpsConnectionContext(ActorSystem system) {
        SSLContext context;

        try {
            // A new context is built on every request; any failure to get or initialise it
            // surfaces as an IllegalStateException thrown directly from requestReturnsResponse.
            context = SSLContext.getInstance("TLSv1.2");
            context.init(null, null, new SecureRandom());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        AkkaSSLConfig defaultSSLConfig = AkkaSSLConfig.get(system);

        return HttpsConnectionContext.https(context, Optional.of(defaultSSLConfig), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty());
    }

    public static String ingestionUrl(String url) {
        return "https://" + AgathaConfiguration.getIngestionRestHost() + ":" + AgathaConfiguration.getIngestionRestPort() + url;
    }
}
