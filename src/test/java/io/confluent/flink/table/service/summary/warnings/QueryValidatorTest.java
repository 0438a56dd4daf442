/*
 * Tests that compiling a query or an INSERT through ServiceTasks attaches the expected
 * QueryWarning entries to the resulting ResultPlan. Each test gets a fresh table environment that
 * has the events table plus a blackhole sink named keyed, with primary key id. The tests then
 * compile statements through either the foreground path for SELECT or the background path for
 * INSERT, and read the plan's warnings. Each test pairs a statement that should warn with one that
 * should not.
 */
package io.confluent.flink.table.service.summary.warnings;

import io.confluent.flink.table.service.CompiledPlanSpec;
import io.confluent.flink.table.service.QueryWarning;
import io.confluent.flink.table.service.ResultPlan;
import io.confluent.flink.table.service.ServiceTasks;
import io.confluent.flink.table.service.TestEnvironments;
import io.confluent.flink.table.service.summary.DefaultNodeSummary;
import io.confluent.flink.table.service.summary.NodeKind;
import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.table.api.internal.TableEnvironmentImpl;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.operations.ModifyOperation;
import org.apache.flink.table.operations.QueryOperation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Tests for the warnings that the validators add on every compile. */
class QueryValidatorTest {

    /**
     * The %<s reuses the single argument, so the GROUP BY list always matches the selected
     * columns; "window_start, window_end" gives SELECT window_start, window_end, COUNT(*) ...
     * GROUP BY window_start, window_end.
     */
    private static final String WINDOW_QUERY =
            "SELECT %s, COUNT(*) FROM TABLE(TUMBLE(TABLE events, DESCRIPTOR(ts), "
                    + "INTERVAL '1' MINUTE)) GROUP BY %<s";

    /**
     * Rebuilt before each test by setUp, so tables created in one test do not leak into another.
     */
    private TableEnvironmentImpl tableEnv;

    @BeforeEach
    void setUp() {
        tableEnv = TestEnvironments.withEvents();
        // The primary key on id is what the upsert-key test compares against.
        tableEnv.executeSql(
                "CREATE TABLE keyed (id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED) "
                        + "WITH ('connector' = 'blackhole')");
    }

    @Test
    void windowGroupedByOnlyOneBoundIsWarnedAbout() throws Exception {
        final ResultPlan plan = compileQuery(String.format(WINDOW_QUERY, "window_start"));
        final List<QueryWarning> warnings = windowWarnings(plan);

        assertThat(warnings).hasSize(1);
        assertThat(warnings.get(0).getMessage())
                .contains("only `window_start` with no corresponding `window_end`");
        // The sink is the root and its first child is the aggregate, which is a plain
        // GROUP_AGGREGATE because grouping by one window bound alone is not treated as a window
        // aggregation here.
        final NodeSummary sink = plan.getQuerySummary().getRootNodes().get(0);
        final NodeSummary aggregate = ((DefaultNodeSummary) sink).getChildren().get(0);
        assertThat(aggregate.getNodeKind()).isEqualTo(NodeKind.GROUP_AGGREGATE);
        assertThat(warnings.get(0).getNodeId()).isEqualTo(aggregate.getNodeId());
        assertThat(warnings.get(0).getNodeName()).isEqualTo(aggregate.getNodeName());

        final ResultPlan windowed =
                compileQuery(String.format(WINDOW_QUERY, "window_start, window_end"));
        assertThat(windowWarnings(windowed)).isEmpty();
    }

    @Test
    void upsertKeyOtherThanThePrimaryKeyIsWarnedAbout() throws Exception {
        // Grouping by id and name gives the upsert key [id, name], which differs from the sink's
        // primary key [id].
        final List<QueryWarning> warnings =
                compileInsert("INSERT INTO keyed SELECT id, name FROM events GROUP BY id, name")
                        .getQueryWarnings();

        assertThat(warnings).hasSize(1);
        assertThat(warnings.get(0).getObjectId())
                .isEqualTo(ObjectIdentifier.of("default_catalog", "default_database", "keyed"));
        assertThat(warnings.get(0).getMessage()).contains("upsert key: [id, name]");

        // Grouping by id alone gives an upsert key equal to the primary key, so no warning is
        // expected.
        final ResultPlan matching =
                compileInsert("INSERT INTO keyed SELECT id, MAX(name) FROM events GROUP BY id");
        assertThat(matching.getQueryWarnings()).isEmpty();

        // A SELECT has no keyed INSERT target, so there is no primary key to compare against.
        final ResultPlan withoutPrimaryKey =
                compileQuery("SELECT id, COUNT(*) FROM events GROUP BY id");
        assertThat(withoutPrimaryKey.getQueryWarnings()).isEmpty();
    }

    private ResultPlan compileQuery(String query) throws Exception {
        // Only the first parsed operation is used, and the cast fails if the statement is not a
        // query.
        final QueryOperation operation = (QueryOperation) tableEnv.getParser().parse(query).get(0);
        return ServiceTasks.INSTANCE.compileForegroundQuery(
                tableEnv, operation, CompiledPlanSpec.JSON);
    }

    private ResultPlan compileInsert(String statement) {
        final ModifyOperation operation =
                (ModifyOperation) tableEnv.getParser().parse(statement).get(0);
        return ServiceTasks.INSTANCE.compileBackgroundQueries(
                tableEnv, Collections.singletonList(operation), CompiledPlanSpec.JSON);
    }

    /**
     * Filters on the message prefix so that other warnings the plan may carry do not affect the
     * window assertions.
     */
    private static List<QueryWarning> windowWarnings(ResultPlan plan) {
        return plan.getQueryWarnings().stream()
                .filter(warning -> warning.getMessage().startsWith("The GROUP BY clause"))
                .collect(Collectors.toList());
    }
}
