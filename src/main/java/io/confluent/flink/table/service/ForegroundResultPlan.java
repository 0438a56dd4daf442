/*
 * Holds the outcome of planning a foreground query; ForegroundJobResultPlan adds a compiled plan
 * and an operator id to the summary and warnings that the base class keeps.
 */
package io.confluent.flink.table.service;

import io.confluent.flink.table.service.summary.QuerySummary;

import java.util.List;

public abstract class ForegroundResultPlan extends ResultPlan {
    /**
     * Private, so only classes nested inside this one can extend it.
     */
    private ForegroundResultPlan(
            QuerySummary querySummary,
            List<QueryWarning> warnings) {
        super(querySummary, warnings);
    }

    public static final class ForegroundJobResultPlan extends ForegroundResultPlan {
        private final BaseCompiledPlan compiledPlan;
        private final String operatorId;

        public ForegroundJobResultPlan(QuerySummary querySummary,
                                       List<QueryWarning> warnings,
                                       BaseCompiledPlan compiledPlan,
                                       String operatorId) {
            super(querySummary, warnings);
            this.compiledPlan = compiledPlan;
            this.operatorId = operatorId;
        }

        public BaseCompiledPlan getCompiledPlan() {
            return compiledPlan;
        }

        public String getOperatorId() {
            return operatorId;
        }
    }
}
