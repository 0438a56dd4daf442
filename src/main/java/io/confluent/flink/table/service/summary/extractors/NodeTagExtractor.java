/*
 * Contract for computing one tag value from a node summary, plus its default, serialization and
 * visibility flags, and JSON and text labels.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import javax.annotation.Nullable;

public interface NodeTagExtractor<T> {
    @Nullable
    T extract(NodeSummary rel);

    @Nullable
    T defaultValue();

    boolean isSerializable();

    boolean isPublic();

    String jsonName();

    String textName();
}
