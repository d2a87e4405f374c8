/*
 * Holds one condition cell of a rule with its column name and expression. The factory chosen fixes
 * the expression kind, and only the enabled flag can change after creation.
 */
package com.melnodor.sb.decisiontable.models;

/**
 * A cell of a condition column: a StreamBase expression (SB) or a business expression (BE) tested
 * against the column's field.
 */
public class Condition {
    private final String column;
    private final String expression;
    private final boolean streamBaseExpression;
    /**
     * True until setEnabled clears it, as for a cell the file marks disabled.
     */
    private boolean enabled = true;

    private Condition(String column, String expression, boolean streamBaseExpression) {
        this.column = column;
        this.expression = expression;
        this.streamBaseExpression = streamBaseExpression;
    }

    public static Condition SB(String column, String expression) {
        return new Condition(column, expression, true);
    }

    public static Condition BE(String column, String expression) {
        return new Condition(column, expression, false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // The loader tests match on the SB or BE tag printed here.
        return String.format("Condition %s [column=%s, expression=%s, enabled=%b]",
                streamBaseExpression ? "SB" : "BE", column, expression, enabled);
    }
}
