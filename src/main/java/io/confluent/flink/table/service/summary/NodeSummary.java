package io.confluent.flink.table.service.summary;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.confluent.flink.table.service.summary.extractors.NodeSummaryVisitor;
import io.confluent.flink.table.service.summary.extractors.NodeTag;

import javax.annotation.Nullable;

import org.apache.flink.table.planner.calcite.FlinkContext;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNode;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;

/** Holds abstractions over some node. */
public interface NodeSummary {

    /** Id of the NodeSummary. */
    int getNodeId();

    /** Type of the {@link NodeSummary}. */
    NodeKind getNodeKind();

    /** Lazily loaded {@link ExecNode}. */
    @JsonIgnore
    ExecNode<?> getExecNode();

    /** {@link FlinkPhysicalRel} of this node. */
    @JsonIgnore
    FlinkPhysicalRel getPhysicalRel();

    /** Translate the current node summary into plain text. */
    void toExplainString(IndentingWriter writer);

    /** FlinkContext. */
    @JsonIgnore
    FlinkContext getContext();

    /** Returns the value of the given tag, or null if it is not available. */
    @JsonIgnore
    @Nullable
    <T> T getTag(NodeTag tag, Class<T> type);

    /** Name of the node. */
    @JsonIgnore
    String getNodeName();

    /** Type safe visiting of the {@link NodeSummary} interface. */
    <T> T visit(NodeSummaryVisitor<T> visitor);
}
