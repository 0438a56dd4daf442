/*
 * Reports whether a table source scan reads a bounded input. It casts the scan's source to
 * ScanTableSource, builds its runtime provider and returns the provider's isBounded flag. Any
 * other node gives null, which is also the default. The tag is serializable but not public, so it
 * is left out of the public serialized tag list.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import javax.annotation.Nullable;

import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;
import org.apache.flink.table.planner.plan.nodes.physical.common.CommonPhysicalTableSourceScan;
import org.apache.flink.table.planner.plan.schema.TableSourceTable;
import org.apache.flink.table.runtime.connector.source.ScanRuntimeProviderContext;

class BoundedExtractor implements NodeTagExtractor<Boolean> {

    static final BoundedExtractor INSTANCE = new BoundedExtractor();

    @Nullable
    @Override
    public Boolean extract(final NodeSummary nodeSummary) {
        FlinkPhysicalRel physicalRel = nodeSummary.getPhysicalRel();
        // Non-scan nodes return null rather than false, so the tag is absent for them instead of
        // claiming they are unbounded.
        if (!(physicalRel instanceof CommonPhysicalTableSourceScan)) {
            return null;
        }
        final CommonPhysicalTableSourceScan scan = (CommonPhysicalTableSourceScan) physicalRel;
        final TableSourceTable table = scan.tableSourceTable();
        final ScanTableSource scanTableSource = (ScanTableSource) table.tableSource();
        // The shared ScanRuntimeProviderContext is used only to obtain a provider whose
        // boundedness can be read.
        return scanTableSource
                .getScanRuntimeProvider(ScanRuntimeProviderContext.INSTANCE)
                .isBounded();
    }

    @Nullable
    @Override
    public Boolean defaultValue() {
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
        return "bounded";
    }

    @Override
    public String textName() {
        return "Bounded";
    }
}
