/*
 * Defines a launch action that GETs a local test endpoint when applied. It streams the body into a
 * POST to another local endpoint, printing each chunk as text along the way. It completes after
 * discarding the POST response's body.
 */
package com.torrotro.impact.wave.example;

import akka.actor.ActorSystem;
import akka.http.javadsl.Http;
import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpRequest;
import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.annotations.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

@Action(probe = false)
public class StartWaveAction extends WaveAction {

    @Override
    public CompletionStage<Void> apply(WaveSystem waveSystem) {
        System.out.println("=========================== START ACTION");
        List<WaveAction> nextActions = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            nextActions.add(new ListWaveAction().setJql("my jql"));
        }

        ActorSystem system = waveSystem.getSystem();
        Http http = Http.get(system);
        // Both requests go through the Http extension of the WaveSystem's actor system, so they
        // share its connection pools and materializer settings.
        return http.singleRequest(HttpRequest.create("http://localhost:8080/test/get"))
            .thenComposeAsync(response -> {
                // map prints each chunk as UTF-8 text as it passes through and returns it
                // unchanged, so the POST body is the GET body as received.
                Source<ByteString, Object> dataBytes = response.entity().getDataBytes().map(v -> {
                    System.out.println("v.utf8String() = " + v.utf8String());
                    return v;
                });
                HttpRequest httpRequest = HttpRequest.POST("http://localhost:8080/test/post").withEntity(HttpEntities.create(ContentTypes.APPLICATION_JSON, dataBytes));
                return http.singleRequest(httpRequest);
            })
            .thenComposeAsync(v -> {
                System.out.println("v = " + v);
                // Discarding the entity drains the response so its connection can be reused; the
                // stage then completes with null.
                v.discardEntityBytes(waveSystem.getMaterializer());
                return CompletableFuture.completedFuture(null);
            });
    }
}
