package io.confluent.flink.table.service.summary;

import io.confluent.flink.table.service.CompiledPlanSpec;
import io.confluent.flink.table.service.ServiceTasks;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.sql.SqlKind;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.internal.TableEnvironmentImpl;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.operations.ModifyOperation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Tests for the {@link QuerySummary} of compiled background statements. */
class QuerySummaryTest {

    private TableEnvironmentImpl tableEnv;

    @BeforeEach
    void setUp() {
        tableEnv =
                (TableEnvironmentImpl) TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        tableEnv.executeSql(
                "CREATE TABLE events (id INT, name STRING, ts TIMESTAMP(3), "
                        + "WATERMARK FOR ts AS ts) WITH ('connector' = 'datagen')");
        tableEnv.executeSql(
                "CREATE TABLE sink_a (id INT, name STRING) WITH ('connector' = 'blackhole')");
        tableEnv.executeSql(
                "CREATE TABLE sink_b (id INT, name STRING) WITH ('connector' = 'blackhole')");
    }

    @Test
    void statementsFromOneSourceShareItsNodes() {
        final QuerySummary summary =
                compile(
                        "INSERT INTO sink_a SELECT id, name FROM events",
                        "INSERT INTO sink_b SELECT id, name FROM events WHERE id > 0");

        assertThat(summary.getProperties())
                .containsExactlyInAnyOrder(
                        QueryProperty.BACKGROUND,
                        QueryProperty.MULTI_SINK,
                        QueryProperty.UNBOUNDED,
                        QueryProperty.APPEND_ONLY);
        assertThat(summary.getRootNodes()).hasSize(2);
        assertThat(subtree(summary.getRootNodes().get(1)))
                .anyMatch(node -> node instanceof ReusedNodeSummary);
    }

    @Test
    void aggregationIsUpdating() {
        final QuerySummary summary =
                compile("INSERT INTO sink_a SELECT id, MAX(name) FROM events GROUP BY id");

        assertThat(summary.getProperties())
                .contains(QueryProperty.UPDATING)
                .doesNotContain(QueryProperty.APPEND_ONLY);
    }

    @Test
    void nodesAreTagged() {
        final QuerySummary summary =
                compile("INSERT INTO sink_a SELECT id, CAST(CURRENT_WATERMARK(ts) AS STRING) "
                        + "FROM events");
        final List<NodeSummary> nodes = subtree(summary.getRootNodes().get(0));

        final NodeSummary scan = findKind(nodes, NodeKind.SOURCE_SCAN);
        assertThat(scan.getTag(NodeTag.TABLE_IDENTIFIER, ObjectIdentifier.class))
                .isEqualTo(ObjectIdentifier.of("default_catalog", "default_database", "events"));
        assertThat(scan.getTag(NodeTag.SOURCE_CONNECTOR, String.class)).isEqualTo("datagen");
        assertThat(scan.getTag(NodeTag.BOUNDED, Boolean.class)).isFalse();

        final NodeSummary calc = findKind(nodes, NodeKind.CALC);
        assertThat(calc.getTag(NodeTag.EXPRESSION_SUMMARY, Set.class))
                .contains(ExpressionKind.CAST, ExpressionKind.CURRENT_WATERMARK);
        assertThat(calc.getTag(NodeTag.EXPRESSIONS, Set.class)).contains(SqlKind.CAST);
    }

    private QuerySummary compile(String... statements) {
        final List<ModifyOperation> operations =
                Arrays.stream(statements)
                        .map(statement -> (ModifyOperation) tableEnv.getParser().parse(statement).get(0))
                        .collect(Collectors.toList());
        return ServiceTasks.INSTANCE
                .compileBackgroundQueries(tableEnv, operations, CompiledPlanSpec.JSON)
                .getQuerySummary();
    }

    private static List<NodeSummary> subtree(NodeSummary node) {
        final List<NodeSummary> nodes = new ArrayList<>();
        nodes.add(node);
        if (node instanceof DefaultNodeSummary) {
            ((DefaultNodeSummary) node).getChildren().forEach(child -> nodes.addAll(subtree(child)));
        }
        return nodes;
    }

    private static NodeSummary findKind(List<NodeSummary> nodes, NodeKind kind) {
        return nodes.stream().filter(node -> node.getNodeKind() == kind).findFirst().get();
    }
}
