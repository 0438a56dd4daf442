/*
 * Reads a SQL script whose path is the first argument, drops whole-line comments, splits the rest
 * at semicolons and parses each piece with the environment's parser. INSERTs are compiled as
 * background plans. Between BEGIN and END of a statement set they are gathered and compiled
 * together; outside one, each is compiled alone. Queries are compiled as foreground plans, and
 * every other operation is executed on the environment so later statements see its effect on the
 * catalog. Each compiled plan is printed with its properties, warnings, explain text and JSON
 * plan.
 */
import io.confluent.flink.table.service.BackgroundResultPlan;
import io.confluent.flink.table.service.BaseCompiledPlan;
import io.confluent.flink.table.service.CompiledPlanSpec;
import io.confluent.flink.table.service.ForegroundResultPlan.ForegroundJobResultPlan;
import io.confluent.flink.table.service.QueryWarning;
import io.confluent.flink.table.service.ResultPlan;
import io.confluent.flink.table.service.ServiceTasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.internal.TableEnvironmentImpl;
import org.apache.flink.table.operations.BeginStatementSetOperation;
import org.apache.flink.table.operations.EndStatementSetOperation;
import org.apache.flink.table.operations.ModifyOperation;
import org.apache.flink.table.operations.Operation;
import org.apache.flink.table.operations.QueryOperation;

/** Compiles the statements of a SQL script the way the hosting service does, and prints them. */
public class CompileStatements {

    /**
     * Expects args[0]. The statementSet variable carries state across loop iterations and is a
     * list only between a BEGIN and its END.
     */
    public static void main(String[] args) throws Exception {
        final TableEnvironmentImpl tableEnv =
                (TableEnvironmentImpl) TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // The INSERTs of an open statement set; null outside of one.
        List<ModifyOperation> statementSet = null;
        // Comment lines are dropped, then the script is split into statements at ';'.
        final String script =
                Files.readString(Path.of(args[0])).replaceAll("(?m)^\\s*--.*$", "");
        for (String statement : script.split(";")) {
            final String sql = statement.trim();
            // Pieces that are blank after trimming are skipped, such as the text after the last
            // ';' or a stretch emptied by removed comments.
            if (sql.isEmpty()) {
                continue;
            }
            // Only the first operation the parser returns is used.
            final Operation operation = tableEnv.getParser().parse(sql).get(0);
            if (operation instanceof BeginStatementSetOperation) {
                statementSet = new ArrayList<>();
            } else if (operation instanceof EndStatementSetOperation) {
                // Everything gathered since BEGIN goes into one multi-sink compilation labelled
                // "statement set". The variable is then reset so later INSERTs are compiled alone
                // again.
                compileBackground(tableEnv, "statement set", statementSet);
                statementSet = null;
            } else if (operation instanceof ModifyOperation && statementSet != null) {
                // This branch must stay ahead of the plain ModifyOperation branch below; otherwise
                // INSERTs inside a statement set would each be compiled alone.
                statementSet.add((ModifyOperation) operation);
            } else if (operation instanceof ModifyOperation) {
                compileBackground(tableEnv, sql, List.of((ModifyOperation) operation));
            } else if (operation instanceof QueryOperation) {
                // The cast relies on the returned plan being the job variant, which is the one
                // that carries the sink's operator id.
                final ForegroundJobResultPlan plan =
                        (ForegroundJobResultPlan)
                                ServiceTasks.INSTANCE.compileForegroundQuery(
                                        tableEnv, (QueryOperation) operation, CompiledPlanSpec.JSON);
                print(sql, plan, plan.getOperatorId(), plan.getCompiledPlan());
            } else {
                // DDL and other non-query statements are run directly, so tables they create are
                // known when later statements are parsed.
                tableEnv.executeSql(sql);
            }
        }
    }

    private static void compileBackground(
            TableEnvironment tableEnv, String compiled, List<ModifyOperation> operations) {
        final BackgroundResultPlan plan =
                ServiceTasks.INSTANCE.compileBackgroundQueries(
                        tableEnv, operations, CompiledPlanSpec.JSON);
        // Background plans carry no operator id, so passing null makes print skip that line.
        print(compiled, plan, null, plan.getCompiledPlan());
    }

    private static void print(
            String compiled,
            ResultPlan plan,
            @Nullable String operatorId,
            BaseCompiledPlan compiledPlan) {
        System.out.println("==== " + compiled);
        System.out.println("Properties: " + plan.getQuerySummary().getProperties());
        if (operatorId != null) {
            System.out.println("Operator id: " + operatorId);
        }
        for (QueryWarning warning : plan.getQueryWarnings()) {
            System.out.println("Warning: " + warning);
        }
        // Passing false asks for every node detail, not just the public ones.
        System.out.print(plan.getQuerySummary().toExplainString(false));
        System.out.println("Compiled plan: " + compiledPlan.getJsonString());
        System.out.println();
    }
}
