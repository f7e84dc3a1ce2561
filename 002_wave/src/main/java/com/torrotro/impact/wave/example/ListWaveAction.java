/*
 * Defines a launch action that carries a query string. When applied, it prints the query, GETs a
 * list from a local test endpoint and posts that response body on to another local endpoint. The
 * stage completes once the second response has arrived and its body has been discarded.
 */
package com.torrotro.impact.wave.example;

import akka.http.javadsl.Http;
import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpRequest;
import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.annotations.Action;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

@Action(probe = false)
public class ListWaveAction extends WaveAction {

    /**
     * Query text set through the fluent setter; apply only prints it.
     */
    private String jql;

    public String getJql() {
        return jql;
    }

    /**
     * Returns this so the setter can be chained straight after the constructor, as StartWaveAction
     * does.
     */
    public ListWaveAction setJql(String jql) {
        this.jql = jql;
        return this;
    }

    @Override
    public CompletionStage<Void> apply(WaveSystem waveSystem) {
        System.out.println("=========================== LIST ACTION");
        System.out.println("this = " + getJql());

        Http http = Http.get(waveSystem.getSystem());
        // The response body streams straight into the POST without being buffered. The final
        // response is only printed, and its entity is discarded.
        return http.singleRequest(HttpRequest.create("http://localhost:8080/test/get/jira-list"))
                .thenComposeAsync(response -> {
                    // The GET response entity has to be consumed for its connection to be freed,
                    // and sending it as the POST body does that.
                    Source<ByteString, Object> dataBytes = response.entity().getDataBytes();
                    HttpRequest httpRequest = HttpRequest.POST("http://localhost:8080/test/post/jira-list").withEntity(HttpEntities.create(ContentTypes.APPLICATION_JSON, dataBytes));
                    return http.singleRequest(httpRequest);
                })
                .thenComposeAsync(v -> {
                    System.out.println("v = " + v);
                    v.discardEntityBytes(waveSystem.getMaterializer());
                    return CompletableFuture.completedFuture(null);
                });
    }
}
