/*
 * Compiles a foreground SELECT and checks the print sink and the properties it yields. It then
 * restores the JSON plan, builds a job graph from it and looks for the reported operator id among
 * the generated ids. A second test checks that compiled plan kinds are looked up by exact,
 * case-sensitive name.
 */
package io.confluent.flink.table.service;

import io.confluent.flink.table.service.ForegroundResultPlan.ForegroundJobResultPlan;
import io.confluent.flink.table.service.summary.NodeSummary;
import io.confluent.flink.table.service.summary.QueryProperty;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.api.dag.Transformation;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.PlanReference;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.internal.TableEnvironmentImpl;
import org.apache.flink.table.operations.QueryOperation;
import org.apache.flink.table.planner.delegation.PlannerBase;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Tests for {@link ServiceTasks#compileForegroundQuery} and {@link CompiledPlanSpec}. */
class ServiceTasksTest {

    @Test
    void foregroundQueryIsWrittenIntoSinkWhoseOperatorRunsInTheJob() throws Exception {
        final TableEnvironmentImpl tableEnv =
                (TableEnvironmentImpl) TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // The number-of-rows option makes the datagen source bounded, which is why BOUNDED is
        // expected below.
        tableEnv.executeSql(
                "CREATE TABLE numbers (id INT, name STRING) "
                        + "WITH ('connector' = 'datagen', 'number-of-rows' = '10')");
        final QueryOperation query =
                (QueryOperation) tableEnv.getParser().parse("SELECT id, name FROM numbers").get(0);

        final ForegroundJobResultPlan plan =
                (ForegroundJobResultPlan)
                        ServiceTasks.INSTANCE.compileForegroundQuery(
                                tableEnv, query, CompiledPlanSpec.JSON);

        final String json = plan.getCompiledPlan().getJsonString();
        assertThat(json).contains("\"connector\":\"print\"");
        // A plain projection keeps the changelog append-only, and the one anonymous sink gives
        // SINGLE_SINK.
        assertThat(plan.getQuerySummary().getProperties())
                .containsExactlyInAnyOrder(
                        QueryProperty.FOREGROUND,
                        QueryProperty.SINGLE_SINK,
                        QueryProperty.BOUNDED,
                        QueryProperty.APPEND_ONLY);
        final NodeSummary sink = plan.getQuerySummary().getRootNodes().get(0);
        // The anonymous sink has no catalog path and is reported under the table name
        // "Foreground".
        assertThat(sink.getTag(NodeTag.TABLE_NAME, String.class)).isEqualTo("Foreground");

        final PlannerBase planner = (PlannerBase) tableEnv.getPlanner();
        // The plan is loaded back from its JSON text, so the sink gets its uid through the restore
        // path that compileForegroundQuery reproduces.
        final List<Transformation<?>> transformations =
                planner.translatePlan(planner.loadPlan(PlanReference.fromJsonString(json)));
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        transformations.forEach(env::addOperator);
        // Operator ids of all vertices are gathered, chained operators included, because the sink
        // may share a vertex with other operators.
        final List<String> operatorIds =
                env.getStreamGraph().getJobGraph().getVerticesSortedTopologicallyFromSources()
                        .stream()
                        .flatMap(vertex -> vertex.getOperatorIDs().stream())
                        .map(pair -> pair.getGeneratedOperatorID().toHexString())
                        .collect(Collectors.toList());
        // Passes only if hashing the sink uid in compileForegroundQuery gives the same id Flink
        // generates for the sink.
        assertThat(operatorIds).contains(plan.getOperatorId());
    }

    @Test
    void planKindIsFoundByItsExactName() {
        // Matching is exact: "Json" finds JSON, while the lower-case "json" throws
        // IllegalArgumentException.
        assertThat(CompiledPlanSpec.CompiledPlanKind.of("Json"))
                .isEqualTo(CompiledPlanSpec.CompiledPlanKind.JSON);
        assertThatThrownBy(() -> CompiledPlanSpec.CompiledPlanKind.of("json"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
