/*
 * Carries the outcome of planning background statements: the summary and warnings kept by the base
 * class, plus the compiled plan, which the getter returns exactly as passed in.
 */
package io.confluent.flink.table.service;

import io.confluent.flink.table.service.summary.QuerySummary;

import java.util.List;

import org.apache.flink.annotation.Confluent;

/** Describe the outcome of a successful compilation. */
@Confluent
public class BackgroundResultPlan extends ResultPlan {
    /**
     * Stored as given; the constructor does not check it for null.
     */
    private final BaseCompiledPlan compiledPlan;

    public BackgroundResultPlan(
            QuerySummary querySummary,
            List<QueryWarning> warnings,
            BaseCompiledPlan compiledPlan) {
        super(querySummary, warnings);
        this.compiledPlan = compiledPlan;
    }

    public BaseCompiledPlan getCompiledPlan() {
        return compiledPlan;
    }
}
