package io.confluent.flink.table.service.summary.warnings;

import io.confluent.flink.table.service.summary.DefaultNodeSummary;
import io.confluent.flink.table.service.summary.NodeKind;
import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/** Util for validators. */
class ValidatorUtils {

    /**
     * Validate the pattern within the nodeSummary tree rooted at nodeSummary.
     *
     * @param nodeSummary The root of the node tree
     * @param patternNodeKindList The pattern of NodeKind to look for defined as a list of NodeKind
     * @param validatingAction The validatingAction to take if a match is made.
     */
    static void validateWithinPattern(
            NodeSummary nodeSummary,
            List<NodeKind> patternNodeKindList,
            Consumer<List<NodeSummary>> validatingAction) {
        // An empty pattern matches nothing, and the traversal below also relies on the pattern
        // having at least one element.
        if (patternNodeKindList.isEmpty()) {
            return;
        }
        // The pattern is copied so the caller's list is never mutated, and the window starts empty
        // at the root.
        validateWithinPattern(
                nodeSummary,
                validatingAction,
                new LinkedList<>(patternNodeKindList),
                new LinkedList<>(),
                new LinkedList<>());
    }

    /**
     * Recursively call with the children of {@code nodeSummary}, keeping the last NodeKinds and
     * NodeSummaries of the current path in {@code currentNodeKindList} and {@code
     * currentNodeSummaryList}, at most as many as {@code patternNodeKindList} has.
     *
     * <p>Before calling with the children, append the NodeKind and NodeSummary of {@code
     * nodeSummary}, dropping the first element if the path is already as long as the pattern.
     *
     * <p>After calling with all the children, undo the append.
     *
     * <p>Executes the {@code validatingAction} when {@code currentNodeKindList} matches the
     * pattern defined in {@code patternNodeKindList} with the list of NodeSummary found in {@code
     * currentNodeSummaryList}.
     */
    private static void validateWithinPattern(
            NodeSummary nodeSummary,
            Consumer<List<NodeSummary>> validatingAction,
            // patternNodeKindList is not altered during traversal
            LinkedList<NodeKind> patternNodeKindList,
            LinkedList<NodeKind> currentNodeKindList,
            Deque<NodeSummary> currentNodeSummaryList) {
        NodeKind nodeKind = nodeSummary.getNodeKind();
        NodeKind firstNodeKind = null;
        NodeSummary firstNodeSummary = null;
        // The window is full, so the oldest entry is evicted to make room and remembered so it can
        // be restored on the way back up. For example, with pattern [A, B] and path A, B, C, the
        // window at B is [A, B] (a match) and at C it is [B, C].
        if (currentNodeKindList.size() == patternNodeKindList.size()) {
            firstNodeKind = currentNodeKindList.removeFirst();
            firstNodeSummary = currentNodeSummaryList.removeFirst();
        }
        // append at the end of the list
        currentNodeKindList.addLast(nodeKind);
        currentNodeSummaryList.addLast(nodeSummary);
        if (currentNodeKindList.size() == patternNodeKindList.size()
                && currentNodeKindList.equals(patternNodeKindList)) {
            // The match gets a copy, because the window keeps changing as the traversal continues.
            validatingAction.accept(new ArrayList<>(currentNodeSummaryList));
        }
        // Only DefaultNodeSummary exposes children, so any other summary ends the path here.
        if (nodeSummary instanceof DefaultNodeSummary) {
            DefaultNodeSummary defaultNodeSummary = (DefaultNodeSummary) nodeSummary;
            // recursively call for all children
            for (NodeSummary child : defaultNodeSummary.getChildren()) {
                validateWithinPattern(
                        child,
                        validatingAction,
                        patternNodeKindList,
                        currentNodeKindList,
                        currentNodeSummaryList);
            }
        }
        // remove the element appended at the beginning of this call
        if (firstNodeKind != null) {
            // Undo in reverse order: drop this node's entry from the end, then put the evicted one
            // back at the front, so siblings see the same window this node did.
            if (currentNodeKindList.size() == patternNodeKindList.size()) {
                currentNodeKindList.removeLast();
                currentNodeSummaryList.removeLast();
            }
            currentNodeKindList.addFirst(firstNodeKind);
            currentNodeSummaryList.addFirst(firstNodeSummary);
        } else {
            // Nothing was evicted on entry, so only this node's append needs undoing.
            currentNodeKindList.removeLast();
            currentNodeSummaryList.removeLast();
        }
    }
}
