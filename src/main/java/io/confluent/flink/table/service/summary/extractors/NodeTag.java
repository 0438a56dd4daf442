/*
 * Lists the tags that can be attached to a node summary. Each constant wraps a singleton extractor
 * and forwards every NodeTagExtractor call to it, so callers can treat all tags uniformly. Two
 * lists built once at class initialization select tags by the extractors' serializable and public
 * flags. A tag must be in PUBLIC_SERIALIZABLE to appear in public serialized output.
 */
package io.confluent.flink.table.service.summary.extractors;

import io.confluent.flink.table.service.summary.NodeSummary;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Implements the raw interface, so extract and defaultValue return plain Object whatever the
 * wrapped extractor's type.
 */
public enum NodeTag implements NodeTagExtractor {

    TABLE_IDENTIFIER(TableIdentifierExtractor.INSTANCE),
    TABLE_NAME(TableNameExtractor.INSTANCE),
    EXPRESSION_SUMMARY(ExpressionSummaryExtractor.INSTANCE),
    EXPRESSIONS(ExpressionsExtractor.INSTANCE),
    SOURCE_CONNECTOR(SourceConnectorExtractor.INSTANCE),
    BOUNDED(BoundedExtractor.INSTANCE),
    PRIMARY_KEY(PrimaryKeyExtractor.INSTANCE),
    CHANGELOG_MODE(ChangeLogModeExtractor.INSTANCE),
    /**
     * Declaration order fixes the order of values() and therefore the order of both lists below.
     */
    UPSERT_KEY(UpsertKeyExtractor.INSTANCE);

    /**
     * All tags whose extractors are both serializable and public (see {@link #isPublic()}).
     */
    public static final List<NodeTag> PUBLIC_SERIALIZABLE = getPublicSerializable();
    /**
     * Includes non-public serializable tags, such as BOUNDED, which PUBLIC_SERIALIZABLE excludes.
     */
    public static final List<NodeTag> SERIALIZABLE = getSerializable();

    private final NodeTagExtractor<?> extractor;

    NodeTag(final NodeTagExtractor<?> extractor) {
        this.extractor = extractor;
    }

    public NodeTagExtractor<?> getExtractor() {
        return extractor;
    }

    private static List<NodeTag> getPublicSerializable() {
        // Filters values() in declaration order. The enum constants are initialized before these
        // static fields, so values() is complete here.
        return Arrays
                .stream(values())
                .filter(tag -> tag.extractor.isSerializable() && tag.extractor.isPublic())
                .collect(Collectors.toList());
    }

    private static List<NodeTag> getSerializable() {
        return Arrays
                .stream(values())
                .filter(tag -> tag.extractor.isSerializable())
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public Object extract(final NodeSummary summary) {
        return extractor.extract(summary);
    }

    @Nullable
    @Override
    public Object defaultValue() {
        return extractor.defaultValue();
    }

    @Override
    public boolean isSerializable() {
        return extractor.isSerializable();
    }

    @Override
    public boolean isPublic() {
        return extractor.isPublic();
    }

    @Override
    public String jsonName() {
        return extractor.jsonName();
    }

    @Override
    public String textName() {
        return extractor.textName();
    }

}
