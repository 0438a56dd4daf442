/*
 * Compiles INSERT statements against an unbounded event table through the background path and
 * checks the resulting QuerySummary. It covers its properties, node sharing between sinks, the
 * tags set on scan and calc nodes, and the text and JSON explain output. The subtree helper walks
 * a tree in pre-order and stops at reused nodes.
 */
package io.confluent.flink.table.service.summary;

import io.confluent.flink.table.service.CompiledPlanSpec;
import io.confluent.flink.table.service.ServiceTasks;
import io.confluent.flink.table.service.TestEnvironments;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.sql.SqlKind;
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
        // Each test gets a fresh environment holding the unbounded events table and two blackhole
        // sinks of the same schema.
        tableEnv = TestEnvironments.withEvents();
        tableEnv.executeSql(
                "CREATE TABLE sink_a (id INT, name STRING) WITH ('connector' = 'blackhole')");
        tableEnv.executeSql(
                "CREATE TABLE sink_b (id INT, name STRING) WITH ('connector' = 'blackhole')");
    }

    @Test
    void statementsFromOneSourceShareItsNodes() {
        // Both statements read events, so their plans share the source scan. The second sink's
        // tree, summarized after the first, reaches that scan as a ReusedNodeSummary.
        final QuerySummary summary =
                compile(
                        "INSERT INTO sink_a SELECT id, name FROM events",
                        "INSERT INTO sink_b SELECT id, name FROM events WHERE id > 0");

        // Two roots give MULTI_SINK, the scan tagged as unbounded gives UNBOUNDED, and both sinks
        // reporting an append changelog mode gives APPEND_ONLY.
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
        // Grouping by id emits updates to earlier results, so the sink's changelog mode is not
        // append and getProperties picks UPDATING.
        final QuerySummary summary =
                compile("INSERT INTO sink_a SELECT id, MAX(name) FROM events GROUP BY id");

        assertThat(summary.getProperties())
                .contains(QueryProperty.UPDATING)
                .doesNotContain(QueryProperty.APPEND_ONLY);
    }

    @Test
    void nodesAreTagged() {
        // CURRENT_WATERMARK nested inside CAST lands in one calc. Its expression summary should
        // hold both kinds, while its SqlKind tag holds CAST.
        final QuerySummary summary =
                compile("INSERT INTO sink_a SELECT id, CAST(CURRENT_WATERMARK(ts) AS STRING) "
                        + "FROM events");
        final List<NodeSummary> nodes = subtree(summary.getRootNodes().get(0));

        final NodeSummary scan = findKind(nodes, NodeKind.SOURCE_SCAN);
        final ObjectIdentifier events =
                ObjectIdentifier.of("default_catalog", "default_database", "events");
        assertThat(scan.getTag(NodeTag.TABLE_IDENTIFIER, ObjectIdentifier.class)).isEqualTo(events);
        // The table name tag is the identifier's string form.
        assertThat(scan.getTag(NodeTag.TABLE_NAME, String.class)).isEqualTo(events.toString());
        assertThat(scan.getTag(NodeTag.SOURCE_CONNECTOR, String.class)).isEqualTo("datagen");
        assertThat(scan.getTag(NodeTag.BOUNDED, Boolean.class)).isFalse();

        final NodeSummary calc = findKind(nodes, NodeKind.CALC);
        assertThat(calc.getTag(NodeTag.EXPRESSION_SUMMARY, Set.class))
                .contains(ExpressionKind.CAST, ExpressionKind.CURRENT_WATERMARK);
        assertThat(calc.getTag(NodeTag.EXPRESSIONS, Set.class)).contains(SqlKind.CAST);
    }

    @Test
    void explainShowsEachTreeOnceAndTheDetailsOfEachNode() {
        final QuerySummary summary =
                compile(
                        "INSERT INTO sink_a SELECT id, name FROM events",
                        "INSERT INTO sink_b SELECT id, name FROM events WHERE id > 0");
        final NodeSummary secondSink = summary.getRootNodes().get(1);
        final NodeSummary reused =
                subtree(secondSink).stream()
                        .filter(node -> node instanceof ReusedNodeSummary)
                        .findFirst()
                        .get();

        // Passing false prints every detail, so the source connector appears. Passing true keeps
        // the trees and reuse markers but drops that non-public detail.
        final String explain = summary.toExplainString(false);
        assertThat(explain)
                .contains(String.format("StreamSink [%d]", summary.getRootNodes().get(0).getNodeId()))
                .contains(String.format("StreamSink [%d]", secondSink.getNodeId()))
                .contains(String.format("(reused) [%d]", reused.getNodeId()))
                .contains("Source connector: datagen");
        assertThat(summary.toExplainString(true))
                .contains("(reused)")
                .doesNotContain("Source connector");

        final List<Map<String, Object>> json = summary.toExplainJson(false);
        // Reused entries repeat the id of the node they point to, so distinct() leaves exactly the
        // summarized nodes, and the JSON must list those ids in ascending order.
        final List<Integer> nodeIds =
                summary.getRootNodes().stream()
                        .flatMap(root -> subtree(root).stream())
                        .map(NodeSummary::getNodeId)
                        .distinct()
                        .sorted()
                        .collect(Collectors.toList());
        assertThat(json).extracting(node -> node.get("nodeId")).containsExactlyElementsOf(nodeIds);
        // Ids are handed out before a node's inputs are summarized, so the first sink gets id 1
        // and is the first JSON entry.
        assertThat(json.get(0))
                .containsEntry("nodeId", 1)
                .containsEntry("execNodeId", summary.getRootNodes().get(0).getExecNode().getId())
                .containsEntry("nodeName", "StreamSink");
    }

    /**
     * Parses each statement, keeps its first operation as a ModifyOperation and compiles all of
     * them together as one background plan.
     */
    private QuerySummary compile(String... statements) {
        final List<ModifyOperation> operations =
                Arrays.stream(statements)
                        .map(statement -> (ModifyOperation) tableEnv.getParser().parse(statement).get(0))
                        .collect(Collectors.toList());
        return ServiceTasks.INSTANCE
                .compileBackgroundQueries(tableEnv, operations, CompiledPlanSpec.JSON)
                .getQuerySummary();
    }

    /**
     * Pre-order walk. A ReusedNodeSummary is added but not descended into, so a shared subtree
     * appears only under the tree that summarized it first.
     */
    private static List<NodeSummary> subtree(NodeSummary node) {
        final List<NodeSummary> nodes = new ArrayList<>();
        nodes.add(node);
        if (node instanceof DefaultNodeSummary) {
            ((DefaultNodeSummary) node).getChildren().forEach(child -> nodes.addAll(subtree(child)));
        }
        return nodes;
    }

    /**
     * Returns the first node of the kind in list order; get() throws NoSuchElementException when
     * none matches.
     */
    private static NodeSummary findKind(List<NodeSummary> nodes, NodeKind kind) {
        return nodes.stream().filter(node -> node.getNodeKind() == kind).findFirst().get();
    }
}
