/*
 * Lists coarse expression kinds. Each is bound to a Calcite SqlKind or to one Flink built-in
 * function, and OTHER is bound to neither.
 */
package io.confluent.flink.table.service.summary;

import javax.annotation.Nullable;

import org.apache.calcite.sql.SqlKind;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.table.functions.FunctionDefinition;

/** Coarse category of an expression, bound to one {@link SqlKind} or one built-in function. */
public enum ExpressionKind {
    INPUT_REF(SqlKind.INPUT_REF),
    LITERAL(SqlKind.LITERAL),
    CAST(SqlKind.CAST),
    CASE(SqlKind.CASE),
    CURRENT_WATERMARK(BuiltInFunctionDefinitions.CURRENT_WATERMARK),
    /**
     * Bound to the JSON_STRING function, so getSqlKind returns null for it.
     */
    JSON(BuiltInFunctionDefinitions.JSON_STRING),
    /** Any expression that no other kind is bound to. */
    OTHER(null, null);

    private final @Nullable SqlKind sqlKind;
    private final @Nullable FunctionDefinition function;

    /**
     * These two constructors fill exactly one of the two fields; only OTHER uses the general
     * constructor with both null.
     */
    ExpressionKind(SqlKind sqlKind) {
        this(sqlKind, null);
    }

    ExpressionKind(FunctionDefinition function) {
        this(null, function);
    }

    ExpressionKind(@Nullable SqlKind sqlKind, @Nullable FunctionDefinition function) {
        this.sqlKind = sqlKind;
        this.function = function;
    }

    public @Nullable SqlKind getSqlKind() {
        return sqlKind;
    }

    public @Nullable FunctionDefinition getFunction() {
        return function;
    }
}
