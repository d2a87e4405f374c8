/*
 * Describes one row of a decision table: its id, enabled flag and priority, plus its conditions
 * and actions in the order a loader adds them, printed through toString.
 */
package com.melnodor.sb.decisiontable.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a decision table: its conditions and the actions taken when they match.
 */
public class Rule {
    private int id;
    private boolean enabled;
    /**
     * Rules without their own priority keep 5; enabled is false until create or setEnabled sets
     * it.
     */
    private int priority = 5;
    private final List<Condition> conditions = new ArrayList<Condition>();
    private final List<Action> actions = new ArrayList<Action>();

    public static Rule create(int id, boolean enabled) {
        Rule rule = new Rule();
        rule.setId(id);
        rule.setEnabled(enabled);
        return rule;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * add is overloaded by argument type, so one name appends to either list.
     */
    public void add(Condition condition) {
        conditions.add(condition);
    }

    public void add(Action action) {
        actions.add(action);
    }

    @Override
    public String toString() {
        return String.format("Rule [id=%d, enabled=%b, priority=%d, conditions=%s, actions=%s]",
                id, enabled, priority, conditions, actions);
    }
}
