/*
 * Turns a node's table identifier tag into a public string tag named table, and substitutes a
 * fixed label for anonymous sinks.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import javax.annotation.Nullable;

import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNode;
import org.apache.flink.table.planner.plan.nodes.exec.stream.StreamExecSink;

/** Extracts the table name from the table identifier. */
class TableNameExtractor implements NodeTagExtractor<String> {

    private static final String FOREGROUND_SINK_IDENTIFIER = "Foreground";

    static final TableNameExtractor INSTANCE = new TableNameExtractor();

    @Override
    public @Nullable String extract(NodeSummary nodeSummary) {
        // Depends on the identifier tag already being present on the summary. When it is absent,
        // the node gets no table name at all.
        final ObjectIdentifier identifier =
                nodeSummary.getTag(NodeTag.TABLE_IDENTIFIER, ObjectIdentifier.class);
        if (identifier == null) {
            return null;
        }
        final ExecNode<?> execNode = nodeSummary.getExecNode();
        if (execNode instanceof StreamExecSink) {
            // Detect anonymous sinks
            final StreamExecSink sink = (StreamExecSink) execNode;
            // An anonymous sink's identifier is generated rather than declared in a catalog, so it
            // is replaced by the fixed label.
            if (sink.getTableSinkSpec().getContextResolvedTable().isAnonymous()) {
                return FOREGROUND_SINK_IDENTIFIER;
            }
        }
        // Named sinks and every source scan, anonymous or not, keep the identifier's string form,
        // since only sinks are checked for anonymity.
        return identifier.toString();
    }

    @Override
    public @Nullable String defaultValue() {
        return null;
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
        return "table";
    }

    @Override
    public String textName() {
        return "Table";
    }
}
