/*
 * Derives the column names of a node's upsert key from Calcite relational metadata. For a sink,
 * the visitor substitutes the sink's input, so the key reported is the one of the data flowing
 * into the sink.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.calcite.util.ImmutableBitSet;
import org.apache.flink.table.planner.plan.metadata.FlinkRelMetadataQuery;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalRel;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalSink;
import org.apache.flink.table.planner.plan.utils.UpsertKeyUtil;

/** Extracts {@link NodeTag#UPSERT_KEY}. */
class UpsertKeyExtractor implements NodeTagExtractor<List<String>> {

    static final UpsertKeyExtractor INSTANCE = new UpsertKeyExtractor();

    @Override
    public @Nullable List<String> extract(NodeSummary nodeSummary) {
        // For a sink this is its first input, and otherwise visitDefault returns the node's own
        // rel. Both are cast to StreamPhysicalRel, so a non-stream rel would fail here.
        final StreamPhysicalRel streamPhysicalRel = nodeSummary.visit(VISITOR_INSTANCE);

        // Reuses the cluster's metadata query when it already is a FlinkRelMetadataQuery, and
        // wraps it otherwise.
        final FlinkRelMetadataQuery mq =
                FlinkRelMetadataQuery.reuseOrCreate(streamPhysicalRel.getCluster().getMetadataQuery());
        final Set<ImmutableBitSet> upsertKeys = mq.getUpsertKeys(streamPhysicalRel);
        // When several upsert keys exist, only one is reported: the one getSmallestKey picks.
        int[] smallestUpsertKeys = UpsertKeyUtil.getSmallestKey(upsertKeys);
        List<String> allNames = streamPhysicalRel.getRowType().getFieldNames();
        // Key positions index into the rel's output fields. With fields [id, name, ts] and key
        // {0}, the result is [id].
        final List<String> keyNames =
                Arrays.stream(smallestUpsertKeys)
                        .mapToObj(allNames::get)
                        .collect(Collectors.toList());
        // An empty key is reported as null, the same as the default value, so a rel without an
        // upsert key carries no tag value.
        return !keyNames.isEmpty() ? keyNames : null;
    }

    @Override
    public @Nullable List<String> defaultValue() {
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
        return "upsertKey";
    }

    @Override
    public String textName() {
        return "Upsert key";
    }

    // --------------------------------------------------------------------------------------------

    // Skip the sink node
    private static final NodeSummaryVisitor<StreamPhysicalRel> VISITOR_INSTANCE =
            new NodeSummaryVisitor<StreamPhysicalRel>() {
                @Override
                public StreamPhysicalRel visitSink(NodeSummary nodeSummary) {
                    final StreamPhysicalSink sink =
                            (StreamPhysicalSink) nodeSummary.getPhysicalRel();
                    return (StreamPhysicalRel) sink.getInput(0);
                }

                @Override
                public StreamPhysicalRel visitDefault(NodeSummary nodeSummary) {
                    return (StreamPhysicalRel) nodeSummary.getPhysicalRel();
                }
            };
}
