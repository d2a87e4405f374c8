/*
 * Tests XMLLoader on an XML table whose rules name their cells by column id, with an alias
 * declaration and with table and rule properties in md elements. Each test compares the loaded
 * table's toString text. A second test checks the combined message for columns that disagree with
 * the schemas.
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
import org.slf4j.LoggerFactory;

public class XMLLoaderTest {
    private static final Schema APPLICANT = new Schema("Applicant",
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("Age", CompleteDataType.forInt()));
    private static final Schema DECISION = new Schema("Decision", new Schema.Field("Eligible", CompleteDataType.forBoolean()));

    /**
     * Columns are declared after the rules, yet the cells still resolve by colId; the cell for c9,
     * which no column declares, leaves no condition. The empty ExpiryDate value loads as null, and
     * the alias path keeps its leading slash.
     */
    private static final String TABLE = """
            <dt:Table xmlns:dt="urn:dt" version="2.0" name="Applicants">
              <md><prop name="Priority" value="4"/><prop name="ExpiryDate" value=""/></md>
              <argument><property alias="app" path="/Applicant"/></argument>
              <decisionTable>
                <rule id="7">
                  <md><prop name="Priority" value="2"/></md>
                  <cond colId="c0" expr="app.Age &gt; 17"/>
                  <cond colId="c1" expr="Bob" enabled="false"/>
                  <cond colId="c9" expr="ignored"/>
                  <act colId="c2" expr="true"/>
                </rule>
                <rule id="8"><act colId="c2" enabled="false"/></rule>
                <columns>
                  <column id="c0" name="app.Age" propertyType="1" columnType="STREAMBASE_CONDITION"/>
                  <column id="c1" name="app.Name" columnType="CONDITION"/>
                  <column id="c2" name="Eligible" propertyType="4" columnType="ACTION"/>
                </columns>
              </decisionTable>
            </dt:Table>
            """;

    private static String load(String xml) throws Exception {
        XMLLoader loader = new XMLLoader(LoggerFactory.getLogger(XMLLoaderTest.class));
        return loader.load(new ByteArrayInputStream(xml.getBytes(Charset.defaultCharset())), null, APPLICANT, DECISION).toString();
    }

    @Test
    public void loadsTableWithAliasAndStreamBaseExpressionColumn() throws Exception {
        String dt = load(TABLE);
        // With no single-row property, matchAll keeps its default of true.
        assertTrue(dt, dt.startsWith("DecisionTable [version=2.0, name=Applicants, folder=null, effectiveDate=null, expiryDate=null, priority=4, matchAll=true, aliases={app=/Applicant}]"));
        assertTrue(dt, dt.contains("Column [name=Age, type=int, condition=true, streamBaseExpression=true]"));
        // Name's column gives no propertyType yet loads typed string.
        assertTrue(dt, dt.contains("Column [name=Name, type=string, condition=true, streamBaseExpression=false]"));
        // The escaped &gt; comes back as '>', and 'app.Age' loads as column Age with the alias
        // prefix dropped.
        assertTrue(dt, dt.contains("Rule [id=7, enabled=true, priority=2, conditions=[Condition SB [column=Age, expression=app.Age > 17, enabled=true], "
                + "Condition BE [column=Name, expression=Bob, enabled=false]], actions=[Action BE [column=Eligible, expression=true, enabled=true]]]"));
        // Rule 8's only action is disabled and has no expr, so the rule loads with no actions and
        // enabled=false.
        assertTrue(dt, dt.contains("Rule [id=8, enabled=false, priority=5, conditions=[], actions=[]]"));

        // An expression column need not be a field of the action schema.
        dt = load(TABLE.replace("\"Eligible\" propertyType=\"4\" columnType=\"ACTION", "\"Score\" propertyType=\"4\" columnType=\"CUSTOM_ACTION"));
        assertTrue(dt, dt.contains("actions=[Action SB [column=Score, expression=true, enabled=true]]"));
    }

    @Test
    public void rejectsColumnsThatDisagreeWithTheSchema() {
        // arrayProperty="true" turns Name's type into list(string), which no longer matches the
        // schema's string.
        String xml = TABLE.replace("name=\"app.Name\"", "name=\"app.Name\" propertyType=\"0\" arrayProperty=\"true\"")
                .replace("STREAMBASE_CONDITION", "CONDITION").replace("propertyType=\"4\"", "propertyType=\"7\"");
        Exception e = assertThrows(Exception.class, () -> load(xml));
        // Unlike JSONLoader's message, this one carries no leading prefix; the two problems are
        // joined by '; '.
        assertEquals("Condition column Name is expected to be of type 'string', got type 'list(string)'; "
                + "Column Eligible has an supported property type: 7", e.getMessage());
    }
}
