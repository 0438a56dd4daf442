/*
 * Wraps a compiled plan held as a JSON string; the private constructor leaves the static factory
 * as the only way to build one, and the getter returns the string unchanged.
 */
package io.confluent.flink.table.service;

/** Describe the outcome of a successful compilation. */
public class BaseCompiledPlan {

    private final String jsonCompiledPlan;

    private BaseCompiledPlan(String jsonCompiledPlan) {
        this.jsonCompiledPlan = jsonCompiledPlan;
    }

    public static BaseCompiledPlan of(String jsonCompiledPlan) {
        return new BaseCompiledPlan(jsonCompiledPlan);
    }

    public String getJsonString() {
        return jsonCompiledPlan;
    }
}
