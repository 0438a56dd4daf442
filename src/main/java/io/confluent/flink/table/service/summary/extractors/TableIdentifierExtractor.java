/*
 * Resolves the catalog identifier of the table read or written by a node. It dispatches through a
 * visitor so that sinks and source scans each take the identifier from their own resolved table.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import javax.annotation.Nullable;

import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.planner.plan.nodes.physical.common.CommonPhysicalTableSourceScan;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalSink;
import org.apache.flink.table.planner.plan.schema.TableSourceTable;

/** Extracts {@link NodeTag#TABLE_IDENTIFIER}. */
class TableIdentifierExtractor implements NodeTagExtractor<ObjectIdentifier> {

    static final TableIdentifierExtractor INSTANCE = new TableIdentifierExtractor();

    @Override
    public @Nullable ObjectIdentifier extract(NodeSummary nodeSummary) {
        // Node kinds other than sink and source scan are handled by the visitor's inherited
        // methods, not by anything in this class.
        return nodeSummary.visit(VISITOR_INSTANCE);
    }

    @Override
    public @Nullable ObjectIdentifier defaultValue() {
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
        return "tableIdentifier";
    }

    @Override
    public String textName() {
        return "Table identifier";
    }

    // --------------------------------------------------------------------------------------------

    private static final NodeSummaryVisitor<ObjectIdentifier> VISITOR_INSTANCE =
            new NodeSummaryVisitor<ObjectIdentifier>() {
                // Assumes the node's physical rel is a StreamPhysicalSink; any other rel type here
                // fails with a ClassCastException.
                @Override
                public ObjectIdentifier visitSink(NodeSummary nodeSummary) {
                    final StreamPhysicalSink sink =
                            (StreamPhysicalSink) nodeSummary.getPhysicalRel();
                    return sink.contextResolvedTable().getIdentifier();
                }

                // Source scans reach the catalog table through their TableSourceTable wrapper,
                // unlike sinks, which expose the resolved table directly.
                @Override
                public ObjectIdentifier visitSourceScan(NodeSummary nodeSummary) {
                    final CommonPhysicalTableSourceScan scan =
                            (CommonPhysicalTableSourceScan) nodeSummary.getPhysicalRel();
                    final TableSourceTable table = scan.tableSourceTable();
                    return table.contextResolvedTable().getIdentifier();
                }
            };
}
