/*
 * Wraps a supplier so its value is computed on first request and then reused.
 */
package io.confluent.flink.table.service.summary.extractors;

import java.util.function.Supplier;

public final class MemoizedValue<T> {

    private final Supplier<T> supplier;
    private T value;

    private MemoizedValue(final Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> MemoizedValue<T> of(Supplier<T> supplier) {
        return new MemoizedValue<T>(supplier);
    }

    public T getValue() {
        // A null result is not cached, so a supplier returning null runs again on every call.
        // There is no synchronization, so concurrent first calls may each run it.
        if (value == null) {
            value = supplier.get();
        }
        return value;
    }
}
