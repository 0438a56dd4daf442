package io.confluent.flink.table.service;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.internal.TableEnvironmentImpl;

/** Streaming table environments for the tests. */
public final class TestEnvironments {

    /**
     * No instances; only static factories.
     */
    private TestEnvironments() {}

    /** A streaming environment with an unbounded datagen table {@code events}. */
    public static TableEnvironmentImpl withEvents() {
        final TableEnvironmentImpl tableEnv =
                (TableEnvironmentImpl) TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // Without 'number-of-rows' the datagen source is unbounded; the watermark on ts allows
        // CURRENT_WATERMARK(ts) in queries.
        tableEnv.executeSql(
                "CREATE TABLE events (id INT, name STRING, ts TIMESTAMP(3), "
                        + "WATERMARK FOR ts AS ts) WITH ('connector' = 'datagen')");
        return tableEnv;
    }
}
