/*
 * Classifies physical stream rels by their exact class. Each constant except UNKNOWN is bound to
 * one StreamPhysical rel class. A static map from class to constant, built once after the
 * constants exist, serves mapToKind. A class not in the map, including a subclass of a bound
 * class, yields UNKNOWN.
 */
package io.confluent.flink.table.service.summary;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.table.planner.plan.nodes.physical.FlinkPhysicalRel;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalAsyncCalc;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalCalc;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalChangelogNormalize;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalCorrelate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalDropUpdateBefore;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalExchange;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalExpand;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalGlobalGroupAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalGlobalWindowAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalGroupAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalGroupTableAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalGroupWindowAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalGroupWindowTableAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalIncrementalGroupAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalIntervalJoin;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalJoin;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalLimit;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalLocalGroupAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalLocalWindowAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalLookupJoin;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalMatch;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalOverAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalRank;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalSink;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalSort;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalSortLimit;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalTableSourceScan;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalTemporalJoin;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalTemporalSort;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalUnion;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalValues;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalWatermarkAssigner;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalWindowAggregate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalWindowDeduplicate;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalWindowJoin;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalWindowRank;
import org.apache.flink.table.planner.plan.nodes.physical.stream.StreamPhysicalWindowTableFunction;

/** Kind of a node in the physical plan, bound to the physical rel class that it stands for. */
public enum NodeKind {
    /**
     * Constants are listed alphabetically. Declaration order sets their ordinals, which compareTo
     * and EnumSet iteration follow, so inserting a constant shifts the ordinals of every constant
     * after it.
     */
    ASYNC_CALC(StreamPhysicalAsyncCalc.class),
    CALC(StreamPhysicalCalc.class),
    CHANGELOG_NORMALIZE(StreamPhysicalChangelogNormalize.class),
    CORRELATE(StreamPhysicalCorrelate.class),
    DROP_UPDATE_BEFORE(StreamPhysicalDropUpdateBefore.class),
    /**
     * Exchange is a node of its own, so a summary tree shows where data is redistributed between
     * operators.
     */
    EXCHANGE(StreamPhysicalExchange.class),
    EXPAND(StreamPhysicalExpand.class),
    /**
     * Local, global and incremental aggregates are separate rel classes, so each maps to its own
     * kind rather than to GROUP_AGGREGATE.
     */
    GLOBAL_GROUP_AGGREGATE(StreamPhysicalGlobalGroupAggregate.class),
    GLOBAL_WINDOW_AGGREGATE(StreamPhysicalGlobalWindowAggregate.class),
    GROUP_AGGREGATE(StreamPhysicalGroupAggregate.class),
    GROUP_TABLE_AGGREGATE(StreamPhysicalGroupTableAggregate.class),
    GROUP_WINDOW_AGGREGATE(StreamPhysicalGroupWindowAggregate.class),
    GROUP_WINDOW_TABLE_AGGREGATE(StreamPhysicalGroupWindowTableAggregate.class),
    INCREMENTAL_GROUP_AGGREGATE(StreamPhysicalIncrementalGroupAggregate.class),
    INTERVAL_JOIN(StreamPhysicalIntervalJoin.class),
    JOIN(StreamPhysicalJoin.class),
    LIMIT(StreamPhysicalLimit.class),
    LOCAL_GROUP_AGGREGATE(StreamPhysicalLocalGroupAggregate.class),
    LOCAL_WINDOW_AGGREGATE(StreamPhysicalLocalWindowAggregate.class),
    LOOKUP_JOIN(StreamPhysicalLookupJoin.class),
    MATCH(StreamPhysicalMatch.class),
    OVER_AGGREGATE(StreamPhysicalOverAggregate.class),
    RANK(StreamPhysicalRank.class),
    SINK(StreamPhysicalSink.class),
    SORT(StreamPhysicalSort.class),
    SORT_LIMIT(StreamPhysicalSortLimit.class),
    SOURCE_SCAN(StreamPhysicalTableSourceScan.class),
    TEMPORAL_JOIN(StreamPhysicalTemporalJoin.class),
    TEMPORAL_SORT(StreamPhysicalTemporalSort.class),
    UNION(StreamPhysicalUnion.class),
    VALUES(StreamPhysicalValues.class),
    WATERMARK_ASSIGNER(StreamPhysicalWatermarkAssigner.class),
    WINDOW_AGGREGATE(StreamPhysicalWindowAggregate.class),
    WINDOW_DEDUPLICATE(StreamPhysicalWindowDeduplicate.class),
    WINDOW_JOIN(StreamPhysicalWindowJoin.class),
    WINDOW_RANK(StreamPhysicalWindowRank.class),
    WINDOW_TABLE_FUNCTION(StreamPhysicalWindowTableFunction.class),
    /** Any physical rel that no other kind is bound to. */
    UNKNOWN(null);

    /**
     * Static fields of an enum are initialized after all its constants, so values() is complete
     * here. UNKNOWN is filtered out because its class is null. Collectors.toMap throws
     * IllegalStateException on a duplicate key, so binding one class to two constants would make
     * the enum fail to initialize.
     */
    private static final Map<Class<?>, NodeKind> KIND_BY_CLASS =
            Arrays.stream(values())
                    .filter(kind -> kind.physicalRelClass != null)
                    .collect(Collectors.toMap(kind -> kind.physicalRelClass, Function.identity()));

    /**
     * Null only for UNKNOWN; it is read only when KIND_BY_CLASS is built.
     */
    private final @Nullable Class<? extends FlinkPhysicalRel> physicalRelClass;

    /**
     * A constructor must not read KIND_BY_CLASS, which is still null while the constants are being
     * created.
     */
    NodeKind(@Nullable Class<? extends FlinkPhysicalRel> physicalRelClass) {
        this.physicalRelClass = physicalRelClass;
    }

    /** Looks up the exact class; subclasses and unbound classes map to {@link #UNKNOWN}. */
    public static NodeKind mapToKind(Class<?> physicalRelClass) {
        // Lookup is by class equality, not assignability: StreamPhysicalCalc.class gives CALC,
        // while a class extending StreamPhysicalCalc gives UNKNOWN.
        return KIND_BY_CLASS.getOrDefault(physicalRelClass, UNKNOWN);
    }
}
