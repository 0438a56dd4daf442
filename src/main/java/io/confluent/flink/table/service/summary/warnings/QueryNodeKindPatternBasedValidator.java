package io.confluent.flink.table.service.summary.warnings;

import io.confluent.flink.table.service.summary.NodeKind;
import io.confluent.flink.table.service.summary.NodeSummary;
import io.confluent.flink.table.service.summary.QuerySummary;

import java.util.List;

/**
 * {@link QueryNodeKindPatternBasedValidator} is a {@link QueryValidator} that helps produce warning
 * message if a pattern of {@link NodeKind} is found in the physical execution node tree. */
interface QueryNodeKindPatternBasedValidator extends QueryValidator {
    @Override
    default void validate(QuerySummary querySummary) {
        // Each root is searched on its own, so a match never spans two roots, and the callback
        // fires once for every match found.
        for (NodeSummary nodeSummary : querySummary.getRootNodes()) {
            ValidatorUtils.validateWithinPattern(
                    nodeSummary,
                    matchPattern(),
                    (nodeSummaries) -> validateOnPattern(querySummary, nodeSummaries));
        }
    }

    /**
     * Validate for a list of NodeSummary that match the pattern defined in {@link
     * #matchPattern}.
     *
     * @param querySummary The QuerySummary needed to update warnings
     * @param nodeSummaries The list of NodeSummary that forms the pattern. The validator can check
     *     if the pattern within the provided NodeSummary are as expected
     */
    void validateOnPattern(QuerySummary querySummary, List<NodeSummary> nodeSummaries);

    /**
     * Pattern of NodeKinds to match, and if found, call the {@link #validateOnPattern} with a list
     * of {@link NodeSummary} that matches these NodeKinds consecutively.
     */
    List<NodeKind> matchPattern();
}
