package io.confluent.flink.table.service.summary.warnings;

import io.confluent.flink.table.service.summary.QuerySummary;

import java.util.Arrays;
import java.util.List;

/**
 * {@link QueryValidator} interface validates {@link QuerySummary} and adds warnings to the
 * QuerySummary.
 */
public interface QueryValidator {

    /** Every validator of this package, run on each compiled query. */
    List<QueryValidator> ALL =
            Arrays.asList(MissingWindowStartEnd.INSTANCE, UpsertAndPrimaryDifferent.INSTANCE);

    /**
     * Implementations report findings by adding warnings to the summary, not through a return
     * value.
     */
    void validate(QuerySummary querySummary);
}
