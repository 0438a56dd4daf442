/*
 * Reports a node's primary-key column names. A visitor finds the resolved catalog table behind the
 * node. For a sink it comes from the sink's table spec, and for a source scan from the scan's
 * source spec. Every other node kind falls to visitDefault's null. The primary key of the table's
 * resolved schema then gives the column list. The tag is public and serializable.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.flink.table.catalog.ContextResolvedTable;
import org.apache.flink.table.catalog.UniqueConstraint;
import org.apache.flink.table.planner.plan.nodes.exec.stream.StreamExecSink;
import org.apache.flink.table.planner.plan.nodes.exec.stream.StreamExecTableSourceScan;

class PrimaryKeyExtractor implements NodeTagExtractor<List<String>> {

    static final PrimaryKeyExtractor INSTANCE = new PrimaryKeyExtractor();

    @Nullable
    @Override
    public List<String> extract(final NodeSummary nodeSummary) {
        final ContextResolvedTable contextTable = nodeSummary.visit(VISITOR_INSTANCE);
        // Nodes that are neither sinks nor source scans stop here with null, the same as the
        // default.
        if (contextTable == null) {
            return null;
        }

        // For example, a table declared with PRIMARY KEY (id, ts) gives ["id", "ts"]. A table
        // without a primary key gives null, so the tag is absent rather than an empty list.
        return contextTable.getResolvedSchema()
                .getPrimaryKey()
                .map(UniqueConstraint::getColumns)
                .orElse(null);
    }

    @Nullable
    @Override
    public List<String> defaultValue() {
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
        return "primaryKey";
    }

    @Override
    public String textName() {
        return "Primary key";
    }

    /**
     * Overrides only the sink and source-scan hooks. Each casts the exec node to the matching
     * stream exec class.
     */
    private static final NodeSummaryVisitor<ContextResolvedTable> VISITOR_INSTANCE = new
            NodeSummaryVisitor<ContextResolvedTable>() {

        @Override
        public ContextResolvedTable visitSink(final NodeSummary nodeSummary) {
            final StreamExecSink sink = (StreamExecSink) nodeSummary.getExecNode();
            return sink.getTableSinkSpec().getContextResolvedTable();
        }

        @Override
        public ContextResolvedTable visitSourceScan(final NodeSummary nodeSummary) {
            final StreamExecTableSourceScan scan = (StreamExecTableSourceScan) nodeSummary.getExecNode();
            return scan.getTableSourceSpec().getContextResolvedTable();
        }
    };

}
