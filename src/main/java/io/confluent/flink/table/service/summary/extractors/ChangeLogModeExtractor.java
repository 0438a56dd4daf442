/*
 * Classifies a node's output changelog as "append", "retract" or "upsert". A visitor chooses where
 * the ChangelogMode comes from. For a sink, it asks the table sink which mode it requests given
 * its input's derived mode. For every other node, it reads the mode the planner derived for the
 * physical rel. Insert-only and missing modes both end as "append", which is also the default.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.planner.plan.nodes.exec.stream.StreamExecSink;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalRel;
import org.apache.flink.table.planner.plan.utils.ChangelogPlanUtils;
import org.apache.flink.table.planner.utils.JavaScalaConversionUtil;
import org.apache.flink.types.RowKind;

class ChangeLogModeExtractor implements NodeTagExtractor<String> {

    static final ChangeLogModeExtractor INSTANCE = new ChangeLogModeExtractor();

    @Nullable
    @Override
    public String extract(final NodeSummary nodeSummary) {
        final Optional<ChangelogMode> modeOpt = nodeSummary.visit(VISITOR_INSTANCE);
        // Insert-only modes are dropped first. An empty Optional, whether the mode is missing or
        // only carries INSERT, falls through to orElse("append").
        return modeOpt.filter(mode -> !mode.containsOnly(RowKind.INSERT))
                .map(changelogMode -> {
                    if (changelogMode.containsOnly(RowKind.INSERT)) {
                        return "append";
                    }

                    // For example, INSERT, UPDATE_BEFORE, UPDATE_AFTER and DELETE give "retract",
                    // while INSERT, UPDATE_AFTER and DELETE give "upsert".
                    if (changelogMode.contains(RowKind.UPDATE_BEFORE)) {
                        // retract mode
                        return "retract";
                    }

                    // updates without UPDATE_BEFORE
                    return "upsert";
                })
                .orElse("append");
    }

    @Nullable
    @Override
    public String defaultValue() {
        return "append";
    }

    @Override
    public boolean isSerializable() {
        return true;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override
    public String jsonName() {
        return "changelogMode";
    }

    @Override
    public String textName() {
        return "Changelog mode";
    }

    /**
     * Overrides only the sink hook and visitDefault, so every node kind gets an Optional rather
     * than the interface's null default.
     */
    private static final NodeSummaryVisitor<Optional<ChangelogMode>> VISITOR_INSTANCE = new NodeSummaryVisitor<Optional<ChangelogMode>>() {

        @Override
        public Optional<ChangelogMode> visitSink(final NodeSummary nodeSummary) {
            // The casts assume a sink node carries a StreamExecSink and that its first input is a
            // StreamPhysicalRel.
            final StreamExecSink execSink = (StreamExecSink) nodeSummary.getExecNode();
            final StreamPhysicalRel input =
                    (StreamPhysicalRel) nodeSummary.getPhysicalRel().getInput(0);
            // The input's derived mode is unwrapped with get(), so a sink input with no derived
            // mode makes this throw instead of returning empty.
            return Optional.ofNullable(execSink.getTableSinkSpec()
                    .getTableSink(nodeSummary.getContext())
                    .getChangelogMode(ChangelogPlanUtils.getChangelogMode(input).get()));
        }

        @Override
        public Optional<ChangelogMode> visitDefault(final NodeSummary nodeSummary) {
            final StreamPhysicalRel physicalRel = (StreamPhysicalRel) nodeSummary.getPhysicalRel();
            // The planner's Scala Option is turned into a Java Optional, which is empty when no
            // mode was derived for this rel.
            return JavaScalaConversionUtil.toJava(ChangelogPlanUtils.getChangelogMode(physicalRel));
        }
    };
}
