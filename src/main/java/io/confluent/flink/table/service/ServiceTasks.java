package io.confluent.flink.table.service;

import java.util.List;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.operations.ModifyOperation;
import org.apache.flink.table.operations.QueryOperation;

/** Service tasks look-up point for various task implementations. */
public interface ServiceTasks {

    /**
     * Shared default implementation used as the single lookup point for all callers.
     */
    ServiceTasks INSTANCE = new DefaultServiceTasks();

    /** Provides query plan for a foreground task. */
    ForegroundResultPlan compileForegroundQuery(
            TableEnvironment tableEnvironment,
            QueryOperation queryOperation,
            CompiledPlanSpec compiledPlanSpec) throws Exception;

    /** Provides statement plan for a background task. */
    BackgroundResultPlan compileBackgroundQueries(
            TableEnvironment tableEnvironment,
            List<ModifyOperation> queryOperations,
            CompiledPlanSpec compiledPlanSpec);
}
