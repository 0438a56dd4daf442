package io.confluent.flink.table.service.summary.warnings;

import io.confluent.flink.table.service.summary.QuerySummary;

/**
 * {@link QueryValidator} interface validates {@link QuerySummary} and adds warnings to the
 * QuerySummary.
 */
public interface QueryValidator {
    /**
     * Implementations report findings by adding warnings to the summary, not through a return
     * value.
     */
    void validate(QuerySummary querySummary);
}
