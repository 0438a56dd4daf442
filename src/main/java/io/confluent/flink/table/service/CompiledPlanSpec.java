/*
 * Names the form a compiled plan should take by wrapping one enum kind; the shared JSON constant
 * covers the single kind the enum declares.
 */
package io.confluent.flink.table.service;

/** Specifies the shape of a compiled plan. */
public class CompiledPlanSpec {
    /** The JSON shape of the compiled plan. */
    public static final CompiledPlanSpec JSON = of(CompiledPlanSpec.CompiledPlanKind.JSON);

    /** The kind of compiled plan. */
    public enum CompiledPlanKind {
        JSON("Json");

        private final String name;

        CompiledPlanKind(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches on the display name, not the constant name, and is case-sensitive: "Json" yields
         * JSON, while "JSON" or null falls through the loop and throws IllegalArgumentException.
         */
        public static CompiledPlanKind of(String name) {
            for (CompiledPlanKind kind : CompiledPlanKind.values()) {
                if (kind.getName().equals(name)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Unknown compiled plan kind: " + name);
        }
    }

    private final CompiledPlanSpec.CompiledPlanKind kind;

    private CompiledPlanSpec(CompiledPlanSpec.CompiledPlanKind kind) {
        this.kind = kind;
    }

    public static CompiledPlanSpec of(CompiledPlanSpec.CompiledPlanKind kind) {
        return new CompiledPlanSpec(kind);
    }

    public CompiledPlanSpec.CompiledPlanKind getKind() {
        return kind;
    }
}
