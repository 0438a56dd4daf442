/*
 * Wraps one physical plan node with an id, a display name, a kind, its child summaries and a map
 * of memoized tag values, and renders it for explain output. The constructor derives the name and
 * kind from the rel's class and then builds the tag map, which getTag reads. The ExecNode comes
 * from the supplier on the first getExecNode call and is cached. toExplainString(IndentingWriter)
 * writes the summary tree recursively. The package-private text and JSON renderers build tag
 * details through collectDetails, which calls each extractor directly rather than reading the
 * memoized map. visit dispatches on the node kind to the matching visitor method.
 */
package io.confluent.flink.table.service.summary;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.confluent.flink.table.service.summary.extractors.ExtractorEnum;
import io.confluent.flink.table.service.summary.extractors.MemoizedValue;
import io.confluent.flink.table.service.summary.extractors.NodeSummaryVisitor;
import io.confluent.flink.table.service.summary.extractors.NodeTag;
import io.confluent.flink.table.service.summary.extractors.NodeTagExtractor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.table.planner.calcite.FlinkContext;
import org.apache.flink.table.planner.plan.nodes.exec.ExecNode;
import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Default {@link NodeSummary} backed by a physical rel. */
public final class DefaultNodeSummary implements NodeSummary {

    /**
     * Used only to log extractor failures in errorTolerantExtractValue.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultNodeSummary.class);

    /** Tags that are set by default per node kind. */
    private static final Map<NodeKind, List<NodeTag>> DEFAULT_NODE_TAGS = getNodeKindToNodeTags();

    /**
     * Caller-assigned id, printed in both the text and JSON explain output.
     */
    private final int nodeId;
    /**
     * Derived from the rel class name, so it is only as stable as that name.
     */
    private final String nodeName;
    private final NodeKind nodeKind;

    // Tags are memoized so that each one is extracted lazily and at most once.
    private final Map<NodeTag, MemoizedValue<Object>> tags;

    // The ExecNode is created lazily on first access.
    private final Supplier<ExecNode<?>> execNodeSupplier;
    /**
     * Cache for execNodeSupplier's result; it stays null until getExecNode is first called.
     */
    private ExecNode<?> execNode;

    private final FlinkPhysicalRel physicalRel;
    /**
     * Stored as passed; toExplainString(IndentingWriter) prints the children in this list's order.
     */
    private final List<NodeSummary> children;
    private final FlinkContext context;

    private DefaultNodeSummary(
            int nodeId,
            FlinkPhysicalRel physicalRel,
            Supplier<ExecNode<?>> execNodeSupplier,
            List<NodeSummary> children,
            FlinkContext flinkContext) {
        this.nodeId = nodeId;
        this.execNodeSupplier = execNodeSupplier;
        this.physicalRel = physicalRel;
        this.children = children;
        // Every "Physical" in the simple class name is removed, e.g. StreamPhysicalCalc becomes
        // StreamCalc.
        this.nodeName = physicalRel.getClass().getSimpleName().replace("Physical", "");
        this.nodeKind = NodeKind.mapToKind(physicalRel.getClass());
        this.context = flinkContext;
        // Must run last: extractDefaultTags calls getNodeKind on this object at once, so nodeKind
        // has to be assigned already, and its lambdas capture this for later extraction.
        this.tags = extractDefaultTags(this);
    }

    /**
     * Builds an EnumMap holding the default tags for the node's kind, then every SERIALIZABLE tag
     * not already present; each entry wraps a lambda that runs the tag's extractor against the
     * summary.
     */
    private static Map<NodeTag, MemoizedValue<Object>> extractDefaultTags(NodeSummary summary) {
        final List<NodeTag> nodeTags =
                DEFAULT_NODE_TAGS.getOrDefault(summary.getNodeKind(), Collections.emptyList());
        // Tags in neither the default list nor SERIALIZABLE get no entry, so getTag returns null
        // for them.
        final Map<NodeTag, MemoizedValue<Object>> map = new EnumMap<>(NodeTag.class);
        for (NodeTag nodeTag : nodeTags) {
            NodeTagExtractor<?> extractor = nodeTag.getExtractor();
            map.put(nodeTag, MemoizedValue.of(() -> extractor.extract(summary)));
        }
        // Also add the rest of the tags to the map in a lazy/memoized way.
        final Collection<NodeTag> tags =
                NodeTag.SERIALIZABLE.stream()
                        .filter(tag -> !map.containsKey(tag))
                        .collect(Collectors.toList());
        // The filter above keeps these entries from replacing a default one, e.g. for SINK,
        // TABLE_IDENTIFIER keeps its default entry and only the other serializable tags are added
        // here.
        for (NodeTag nodeTag : tags) {
            map.put(nodeTag, MemoizedValue.of(() -> nodeTag.getExtractor().extract(summary)));
        }
        return map;
    }

    /**
     * Only two kinds get defaults: SOURCE_SCAN gets three tags and SINK gets one; both lists are
     * fixed-size.
     */
    private static Map<NodeKind, List<NodeTag>> getNodeKindToNodeTags() {
        final Map<NodeKind, List<NodeTag>> map = new EnumMap<>(NodeKind.class);
        map.put(
                NodeKind.SOURCE_SCAN,
                Arrays.asList(
                        NodeTag.TABLE_IDENTIFIER, NodeTag.SOURCE_CONNECTOR, NodeTag.BOUNDED));
        map.put(NodeKind.SINK, Collections.singletonList(NodeTag.TABLE_IDENTIFIER));
        return map;
    }

    /**
     * Validates nothing; a null physicalRel fails in the constructor when its class is read.
     */
    public static DefaultNodeSummary of(
            int nodeId,
            FlinkPhysicalRel physicalRel,
            Supplier<ExecNode<?>> execNodeSupplier,
            List<NodeSummary> children,
            FlinkContext context) {
        return new DefaultNodeSummary(nodeId, physicalRel, execNodeSupplier, children, context);
    }

    @Override
    public int getNodeId() {
        return nodeId;
    }

    @Override
    public NodeKind getNodeKind() {
        return nodeKind;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    @JsonIgnore
    @Override
    public <T> T getTag(NodeTag tag, Class<T> type) {
        // Null here means the tag was never registered for this node, which is distinct from a
        // registered tag whose value is null.
        final MemoizedValue<Object> propertyValue = tags.get(tag);
        if (propertyValue == null) {
            return null;
        }
        // Computed through the memoized entry, so repeated calls for the same tag reuse the first
        // result.
        final Object value = propertyValue.getValue();
        // A null value skips the check and is returned as null; a value of the wrong class, e.g. a
        // Boolean requested as String, throws instead of failing later at the caller's cast.
        if (value != null && !type.isAssignableFrom(value.getClass())) {
            throw new IllegalStateException(
                    String.format("Invalid tag defined %s.", tag.name()));
        }
        // The cast cannot fail at this point because the check above already matched the class.
        return (T) value;
    }

    @Override
    public ExecNode<?> getExecNode() {
        // A supplier that returns null is called again on the next access.
        if (execNode == null) {
            execNode = execNodeSupplier.get();
        }
        return execNode;
    }

    public List<NodeSummary> getChildren() {
        return children;
    }

    /**
     * Produces a header "[id] name" followed by one "key: value" line per detail, e.g. id 3, name
     * StreamCalc and a single detail k=v give "[3] StreamCalc\nk: v\n"; it is empty when
     * collectDetails returns no details.
     */
    Optional<String> toExplainString(boolean publicPropertiesOnly) {
        final Map<String, String> details =
                collectDetails(ExplainPlanFormat.PLAIN_TEXT, publicPropertiesOnly);
        if (!details.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            builder.append(String.format("[%d] %s\n", nodeId, nodeName));
            details.forEach((key, value) -> builder.append(key).append(": ").append(value).append("\n"));
            return Optional.of(builder.toString());
        }
        return Optional.empty();
    }

    /**
     * Unlike the text form, this always returns at least the ids and name, and it forces creation
     * of the ExecNode.
     */
    Map<String, Object> toExplainJson(boolean publicPropertiesOnly) {
        final Map<String, Object> details = new HashMap<>();
        details.put("nodeId", nodeId);
        details.put("execNodeId", getExecNode().getId());
        details.put("nodeName", nodeName);
        // Added last, so tag details go into the same HashMap, whose key order is unspecified.
        details.putAll(collectDetails(ExplainPlanFormat.JSON, publicPropertiesOnly));
        return details;
    }

    @Override
    public FlinkPhysicalRel getPhysicalRel() {
        return physicalRel;
    }

    @Override
    public void toExplainString(IndentingWriter writer) {
        // The line is printed before indent, so it uses the sibling count the parent set for this
        // level.
        writer.printLine(String.format("%s [%d]", nodeName, nodeId));
        // Tells the writer how many lines to expect at the next level; unindent throws unless each
        // child printed exactly one line there.
        writer.indent(children.size());
        children.forEach(child -> child.toExplainString(writer));
        writer.unindent();
    }

    @Override
    public FlinkContext getContext() {
        return context;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public <T> T visit(NodeSummaryVisitor<T> visitor) {
        // Every NodeKind handled here maps to its own visitor method, and UNKNOWN falls back to
        // visitDefault.
        switch (nodeKind) {
            case ASYNC_CALC:
                return visitor.visitAsyncCalc(this);
            case CALC:
                return visitor.visitCalc(this);
            case CHANGELOG_NORMALIZE:
                return visitor.visitChangelogNormalize(this);
            case CORRELATE:
                return visitor.visitCorrelate(this);
            case DROP_UPDATE_BEFORE:
                return visitor.visitDropUpdateBefore(this);
            case EXCHANGE:
                return visitor.visitExchange(this);
            case EXPAND:
                return visitor.visitExpand(this);
            case GLOBAL_GROUP_AGGREGATE:
                return visitor.visitGlobalGroupAggregate(this);
            case GLOBAL_WINDOW_AGGREGATE:
                return visitor.visitGlobalWindowAggregate(this);
            case GROUP_AGGREGATE:
                return visitor.visitGroupAggregate(this);
            case GROUP_TABLE_AGGREGATE:
                return visitor.visitGroupTableAggregate(this);
            case GROUP_WINDOW_AGGREGATE:
                return visitor.visitGroupWindowAggregate(this);
            case GROUP_WINDOW_TABLE_AGGREGATE:
                return visitor.visitGroupWindowTableAggregate(this);
            case INCREMENTAL_GROUP_AGGREGATE:
                return visitor.visitIncrementalGroupAggregate(this);
            case INTERVAL_JOIN:
                return visitor.visitIntervalJoin(this);
            case JOIN:
                return visitor.visitJoin(this);
            case LIMIT:
                return visitor.visitLimit(this);
            case LOCAL_GROUP_AGGREGATE:
                return visitor.visitLocalGroupAggregate(this);
            case LOCAL_WINDOW_AGGREGATE:
                return visitor.visitLocalWindowAggregate(this);
            case LOOKUP_JOIN:
                return visitor.visitLookupJoin(this);
            case MATCH:
                return visitor.visitMatch(this);
            case OVER_AGGREGATE:
                return visitor.visitOverAggregate(this);
            case RANK:
                return visitor.visitRank(this);
            case SINK:
                return visitor.visitSink(this);
            case SORT:
                return visitor.visitSort(this);
            case SORT_LIMIT:
                return visitor.visitSortLimit(this);
            case SOURCE_SCAN:
                return visitor.visitSourceScan(this);
            case TEMPORAL_JOIN:
                return visitor.visitTemporalJoin(this);
            case TEMPORAL_SORT:
                return visitor.visitTemporalSort(this);
            case UNION:
                return visitor.visitUnion(this);
            case VALUES:
                return visitor.visitValues(this);
            case WATERMARK_ASSIGNER:
                return visitor.visitWatermarkAssigner(this);
            case WINDOW_AGGREGATE:
                return visitor.visitWindowAggregate(this);
            case WINDOW_DEDUPLICATE:
                return visitor.visitWindowDeduplicate(this);
            case WINDOW_JOIN:
                return visitor.visitWindowJoin(this);
            case WINDOW_RANK:
                return visitor.visitWindowRank(this);
            case WINDOW_TABLE_FUNCTION:
                return visitor.visitWindowTableFunction(this);
            case UNKNOWN:
                return visitor.visitDefault(this);
            // Reached only by a NodeKind constant that is not listed above.
            default:
                throw new IllegalArgumentException("Unsupported node kind: " + nodeKind);
        }
    }

    /**
     * Chooses the detail key (jsonName or textName), the value form, and the map type in
     * collectDetails.
     */
    enum ExplainPlanFormat {
        JSON,
        PLAIN_TEXT
    }

    /**
     * T is String for the text renderer and Object for the JSON renderer; addValueToDetails casts
     * to match.
     */
    private <T> Map<String, T> collectDetails(
            ExplainPlanFormat format, boolean publicPropertiesOnly) {
        final Map<String, T> details =
                format == ExplainPlanFormat.JSON ? new HashMap<>() : new LinkedHashMap<>();
        final Collection<NodeTag> tags =
                publicPropertiesOnly ? NodeTag.PUBLIC_SERIALIZABLE : NodeTag.SERIALIZABLE;
        // Stays true if no tag yields a non-null value, so a node without details also prints
        // nothing as text.
        boolean defaultValueOnly = true;
        for (NodeTag tag : tags) {
            final NodeTagExtractor<?> extractor = tag.getExtractor();
            final Object value = errorTolerantExtractValue(extractor, this);
            // Skips both genuinely null values and failed extractions, which
            // errorTolerantExtractValue also turns into null.
            if (value == null) {
                continue;
            }
            // A single value that differs from its extractor's default makes this false.
            defaultValueOnly &= value.equals(extractor.defaultValue());
            addValueToDetails(extractor, format, value, details);
        }
        // Filter explain-text-based output when all properties have default values.
        if (format == ExplainPlanFormat.PLAIN_TEXT && defaultValueOnly) {
            // e.g. when every extracted value equals its default, the text renderer returns
            // Optional.empty; JSON output keeps the details anyway.
            return Collections.emptyMap();
        }
        return details;
    }

    /**
     * Extracts the value of a tag, converting {@link ExtractorEnum} values to their explain
     * string. Failures are logged and yield {@code null}.
     */
    @VisibleForTesting
    static Object errorTolerantExtractValue(NodeTagExtractor<?> extractor, NodeSummary nodeSummary) {
        // Catches Throwable, so Errors as well as exceptions from extract or toExplainString are
        // logged and turned into null.
        try {
            final Object value = extractor.extract(nodeSummary);
            if (!(value instanceof ExtractorEnum)) {
                return value;
            }
            return ((ExtractorEnum) value).toExplainString();
        } catch (Throwable t) {
            LOG.error("Failed to extract value for: {}", extractor.textName(), t);
            return null;
        }
    }

    private static <T> void addValueToDetails(
            NodeTagExtractor<?> extractor,
            ExplainPlanFormat format,
            Object value,
            Map<String, T> details) {
        final String name;
        final T detailsValue;
        // JSON keeps the raw value so that collections and numbers stay structured.
        if (format == ExplainPlanFormat.JSON) {
            name = extractor.jsonName();
            detailsValue = (T) value;
        } else {
            name = extractor.textName();
            detailsValue = (T) detailsValueToString(value);
        }
        details.put(name, detailsValue);
    }

    /**
     * Collections become a parenthesised comma list, e.g. [a, b] gives "(a,b)" and an empty
     * collection gives "()"; any other value, including null, goes through String.valueOf.
     */
    private static String detailsValueToString(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value)
                    .stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(",", "(", ")"));
        }
        return String.valueOf(value);
    }
}
