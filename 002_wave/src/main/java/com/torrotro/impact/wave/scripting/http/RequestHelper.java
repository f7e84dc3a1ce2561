/*
 * Wraps a function that builds an Akka HTTP request from a source value in a holder that only
 * stores it.
 */
package com.torrotro.impact.wave.scripting.http;

import akka.http.javadsl.model.HttpRequest;

import io.vavr.CheckedFunction1;

public class RequestHelper {
    public static <S> RequestHelperInterface request(CheckedFunction1<S, HttpRequest> requestMapper) {
        return new RequestHelperInterface<>(requestMapper);
    }

    public static class RequestHelperInterface<S> {
        private final CheckedFunction1<S, HttpRequest> requestMapper;

        public RequestHelperInterface(CheckedFunction1<S, HttpRequest> requestMapper) {
            this.requestMapper = requestMapper;
        }
    }
}
