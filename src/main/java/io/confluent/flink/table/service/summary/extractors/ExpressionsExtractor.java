/*
 * Reports the raw Calcite SqlKinds found in a Calc node's program. It runs the same visitor as
 * ExpressionSummaryExtractor but returns its SqlKind set instead of the ExpressionKind set.
 * Non-Calc nodes give null, as does the default. The tag is serializable but not public.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.sql.SqlKind;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;

class ExpressionsExtractor implements NodeTagExtractor<Set<SqlKind>> {

    static final ExpressionsExtractor INSTANCE = new ExpressionsExtractor();

    @Nullable
    @Override
    public Set<SqlKind> extract(final NodeSummary nodeSummary) {
        FlinkPhysicalRel physicalRel = nodeSummary.getPhysicalRel();
        if (!(physicalRel instanceof Calc)) {
            return null;
        }
        final Calc calc = (Calc) physicalRel;
        ExpressionSummaryExtractor.Extractor extractor = new ExpressionSummaryExtractor.Extractor();

        calc.getProgram().getExprList().forEach(e -> e.accept(extractor));

        // Sorted by enum name. It holds every kind the visitor reached except local refs, which
        // the visitor skips.
        return extractor.sqlKinds;
    }

    @Nullable
    @Override
    public Set<SqlKind> defaultValue() {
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
        return "expressions";
    }

    @Override
    public String textName() {
        return "Expressions";
    }
}
