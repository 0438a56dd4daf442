/*
 * Writes a tree into a caller-owned StringBuilder one line at a time, tracking per depth how many
 * sibling lines are still expected. That count decides whether a column shows ":  " under an
 * unfinished branch or "  " under a finished one. Callers must call indent with the number of
 * children before printing them and call unindent afterwards. They must also print exactly that
 * many lines at each level.
 */
package io.confluent.flink.table.service.summary;

import java.util.HashMap;
import java.util.Map;

/** A writer that prints lines as a tree, indented by the depth of nesting. */
final class IndentingWriter {

    private int indentLevel;
    private final StringBuilder buffer;
    /**
     * Remaining lines per depth; depth 0 starts at 1 for the single root line.
     */
    private final Map<Integer, Integer> elementsAtLevel = new HashMap<>();

    public IndentingWriter(StringBuilder buffer) {
        this.buffer = buffer;
        this.elementsAtLevel.put(0, 1);
    }

    public void indent(int elements) {
        indentLevel += 1;
        elementsAtLevel.put(indentLevel, elements);
    }

    public void unindent() {
        // Throws unless every announced line at this level has been printed.
        if (elementsAtLevel.get(indentLevel) != 0) {
            throw new IllegalStateException(
                    "There should be more elements at the level " + indentLevel);
        }
        indentLevel -= 1;
    }

    public void printLine(String line) {
        elementsAtLevel.compute(
                indentLevel,
                (key, value) -> {
                    // A level that indent never opened has no count, so printing there throws.
                    if (value == null) {
                        throw new IllegalStateException("Unexpected element at level: " + key);
                    }
                    return value - 1;
                });
        // e.g. at depth 2, with the root done (0) and one sibling left at depth 1, this writes "
        // " then ":  " before "+- ".
        for (int i = 0; i < indentLevel; i++) {
            if (elementsAtLevel.get(i) != 0) {
                buffer.append(":  ");
            } else {
                buffer.append("  ");
            }
        }
        if (indentLevel != 0) {
            buffer.append("+- ");
        }
        buffer.append(line).append("\n");
    }
}
