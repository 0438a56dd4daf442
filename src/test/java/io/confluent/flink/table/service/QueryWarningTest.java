/*
 * Builds one warning of each kind for a single table and checks their text, whether each counts as
 * global, and that node warnings compare by node id.
 */
package io.confluent.flink.table.service;

import org.apache.flink.table.catalog.ObjectIdentifier;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Tests for the text and scope of {@link QueryWarning}. */
class QueryWarningTest {

    /**
     * The table identifier shared by the catalog-object and node warnings.
     */
    private static final ObjectIdentifier TABLE = ObjectIdentifier.of("cat", "db", "orders");

    @Test
    void textAndScopeFollowTheKindOfWarning() {
        final QueryWarning catalogObject =
                QueryWarning.forCatalogObject(TABLE, new IllegalStateException("cannot read"));
        final QueryWarning global = QueryWarning.forGlobal("slow query");
        // A node warning takes the table, a node id, a node name and the message.
        final QueryWarning node = QueryWarning.forNode(TABLE, 3, "StreamCalc", "check the calc");

        // A catalog-object warning prints the backtick-quoted identifier, then ': ' and the
        // cause's message; the other kinds print only their message.
        assertThat(catalogObject).hasToString("`cat`.`db`.`orders`: cannot read");
        assertThat(global).hasToString("slow query");
        assertThat(node).hasToString("check the calc");
        // Catalog-object warnings count as global too; only the node warning does not.
        assertThat(catalogObject.isGlobal()).isTrue();
        assertThat(global.isGlobal()).isTrue();
        assertThat(node.isGlobal()).isFalse();
        // Changing only the node id from 3 to 4 makes the warnings unequal.
        assertThat(node)
                .isEqualTo(QueryWarning.forNode(TABLE, 3, "StreamCalc", "check the calc"))
                .isNotEqualTo(QueryWarning.forNode(TABLE, 4, "StreamCalc", "check the calc"));
    }
}
