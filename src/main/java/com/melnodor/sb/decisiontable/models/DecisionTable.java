/*
 * Collects what a loader reads from a table file: scalar properties through setters, alias paths,
 * columns and rules in the order added. Nothing is read back except aliases through getAliases and
 * everything through toString. The loader tests compare against toString's exact text, so changing
 * its format breaks them.
 */
package com.melnodor.sb.decisiontable.models;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A decision table as read by a loader: its properties, the aliases it declares, its columns and
 * its rules. The defaults are those of a table whose file leaves them out.
 */
public class DecisionTable {
    private String version;
    private String name;
    private String folder;
    private String effectiveDate;
    private String expiryDate;
    /**
     * A table that gives no priority keeps 5. matchAll stays true unless a loader reads single-row
     * execution as true, as the loader tests show.
     */
    private int priority = 5;
    private boolean matchAll = true;
    /**
     * LinkedHashMap keeps aliases in declaration order in toString; adding an alias again replaces
     * its path but keeps its first position.
     */
    private final Map<String, String> aliases = new LinkedHashMap<String, String>();
    /**
     * Columns and rules are kept in the order added, duplicates included, and are never removed.
     */
    private final List<Column> columns = new ArrayList<Column>();
    private final List<Rule> rules = new ArrayList<Rule>();

    /**
     * Creates an empty table for an operator with the given condition and action schemas, either
     * of which may be null. The loaders check the columns against the schemas; the table does not
     * keep them.
     */
    public static DecisionTable create(Schema conditionSchema, Schema actionSchema) {
        return new DecisionTable();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @param matchAll true when every matching rule fires, false when the first match ends the
     *        search
     */
    public void setMatchAll(boolean matchAll) {
        this.matchAll = matchAll;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void addRule(Rule rule) {
        rules.add(rule);
    }

    public void addAlias(String alias, String path) {
        aliases.put(alias, path);
    }

    /**
     * @return the path declared for the alias, empty when the table declares no such alias
     */
    public Optional<String> getAliases(String alias) {
        // An alias stored with a null path also comes back empty, the same as one never declared.
        return Optional.ofNullable(aliases.get(alias));
    }

    @Override
    public String toString() {
        // The header line holds the scalar properties and the alias map; each column and then each
        // rule follows on its own line, indented by two spaces.
        StringBuilder sb = new StringBuilder(String.format(
                "DecisionTable [version=%s, name=%s, folder=%s, effectiveDate=%s, expiryDate=%s, priority=%d, matchAll=%b, aliases=%s]",
                version, name, folder, effectiveDate, expiryDate, priority, matchAll, aliases));
        for (Column column : columns) {
            sb.append("\n  ").append(column);
        }
        for (Rule rule : rules) {
            sb.append("\n  ").append(rule);
        }
        return sb.toString();
    }

    /**
     * A column of the table: a condition or an action on the named field, with the field's type
     * where the file gives one.
     */
    public static class Column {
        private final String name;
        private final DataType type;
        /**
         * condition false marks an action column; streamBaseExpression separates StreamBase
         * expression columns from business ones.
         */
        private final boolean condition;
        private final boolean streamBaseExpression;

        public Column(String name, DataType type, boolean condition, boolean streamBaseExpression) {
            this.name = name;
            this.type = type;
            this.condition = condition;
            this.streamBaseExpression = streamBaseExpression;
        }

        @Override
        public String toString() {
            // A column given no type prints type=null instead of failing on getName.
            return String.format("Column [name=%s, type=%s, condition=%b, streamBaseExpression=%b]",
                    name, type == null ? null : type.getName(), condition, streamBaseExpression);
        }
    }
}
