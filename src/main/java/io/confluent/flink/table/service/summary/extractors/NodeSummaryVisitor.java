/*
 * Visitor over node summaries with one hook per stream operator kind. Every hook defaults to
 * visitDefault, which returns null, so an implementation overrides only the kinds it cares about.
 * Callers reach the hooks through NodeSummary.visit. ChangeLogModeExtractor overrides the sink
 * hook and visitDefault. PrimaryKeyExtractor overrides the sink and source-scan hooks and leaves
 * every other kind null.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

public interface NodeSummaryVisitor<T> {

    /**
     * Like every hook here, this delegates to visitDefault. Overriding visitDefault alone
     * therefore changes the result for all kinds without their own override.
     */
    default T visitAsyncCalc(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitAsyncCorrelate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * Extractors that only need Calc nodes may test the physical rel with instanceof instead, as
     * the expression extractors do.
     */
    default T visitCalc(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitChangelogNormalize(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitCorrelate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitDropUpdateBefore(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitExchange(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitExpand(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * Global, local, incremental and plain group aggregates have separate hooks, so a visitor that
     * cares about aggregation must override each one.
     */
    default T visitGlobalGroupAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitGlobalWindowAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitGroupAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * The bundled variant has its own hook, so overriding visitGroupAggregate does not cover
     * bundled aggregates.
     */
    default T visitBundledGroupAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitGroupTableAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitGroupWindowAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitGroupWindowTableAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitIncrementalGroupAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitIntervalJoin(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * Interval, lookup, temporal and window joins each have their own hook and do not route
     * through this one.
     */
    default T visitJoin(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitLimit(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitLocalGroupAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitLocalWindowAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitLookupJoin(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitMatch(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitOverAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * As with group aggregates, the bundled over aggregate is separate from visitOverAggregate.
     */
    default T visitBundledOverAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitRank(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * The sink hook is overridden by both the changelog-mode and the primary-key extractors. They
     * cast the exec node to StreamExecSink, so they rely on this hook being reached only for such
     * nodes.
     */
    default T visitSink(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitSort(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitSortLimit(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * PrimaryKeyExtractor overrides this hook and casts the exec node to
     * StreamExecTableSourceScan.
     */
    default T visitSourceScan(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitTemporalJoin(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitTemporalSort(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitUnion(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitValues(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitWatermarkAssigner(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * Global and local window aggregates have the separate hooks above; overriding this one does
     * not cover them.
     */
    default T visitWindowAggregate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitWindowDeduplicate(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitWindowJoin(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitWindowRank(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    default T visitWindowTableFunction(final NodeSummary nodeSummary) {
        return visitDefault(nodeSummary);
    }

    /**
     * Returns null, not an empty Optional. A visitor whose result type is Optional overrides this,
     * as ChangeLogModeExtractor does, so that callers receive an Optional instead of null.
     */
    default T visitDefault(NodeSummary nodeSummary) {
        return null;
    }

}
