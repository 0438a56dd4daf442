/*
 * Base for planning results, holding the query summary and warnings that each subclass passes
 * through the package-private constructor.
 */
package io.confluent.flink.table.service;

import io.confluent.flink.table.service.summary.QuerySummary;

import java.util.List;

/** Describes the result of planning a query. */
public abstract class ResultPlan {
    private final QuerySummary querySummary;
    /**
     * Assigned directly rather than copied, so later changes to the caller's list show through the
     * getter.
     */
    private final List<QueryWarning> queryWarnings;

    ResultPlan(
            QuerySummary querySummary,
            List<QueryWarning> queryWarnings) {
        this.queryWarnings = queryWarnings;
        this.querySummary = querySummary;
    }

    public QuerySummary getQuerySummary() {
        return querySummary;
    }

    public List<QueryWarning> getQueryWarnings() {
        return queryWarnings;
    }
}
