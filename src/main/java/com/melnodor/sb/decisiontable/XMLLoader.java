/*
 * Reads a decision table definition from XML and turns it into a DecisionTable whose columns are
 * checked against optional condition and action schemas. The load method reads the whole stream
 * into a string, fills a fixed nested tuple schema from it through an XMLTupleConverter, then
 * walks that tuple in a set order: table version, name and folder, argument aliases, metadata
 * properties, columns, then rules. Aliases must be registered before columns are read, because
 * column names are stripped of a leading alias. All column problems are collected into one message
 * and thrown before any rule is built, so rules only ever refer to columns that passed the checks.
 */
package com.melnodor.sb.decisiontable;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.decisiontable.models.Action;
import com.melnodor.sb.decisiontable.models.Condition;
import com.melnodor.sb.decisiontable.models.DecisionTable;
import com.melnodor.sb.decisiontable.models.DecisionTable.Column;
import com.melnodor.sb.decisiontable.models.Rule;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads contents of a decision table definition from an XML file.
 */
public class XMLLoader implements DecisionTableFileLoader {

    /**
     * The default date-time format used for "Timestamp" fields of the timestamp column type.
     */
    private static final String DEFAULT_DATE_TIME_FORMAT =
    		"yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * Maps the integer propertyType read from each column onto a DataType; a code that is not a
     * key here makes load report that column as unsupported.
     */
    private static final Map<Integer, DataType> beDataTypeMap = new HashMap<Integer, DataType>();
    /**
     * Every mapped type except LIST and TUPLE; a list column gets a complete list type for its
     * type check only when its element type is in this set.
     */
    private static Set<DataType> simpleTypes;
    
    /**
     * Reads the shared static set, so it depends on the static initializer below having run.
     */
    private static boolean isSimpleType(DataType type) {
    	return simpleTypes.contains(type);
    }

    static {
        // The keys are exactly the propertyType codes load accepts; a column whose propertyType is
        // null is treated as code 0 and so becomes STRING.
        beDataTypeMap.put(1, DataType.INT);
        beDataTypeMap.put(4, DataType.BOOL);
        beDataTypeMap.put(3, DataType.DOUBLE);
        beDataTypeMap.put(10, DataType.LIST);
        beDataTypeMap.put(2, DataType.LONG);
        beDataTypeMap.put(0, DataType.STRING);
        beDataTypeMap.put(5, DataType.TIMESTAMP);
        beDataTypeMap.put(8, DataType.TUPLE);
        
        // Built from a fixed array and never changed after class initialization.
        simpleTypes = new HashSet<DataType>(
        		Arrays.asList(new DataType[] {
        				DataType.INT,
        				DataType.BOOL,
        				DataType.DOUBLE,
        				DataType.LONG,
        				DataType.STRING,
        				DataType.TIMESTAMP
        		}));
    }

    /**
     * Shape that the converter fills from the XML: Table holds version, name, folder, metadata
     * props, the rule list with cond and act cells, the column list, and the argument list with
     * alias and path. Paths such as "Table.decisionTable.rule" and "Table.argument" used in load
     * must match the field names nested here.
     */
    private static final Schema XML_TO_TUPLE_SCHEMA = new Schema(null,
            new Field("Table", CompleteDataType.forTuple(new Schema(null,
                    new Field("version", CompleteDataType.forDouble()),
                    new Field("name", CompleteDataType.forString()),
                    new Field("folder", CompleteDataType.forString()),
                    new Field("md", CompleteDataType.forTuple(new Schema(null,
                            new Field("prop", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                                    new Field("type", CompleteDataType.forString()),
                                    new Field("name", CompleteDataType.forString()),
                                    new Field("value", CompleteDataType.forString())
                            ))))
                    ))),
                    new Field("decisionTable", CompleteDataType.forTuple(new Schema(null,
                            new Field("rule", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                                    new Field("id", CompleteDataType.forInt()),
                                    new Field("md", CompleteDataType.forTuple(new Schema(null,
                                            new Field("prop", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                                                    new Field("type", CompleteDataType.forString()),
                                                    new Field("name", CompleteDataType.forString()),
                                                    new Field("value", CompleteDataType.forString())
                                            ))))
                                    ))),
                                    new Field("cond", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                                            new Field("enabled", CompleteDataType.forBoolean()),
                                            new Field("id", CompleteDataType.forString()),
                                            new Field("colId", CompleteDataType.forString()),
                                            new Field("expr", CompleteDataType.forString())
                                            )))),
                                    new Field("act", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                                            new Field("enabled", CompleteDataType.forBoolean()),
                                            new Field("id", CompleteDataType.forString()),
                                            new Field("colId", CompleteDataType.forString()),
                                            new Field("expr", CompleteDataType.forString())
                                            ))))
                            )))),
                    new Field("columns", CompleteDataType.forTuple(new Schema(null,
                            new Field("column", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                                    new Field("propertyPath", CompleteDataType.forString()),
                                    new Field("propertyType", CompleteDataType.forInt()),
                                    new Field("id", CompleteDataType.forString()),
                                    new Field("name", CompleteDataType.forString()),
                                    new Field("columnType", CompleteDataType.forString()),
                                    new Field("arrayProperty", CompleteDataType.forBoolean())
                            ))))
                    )))
            ))),
            new Field("argument", CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null,
                    new Field("property", CompleteDataType.forTuple(new Schema(null,
                            new Field("alias", CompleteDataType.forString()),
                            new Field("path", CompleteDataType.forString()),
                            new Field("resourceType", CompleteDataType.forString())
                    )))))))
            ))));


    /**
     * Built once in the constructor and reused by every load call on this instance.
     */
    private XMLTupleConverter xmlTuplePopulator = null;

    /**
     * Used both for trace output of the raw XML and columns and for warnings about rule cells that
     * name unknown columns.
     */
    private Logger logger;

    /**
     * Configures the converter with DEFAULT_DATE_TIME_FORMAT so Timestamp values are parsed with
     * that pattern.
     */
    public XMLLoader(Logger logger) {
        this.logger = logger;
        xmlTuplePopulator = new XMLTupleConverter(
                logger,
                DEFAULT_DATE_TIME_FORMAT,
                true,
                true,
                "null",
                false,
                ":",
                null,
                null,
                true,
                null,
                null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public DecisionTable load(InputStream is, Operator opContext, Schema conditionSchema, Schema actionSchema) throws Exception {
        // Given null schemas, load skips the type and presence checks for that side.
        DecisionTable dt = DecisionTable.create(conditionSchema, actionSchema);

        // The whole document is buffered because the converter's populateTuple is given one
        // String.
        StringBuilder sb = new StringBuilder();
        // Uses the platform default charset. Each line is kept with a line break after it. This
        // method does not close the stream; the caller keeps ownership of it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        // Reads until readLine returns null at end of stream; an empty stream yields an empty
        // string.
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            sb.append(line).append('\n');
        }

        String xml = sb.toString();
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Decision table XML:\n%s\n", DecisionTree.trucateLoggedString(xml)));
        }
        // A fresh tuple per call, so nothing parsed by one load is left over for the next.
        Tuple dtContents = XML_TO_TUPLE_SCHEMA.createTuple();
        xmlTuplePopulator.populateTuple(xml, dtContents, opContext, 0);

        // A version of 2.0 becomes the string "2.0"; a "Version" metadata property read later
        // replaces this value.
        dt.setVersion(String.valueOf(dtContents.getDouble("Table.version")));
        String nameFieldName = "Table.name";
        dt.setName(dtContents.isNull(nameFieldName) ? null : dtContents.getString(nameFieldName));
        String folderFieldName = "Table.folder";
        dt.setFolder(dtContents.isNull(folderFieldName) ? null : dtContents.getString(folderFieldName));

        // Aliases are added first because the column loop below asks dt.getAliases to decide
        // whether to strip a prefix.
        if (!dtContents.isNull("Table.argument")) {
            List<Tuple> arguments = (List<Tuple>) dtContents.getList("Table.argument");
            for (Tuple argument : arguments) {
                String alias = argument.getString("property.alias");
                String path = argument.getString("property.path");
                dt.addAlias(alias, path);
            }
        }

        // Properties with names not tested below are ignored; when a name appears more than once,
        // the last one wins.
        if (!dtContents.isNull("Table.md.prop")) {
            List<Tuple> props = (List<Tuple>) dtContents.getList("Table.md.prop");
            for (Tuple prop : props) {
                String name = prop.getString("name");
                String value = prop.isNull("value") ? null : prop.getString("value");

                // An empty value clears the field to null rather than storing an empty string, and
                // the same holds for the two dates below.
                if (name.equals("Version")) {
                    dt.setVersion(Util.isEmpty(value) ? null : value);
                } else if (name.equals("EffectiveDate")) {
                    dt.setEffectiveDate(Util.isEmpty(value) ? null : value);
                } else if (name.equals("ExpiryDate")) {
                    dt.setExpiryDate(Util.isEmpty(value) ? null : value);
                } else if (name.equals("SingleRowExecution")) {
                    // Whether we should continue after the first match is
                    // determined by the inverse of this flag.
                    dt.setMatchAll(!Boolean.parseBoolean(value));
                } else if (name.equals("Priority")) {
                    // Integer.parseInt throws NumberFormatException on a null or non-numeric
                    // value, which ends load with that exception.
                    dt.setPriority(Integer.parseInt(value));
                }
            }
        }

        // Lets rule cells, which carry only a column id, be resolved to the final column name
        // after any alias prefix is removed.
        Map<String, String> columnIdToNameMap = new HashMap<String, String>();
        // Holds ids of columns whose type starts with CUSTOM_ or the other expression prefix; rule
        // cells in these columns are built with the SB factory instead of BE.
        Set<String> streamBaseExpressionColumns = new HashSet<String>();
        // Insertion-ordered sets keep the error message in column order and list a repeated name
        // once.
        Set<String> extraneousConditionColumns = new LinkedHashSet<String>();
        Set<String> extraneousActionColumns = new LinkedHashSet<String>();
        // Errors are joined with "; " as they are found; delim stays empty until the first error
        // so the message never starts with a separator.
        String columnErrors = "";
        String delim = "";

        List<Tuple> columns = (List<Tuple>) dtContents.getList("Table.decisionTable.columns.column");
        for (Tuple column : columns) {
            String id = column.getString("id");
            String name = column.getString("name");
            // Example: propertyType 1 maps to INT, propertyType 7 has no entry and the column is
            // reported and skipped without being added.
            int propertyType = column.isNull("propertyType") ? 0 : column.getInt("propertyType");
            DataType datatype = beDataTypeMap.get(propertyType);
            if (datatype == null) {
                columnErrors += delim + String.format("Column %s has an supported property type: %d", name, propertyType);
                delim = "; ";
                continue;
            }
            // A column is a list either when its code is 10 or when arrayProperty is true, for
            // example code 1 with arrayProperty true is a list of INT.
            boolean isList = (datatype == DataType.LIST || (!column.isNull("arrayProperty") && column.getBoolean("arrayProperty")));
            CompleteDataType completeDatatype = null;
            // For code 10 the type is LIST, which is not simple, so completeDatatype stays null
            // and the check below compares plain type names.
            if (isList && isSimpleType(datatype)) {
            	// Only lists of simple types get a complete list data type.
            	completeDatatype = CompleteDataType.forList(CompleteDataType.forSimpleType(datatype));
            }

            String columnType = column.getString("columnType");
            // Any column type ending in CONDITION is a condition column; everything else is
            // treated as an action column.
            boolean isConditionColumn = columnType.endsWith("CONDITION");
            boolean isStreamBaseExpressionColumn = false;
            if (columnType.startsWith("CUSTOM_") || columnType.startsWith("STREAMBASE_")) {
                isStreamBaseExpressionColumn = true;
                streamBaseExpressionColumns.add(id);
            }
            // Split with limit 2 keeps later dots, so "applicant.address.city" with alias
            // "applicant" becomes "address.city"; a first token that is not an alias leaves the
            // name whole.
            if (name.contains(".")) {
                // If the first token of the column name is an alias,
                // remove it to make the column name useful.
                String[] parts = name.split("\\.", 2);
                if (dt.getAliases(parts[0]).isPresent()) {
                    name = parts[1];
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Column: %s -> %s (%s)", id, name, columnType));
            }

            // A later column with the same id replaces the earlier name.
            columnIdToNameMap.put(id, name);

            // If we are matching against our intended operator's schemas,
            // check the type of any non-expression conditions and actions
            // against those in the decision table operator's schemas.
            if (conditionSchema != null && isConditionColumn && !isStreamBaseExpressionColumn) {
                if (!conditionSchema.hasField(name)) {
                    extraneousConditionColumns.add(name);
                }
                else {
                    Field field = conditionSchema.getField(name);
                    // For a list of simple types both sides are compared as human-readable
                    // complete types; otherwise only DataType names are compared, such as "INT"
                    // against "INT".
                    String expectedType = (completeDatatype == null ? field.getDataType().name() : field.getCompleteDataType().toHumanString());
                    String actualType = (completeDatatype == null ? datatype.name() : completeDatatype.toHumanString());
                    if (!expectedType.equals(actualType)) {
                        columnErrors += delim + String.format("Condition column %s is expected to be of type '%s', got type '%s'",
                                    name, expectedType, actualType);
                        delim = "; ";
                    }
                }
            }
            else if (actionSchema != null && !isConditionColumn && !isStreamBaseExpressionColumn) {
                if (!actionSchema.hasField(name)) {
                    extraneousActionColumns.add(name);
                }
                else {
                    Field field = actionSchema.getField(name);
                    String expectedType = (completeDatatype == null ? field.getDataType().name() : field.getCompleteDataType().toHumanString());
                    String actualType = (completeDatatype == null ? datatype.name() : completeDatatype.toHumanString());
                    if (!expectedType.equals(actualType)) {
                        columnErrors += delim + String.format("Action column %s is expected to be of type '%s', got type '%s'",
                                name, expectedType, actualType);
                        delim = "; ";
                    }
                }
            }

            // Columns are added even when a type mismatch was recorded, but the throw below then
            // discards the whole table.
            dt.addColumn(new Column(name, datatype, isConditionColumn, isStreamBaseExpressionColumn));
        }
        // Missing-field names are reported together after the loop, rather than one error per
        // column.
        if (!extraneousConditionColumns.isEmpty()) {
            columnErrors += delim + String.format("The following condition column(s) are not present in the decision table operator's condition schema: %s",
                    Util.join(", ", extraneousConditionColumns));
            delim = "; ";
        }
        if (!extraneousActionColumns.isEmpty()) {
            columnErrors += delim + String.format("The following action column(s) are not present in the decision table operator's action schema: %s",
                    Util.join(", ", extraneousActionColumns));
        }
        // Every problem found so far goes out in a single Exception, so rules are only read for a
        // table whose columns all passed.
        if (columnErrors.length() > 0) {
            throw new Exception(columnErrors);
        }

        if (!dtContents.isNull("Table.decisionTable.rule")) {
            List<Tuple> rules = (List<Tuple>) dtContents.getList("Table.decisionTable.rule");
            for (Tuple rule : rules) {
                // Rule ids are taken as ints and appear in the warnings below to locate a bad
                // cell.
                Integer id = rule.getInt("id");

                Rule row = new Rule();
                row.setId(id);
                // Only a "Priority" property is used at rule level; other rule properties are
                // ignored.
                if (!rule.isNull("md.prop")) {
                    List<Tuple> ruleProps = (List<Tuple>) rule.getList("md.prop");
                    for (Tuple ruleProp : ruleProps) {
                        String name = ruleProp.getString("name");
                        String value = ruleProp.isNull("value") ? null : ruleProp.getString("value");
                        if (name.equals("Priority")) {
                            row.setPriority(Integer.parseInt(value));
                        }
                    }
                }

                // A cell with no enabled flag counts as enabled, and cells skipped for a missing
                // expression still count toward this flag.
                boolean anyConditionsEnabled = false;
                if (!rule.isNull("cond")) {
                    List<Tuple> conditions = (List<Tuple>) rule.getList("cond");
                    for (Tuple cond : conditions) {
                        boolean enabled = (cond.isNull("enabled") || cond.getBoolean("enabled"));
                        anyConditionsEnabled |= enabled;

                        // Cells without an expression are not added to the row.
                        if (cond.isNull("expr")) {
                            continue;
                        }

                        String columnID = cond.getString("colId");
                        String expression = cond.getString("expr");
                        // A colId that matches no loaded column is logged only when its expression
                        // is non-empty, and the cell is dropped either way.
                        String fieldName = columnIdToNameMap.get(columnID);
                        if (fieldName == null) {
                            if (!Util.isEmpty(expression)) {
                                logger.warn(String.format("Error loading condition in row %d, column %s. No field name is available. Expression: '%s'", id, columnID, expression));
                            }
                            continue;
                        }
                        // The column's type prefix, recorded during the column loop, picks the
                        // factory; the cell's own enabled flag is kept on the condition.
                        Condition condition = streamBaseExpressionColumns.contains(columnID) ? Condition.SB(fieldName, expression) : Condition.BE(fieldName, expression);
                        condition.setEnabled(enabled);
                        row.add(condition);
                    }
                }

                boolean anyActionsEnabled = false;
                if (!rule.isNull("act")) {
                    List<Tuple> actions = (List<Tuple>) rule.getList("act");
                    for (Tuple act : actions) {
                        boolean enabled = (act.isNull("enabled") || act.getBoolean("enabled"));
                        anyActionsEnabled |= enabled;

                        if (act.isNull("expr")) {
                            continue;
                        }
                        String columnID = act.getString("colId");
                        String expression = act.getString("expr");
                        String fieldName = columnIdToNameMap.get(columnID);
                        if (fieldName == null) {
                            if (!Util.isEmpty(expression)) {
                                logger.warn(String.format("Error loading action in row %d, column %s. No field name is available. Expression: '%s'", id, columnID, expression));
                            }
                            continue;
                        }

                        // Same choice as for conditions: columns in streamBaseExpressionColumns
                        // use SB, all others BE.
                        Action action = streamBaseExpressionColumns.contains(columnID) ? Action.SB(fieldName, expression) : Action.BE(fieldName, expression);
                        action.setEnabled(enabled);
                        row.add(action);
                    }
                }

                // A row with no cells at all, or with every cell disabled, is added as a disabled
                // rule rather than dropped.
                row.setEnabled(anyConditionsEnabled || anyActionsEnabled);
                dt.addRule(row);
            }
        }

        return dt;
    }

    /**
     * Demo entry point that loads a table file from the working directory against small sample
     * condition and action schemas and logs the result.
     */
    public static void main(String[] args) {
        try {
            Logger logger = LoggerFactory.getLogger(XMLLoader.class);

            String filename = "Applicant_Simple.sbdt";
            Schema conditionSchema = new Schema(null,
                    new Field("Name", CompleteDataType.forString()),
                    new Field("Age", CompleteDataType.forInt())
                    );
            Schema actionSchema = new Schema(null,
                    new Field("Eligible", CompleteDataType.forBoolean()),
                    new Field("CreditLimit", CompleteDataType.forInt()),
                    new Field("Status", CompleteDataType.forString())
                    );
            // opContext is null here, so it is passed to the converter unchanged; any load error,
            // including the collected column errors, is printed by the catch below.
            DecisionTable dt = new XMLLoader(logger).load(new FileInputStream(filename), null, conditionSchema, actionSchema);
            logger.info("\n" + dt.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
