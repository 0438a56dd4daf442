/*
 * Names properties a query can have; the constants come in pairs such as SINGLE_SINK and
 * MULTI_SINK.
 */
package io.confluent.flink.table.service.summary;

/** Properties of a query. */
public enum QueryProperty {
    SINGLE_SINK,
    MULTI_SINK,
    FOREGROUND,
    BACKGROUND,
    BOUNDED,
    UNBOUNDED,
    APPEND_ONLY,
    UPDATING,
}
