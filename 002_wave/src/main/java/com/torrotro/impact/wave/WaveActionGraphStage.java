/*
 * Turns a callback-driven producer into an Akka Streams source with a single outlet. On each
 * downstream pull, the AsyncAction receives an async callback. Any message the action later passes
 * to that callback is pushed out on the stage's own thread, so the action may call it from any
 * thread. Each materialization builds its own logic and callback, but all of them share the one
 * AsyncAction.
 */
package com.torrotro.impact.wave;

import akka.stream.Attributes;
import akka.stream.Outlet;
import akka.stream.Shape;
import akka.stream.SourceShape;
import akka.stream.stage.AbstractOutHandler;
import akka.stream.stage.AsyncCallback;
import akka.stream.stage.GraphStage;
import akka.stream.stage.GraphStageLogic;
import akka.stream.stage.OutHandler;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;

import scala.runtime.BoxedUnit;

public class WaveActionGraphStage extends GraphStage<SourceShape<CrawlerMessageWithCredentials>> {
    private final Outlet<CrawlerMessageWithCredentials> out = Outlet.create("WaveActionGraphStage.out");

    private final AsyncAction asyncAction;

    public WaveActionGraphStage(AsyncAction asyncAction) {
        this.asyncAction = asyncAction;
    }

    private final SourceShape<CrawlerMessageWithCredentials> shape = SourceShape.of(out);

    @Override
    public SourceShape<CrawlerMessageWithCredentials> shape() {
        return shape;
    }

    @Override
    public GraphStageLogic createLogic(Attributes inheritedAttributes) {
        GraphStageLogic stageLogic = new WaveGraphStageLogic(shape());
        OutHandler handler = new WaveOutHandler(stageLogic);
        stageLogic.setHandler(out, handler);
        return stageLogic;
    }

    class WaveGraphStageLogic extends GraphStageLogic {
        WaveGraphStageLogic(Shape shape) {
            super(shape);
        }
    }

    class WaveOutHandler extends AbstractOutHandler {

        private final AsyncCallback<CrawlerMessageWithCredentials> asyncCallback;

        private WaveOutHandler(GraphStageLogic graphStageLogic) {
            // The push goes through getAsyncCallback because the action may finish on another
            // thread, and only the stage may call push. Akka allows only one push per pull, so the
            // action should invoke the callback once for each onPull.
            this.asyncCallback = graphStageLogic.getAsyncCallback(message -> {
                graphStageLogic.push(WaveActionGraphStage.this.out, message);
                // The handler is a Scala function, so the Java lambda has to return the boxed
                // Scala unit value.
                return BoxedUnit.UNIT;
            });
        }

        @Override
        public void onPull() {
            // No message is buffered. Each pull asks the action for exactly one new message, which
            // keeps the producer in step with downstream demand.
            asyncAction.accept(asyncCallback);
        }
    }

}
