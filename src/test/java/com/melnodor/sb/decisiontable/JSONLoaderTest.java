/*
 * Tests JSONLoader on a text-block table with metadata, typed columns and two rules, comparing the
 * loaded table's toString text. It also checks the messages for columns that disagree with the
 * schemas, unknown fields and misplaced action columns. TABLE is package-visible because
 * DecisionTreeTest writes it to a file.
 */
package com.melnodor.sb.decisiontable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.junit.Test;

public class JSONLoaderTest {
    private static final Schema APPLICANT = new Schema("Applicant",
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("Age", CompleteDataType.forInt()));
    private static final Schema DECISION = new Schema("Decision", new Schema.Field("Status", CompleteDataType.forString()));

    /**
     * The rules carry no id and load as rules 1 and 2 in file order; rule 2 has no metadata, so it
     * keeps priority 5.
     */
    static final String TABLE = """
            {"decisionTable": {
              "metadata": {"version": "2", "name": "Applicants", "folder": "credit", "priority": 3,
                           "singleRowExecution": true, "effectiveDate": "2026-01-01"},
              "columns": [
                {"name": "Age", "propertyType": "INTEGER", "columnType": "CONDITION"},
                {"name": "Name", "propertyType": "STRING", "columnType": "STREAMBASE_CONDITION"},
                {"name": "Status", "propertyType": "STRING", "columnType": "ACTION"}
              ],
              "rules": [
                {"metadata": {"priority": 1},
                 "conditions": [{"column": "Age", "expression": ">= 18"}, {"column": "Name", "expression": ""}],
                 "actions": [{"column": "Status", "expression": "Approved", "enabled": false}]},
                {"conditions": [{"column": "Age", "expression": "< 18", "enabled": false}],
                 "actions": [{"column": "Status", "expression": "Minor", "enabled": false}]}
              ]}}
            """;

    private static String load(String json) throws Exception {
        return new JSONLoader(null).load(new ByteArrayInputStream(json.getBytes(Charset.defaultCharset())), null, APPLICANT, DECISION).toString();
    }

    @Test
    public void loadsTable() throws Exception {
        String dt = load(TABLE);
        // singleRowExecution true loads as matchAll=false, and the absent expiryDate loads as
        // null.
        assertTrue(dt, dt.startsWith("DecisionTable [version=2, name=Applicants, folder=credit, effectiveDate=2026-01-01, expiryDate=null, priority=3, matchAll=false, aliases={}]"));
        assertTrue(dt, dt.contains("Column [name=Name, type=string, condition=true, streamBaseExpression=true]"));
        assertTrue(dt, dt.contains("Column [name=Status, type=string, condition=false, streamBaseExpression=false]"));
        // Rule 1's Name condition has an empty expression and does not appear. Its disabled action
        // leaves the rule enabled, while rule 2, whose every cell is disabled, loads with
        // enabled=false.
        assertTrue(dt, dt.contains("Rule [id=1, enabled=true, priority=1, conditions=[Condition BE [column=Age, expression=>= 18, enabled=true]], "
                + "actions=[Action BE [column=Status, expression=Approved, enabled=false]]]"));
        assertTrue(dt, dt.contains("Rule [id=2, enabled=false, priority=5, conditions=[Condition BE [column=Age, expression=< 18, enabled=false]], "
                + "actions=[Action BE [column=Status, expression=Minor, enabled=false]]]"));

        // An expression column need not be a field of the action schema.
        dt = load(TABLE.replace("Status", "Score").replace("\"ACTION\"", "\"STREAMBASE_ACTION\""));
        // Only the exact quoted "ACTION" value was replaced, so the other column types stay as
        // they were.
        assertTrue(dt, dt.contains("actions=[Action SB [column=Score, expression=Approved, enabled=false]]"));
    }

    @Test
    public void rejectsColumnsThatDisagreeWithTheSchema() {
        // Age typed string against the schema's int, Name renamed to Height (not in the schema and
        // no longer a StreamBase expression), and an extra column of an unknown type.
        String json = TABLE.replace("\"INTEGER\"", "\"STRING\"").replace("\"Name\", \"propertyType\"", "\"Height\", \"propertyType\"")
                .replace("\"CONDITION\"}", "\"CONDITION\"}, {\"name\": \"Weight\", \"propertyType\": \"FLOAT\", \"columnType\": \"CONDITION\"}");
        // STREAMBASE_CONDITION is replaced only here, after Weight was inserted after
        // "CONDITION"}. Done earlier, Name's column would match that pattern too and Weight would
        // be added twice.
        Exception e = assertThrows(DecisionTableLoadException.class, () -> load(json.replace("STREAMBASE_CONDITION", "CONDITION")));
        // All three problems come in one message after a common prefix, joined by '; ', so every
        // mistake in a file shows up at once.
        assertEquals("Error loading decison table: Condition column Age is expected to be of type 'int', got type 'string'; "
                + "Column Weight has an unsupported data type: FLOAT. Valid types are: BLOB, BOOLEAN, DOUBLE, INTEGER, LONG, STRING, TIMESTAMP; "
                + "The following condition column(s) are not present in the decision table operator's condition schema: Height", e.getMessage());

        e = assertThrows(DecisionTableLoadException.class, () -> load(TABLE.replace("\"Minor\"", "\"Minor\", \"colour\": \"red\"")));
        // The extra colour field on an action makes the mapping fail, and the message gives the
        // line and column of that field in TABLE.
        assertTrue(e.getMessage(), e.getMessage().startsWith("Error loading decison table: JSON mapping exception at line 14, column 73: Unrecognized field \"colour\""));

        e = assertThrows(DecisionTableLoadException.class, () -> load(TABLE.replace("\"column\": \"Status\", \"expression\": \"Minor\"", "\"column\": \"Age\", \"expression\": \"Minor\"")));
        // Naming condition column Age in an action is rejected with the rule's number, 2, taken
        // from its position.
        assertEquals("Error loading decison table: Invalid action column name 'Age' in rule 2", e.getMessage());
    }
}
