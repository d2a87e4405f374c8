/*
 * Reads a decision table written as JSON from a stream and converts it into a models DecisionTable
 * for a decision table operator. Jackson first binds the text to the nested DecisionTableWrapper
 * classes, which mirror the JSON layout field for field. load then copies the metadata across. It
 * checks each column's data type and column type against the static lookup tables and against the
 * optional condition and action schemas, and collects every column problem into a single message.
 * Finally it builds each rule, finding its columns by name through maps filled during the column
 * pass. Any failure along the way is rethrown as a DecisionTableLoadException.
 */
package com.melnodor.sb.decisiontable;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.org.apache.commons.io.IOUtils;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.decisiontable.models.Action;
import com.melnodor.sb.decisiontable.models.Condition;
import com.melnodor.sb.decisiontable.models.DecisionTable;
import com.melnodor.sb.decisiontable.models.Rule;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows the decision table operators to locate and
 * load the decision table from a JSON format context file.
 *
 */
public class JSONLoader implements DecisionTableFileLoader
{
    /**
     * Default date time format.
     */
	private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

	/**
	 * These values are field initializers in the binding classes below. Jackson assigns only the
	 * properties present in the JSON, so an absent priority stays 5, an absent enabled stays true,
	 * and an absent singleRowExecution stays false.
	 */
	private static final int     DEFAULT_PRIORITY           = 5;
	private static final boolean DEFAULT_ENABLED            = true;
	private static final boolean DEFAULT_SINGLE_ROW_EXECUTION = false;
	private static final boolean DEFAULT_TIMESTAMP_AS_UTC   = false;

	/**
	 * Map describing the correspondence between data type names and their
	 * {@link DataType} instances
	 */
	private static final Map<String, DataType>   dataTypeMap = new LinkedHashMap<>();
	/**
	 * Set of the valid column type names
	 */
	private static Set<String> validColumnTypes;

	/**
	 * Logger
	 */
	private Logger logger = LoggerFactory.getLogger(JSONLoader.class);

	/**
	 * Static initialisation
     */
    static {
        // Keys are the exact propertyType strings accepted in the JSON. The LinkedHashMap keeps
        // insertion order, which is the order the valid types are listed in the
        // unsupported-data-type error.
        dataTypeMap.put("BLOB",      DataType.BLOB);
        dataTypeMap.put("BOOLEAN",   DataType.BOOL);
        dataTypeMap.put("DOUBLE",    DataType.DOUBLE);
        dataTypeMap.put("INTEGER",   DataType.INT);
        dataTypeMap.put("LONG",      DataType.LONG);
        dataTypeMap.put("STRING",    DataType.STRING);
        dataTypeMap.put("TIMESTAMP", DataType.TIMESTAMP);

        // Only these four columnType strings pass the check in load. Any other value, including a
        // missing one (null), adds an error and skips that column.
        validColumnTypes = new LinkedHashSet<>(Arrays.asList("CONDITION", "STREAMBASE_CONDITION", "ACTION", "STREAMBASE_ACTION"));
    }

    /**
     * Creates the loader, using the given logger if it is not null.
     * 
     * @param logger JSON loader logger
     */
    public JSONLoader(Logger logger){
		// A null argument keeps the class-level logger created by the field initializer.
		if(logger != null){
			this.logger = logger;
		}
	}
	
    /**
     * Class representing the DecisionTable object in the JSON package.
     * 
     *
     */
    public static class DecisionTableWrapper
    {
        /**
         * Class representing the decisionTable object in the JSON
         * file.
         * 
         *
         */
    	public static class DecisionTable
        {
            /**
             * Class representing the metadata object in the JSON file
             * 
             *
             */
    		public static class DecisionTableMetadata
    		{
                /**
                 * decisionTable.metadata.version
                 */
    			public String version;
                /**
                 * decisionTable.metadata.name
                 */
    			public String name;
                /**
                 * decisionTable.metadata.folder
                 */
    			public String folder;
                /**
                 * decisionTable.metadata.priority
                 */
    			public int priority = DEFAULT_PRIORITY;
                /**
                 * decisionTable.metadata.singleRowExecution
                 */
    			public boolean singleRowExecution = DEFAULT_SINGLE_ROW_EXECUTION;
                /**
                 * decisionTable.metadata.timestampAsUTC
                 */
    			public boolean timestampAsUTC = DEFAULT_TIMESTAMP_AS_UTC;
                /**
                 * decisionTable.metadata.effectiveDate
                 */
    			public String effectiveDate;
                /**
                 * decisionTable.metadata.expiryDate
                 */
    			public String expiryDate;

                /**
                 * {@inheritDoc}
                 */
                @Override public String toString()
                {
                	return "DecisionTableMetadata [" +
            			"version="       + this.version           + ", " +
            			"name="          + this.name              + ", " +
            			"folder="        + this.folder            + ", " +
            			"priority="      + this.priority          + ", " +
            			"singleRowExecution="   + this.singleRowExecution      + ", " +
            			"timestampAsUTC="       + this.timestampAsUTC          + ", " +
            			"effectiveDate=" + this.effectiveDate     + ", " +
            			"expiryDate="    + this.expiryDate        +
            		"]";
                }
            }

            /**
             * Class representing the column objects in the JSON file.
             * 
             *
             */
            public static class Column
            {
                /**
                 * decisionTable.columns[i].name
                 */
                public String name;
                /**
                 * decisionTable.columns[i].propertyType
                 */
                public String propertyType;
                /**
                 * decisionTable.columns[i].columnType
                 */
                public String columnType;

                /**
                 * {@inheritDoc}
                 */
                @Override
                public String toString()
                {
                	return "Column [" +
                			"name="         + this.name           + ", " +
                			"propertyType=" + this.propertyType   + ", " +
                			"columnType="   + this.columnType     +
                		"]";
                }
            }

            /**
             * Class representing the rule objects in the JSON file.
             * 
             *
             */
            public static class Rule
            {
                /**
                 * Class representing the metadata object in within
                 * each rule object in the JSON file.
                 * 
                 *
                 */
            	public static class RuleMetadata
            	{
                    /**
                     * decisionTable.rules[i].metadata.priority
                     */
                	public int priority = DEFAULT_PRIORITY;

                    /**
                     * {@inheritDoc}
                     */
                    @Override public String toString()
                    {
                    	return "RuleMetadata [" +
                			"priority=" + this.priority +
                		"]";
                    }
                }

                /**
                 * Class representing the condition objects within each
                 * rule object in the JSON file.
                 * 
                 *
                 */
                public static class Condition
                {
                    /**
                     * decisionTable.rules[i].conditions[j].column
                     */
                    public String column;
                    /**
                     * decisionTable.rules[i].conditions[j].expression
                     */
                    public String expression;
                    /**
                     * decisionTable.rules[i].conditions[j].enabled
                     */
                    public boolean enabled = DEFAULT_ENABLED;

                    /**
                     * {@inheritDoc}
                     */
                    @Override public String toString()
                    {
                    	return "Condition [" +
                			"column="     + this.column     + ", " +
                			"expression=" + this.expression + ", " +
                			"enabled="    + this.enabled    +
                		"]";
                    }
                }

                /**
                 * Class representing the action objects within each
                 * rule object in the JSON file.
                 * 
                 *
                 */
                public static class Action
                {
                    /**
                     * decisionTable.rules[i].actions[j].column
                     */
                    public String column;
                    /**
                     * decisionTable.rules[i].actions[j].expression
                     */
                    public String expression;
                    /**
                     * decisionTable.rules[i].actions[j].enabled
                     */
                    public boolean enabled = DEFAULT_ENABLED;

                    /**
                     * {@inheritDoc}
                     */
                    @Override public String toString()
                    {
                    	return "Action [" +
                    		"column="     + this.column     + ", " +
                			"expression=" + this.expression + ", " +
                			"enabled="    + this.enabled    +
                		"]";
                    }
                }

                /**
                 * decisionTable.rules[i].metadata
                 */
            	public RuleMetadata metadata;
                /**
                 * decisionTable.rules[i].conditions
                 */
                public List<Condition> conditions;
                /**
                 * decisionTable.rules[i].actions
                 */
                public List<Action> actions;

                /**
                 * {@inheritDoc}
                 */
                @Override public String toString()
                {
                	// The condition and action lists print through their own toString, so each
                	// entry appears in its bracketed form inside this text.
                	return "Rule [" +
						"metadata="   + this.metadata   + ", " +
                		"conditions=" + this.conditions + ", " +
                		"actions="    + this.actions    +
            		"]";
                }
            }

            /**
             * decisionTable.metadata
             */
    		public DecisionTableMetadata metadata;
            /**
             * decisionTable.columns
             */
            public List<Column> columns;
            /**
             * decisionTable.rules
             */
            public List<Rule> rules;

            /**
             * {@inheritDoc}
             */
            @Override public String toString()
            {
            	return "DecisionTable [" +
        			"metadata=" + this.metadata + ", " +
        			"columns="  + this.columns  + ", " +
        			"rules="    + this.rules    +
        		"]";
            }
        }

        /**
         * decisionTable
         */
    	public DecisionTable decisionTable;

        /**
         * {@inheritDoc}
         */
        @Override public String toString()
    	{
    		// This text is what load logs at debug level after binding. It nests the table's
    		// toString, which in turn nests the metadata, columns and rules.
    		return "DecisionTableWrapper [" +
				"decisionTable=" + this.decisionTable +
            "]";
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DecisionTable load(InputStream inputStream, Operator operator, Schema conditionSchema, Schema actionSchema) throws DecisionTableLoadException
    {
        try {
            // The result object is created before any column is read, because the column loop asks
            // it for aliases while stripping column-name prefixes.
            DecisionTable dt = DecisionTable.create(conditionSchema, actionSchema);
            // The whole stream is read into one string so the same text can be logged and then
            // bound.
            String        json = IOUtils.toString(inputStream);

            // The guard avoids formatting a possibly large JSON string when debug logging is off.
            if (this.logger.isDebugEnabled())
                this.logger.debug(String.format("Decision table JSON:\n%s\n", json));

            // A default ObjectMapper rejects JSON properties that the wrapper classes do not
            // declare. It raises a JsonMappingException, which is reported below with its line and
            // column.
            ObjectMapper        mapper   = new ObjectMapper();
            DecisionTableWrapper dtwrapper = mapper.readValue(json, DecisionTableWrapper.class);

            if (this.logger.isDebugEnabled())
                this.logger.debug(String.format("Decision table internal format: %s", dtwrapper));

            // Input such as {} binds without error but leaves decisionTable null. This check
            // reports that case by name instead of letting the field accesses below dereference
            // null.
            if (dtwrapper.decisionTable == null)
                throw new IllegalArgumentException("No decisionTable element was present in the JSON string");

            // Metadata
            DecisionTableWrapper.DecisionTable.DecisionTableMetadata metadata = dtwrapper.decisionTable.metadata;
            // When the metadata object is absent, the table keeps whatever values
            // DecisionTable.create gave it.
            if (metadata != null) {
                // String.valueOf turns an absent version into the text "null" rather than a null
                // reference.
                dt.setVersion(String.valueOf(metadata.version));
                dt.setName(metadata.name);
                dt.setFolder(metadata.folder);
                dt.setPriority(metadata.priority);
                // The JSON flag is inverted: the default singleRowExecution of false gives
                // matchAll true.
                dt.setMatchAll(!metadata.singleRowExecution);
                dt.setEffectiveDate(metadata.effectiveDate);  // May be NULL
                dt.setExpiryDate(metadata.expiryDate);        // May be NULL
            }

            // Columns
            Map<String, Integer>      conditionColumnNameToIDMap  = new LinkedHashMap<>();
            Map<String, Integer>      actionColumnNameToIDMap     = new LinkedHashMap<>();
            // This set holds column positions, not names, for STREAMBASE_ columns. Rule building
            // uses it to pick the SB or BE factory.
            Set<Integer>              streamBaseExpressionColumns = new LinkedHashSet<>();
            Set<String>               extraneousConditionColumns  = new LinkedHashSet<>();
            Set<String>               extraneousActionColumns     = new LinkedHashSet<>();

            // Errors are concatenated rather than thrown one by one. delim is empty before the
            // first error and "; " afterwards, giving messages like "first; second".
            String columnErrors = "";
            String delim = "";
            int    columnNumber = 0;
            // The wrapper types are written fully qualified because the simple names
            // DecisionTable, Rule, Condition and Action resolve to the imported models classes.
            for (DecisionTableWrapper.DecisionTable.Column column : dtwrapper.decisionTable.columns) {
                // The id is taken before validation, so ids follow array position even when a
                // column is skipped. For example, with columns A, bad, C, C still gets id 2.
                int      id       = columnNumber++;
                String   name     = column.name;
                // The lookup is an exact, case-sensitive string match: "INTEGER" maps to INT, but
                // "integer" gives null and is reported.
                DataType datatype = dataTypeMap.get(column.propertyType);
                if (datatype == null) {
                    columnErrors += delim + String.format("Column %s has an unsupported data type: %s. Valid types are: %s",
                                            name, column.propertyType, Util.join(", ", dataTypeMap.keySet()));
                    delim         = "; ";
                    continue;
                }

                String columnType = column.columnType;
                if (!validColumnTypes.contains(columnType)) {
                    columnErrors += delim + String.format("Column %s has an unsupported type: %s. Valid types are: %s",
                            name, columnType, Util.join(", ", validColumnTypes));
                    delim         = "; ";
                    continue;
                }

                // columnType should be one of CONDITION, ACTION, STREAMBASE_CONDITION or STREAMBASE_ACTION
                boolean  isConditionColumn              = columnType.endsWith("CONDITION");
                boolean  isStreamBaseExpressionColumn   = false;
                // Of the types that pass validation, only the STREAMBASE_ ones match here. These
                // columns skip the schema checks below, and their rule expressions are built with
                // the SB factories.
                if (columnType.startsWith("CUSTOM_") || columnType.startsWith("STREAMBASE_")) {
                    isStreamBaseExpressionColumn = true;
                    streamBaseExpressionColumns.add(id);
                }

                // Remove column aliases
                if (name.contains(".")) {
                	// The limit of 2 splits at the first dot only, so "in.price.usd" gives "in"
                	// and "price.usd". The prefix is dropped only when the table reports an alias
                	// for it; otherwise the full dotted name is kept.
                	String [] parts = name.split("\\.", 2);
                	if (dt.getAliases(parts[0]).isPresent())
                		name = parts[1];
                }

                if (this.logger.isDebugEnabled())
                    this.logger.debug(String.format("Column: %s -> %s (%s)", id, name, columnType));

                // Save the name and its column number
                if (isConditionColumn)
                	conditionColumnNameToIDMap.put(name, id);
                else
                	actionColumnNameToIDMap.put(name, id);

                // Check the condition schema
                if (conditionSchema != null && isConditionColumn && !isStreamBaseExpressionColumn) {
                    // STREAMBASE_ and CUSTOM_ columns are not checked against the schemas. A null
                    // schema skips its check entirely.
                    if (conditionSchema.hasField(name)) {
                        if (datatype != conditionSchema.getField(name).getDataType()) {
                            columnErrors += delim + String.format("Condition column %s is expected to be of type '%s', got type '%s'",
                                                    name, conditionSchema.getField(name).getDataType().getName(), datatype.getName());
                            delim         = "; ";
                        }
                    }
                    else
                        extraneousConditionColumns.add(name);
                }

                // Check the action schema
                else if (actionSchema != null && !isConditionColumn && !isStreamBaseExpressionColumn) {
                    if (actionSchema.hasField(name)) {
                        if (datatype != actionSchema.getField(name).getDataType()) {
                            columnErrors += delim + String.format("Action column %s is expected to be of type '%s', got type '%s'",
                                                    name, actionSchema.getField(name).getDataType().getName(), datatype.getName());
                            delim         = "; ";
                        }
                    }
                    else
                        extraneousActionColumns.add(name);
                }

                // Add the column to the table
                dt.addColumn(new DecisionTable.Column(name, datatype, isConditionColumn, isStreamBaseExpressionColumn));
            }

            // Are there any columns that are not present in the schemas?
            if (!extraneousConditionColumns.isEmpty()) {
                // delim is updated so that the action message that may follow is separated by ";
                // ".
                columnErrors += delim + String.format("The following condition column(s) are not present in the decision table operator's condition schema: %s",
                                           Util.join(", ", extraneousConditionColumns));
                delim         = "; ";
            }
            if (!extraneousActionColumns.isEmpty())
                columnErrors += delim + String.format("The following action column(s) are not present in the decision table operator's action schema: %s",
                                           Util.join(", ", extraneousActionColumns));

            // All column problems are thrown together. The IllegalArgumentException is caught
            // below and wrapped, and its text becomes the load error message.
            if (columnErrors.length() > 0)
                throw new IllegalArgumentException(columnErrors);

            // Rules
            int ruleID = 1; // A unique ID for each rule
            for (DecisionTableWrapper.DecisionTable.Rule rule : dtwrapper.decisionTable.rules) {
                Rule row = new Rule();
                row.setId(ruleID++);
                
                // Without a rule metadata object, the row keeps the Rule default priority. With
                // metadata that omits priority, the row gets 5 from the field initializer.
                if (rule.metadata != null)
                	row.setPriority(rule.metadata.priority);

                boolean anyConditionsEnabled = false;
                // Each condition must name a condition column. An action column's name is rejected
                // here even though it exists, because condition and action names live in separate
                // maps.
                for (DecisionTableWrapper.DecisionTable.Rule.Condition condition : rule.conditions) {
                	String columnName = condition.column;
                    if (!conditionColumnNameToIDMap.containsKey(columnName))
	                    throw new IllegalArgumentException(String.format("Invalid condition column name '%s' in rule %d", columnName, row.getId()));
        			int columnID = conditionColumnNameToIDMap.get(columnName);

                    boolean enabled = condition.enabled;
                    // The enabled flag is counted before the empty-expression check. So a
                    // condition with a blank expression but enabled true still keeps the row
                    // enabled, although the condition itself is not added.
                    anyConditionsEnabled |= enabled;

                    // Ignore conditions without any expressions
                    String expression = condition.expression;
                    if (Util.isEmpty(expression))
                    	continue;

                    // The factory is chosen by the column's position. A STREAMBASE_ column yields
                    // Condition.SB; every other column yields Condition.BE.
                    Condition cond = streamBaseExpressionColumns.contains(columnID) ?
                    					Condition.SB(columnName, expression) :
                    					Condition.BE(columnName, expression);
                    cond.setEnabled(enabled);
                	row.add(cond);
                }

                boolean anyActionsEnabled = false;
                // This mirrors the condition loop above: the column name must be a known action
                // column, and the enabled flag is counted before blank expressions are skipped.
                for (DecisionTableWrapper.DecisionTable.Rule.Action action : rule.actions) {
                	String columnName = action.column;
                    if (!actionColumnNameToIDMap.containsKey(columnName))
	                    throw new IllegalArgumentException(String.format("Invalid action column name '%s' in rule %d", columnName, row.getId()));
        			int columnID = actionColumnNameToIDMap.get(columnName);

                    boolean enabled = action.enabled;
                    anyActionsEnabled |= enabled;

                    // Ignore actions without any expressions
                    String expression = action.expression;
                    if (Util.isEmpty(expression))
                    	continue;

                    // As with conditions, STREAMBASE_ columns use Action.SB and the rest use
                    // Action.BE.
                    Action act = streamBaseExpressionColumns.contains(columnID) ?
                					Action.SB(columnName, expression) :
            						Action.BE(columnName, expression);
                    act.setEnabled(enabled);
                	row.add(act);
                }

                // A row is disabled only when every listed condition and action has enabled false.
                // For example, two conditions and one action all marked false give a disabled row,
                // and so does a rule whose lists are both empty.
                row.setEnabled(anyConditionsEnabled || anyActionsEnabled);
                dt.addRule(row);
            }

            // Done
            return dt;
        }
        catch(JsonMappingException e) {
            // In Jackson, JsonMappingException is a subclass of IOException, so this catch must
            // precede the multi-catch to keep its location details. getOriginalMessage omits the
            // location text that Jackson would otherwise append, since line and column are
            // formatted separately here.
            JsonLocation location = e.getLocation();
            int line    = location.getLineNr();
            int column  = location.getColumnNr();
            String message = e.getOriginalMessage();
            throw new DecisionTableLoadException(String.format("Error loading decison table: JSON mapping exception at line %d, column %d: %s", line, column, message));
        }
        catch(TupleException | IOException | IllegalArgumentException e) {
            // The cause is passed along so the stack trace reaches the original failure. Column
            // and rule validation errors arrive here as IllegalArgumentException.
            throw new DecisionTableLoadException(String.format("Error loading decison table: %s", e.getLocalizedMessage()), e);
        }
    }
}
