/*
 * Implements the service's two compilation tasks on a planner-backed table environment. A
 * foreground query is first wrapped into an insert into an anonymous print-connector table built
 * from the query's physical columns; background INSERTs are taken as given. Both paths go through
 * compile, which drives the planner's translation steps by hand so that the optimized physical
 * rels are available to a QuerySummary alongside the ExecNodeGraph. It then runs every validator
 * on that summary and serializes the graph as the compiled plan. For the foreground path, the
 * sink's operator id is then derived from the sink ExecNode's id.
 */
package io.confluent.flink.table.service;

import io.confluent.flink.table.service.ForegroundResultPlan.ForegroundJobResultPlan;
import io.confluent.flink.table.service.summary.QueryProperty;
import io.confluent.flink.table.service.summary.QuerySummary;
import io.confluent.flink.table.service.summary.warnings.QueryValidator;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.flink.runtime.jobgraph.OperatorID;
import org.apache.flink.shaded.guava31.com.google.common.hash.Hashing;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.api.internal.TableEnvironmentImpl;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ContextResolvedTable;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.operations.ModifyOperation;
import org.apache.flink.table.operations.QueryOperation;
import org.apache.flink.table.operations.SinkModifyOperation;
import org.apache.flink.table.planner.delegation.PlannerBase;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNodeConfig;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNodeContext;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNodeGraph;
import org.apache.flink.table.planner.plan.nodes.exec.common.CommonExecSink;
import org.apache.flink.table.planner.plan.nodes.exec.serde.JsonSerdeUtil;
import org.apache.flink.table.planner.plan.nodes.exec.stream.StreamExecSink;
import org.apache.flink.table.planner.utils.JavaScalaConversionUtil;

/** Compiles statements through the planner of a {@link TableEnvironmentImpl}. */
final class DefaultServiceTasks implements ServiceTasks {

    /** Connector of the anonymous sink that stands in for the service's result sink. */
    private static final String FOREGROUND_SINK_CONNECTOR = "print";

    @Override
    public ForegroundResultPlan compileForegroundQuery(
            TableEnvironment tableEnvironment,
            QueryOperation queryOperation,
            CompiledPlanSpec compiledPlanSpec) {
        // Only physical columns go into the sink schema; any column of the query schema for which
        // isPhysical is false is left out.
        final ResolvedSchema sinkSchema =
                ResolvedSchema.of(
                        queryOperation.getResolvedSchema().getColumns().stream()
                                .filter(Column::isPhysical)
                                .collect(Collectors.toList()));
        final CatalogTable sinkTable =
                CatalogTable.newBuilder()
                        .schema(Schema.newBuilder().fromResolvedSchema(sinkSchema).build())
                        .options(
                                Collections.singletonMap(
                                        FactoryUtil.CONNECTOR.key(), FOREGROUND_SINK_CONNECTOR))
                        .build();
        // The anonymous table has no catalog path, so the sink is registered nowhere; the summary
        // reports its table name as "Foreground", as ServiceTasksTest checks.
        final SinkModifyOperation sinkOperation =
                new SinkModifyOperation(
                        ContextResolvedTable.anonymous(
                                new ResolvedCatalogTable(sinkTable, sinkSchema)),
                        queryOperation);
        // With a single sink operation the summary has exactly one root node, which the get(0)
        // below relies on.
        final Compilation compilation =
                compile(
                        tableEnvironment,
                        Collections.singletonList(sinkOperation),
                        compiledPlanSpec,
                        QueryProperty.FOREGROUND);
        // The uid that the planner gives the sink transformation when the plan is restored.
        final String sinkUid =
                ExecNodeContext.newContext(StreamExecSink.class)
                        .withId(compilation.summary.getRootNodes().get(0).getExecNode().getId())
                        .generateUid(
                                CommonExecSink.SINK_TRANSFORMATION,
                                ExecNodeConfig.ofTableConfig(tableEnvironment.getConfig(), true));
        // Hashed the way Flink hashes a user-set uid into an operator id.
        final OperatorID operatorId =
                new OperatorID(
                        Hashing.murmur3_128(0)
                                .hashString(sinkUid, StandardCharsets.UTF_8)
                                .asBytes());
        // The operator id is returned as hex text, the same form the job graph's generated ids
        // take in ServiceTasksTest.
        return new ForegroundJobResultPlan(
                compilation.summary,
                compilation.summary.getWarnings(),
                compilation.compiledPlan,
                operatorId.toHexString());
    }

    @Override
    public BackgroundResultPlan compileBackgroundQueries(
            TableEnvironment tableEnvironment,
            List<ModifyOperation> queryOperations,
            CompiledPlanSpec compiledPlanSpec) {
        // Background statements keep their own sinks; several operations are compiled into one
        // plan with one root per operation.
        final Compilation compilation =
                compile(
                        tableEnvironment,
                        queryOperations,
                        compiledPlanSpec,
                        QueryProperty.BACKGROUND);
        return new BackgroundResultPlan(
                compilation.summary, compilation.summary.getWarnings(), compilation.compiledPlan);
    }

    /**
     * The steps of the planner's own plan compilation, kept apart so that the summary sees the
     * optimized physical rels.
     */
    private static Compilation compile(
            TableEnvironment tableEnvironment,
            List<ModifyOperation> modifyOperations,
            CompiledPlanSpec compiledPlanSpec,
            QueryProperty kind) {
        // Both casts require the environment to be a TableEnvironmentImpl whose planner is a
        // PlannerBase; any other implementation fails with ClassCastException.
        final PlannerBase planner =
                (PlannerBase) ((TableEnvironmentImpl) tableEnvironment).getPlanner();
        // beforeTranslation and afterTranslation bracket the three translation steps below.
        planner.beforeTranslation();
        final List<RelNode> relNodes =
                modifyOperations.stream()
                        .map(planner::translateToRel)
                        .collect(Collectors.toList());
        // All rels are optimized in one call, so a source read by several statements can come out
        // as one shared node. QuerySummary keys nodes by identity so such a node is summarized
        // once.
        final List<RelNode> optimizedRelNodes =
                JavaScalaConversionUtil.toJava(
                        planner.optimize(JavaScalaConversionUtil.toScala(relNodes)));
        // The true flag marks the translation as compiled, matching the flag passed to
        // ExecNodeConfig when the sink uid is generated.
        final ExecNodeGraph execNodeGraph =
                planner.translateToExecNodeGraph(
                        JavaScalaConversionUtil.toScala(optimizedRelNodes), true);
        planner.afterTranslation();

        // QuerySummary.of pairs optimized rel i with graph root i, so the rel list and the graph's
        // roots must keep the same order and length.
        final QuerySummary summary =
                QuerySummary.of(
                        kind, optimizedRelNodes, execNodeGraph, planner.getFlinkContext());
        // Validators see the full summary before serialization; both callers later read its
        // warnings through getWarnings.
        QueryValidator.ALL.forEach(validator -> validator.validate(summary));
        return new Compilation(summary, toCompiledPlan(planner, execNodeGraph, compiledPlanSpec));
    }

    private static BaseCompiledPlan toCompiledPlan(
            PlannerBase planner, ExecNodeGraph execNodeGraph, CompiledPlanSpec compiledPlanSpec) {
        // Only the JSON kind is supported. Any other kind throws UnsupportedOperationException,
        // and by then the summary has already been built and validated.
        switch (compiledPlanSpec.getKind()) {
            case JSON:
                try {
                    return BaseCompiledPlan.of(
                            JsonSerdeUtil.createObjectWriter(planner.createSerdeContext())
                                    .writeValueAsString(execNodeGraph));
                } catch (JsonProcessingException e) {
                    // A Jackson failure is rethrown as an unchecked TableException with the cause
                    // kept.
                    throw new TableException("Cannot serialize the compiled plan.", e);
                }
            default:
                throw new UnsupportedOperationException(
                        "Unsupported compiled plan kind: " + compiledPlanSpec.getKind());
        }
    }

    /** What one compilation yields. */
    private static final class Compilation {
        /**
         * The summary also holds the warnings that the result plans are built with.
         */
        private final QuerySummary summary;
        private final BaseCompiledPlan compiledPlan;

        private Compilation(QuerySummary summary, BaseCompiledPlan compiledPlan) {
            this.summary = summary;
            this.compiledPlan = compiledPlan;
        }
    }
}
