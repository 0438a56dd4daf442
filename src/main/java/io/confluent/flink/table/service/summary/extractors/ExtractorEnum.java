/*
 * Single-method contract for values that supply their own text for explain output.
 */
package io.confluent.flink.table.service.summary.extractors;

public interface ExtractorEnum {

    String toExplainString();
}
