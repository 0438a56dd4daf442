/*
 * Warns when a sink's primary key and the upsert key derived for it differ. The shared traversal
 * hands over each SINK node alone. The check reads the PRIMARY_KEY and UPSERT_KEY tags as lists of
 * column names and compares them.
 */
package io.confluent.flink.table.service.summary.warnings;

import io.confluent.flink.table.service.QueryWarning;
import io.confluent.flink.table.service.summary.DefaultNodeSummary;
import io.confluent.flink.table.service.summary.NodeKind;
import io.confluent.flink.table.service.summary.NodeSummary;
import io.confluent.flink.table.service.summary.QuerySummary;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import java.util.Collections;
import java.util.List;

import org.apache.flink.table.catalog.ObjectIdentifier;

/** Warn when the upsert key of a sink is not the same as its primary key. */
class UpsertAndPrimaryDifferent implements QueryNodeKindPatternBasedValidator {

    static final UpsertAndPrimaryDifferent INSTANCE = new UpsertAndPrimaryDifferent();

    /**
     * A single-element pattern, so each sink node the traversal reaches is checked on its own.
     */
    private static final List<NodeKind> MATCHING_PATTERN = Collections.singletonList(NodeKind.SINK);

    private static final String MESSAGE =
            "The primary key does not match the upsert key derived from the query. If the"
                    + " primary key and upsert key don't match, the system needs to add a"
                    + " state-intensive operation for correction. Please revisit the query"
                    + " (upsert key: %s) or the table declaration for %s (primary key: %s).";

    @Override
    public void validateOnPattern(QuerySummary querySummary, List<NodeSummary> nodeSummaryList) {
        final NodeSummary nodeSummary = nodeSummaryList.get(0);
        // Only DefaultNodeSummary instances are compared; any other summary type never warns.
        if (!(nodeSummary instanceof DefaultNodeSummary)) {
            return;
        }
        final DefaultNodeSummary defaultNodeSummary = (DefaultNodeSummary) nodeSummary;
        // These are raw List.class lookups, so the element type is not checked here.
        final List<String> primaryKeys =
                defaultNodeSummary.getTag(NodeTag.PRIMARY_KEY, List.class);
        final List<String> upsertKeys = defaultNodeSummary.getTag(NodeTag.UPSERT_KEY, List.class);

        // Without a primary key there is nothing to compare.
        if (primaryKeys == null) {
            return;
        }

        // The comparison is an ordered list equality, so [a, b] against [b, a] still warns, as
        // does a primary key with no upsert key.
        if (primaryKeys.equals(upsertKeys)) {
            return;
        }

        final ObjectIdentifier identifier =
                nodeSummary.getTag(NodeTag.TABLE_IDENTIFIER, ObjectIdentifier.class);
        final String message =
                String.format(MESSAGE, upsertKeys, identifier, primaryKeys);
        // The warning is tied to the sink node and its table identifier, which is null if that tag
        // is absent.
        final QueryWarning warning = QueryWarning.forNode(identifier, nodeSummary.getNodeId(), nodeSummary.getNodeName(), message);
        querySummary.addWarning(warning);
    }

    @Override
    public List<NodeKind> matchPattern() {
        return MATCHING_PATTERN;
    }
}
