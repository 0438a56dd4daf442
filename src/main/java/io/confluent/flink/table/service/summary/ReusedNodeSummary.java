/*
 * Makes one node summary stand in for another by forwarding every accessor to a wrapped
 * DefaultNodeSummary, so the two share one node id, exec node, rel, context and tag set, while the
 * explain output collapses to a single back-reference line.
 */
package io.confluent.flink.table.service.summary;

import io.confluent.flink.table.service.summary.extractors.NodeSummaryVisitor;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import javax.annotation.Nullable;

import org.apache.flink.table.planner.calcite.FlinkContext;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNode;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;

/**
 * Node summary continuing to point to a {@link DefaultNodeSummary}.
 *
 * <p>All queries are delegated to the reused summary; only the explain string marks the node as
 * reused.
 */
final class ReusedNodeSummary implements NodeSummary {

    /**
     * Held by reference, so the values below are read from the wrapped summary at each call rather
     * than captured at construction.
     */
    private final DefaultNodeSummary reused;

    public ReusedNodeSummary(DefaultNodeSummary reused) {
        this.reused = reused;
    }

    @Override
    public int getNodeId() {
        return reused.getNodeId();
    }

    @Override
    public ExecNode<?> getExecNode() {
        return reused.getExecNode();
    }

    @Override
    public NodeKind getNodeKind() {
        return reused.getNodeKind();
    }

    @Override
    public void toExplainString(IndentingWriter writer) {
        // Prints one line with no nested details, e.g. a wrapped node with id 7 yields "(reused)
        // [7]", tying this entry to that node's id.
        writer.printLine(String.format("(reused) [%d]", reused.getNodeId()));
    }

    @Override
    public FlinkPhysicalRel getPhysicalRel() {
        return reused.getPhysicalRel();
    }

    @Override
    public FlinkContext getContext() {
        return reused.getContext();
    }

    @Nullable
    @Override
    public <T> T getTag(NodeTag tag, Class<T> clazz) {
        // May be null whenever the wrapped summary returns null for this tag and class.
        return reused.getTag(tag, clazz);
    }

    @Override
    public String getNodeName() {
        return reused.getNodeName();
    }

    @Override
    public <T> T visit(NodeSummaryVisitor<T> visitor) {
        // Dispatch is handed to the wrapped summary, so a visitor gets whatever result the wrapped
        // node produces.
        return reused.visit(visitor);
    }
}
