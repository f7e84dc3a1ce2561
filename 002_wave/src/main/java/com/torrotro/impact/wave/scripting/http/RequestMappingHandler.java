/*
 * Turns an input object into an HTTP request, sends it with the Akka HTTP client, and streams the
 * response body into a JSON streaming parser. The handler given to the base class builds the
 * request and saves the request and response for debugging. It then lets mapContents register
 * callbacks and adds its own array and object callbacks, which each overwrite a shared holder.
 * Body chunks go to the parser as they arrive. When the stream ends, the held value is emitted as
 * RawData with the request URI, and the parser is closed.
 */
package com.torrotro.impact.wave.scripting.http;

import akka.http.javadsl.Http;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.util.ByteString;

import com.torrotro.agatha.jsonstreaming.Parser;
import com.torrotro.impact.wave.scripting.engine.MappingHandler;
import com.torrotro.impact.wave.scripting.http.signals.RawData;

import io.vavr.CheckedFunction2;
import io.vavr.CheckedFunction4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class RequestMappingHandler<S> extends MappingHandler<S, WaveContext> {
    public RequestMappingHandler(String name, Class<S> canAccept, CheckedFunction2<S, WaveContext, HttpRequest> createRequest, RequestComputingGraph requestComputingGraph, Class<?>[] canSend, CheckedFunction4<S, HttpResponse, Parser, WaveContext, Object> mapContents) {
        // The registered name gets the suffix .parseWith(), so a name "search" becomes
        // "search.parseWith()".
        super(name + ".parseWith()", canAccept, canSend, (object, context) -> {
            HttpRequest httpRequest = createRequest.apply(object.getObject(), context);
            object.saveIfNecessary(httpRequest, "request");
            return Http.get(requestComputingGraph.getWaveSystem().getSystem()).singleRequest(httpRequest)
                    .thenComposeAsync(httpResponse -> {
                        var parser = new Parser().setSkipIndexesInPaths(true);
                        object.saveIfNecessary(httpResponse, "response");
                        try {
                            // mapContents registers its own callbacks on the parser before any
                            // body bytes are written; on a failure the body is discarded, freeing
                            // the pooled connection, and checked failures are rethrown unchecked.
                            mapContents.apply(object.getObject(), httpResponse, parser, context);
                        } catch (Throwable e) {
                            httpResponse.discardEntityBytes(requestComputingGraph.getWaveSystem().getMaterializer());
                            throw new IllegalStateException(e);
                        }
                        // A one-element array lets the lambdas below store the parsed value,
                        // because captured locals must be effectively final. It stays null if the
                        // body starts no array or object.
                        var raw = new Object[]{null};
                        // Each array start replaces whatever raw[0] held with a fresh list, which
                        // the parser then fills.
                        parser.onArray((path) -> {
                            raw[0] = new ArrayList<>();
                            parser.fillList((List) raw[0]);
                        });
                        parser.onObject((path) -> {
                            raw[0] = new HashMap<>();
                            parser.fillMap((Map) raw[0]);
                        });
                        // runFold writes each chunk to the parser as it arrives. The accumulator
                        // keeps the raw bytes only when a debugging persistency interface is
                        // present; otherwise it stays empty, so the whole body is not held in
                        // memory.
                        return httpResponse.entity().getDataBytes().runFold(ByteString.empty(), (acc, chunk) -> {
                                    parser.write(chunk.toArray());
                                    if (object.getDebuggingPersistencyInterface() != null) {
                                        return acc.concat(chunk);
                                    } else {
                                        return acc;
                                    }
                                }
                                , requestComputingGraph.getWaveSystem().getMaterializer())
                                .whenComplete((r, e) -> {
                                    object.saveIfNecessary(r, "content");
                                    context.emit(new RawData().setData(raw[0]).setUrl(httpRequest.getUri().toString()));
                                    try {
                                        // Closing comes after the emit, and an IOException from
                                        // close is rethrown unchecked inside this callback.
                                        parser.close();
                                    } catch (IOException ioException) {
                                        throw new IllegalStateException(ioException);
                                    }
                                });
                    });
        });
    }
}
