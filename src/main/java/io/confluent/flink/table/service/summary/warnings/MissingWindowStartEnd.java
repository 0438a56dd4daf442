/*
 * Flags windowed queries that group by only one of the two window bounds. The shared traversal
 * matches a root-to-leaf chain of group aggregate, exchange, calc and window table function. The
 * calc, third in that chain, decides which bounds are projected, and the warning is attached to
 * the aggregate, first in the chain.
 */
package io.confluent.flink.table.service.summary.warnings;

import io.confluent.flink.table.service.QueryWarning;
import io.confluent.flink.table.service.summary.NodeKind;
import io.confluent.flink.table.service.summary.NodeSummary;
import io.confluent.flink.table.service.summary.QuerySummary;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import java.util.Arrays;
import java.util.List;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexProgram;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalCalc;

/**
 * Warn when there is a GROUP BY clause containing only one of {@code window_start} or {@code
 * window_end} after a window function.
 */
class MissingWindowStartEnd implements QueryNodeKindPatternBasedValidator {

    static final MissingWindowStartEnd INSTANCE = new MissingWindowStartEnd();

    private static final String WINDOW_START = "window_start";

    private static final String WINDOW_END = "window_end";

    /**
     * Listed in path order from the root downward, so the aggregate sits above the window table
     * function in the plan.
     */
    private static final List<NodeKind> MATCHING_PATTERN =
            Arrays.asList(
                    NodeKind.GROUP_AGGREGATE,
                    NodeKind.EXCHANGE,
                    NodeKind.CALC,
                    NodeKind.WINDOW_TABLE_FUNCTION);

    private static final String MESSAGE =
            "The GROUP BY clause after a window function contains only `%s` with no"
                    + " corresponding `%s`.\n"
                    + "This means that the query performs a regular aggregation and not a windowed"
                    + " aggregation, which can result in unexpected, continuously updating output"
                    + " and higher CFU consumption.\n"
                    + "If you want a windowed aggregation in your query, ensure that you include both"
                    + " `window_start` and `window_end` in the GROUP BY clause.";

    @Override
    public void validateOnPattern(QuerySummary querySummary, List<NodeSummary> nodeSummaryList) {
        // Index 2 is the CALC of the matched list; the cast relies on that position agreeing with
        // the pattern order.
        final NodeSummary nodeSummary = nodeSummaryList.get(2);
        final StreamPhysicalCalc calc = (StreamPhysicalCalc) nodeSummary.getPhysicalRel();
        final RexProgram program = calc.getProgram();
        final boolean isWindowStartPresent = isPresentInProjections(program, WINDOW_START);
        final boolean isWindowEndPresent = isPresentInProjections(program, WINDOW_END);
        // If both bounds are present, the grouping is a proper window grouping. If both are
        // absent, no bound reaches the aggregate. Neither case warns; only a lone bound does, e.g.
        // window_start projected without window_end.
        if (isWindowStartPresent == isWindowEndPresent) {
            return;
        }
        querySummary.addWarning(generateQueryWarning(nodeSummaryList.get(0), isWindowStartPresent));
    }

    @Override
    public List<NodeKind> matchPattern() {
        return MATCHING_PATTERN;
    }

    // --------------------------------------------------------------------------------------------

    private static QueryWarning generateQueryWarning(
            NodeSummary nodeSummary, boolean isWindowStartPresent) {
        // With only window_start present, the message names window_start as present and window_end
        // as missing, filling the two placeholders in that order.
        final String missingField = isWindowStartPresent ? WINDOW_END : WINDOW_START;
        final String presentField = isWindowStartPresent ? WINDOW_START : WINDOW_END;
        final String message = String.format(MESSAGE, presentField, missingField);
        final ObjectIdentifier identifier =
                nodeSummary.getTag(NodeTag.TABLE_IDENTIFIER, ObjectIdentifier.class);
        return QueryWarning.forNode(
                identifier, nodeSummary.getNodeId(), nodeSummary.getNodeName(), message);
    }

    private static boolean isPresentInProjections(RexProgram program, String fieldName) {
        // The name lookup is case-sensitive, so Window_Start would not count. A bound absent from
        // the calc's input cannot be projected at all.
        final RelDataTypeField field = program.getInputRowType().getField(fieldName, true, false);
        if (field == null) {
            return false;
        }
        // A bound counts only when a projection refers to the input column's index itself, i.e.
        // forwards it unchanged. A computed expression over it has a higher local index and does
        // not match.
        return program.getProjectList().stream().anyMatch(p -> p.getIndex() == field.getIndex());
    }
}
