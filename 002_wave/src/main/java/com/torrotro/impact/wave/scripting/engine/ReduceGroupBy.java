/*
 * Pairs a class with a function that extracts a grouping value from instances of that class;
 * computeValueInto writes that value into one slot of a list of group-by values.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction1;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReduceGroupBy<T> {
    private static final Logger logger = LoggerFactory.getLogger(ReduceGroupBy.class);

    private Class<T> clazz;
    private CheckedFunction1<T, Object> groupingCriterionGetter;

    public ReduceGroupBy(Class<T> clazz, CheckedFunction1<T, Object> groupingCriterionGetter) {
        this.clazz = clazz;
        this.groupingCriterionGetter = groupingCriterionGetter;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public ReduceGroupBy<T> setClazz(Class<T> clazz) {
        this.clazz = clazz;
        return this;
    }

    public CheckedFunction1<T, Object> getGroupingCriterionGetter() {
        return groupingCriterionGetter;
    }

    public ReduceGroupBy<T> setGroupingCriterionGetter(CheckedFunction1<T, Object> groupingCriterionGetter) {
        this.groupingCriterionGetter = groupingCriterionGetter;
        return this;
    }

    @SuppressWarnings("unchecked")
    public void computeValueInto(Object object, List<Object> reducingGroupByValues, int index) {
        // Objects of other classes leave the slot unchanged. Example: for class Order with a
        // getter that returns a customer id, an Order with id 42 at index 1 turns [x, y] into [x,
        // 42]. The list must already have a slot at that index.
        if (clazz.isInstance(object)) {
            try {
                reducingGroupByValues.set(index, ((CheckedFunction1<Object, Object>) groupingCriterionGetter).apply(object));
            } catch (Throwable throwable) {
                // Getter failures, and an index outside the list, are logged and rethrown as
                // IllegalStateException.
                logger.error("Uncatched exception: ", throwable);
                throw new IllegalStateException(throwable);
            }
        }
    }
}
