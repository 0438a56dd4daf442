package io.confluent.flink.table.service.summary;

import io.confluent.flink.table.service.QueryWarning;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.flink.table.planner.calcite.FlinkContext;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNode;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNodeGraph;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;

/** Summary of a compiled query: one node tree per sink, its properties and its warnings. */
public final class QuerySummary {

    private final QueryProperty kind;
    private final List<NodeSummary> rootNodes = new ArrayList<>();
    // Keyed by identity: an ExecNode shared by several parents is summarized once.
    private final Map<ExecNode<?>, DefaultNodeSummary> nodes = new IdentityHashMap<>();
    private final List<QueryWarning> warnings = new ArrayList<>();
    private final FlinkContext context;
    /**
     * Starts at 0 and is pre-incremented, so the first id handed out is 1.
     */
    private int lastNodeId;

    private QuerySummary(QueryProperty kind, FlinkContext context) {
        this.kind = kind;
        this.context = context;
    }

    /**
     * Summarizes the optimized sink rels together with the {@link ExecNodeGraph} translated from
     * them; {@code kind} is {@link QueryProperty#FOREGROUND} or {@link QueryProperty#BACKGROUND}.
     */
    public static QuerySummary of(
            QueryProperty kind,
            List<RelNode> sinkRels,
            ExecNodeGraph execNodeGraph,
            FlinkContext context) {
        final QuerySummary summary = new QuerySummary(kind, context);
        // Rel i must be the rel that exec root i was translated from; both lists must have the
        // same size and order.
        for (int i = 0; i < sinkRels.size(); i++) {
            summary.rootNodes.add(
                    summary.summarize(sinkRels.get(i), execNodeGraph.getRootNodes().get(i)));
        }
        return summary;
    }

    private NodeSummary summarize(RelNode rel, ExecNode<?> execNode) {
        // A second visit to a shared ExecNode yields a reference to the first summary; it gets no
        // new id and its inputs are not walked again.
        final DefaultNodeSummary existing = nodes.get(execNode);
        if (existing != null) {
            return new ReusedNodeSummary(existing);
        }
        // The id is taken before the children are summarized, so a parent always has a lower id
        // than its own children, and the first sink gets 1.
        final int nodeId = ++lastNodeId;
        // Input i of the rel is input edge i of its ExecNode.
        final List<NodeSummary> children = new ArrayList<>();
        for (int i = 0; i < rel.getInputs().size(); i++) {
            children.add(
                    summarize(rel.getInput(i), execNode.getInputEdges().get(i).getSource()));
        }
        final DefaultNodeSummary summary =
                DefaultNodeSummary.of(
                        nodeId, (FlinkPhysicalRel) rel, () -> execNode, children, context);
        // Registered only after its children, so only a later visit to this node counts as reuse.
        nodes.put(execNode, summary);
        return summary;
    }

    /** The sinks' summaries, in statement order. */
    public List<NodeSummary> getRootNodes() {
        return Collections.unmodifiableList(rootNodes);
    }

    public void addWarning(QueryWarning warning) {
        warnings.add(warning);
    }

    /**
     * Returns the live list, not a copy, so warnings added later are visible to callers.
     */
    public List<QueryWarning> getWarnings() {
        return warnings;
    }

    public Set<QueryProperty> getProperties() {
        // EnumSet.of gives a mutable set, so the classifying properties can be added to it.
        final Set<QueryProperty> properties = EnumSet.of(kind);
        properties.add(
                rootNodes.size() == 1 ? QueryProperty.SINGLE_SINK : QueryProperty.MULTI_SINK);
        // A node without a BOUNDED tag does not count as unbounded; only an explicit false does.
        final boolean unbounded =
                nodes.values().stream()
                        .map(node -> node.getTag(NodeTag.BOUNDED, Boolean.class))
                        .anyMatch(Boolean.FALSE::equals);
        properties.add(unbounded ? QueryProperty.UNBOUNDED : QueryProperty.BOUNDED);
        // Every sink must be tagged "append"; a missing tag makes the query UPDATING.
        final boolean appendOnly =
                rootNodes.stream()
                        .map(root -> root.getTag(NodeTag.CHANGELOG_MODE, String.class))
                        .allMatch("append"::equals);
        properties.add(appendOnly ? QueryProperty.APPEND_ONLY : QueryProperty.UPDATING);
        return properties;
    }

    /**
     * Each sink's node tree, then the details of each node in node id order; with {@code
     * publicPropertiesOnly} only the public details.
     */
    public String toExplainString(boolean publicPropertiesOnly) {
        final StringBuilder builder = new StringBuilder();
        // Trees print first and show shared nodes as references; the details then follow once per
        // distinct node.
        rootNodes.forEach(root -> root.toExplainString(new IndentingWriter(builder)));
        nodesInIdOrder()
                .map(node -> node.toExplainString(publicPropertiesOnly))
                .forEach(details -> details.ifPresent(builder::append));
        return builder.toString();
    }

    /** The details of each node in node id order. */
    public List<Map<String, Object>> toExplainJson(boolean publicPropertiesOnly) {
        return nodesInIdOrder()
                .map(node -> node.toExplainJson(publicPropertiesOnly))
                .collect(Collectors.toList());
    }

    /**
     * Order by node id, so that the output does not depend on the iteration order of the
     * IdentityHashMap.
     */
    private Stream<DefaultNodeSummary> nodesInIdOrder() {
        return nodes.values().stream()
                .sorted(Comparator.comparingInt(DefaultNodeSummary::getNodeId));
    }
}
