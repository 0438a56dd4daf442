/*
 * Summarizes which kinds of expressions a Calc node's program contains. extract runs a deep Rex
 * visitor over every entry of the program's expression list. For each node it reaches, the visitor
 * records the Calcite SqlKind and a coarser ExpressionKind. This extractor returns the
 * ExpressionKind set, and ExpressionsExtractor runs the same visitor for the SqlKind set. An
 * ExpressionKind is looked up first by the node's unwrapped function definition, then by its
 * SqlKind, and otherwise becomes OTHER. Non-Calc nodes give null.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.ExpressionKind;
import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexPatternFieldRef;
import org.apache.calcite.rex.RexRangeRef;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.rex.RexTableInputRef;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.flink.table.functions.FunctionDefinition;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;
import org.apache.flink.table.planner.utils.ShortcutUtils;

class ExpressionSummaryExtractor implements NodeTagExtractor<Set<ExpressionKind>> {

    /**
     * Reverse index from each declared SqlKind to its ExpressionKind. Collectors.toMap throws on
     * duplicate keys, so two constants declaring the same SqlKind would make class initialization
     * fail.
     */
    private static final Map<SqlKind, ExpressionKind> SQL_KIND_TO_KIND = Stream
            .of(ExpressionKind.values())
            .filter(kind -> kind.getSqlKind() != null)
            .collect(Collectors.toMap(ExpressionKind::getSqlKind, Function.identity()));

    /**
     * Reverse index from function definitions, keyed by FunctionDefinition equality. As above, two
     * constants sharing one function would fail class initialization.
     */
    private static final Map<FunctionDefinition, ExpressionKind> FUNCTION_TO_KIND = Stream
            .of(ExpressionKind.values())
            .filter(kind -> kind.getFunction() != null)
            .collect(Collectors.toMap(ExpressionKind::getFunction, Function.identity()));

    static final ExpressionSummaryExtractor INSTANCE = new ExpressionSummaryExtractor();

    @Override
    public Set<ExpressionKind> extract(final NodeSummary nodeSummary) {
        FlinkPhysicalRel physicalRel = nodeSummary.getPhysicalRel();
        if (!(physicalRel instanceof Calc)) {
            return null;
        }
        final Calc calc = (Calc) physicalRel;
        Extractor extractor = new Extractor();

        // Entries refer to each other through local refs, and the visitor also descends into
        // operands. A node may therefore be reached more than once, which the sets absorb.
        calc.getProgram().getExprList().forEach(e -> e.accept(extractor));

        // For a Calc node this is a set, possibly empty, never null, so the tag is present for
        // every Calc.
        return extractor.expressionKinds;
    }

    @Nullable
    @Override
    public Set<ExpressionKind> defaultValue() {
        return null;
    }

    @Override
    public boolean isSerializable() {
        return true;
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    @Override
    public String jsonName() {
        return "expressionSummary";
    }

    @Override
    public String textName() {
        return "Expression summary";
    }

    /**
     * The function lookup takes precedence. A call whose function definition is registered maps to
     * that kind even when its SqlKind is also registered. Nodes with no function definition fall
     * through to the SqlKind lookup. Anything matching neither map becomes OTHER.
     */
    private static ExpressionKind mapToKind(final SqlKind sqlKind, @Nullable final FunctionDefinition function) {
        ExpressionKind kindFromFunction = FUNCTION_TO_KIND.get(function);
        if (kindFromFunction != null) {
            return kindFromFunction;
        }
        ExpressionKind kindFromSql = SQL_KIND_TO_KIND.get(sqlKind);
        if (kindFromSql != null) {
            return kindFromSql;
        }

        return ExpressionKind.OTHER;
    }

    /**
     * Deep Rex visitor shared by both expression extractors; one instance accumulates results for
     * one Calc program and is not reused.
     */
    static class Extractor extends RexVisitorImpl<Void> {
        /**
         * Both sets are ordered by enum constant name, giving a deterministic alphabetical order
         * independent of visiting order or declaration order.
         */
        public final Set<ExpressionKind> expressionKinds = new TreeSet<ExpressionKind>(Comparator
                .comparing(Enum::name));
        public final Set<SqlKind> sqlKinds = new TreeSet<SqlKind>(Comparator.comparing(Enum::name));

        public Extractor() {
            // Passing true makes the visitor deep, so it descends into call operands, window
            // specs, field-access targets and subqueries.
            super(true);
        }

        @Override
        public Void visitInputRef(final RexInputRef inputRef) {
            addKind(inputRef);
            return super.visitInputRef(inputRef);
        }

        @Override
        public Void visitLocalRef(final RexLocalRef localRef) {
            // Local refs are deliberately not recorded; they only point at other entries of the
            // program's expression list, which are visited on their own.
            return super.visitLocalRef(localRef);
        }

        @Override
        public Void visitLiteral(final RexLiteral literal) {
            addKind(literal);
            return super.visitLiteral(literal);
        }

        @Override
        public Void visitOver(final RexOver over) {
            addKind(over);
            return super.visitOver(over);
        }

        @Override
        public Void visitCorrelVariable(final RexCorrelVariable correlVariable) {
            addKind(correlVariable);
            return super.visitCorrelVariable(correlVariable);
        }

        @Override
        public Void visitCall(final RexCall call) {
            addKind(call);
            return super.visitCall(call);
        }

        @Override
        public Void visitDynamicParam(final RexDynamicParam dynamicParam) {
            addKind(dynamicParam);
            return super.visitDynamicParam(dynamicParam);
        }

        @Override
        public Void visitRangeRef(final RexRangeRef rangeRef) {
            addKind(rangeRef);
            return super.visitRangeRef(rangeRef);
        }

        @Override
        public Void visitFieldAccess(final RexFieldAccess fieldAccess) {
            addKind(fieldAccess);
            return super.visitFieldAccess(fieldAccess);
        }

        @Override
        public Void visitSubQuery(final RexSubQuery subQuery) {
            addKind(subQuery);
            return super.visitSubQuery(subQuery);
        }

        @Override
        public Void visitTableInputRef(final RexTableInputRef ref) {
            addKind(ref);
            return super.visitTableInputRef(ref);
        }

        @Override
        public Void visitPatternFieldRef(final RexPatternFieldRef fieldRef) {
            addKind(fieldRef);
            return super.visitPatternFieldRef(fieldRef);
        }

        private void addKind(RexNode node) {
            // Both sets are updated for every recorded node. The function definition may be null,
            // and mapToKind then decides by SqlKind alone.
            FunctionDefinition function = ShortcutUtils.unwrapFunctionDefinition(node);
            SqlKind kind = node.getKind();
            sqlKinds.add(kind);
            expressionKinds.add(mapToKind(kind, function));
        }
    }


}
