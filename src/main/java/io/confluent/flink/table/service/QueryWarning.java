/*
 * Records a warning raised while submitting a query, in one of three shapes, each built by its own
 * factory: tied to a plan node, tied to a catalog object with the error it raised, or global with
 * only a message. Fields a shape does not use stay null, so the getters, equality and toString
 * depend on which fields are set. Jackson annotations keep the throwable and the derived global
 * flag out of serialized output.
 */
package io.confluent.flink.table.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.flink.table.catalog.ObjectIdentifier;

/** A warning that may appear during query submission. */
public class QueryWarning {

    private final @Nullable ObjectIdentifier objectId;
    private final @Nullable Throwable throwable;

    private final @Nullable Integer nodeId;
    private final @Nullable String nodeName;
    private final @Nullable String message;

    private QueryWarning(
        @Nullable ObjectIdentifier objectId,
        @Nullable Throwable throwable,
        @Nullable Integer nodeId,
        @Nullable String nodeName,
        @Nullable String message) {
        this.objectId = objectId;
        this.throwable = throwable;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.message = message;
    }

    /**
     * The int node id is boxed, so every node warning has a non-null nodeId and reports isGlobal
     * as false.
     */
    public static QueryWarning forNode(ObjectIdentifier objectId, int nodeId, String nodeName, String message) {
        return new QueryWarning(objectId, null, nodeId, nodeName, message);
    }

    public static QueryWarning forCatalogObject(ObjectIdentifier objectId, Throwable throwable) {
        return new QueryWarning(objectId, throwable, null, null, null);
    }

    public static QueryWarning forGlobal(String message) {
        return new QueryWarning(null, null, null, null, message);
    }

    public @Nullable ObjectIdentifier getObjectId() {
        return objectId;
    }

    @JsonIgnore
    public @Nullable Throwable getThrowable() {
        return throwable;
    }

    public @Nullable String getMessage() {
        return message;
    }

    public @Nullable Integer getNodeId() {
        return nodeId;
    }

    public @Nullable String getNodeName() {
        return nodeName;
    }

    /**
     * A catalog-object warning also counts as global here, because only forNode sets a node id.
     */
    @JsonIgnore
    public boolean isGlobal() {
        return nodeId == null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final QueryWarning that = (QueryWarning) o;
        // Throwable does not override equals, so two warnings holding separate exception objects
        // differ even when their messages match.
        return Objects.equals(objectId, that.objectId)
            && Objects.equals(throwable, that.throwable)
            && Objects.equals(nodeId, that.nodeId)
            && Objects.equals(nodeName, that.nodeName)
            && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId, throwable, nodeId, nodeName, message);
    }

    @Override
    public String toString() {
        // Catalog-object warnings have no message, so this prints the object id, a colon and the
        // throwable's message; a null throwable leaves nothing after the colon.
        if (message == null) {
            final String resultMessage = throwable == null ? "" : throwable.getMessage();
            return String.format("%s: %s", objectId, resultMessage);
        }

        return message;
    }
}
