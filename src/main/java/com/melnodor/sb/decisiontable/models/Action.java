/*
 * Holds one action cell of a rule, tagged by the factory that made it as a StreamBase or business
 * expression, with an enabled flag that loaders may clear.
 */
package com.melnodor.sb.decisiontable.models;

/**
 * A cell of an action column: a StreamBase expression (SB) or a business expression (BE) whose value
 * the column's field takes when the rule matches.
 */
public class Action {
    private final String column;
    private final String expression;
    private final boolean streamBaseExpression;
    /**
     * Cells start enabled; setEnabled(false) marks a cell that a loader read as disabled.
     */
    private boolean enabled = true;

    /**
     * The constructor is private, so the expression kind is fixed by calling SB or BE.
     */
    private Action(String column, String expression, boolean streamBaseExpression) {
        this.column = column;
        this.expression = expression;
        this.streamBaseExpression = streamBaseExpression;
    }

    public static Action SB(String column, String expression) {
        return new Action(column, expression, true);
    }

    public static Action BE(String column, String expression) {
        return new Action(column, expression, false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return String.format("Action %s [column=%s, expression=%s, enabled=%b]",
                streamBaseExpression ? "SB" : "BE", column, expression, enabled);
    }
}
