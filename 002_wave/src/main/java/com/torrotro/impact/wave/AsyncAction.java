/*
 * A callback-style producer that receives an Akka async callback and later hands a crawler message
 * to it.
 */
package com.torrotro.impact.wave;

import akka.stream.stage.AsyncCallback;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;

import java.util.function.Consumer;

public interface AsyncAction extends Consumer<AsyncCallback<CrawlerMessageWithCredentials>> {
}
