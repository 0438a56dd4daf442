/*
 * Reads the connector option of the table behind a source scan node so it can be recorded as a tag
 * named sourceConnector. Any other kind of physical node yields null, which is also the default
 * value.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import javax.annotation.Nullable;

import org.apache.flink.table.catalog.ContextResolvedTable;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;
import org.apache.flink.table.planner.plan.nodes.physical.common.CommonPhysicalTableSourceScan;
import org.apache.flink.table.planner.plan.schema.TableSourceTable;

/** Extracts the connector of a table source scan. */
class SourceConnectorExtractor implements NodeTagExtractor<String> {

    static final SourceConnectorExtractor INSTANCE = new SourceConnectorExtractor();

    @Override
    public @Nullable String extract(NodeSummary nodeSummary) {
        final FlinkPhysicalRel physicalRel = nodeSummary.getPhysicalRel();
        // Only scans carry a source table, so sinks, calcs and every other relational node are
        // reported as having no connector.
        if (!(physicalRel instanceof CommonPhysicalTableSourceScan)) {
            return null;
        }
        final CommonPhysicalTableSourceScan scan = (CommonPhysicalTableSourceScan) physicalRel;
        final TableSourceTable table = scan.tableSourceTable();
        final ContextResolvedTable contextTable = table.contextResolvedTable();
        // Looks up the raw "connector" option of the resolved catalog table. For example, a table
        // declared WITH ('connector' = 'kafka') gives "kafka", and a table with no such option
        // gives null.
        return contextTable.getTable().getOptions().get(FactoryUtil.CONNECTOR.key());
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
        return false;
    }

    @Override
    public String jsonName() {
        return "sourceConnector";
    }

    @Override
    public String textName() {
        return "Source connector";
    }
}
