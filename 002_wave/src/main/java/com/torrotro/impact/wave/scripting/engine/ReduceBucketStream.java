/*
 * Describes what a reduce callback receives: the bucket list, callbacks registered per source type
 * on either raw objects or their wrappers, and an action to run on finish. It also offers
 * chainable emit and log calls that mirror ContextBase, a check for whether emitting is allowed,
 * and the context itself.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;

import java.util.List;

public interface ReduceBucketStream<S, C extends ContextBase<C>> {
    List<Object> getBucket();

    void onFinish(CheckedFunction0<Object> action);

    void get(CheckedFunction1<S, Object> f);

    <T> void get(Class<T> clazz, CheckedFunction1<T, Object> f);

    <T> void getWrapper(Class<T> clazz, CheckedFunction1<ObjectWrapper<T, C>, Object> f);

    ReduceBucketStream<S, C> emit(Object... objects);

    boolean isAllowedToEmit(Object...objects);

    ReduceBucketStream<S, C> error(String msg, Object... args);

    ReduceBucketStream<S, C> warn(String msg, Object... args);

    ReduceBucketStream<S, C> info(String msg, Object... args);

    ReduceBucketStream<S, C> debug(String msg, Object... args);

    C ctx();
}
