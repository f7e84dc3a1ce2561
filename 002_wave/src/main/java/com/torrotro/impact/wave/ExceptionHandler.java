/*
 * An asynchronous error handler that receives the Akka actor system, the materializer, the failing
 * action and its throwable.
 */
package com.torrotro.impact.wave;

import akka.actor.ActorSystem;
import akka.stream.Materializer;

import io.vavr.Function4;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface ExceptionHandler extends Function4<ActorSystem, Materializer, WaveAction, Throwable, CompletionStage<Void>>  {
}
