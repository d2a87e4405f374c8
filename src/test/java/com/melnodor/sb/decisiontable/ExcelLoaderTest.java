/*
 * Tests ExcelLoader on workbooks built in memory from string arrays, one array per sheet. Two
 * sheet layouts are covered. One has labelled property rows above a rules grid; the other has
 * Declarations, General Properties and DecisionTable sections. Further tests cover left-out rows
 * and cells, choosing among several sheets, and the messages for sheets that fit neither layout.
 */
package com.melnodor.sb.decisiontable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ExcelLoaderTest {
    private static final Schema APPLICANT = new Schema("Applicant",
            new Schema.Field("Name", CompleteDataType.forString()),
            new Schema.Field("Age", CompleteDataType.forInt()));

    /** A null row is left out of the sheet, and so is a null cell. */
    private static String load(String[][]... sheets) throws Exception {
        // Rows keep their array index as row number, so a null entry leaves a gap in the sheet
        // instead of moving later rows up.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[][] rows : sheets) {
                Sheet sheet = workbook.createSheet();
                for (int r = 0; r < rows.length; r++) {
                    if (rows[r] != null) {
                        Row row = sheet.createRow(r);
                        for (int c = 0; c < rows[r].length; c++) {
                            if (rows[r][c] != null) {
                                row.createCell(c).setCellValue(rows[r][c]);
                            }
                        }
                    }
                }
            }
            workbook.write(out);
            ExcelLoader loader = new ExcelLoader(LoggerFactory.getLogger(ExcelLoaderTest.class));
            // The workbook goes through its byte form, as a file would, before the loader sees it.
            return loader.load(new ByteArrayInputStream(out.toByteArray()), null, APPLICANT, null).toString();
        }
    }

    private static String[][] decisionTableLayout() {
        // The first cell of each property row is a fixed label, and A7 must read 'Table Priority'.
        // The header row names each column's kind, and the row below gives 'Name (type)'. Rule
        // rows follow; a row whose ID is not a number, such as 'note', yields no rule.
        return new String[][] {
            { "DecisionTable" },
            null,
            { "Version", "1.2" },
            { "Effective Date", "2026-01-01" },
            { "Expiry Date" },
            { "Single Row Execution", "true" },
            { "Table Priority", "2" },
            null,
            { "ID", "Enabled", "Priority", "Condition", "StreamBase Condition", "Action", "StreamBase Action" },
            { "", "", "", "Age (int)", "Name (string)", "Status (string)", "CreditLimit (int)" },
            { "1", "true", "4", ">= 18", "Name != ''", "Approved", "Age * 10" },
            { "note", "not a rule" },
            { "2", "false", "1", "< 18", "", "Minor" },
        };
    }

    private static String[][] versionLayout() {
        // Declarations give alias 'app' for path 'Applicant', and the General Properties values
        // sit in the row under their labels. Column names may carry the alias prefix, which the
        // loaded column drops. The ExceptionTable row keeps the row after it out of the rules.
        return new String[][] {
            { "Version", "3" },
            { "Declarations" },
            { "Path", "Alias", "Property" },
            { "Applicant", "app" },
            { "General Properties" },
            { "Effective Date", "Expiry Date", "Single Row Execution", "Table Priority" },
            { "2026-01-01", "2027-01-01", "false", "7" },
            { "DecisionTable" },
            { "Id", "Condition", "Condition", "Action" },
            { null, "app.Age", "Name", "app.Status" },
            { "1", ">= 18", "", "Approved" },
            { "ExceptionTable" },
            { "9", "< 0", "", "Rejected" },
        };
    }

    @Test
    public void loadsDecisionTableLayout() throws Exception {
        String dt = load(decisionTableLayout());
        // Single Row Execution true loads as matchAll=false, and the Expiry Date row with no value
        // leaves expiryDate null.
        assertTrue(dt, dt.startsWith("DecisionTable [version=1.2, name=null, folder=null, effectiveDate=2026-01-01, expiryDate=null, priority=2, matchAll=false, aliases={}]"));
        assertTrue(dt, dt.contains("Column [name=Age, type=int, condition=true, streamBaseExpression=false]"));
        assertTrue(dt, dt.contains("Column [name=Name, type=string, condition=true, streamBaseExpression=true]"));
        assertTrue(dt, dt.contains("Column [name=CreditLimit, type=int, condition=false, streamBaseExpression=true]"));
        assertTrue(dt, dt.contains("Rule [id=1, enabled=true, priority=4, conditions=[Condition BE [column=Age, expression=>= 18, enabled=true], "
                + "Condition SB [column=Name, expression=Name != '', enabled=true]], actions=[Action BE [column=Status, expression=Approved, enabled=true], "
                + "Action SB [column=CreditLimit, expression=Age * 10, enabled=true]]]"));
        // Rule 2's empty Name cell yields no condition, so its condition list holds only Age.
        assertTrue(dt, dt.contains("Rule [id=2, enabled=false, priority=1, conditions=[Condition BE [column=Age, expression=< 18, enabled=true]], "
                + "actions=[Action BE [column=Status, expression=Minor, enabled=true]]]"));
    }

    @Test
    public void loadsVersionLayout() throws Exception {
        String dt = load(versionLayout());
        assertTrue(dt, dt.startsWith("DecisionTable [version=3, name=null, folder=null, effectiveDate=2026-01-01, expiryDate=2027-01-01, priority=7, matchAll=true, aliases={app=Applicant}]"));
        // Plain 'Condition' and 'Action' headers give business-expression columns with no type,
        // and 'app.Age' loads as column Age.
        assertTrue(dt, dt.contains("Column [name=Age, type=null, condition=true, streamBaseExpression=false]"));
        assertTrue(dt, dt.contains("Column [name=Status, type=null, condition=false, streamBaseExpression=false]"));
        assertTrue(dt, dt.contains("Rule [id=1, enabled=true, priority=5, conditions=[Condition BE [column=Age, expression=>= 18, enabled=true]], "
                + "actions=[Action BE [column=Status, expression=Approved, enabled=true]]]"));
        assertFalse("exception table rows are not rules: " + dt, dt.contains("id=9"));
    }

    @Test
    public void readsCellsAndRowsThatTheWorkbookLeavesOut() throws Exception {
        // Copying to 15 rows adds null rows at indexes 13 and 14; 14 is then filled, which leaves
        // row 13 missing between rule 2 and rule 3.
        String[][] rows = Arrays.copyOf(decisionTableLayout(), 15);
        rows[9] = new String[] { null, null, null, "Age (int)", "Name (string)", "Status (string)", "CreditLimit (int)" };
        rows[14] = new String[] { "3", "true", "1", "< 0", "", "Rejected" };
        String dt = load(rows);
        assertTrue(dt, dt.contains("Rule [id=2, enabled=false, priority=1,"));
        assertFalse("rules end at the left-out row: " + dt, dt.contains("id=3"));

        rows = versionLayout();
        // Even without the Declarations label the alias is still read, as the assertion below
        // shows.
        rows[1] = new String[] { null, "" };
        // Dropping the first cell of the values row leaves effectiveDate null while the other
        // properties still load.
        rows[6][0] = null;
        // Blank cells in place of the ExceptionTable label do not end the rules, so the next row
        // loads as rule 9 under the column names read earlier.
        rows[11] = new String[] { "", "", "", "" };
        dt = load(rows);
        assertTrue(dt, dt.contains("effectiveDate=null, expiryDate=2027-01-01, priority=7, matchAll=true, aliases={app=Applicant}"));
        assertTrue(dt, dt.contains("Rule [id=1, enabled=true, priority=5,"));
        assertTrue("blank cells keep the column names: " + dt, dt.contains("Rule [id=9, enabled=true, priority=5, conditions=[Condition BE [column=Age, expression=< 0,"));
    }

    @Test
    public void picksTheFirstRecognisedSheet() throws Exception {
        // The unrecognised sheet and the empty one are skipped, and the version layout wins over
        // the later decision table layout.
        String dt = load(new String[][] { { "Notes" } }, new String[0][], versionLayout(), decisionTableLayout());
        assertTrue(dt, dt.startsWith("DecisionTable [version=3,"));
    }

    @Test
    public void rejectsWorkbooksOutsideTheLayouts() {
        Exception e = assertThrows(Exception.class, () -> load(new String[][] { { "Notes" } }, new String[0][]));
        assertEquals("No decision table found in any sheets in workbook", e.getMessage());

        String[][] wrongLabel = decisionTableLayout();
        wrongLabel[6][0] = "Priority";
        e = assertThrows(Exception.class, () -> load(wrongLabel));
        assertEquals("Expecting 'Table Priority' in cell A7, got 'Priority'", e.getMessage());

        String[][] unknownType = decisionTableLayout();
        // The type in brackets must be one the loader knows; 'integer' is refused although 'int'
        // is accepted.
        unknownType[9][3] = "Age (integer)";
        e = assertThrows(Exception.class, () -> load(unknownType));
        assertEquals("Unrecognized data type 'integer'", e.getMessage());
    }
}
