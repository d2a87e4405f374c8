/*
 * Reads an Excel workbook (via Apache POI) into a DecisionTable built from the given condition and
 * action schemas. load picks the first sheet whose A1 cell names a known layout and hands it to
 * one of two parsers. loadSB reads a fixed grid: header, five property rows, a column-kind row, a
 * name-and-type row, then rule rows. loadBE walks the rows with a state machine that moves from
 * section to section on marker text in column A. Both parsers read cells through the same
 * formatter and formula evaluator, so a formula cell yields its computed text rather than its
 * formula.
 */
package com.melnodor.sb.decisiontable;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.decisiontable.models.Action;
import com.melnodor.sb.decisiontable.models.Condition;
import com.melnodor.sb.decisiontable.models.DecisionTable;
import com.melnodor.sb.decisiontable.models.Rule;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for both spreadsheet layouts; the only instance state is the logger.
 */
public class ExcelLoader implements DecisionTableFileLoader {
	/**
	 * Used only by loadBE, for per-cell trace output.
	 */
	private Logger logger;

	public ExcelLoader(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Sections of the loadBE layout in sheet order; loadBE only ever moves forward through them,
	 * triggered by marker text in column A.
	 */
	enum BEState {
		IN_VERSION,
		IN_DECLARATIONS,
		IN_GENERAL_PROPERTIES,
		IN_DECISION_TABLE,
		IN_EXCEPION_TABLE
	}

	@Override
	public DecisionTable load(InputStream inputStream, Operator operator, Schema conditionSchema, Schema actionSchema) throws Exception {
		DecisionTable dt = DecisionTable.create(conditionSchema, actionSchema);

		Workbook workbook = WorkbookFactory.create(inputStream);
		DataFormatter formatter = new DataFormatter(true);
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
	
		// Sheets are checked in order and the first whose A1 matches wins, so later sheets are
		// never read once a table is found.
		for (int sheetNumber = 0; sheetNumber < workbook.getNumberOfSheets(); sheetNumber++) {			
			Sheet sheet = workbook.getSheetAt(sheetNumber);
			
			Row firstRow = sheet.getRow(0);
			Cell cell = (firstRow == null) ? null : firstRow.getCell(0);
			// Formula cells are formatted through the evaluator so the computed result is
			// compared, not the formula text.
			String value = (cell == null) ? null : (cell.getCellTypeEnum() != CellType.FORMULA ? formatter.formatCellValue(cell) : formatter.formatCellValue(cell, evaluator));
			
			if ("Version".equals(value)) {
				return loadBE(dt, sheet, formatter, evaluator);
			} 
			else if ("DecisionTable".equals(value) || "Decision Table".equals(value)) {
				return loadSB(dt, sheet, formatter, evaluator);
			} 
		}
		
		throw new Exception("No decision table found in any sheets in workbook");
	}

	private DecisionTable loadSB(DecisionTable dt, Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator) throws Exception {
		Set<Integer> conditionColumnNumbers = new HashSet<Integer>();
		Set<Integer> streamBaseExpressionConditionColumnNumbers = new HashSet<Integer>();
		Set<Integer> actionColumnNumbers = new HashSet<Integer>();
		Set<Integer> streamBaseExpressionActionColumnNumbers = new HashSet<Integer>();
		Map<Integer, String> columnNumberToNameMap = new LinkedHashMap<Integer, String>();
		
		// row 0

		int rowNumber = 0;
		int columnNumber = 0;

		// Either spelling is accepted; if neither matches, the exception from the second check is
		// the one reported.
		try {
			validateDecisionTableHeader(sheet, formatter, evaluator, rowNumber , columnNumber, "DecisionTable");
		} catch (Exception e) {
			validateDecisionTableHeader(sheet, formatter, evaluator, rowNumber , columnNumber, "Decision Table");
		}
		// Row 1 is skipped. Rows 2 to 6 each hold a property name in column A (checked exactly)
		// and its value in B. Single Row Execution is inverted into matchAll, so only a value
		// parseBoolean reads as true (any case of "true") turns matchAll off. Table Priority goes
		// through parseInt and throws on an empty or non-integer value.
		rowNumber += 2;

		// rows 2-6

		// Version
		dt.setVersion(readDecisionTableProperty(sheet, formatter, evaluator, rowNumber++, columnNumber, "Version"));

		// Effective Date
		String effectiveDate = readDecisionTableProperty(sheet, formatter, evaluator, rowNumber++, columnNumber, "Effective Date");
		dt.setEffectiveDate(Util.isEmpty(effectiveDate) ? null : effectiveDate);

		// Expiry Date or Expiration Date
		String expiryDate = readDecisionTableProperty(sheet, formatter, evaluator, rowNumber++, columnNumber, Arrays.asList("Expiration Date", "Expiry Date"));
		dt.setExpiryDate(Util.isEmpty(expiryDate) ? null : expiryDate);

		// Single Row Execution
		dt.setMatchAll(!Boolean.parseBoolean(readDecisionTableProperty(sheet, formatter, evaluator, rowNumber++, columnNumber, "Single Row Execution")));

		// Table Priority
		dt.setPriority(Integer.parseInt(readDecisionTableProperty(sheet, formatter, evaluator, rowNumber++, columnNumber, "Table Priority")));
		
		// Row 7 is skipped, leaving the row index at 8.
		rowNumber += 1;

		// row 8

		validateDecisionTableHeader(sheet, formatter, evaluator, rowNumber, columnNumber, "ID");
		columnNumber += 1;

		validateDecisionTableHeader(sheet, formatter, evaluator, rowNumber, columnNumber, "Enabled");
		columnNumber += 1;

		validateDecisionTableHeader(sheet, formatter, evaluator, rowNumber, columnNumber, "Priority");
		columnNumber += 1;
		
		// This Row object is kept and its getLastCellNum, one past its last cell index, bounds the
		// column scans of row 9 and of every rule row below.
		Row row = sheet.getRow(rowNumber);

		while (columnNumber < row.getLastCellNum()) {
			String value = readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber);

			// Labels other than the four recognised ones leave the column in no set; in rule rows
			// any column not in a condition set falls through to the action branch.
			if (value != null) {
				if (value.equals("Condition")) {
					conditionColumnNumbers.add(columnNumber);				
				} 
				if (value.equals("StreamBase Condition")) {
					streamBaseExpressionConditionColumnNumbers.add(columnNumber);				
				} 
				else if (value.equals("Action")) {
					actionColumnNumbers.add(columnNumber);				
				} 
				else if (value.equals("StreamBase Action")) {
					streamBaseExpressionActionColumnNumbers.add(columnNumber);				
				} 
			}

			columnNumber += 1;
		}
		
		rowNumber += 1;

		// row 9
		columnNumber = 0;
		
		// The three cells above ID, Enabled and Priority must read as empty.
		for (int i = 0; i < 3; i++, columnNumber++) {
			
			validateDecisionTableHeader(sheet, formatter, evaluator, rowNumber , columnNumber, "");
		}
		
		while (columnNumber < row.getLastCellNum()) {
			String cellValue = readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber);

			String columnName = extractColumnName(cellValue);
			columnNumberToNameMap.put(columnNumber, columnName);		

			DataType type = extractColumnType(cellValue);

			// A column is an expression column when its kind label starts with StreamBase, for
			// either conditions or actions.
			boolean isConditionColumn = conditionColumnNumbers.contains(columnNumber) || streamBaseExpressionConditionColumnNumbers.contains(columnNumber);
			boolean isStreamBaseExpression = streamBaseExpressionConditionColumnNumbers.contains(columnNumber) || streamBaseExpressionActionColumnNumbers.contains(columnNumber);
			
			dt.addColumn(new DecisionTable.Column(columnName, type, isConditionColumn, isStreamBaseExpression));

			columnNumber += 1;
		}

		rowNumber += 1;

		// Rule rows run from row 10 to the first row whose ID cell is missing or empty.
		while (rowNumber <= sheet.getLastRowNum()) {
			
			columnNumber = 0;
			
			String idString = readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber);

			if (isEmpty(idString))
				break;

			// Rows whose ID is not purely digits, such as a note row, are passed over without
			// ending the scan.
			if (idString.matches("[0-9]+")) {
				int id = Integer.parseInt(idString);

				Rule decisionTableRowValues = new Rule();
				decisionTableRowValues.setId(id);
				
				columnNumber += 1;
				// Only text parseBoolean accepts as true enables the rule; anything else,
				// including an empty cell, disables it.
				decisionTableRowValues.setEnabled(Boolean.parseBoolean(readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber)));

				columnNumber += 1;
				decisionTableRowValues.setPriority(Integer.parseInt(readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber)));

				columnNumber += 1;
				
				while (columnNumber < row.getLastCellNum()) {
	
					String value = readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber);

					// Blank cells add nothing, so a rule carries only the conditions and actions
					// actually filled in.
					if (!Util.isEmpty(value)) {
						String columnName = columnNumberToNameMap.get(columnNumber);

						if (conditionColumnNumbers.contains(columnNumber) || streamBaseExpressionConditionColumnNumbers.contains(columnNumber))
							decisionTableRowValues.add(streamBaseExpressionConditionColumnNumbers.contains(columnNumber) ? Condition.SB(columnName, value) : Condition.BE(columnName, value));
						else
							decisionTableRowValues.add(streamBaseExpressionActionColumnNumbers.contains(columnNumber) ? Action.SB(columnName, value) : Action.BE(columnName, value));
					}

					columnNumber += 1;
				}

				dt.addRule(decisionTableRowValues);				
			}

			rowNumber += 1;
		}
		
		return dt;
	}

	private static String extractColumnName(String columnNameAndType) {
		// "FirstName (string)" => "FirstName"
		return columnNameAndType.replaceFirst("\\s+\\(.+\\)\\s*", "");
	}

	private static DataType extractColumnType(String columnNameAndType) throws Exception {
		// "FirstName (string)" => "string"
		String typeString =  columnNameAndType.replaceAll("(?s).*\\((.+)\\)\\s*", "$1");

		// "boolean" is accepted as a spelling of the bool type name.
		if (typeString.equals("boolean"))
			typeString = "bool";

		DataType type = DataType.forName(typeString);

		// An unknown type name aborts the whole load rather than leaving an untyped column.
		if (type == null)
			throw new Exception(String.format("Unrecognized data type '%s'", typeString));

		return type;
	}

	private static void validateDecisionTableHeader(Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator, int rowNumber, int columnNumber, String expectedValue) throws Exception {
		String value = readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber);

		// Exact, case-sensitive match with no trimming of spaces. A missing cell reads as empty.
		if (!expectedValue.equals(value == null ? "" : value))
			throw new Exception(String.format("Expecting '%s' in cell %s, got '%s'", expectedValue, getExcelCellName(rowNumber, columnNumber), value));
	}

	/**
	 * Accepts any one of several spellings of a property name, then delegates with the spelling
	 * actually found, so the cell is validated a second time against that exact text.
	 */
	private static String readDecisionTableProperty(Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator, int rowNumber, int columnNumber, List<String> propertyNames) throws Exception {
		String actualPropertyName = readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber);

		if (!propertyNames.contains(actualPropertyName))
			throw new Exception(String.format("Expecting one of '%s' in cell %s, got '%s'", Util.join(", ", propertyNames), getExcelCellName(rowNumber, columnNumber), actualPropertyName));

		return readDecisionTableProperty(sheet, formatter, evaluator, rowNumber, columnNumber, actualPropertyName);
	}


	/**
	 * Checks the name in the given column and returns the value one column to the right, or null
	 * if that cell is missing.
	 */
	private static String readDecisionTableProperty(Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator, int rowNumber, int columnNumber, String propertyName) throws Exception {
		validateDecisionTableHeader(sheet, formatter, evaluator, rowNumber, columnNumber, propertyName);
		return readDecisionTableCellValue(sheet, formatter, evaluator, rowNumber, columnNumber + 1);
	}

	/**
	 * A missing row or missing cell reads as null; callers treat that the same as empty or as a
	 * mismatch.
	 */
	private static String readDecisionTableCellValue(Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator, int rowNumber, int columnNumber) {
		Row row = sheet.getRow(rowNumber);
		Cell cell = (row == null) ? null : row.getCell(columnNumber);

		return (cell == null) ? null : (cell.getCellTypeEnum() != CellType.FORMULA ? formatter.formatCellValue(cell) : formatter.formatCellValue(cell, evaluator));
	}

	/**
	 * Converts zero-based indexes to A1 notation, e.g. row 0, column 0 gives "A1" and row 8,
	 * column 27 gives "AB9".
	 */
	public static String getExcelCellName(int rowNumber, int columnNumber) {
		return String.format("%s%d", getExcelColumnName(columnNumber), rowNumber + 1);
	}
	
	/**
	 * Builds letters from least to most significant and reverses them. For 27: 27 % 26 = 1 appends
	 * 'B', then 27 / 26 - 1 = 0 appends 'A', and the loop ends at -1, giving "AB".
	 */
	public static String getExcelColumnName(int columnNumber) {
		StringBuilder sb = new StringBuilder();
		
	    for (; columnNumber >= 0; columnNumber = columnNumber / 26 - 1) {
	        int numChar = (columnNumber % 26) + 65;
	        sb.append((char)numChar);
	    }
	    
	    return sb.reverse().toString();
	}
	
	/**
	 * Reads the row-by-row layout: a Version row, alias declarations, one row of general property
	 * values, then column kinds, column names and numbered rule rows, stopping its work at an
	 * ExceptionTable marker.
	 */
	private DecisionTable loadBE(DecisionTable dt, Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator) throws Exception {
		BEState state = BEState.IN_VERSION;
		Set<Integer> conditionColumnNumbers = new HashSet<Integer>();
		Set<Integer> actionColumnNumbers = new HashSet<Integer>();
		Map<Integer, String> columnNumberToNameMap = new LinkedHashMap<Integer, String>();

		
		// Rows that do not exist in the sheet are passed over without changing state.
		for (int rowNumber = 0; rowNumber <= sheet.getLastRowNum(); rowNumber++) {
			Row row = sheet.getRow(rowNumber);
			
			if (row == null) {
				continue;
			}
			
			// Keyed by column index in insertion order, so the loops below visit columns left to
			// right.
			Map<Integer, String> rowValues = new LinkedHashMap<Integer, String>();
			
			for (int columnNumber = 0; columnNumber <= row.getLastCellNum(); columnNumber++) {
				Cell cell = row.getCell(columnNumber);
				String value = (cell == null) ? null : (cell.getCellTypeEnum() != CellType.FORMULA ? formatter.formatCellValue(cell) : formatter.formatCellValue(cell, evaluator));
				rowValues.put(columnNumber, value);
				
				// The guard avoids building the trace message when trace logging is off.
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Cell [%d,%d]: '%s'", rowNumber, columnNumber, value));
				}
			}
			
			String column0Value = rowValues.get(0);
			String column1Value = rowValues.get(1);
			String column2Value = rowValues.get(2);
			String column3Value = rowValues.get(3);
			
			switch(state) {
				case IN_VERSION:
					// Column A of the first existing row must be exactly "Version"; its value is
					// taken from column B.
					if (!column0Value.equals("Version")) {
						throw new Exception(String.format("Expecting 'Version' in cell[%d,%d], got '%s'", rowNumber, 0, column0Value));
					}
							
					dt.setVersion(rowValues.get(1));
					state = BEState.IN_DECLARATIONS;
					
					break;
					
				case IN_DECLARATIONS:
					if ("General Properties".equals(column0Value)) {
						state = BEState.IN_GENERAL_PROPERTIES;
						break;
					} 
					
					// Spacer, section and column-heading rows carry no data. Every other row is passed
					// to addAlias with column B first and column A second.
					if (isEmpty(column0Value) || column0Value.equals("Declarations") || (column0Value.equals("Path") && "Alias".equals(column1Value) && "Property".equals(column2Value))) {
						// This continue skips to the next row, not out of the switch.
						continue;
					} 

					dt.addAlias(column1Value, column0Value);
					break;
					
				case IN_GENERAL_PROPERTIES:
					// The "DecisionTable" marker in column A ends the properties section.
					if ("DecisionTable".equals(column0Value)) {
						state = BEState.IN_DECISION_TABLE;
						break;
					} 
					
					// The heading row starting with "Effective Date" is passed over; the values
					// row beneath it gives the effective date in A, expiry date in B, Single Row
					// Execution in C and priority in D, each applied only when non-empty.
					if ("Effective Date".equals(column0Value) || ("Effective Date".equals(column0Value) && column1Value.equals("Single Row Execution") && column2Value.equals("Table Priority"))) {
						break;
					} 
					
					if (!isEmpty(column0Value)) {
						dt.setEffectiveDate(column0Value);
					}
					
					if (!isEmpty(column1Value)) {
						dt.setExpiryDate(column1Value);
					}

					if (!isEmpty(column2Value)) {
						// Inverted as in loadSB: a true Single Row Execution sets matchAll to
						// false.
						dt.setMatchAll(!Boolean.parseBoolean(column2Value));
					}

					if (!isEmpty(column3Value)) {
						dt.setPriority(Integer.parseInt(column3Value));
					}
					
					break;
					
				case IN_DECISION_TABLE:
					// Once the ExceptionTable marker is seen, every remaining row is ignored.
					if (column0Value != null && column0Value.equals("ExceptionTable")) {
						state = BEState.IN_EXCEPION_TABLE;
						break;
					} 
					
					// The Id row classifies columns by prefix, so labels such as "Condition 1" or
					// "Action x" both count; other labels leave the column unclassified, and it is
					// later treated as an action.
					if (column0Value != null && column0Value.equals("Id")) {
						for (Integer columnNumber : rowValues.keySet()) {
							if (columnNumber == 0) {
								continue;
							}
							
							String columnType = rowValues.get(columnNumber);							

							if (columnType == null) {
								continue;
							}								
														
							if (columnType.startsWith("Condition")) {
								conditionColumnNumbers.add(columnNumber);				
							} else if (columnType.startsWith("Action")) {
								actionColumnNumbers.add(columnNumber);				
							}							
						}
						
						break;
					} 
					
					// A row with empty column A is taken as the column-name row; it must come
					// before any rule row.
					if (isEmpty(column0Value)) {
						for (Integer columnNumber : rowValues.keySet()) {
							if (columnNumber == 0) {
								continue;
							}
							
							String columnName = rowValues.get(columnNumber);
							
							if (isEmpty(columnName)) {
								continue;
							}								
							
							// Remove declaration alias if present. e.g., Insured.Age becomes Age
							String[] columnNameElements = columnName.split("\\.");
							
							// Only the first dot-separated part is removed, and only when it is a
							// declared alias, so "A.B.C" becomes "B.C" when A is an alias.
							if (columnNameElements.length > 1 && dt.getAliases(columnNameElements[0]).isPresent()) {
								columnName = columnName.substring(columnNameElements[0].length() + 1);								
							}

							columnNumberToNameMap.put(columnNumber, columnName);								
							
							if (!Util.isEmpty(columnName)) {
								// Columns from this layout carry no data type and are never
								// expression columns.
								dt.addColumn(new DecisionTable.Column(columnName, null, conditionColumnNumbers.contains(columnNumber), false));
							}
						}
						
						break;
					} 
					
					// Rows whose column A is neither a marker, empty, nor all digits are ignored.
					if (column0Value.matches("[0-9]+")) {
						// A rule row before any column-name row aborts the load.
						if (columnNumberToNameMap.size() == 0) {
							throw new Exception("No condition or action column names found");							
						}
												
						int id = Integer.parseInt(column0Value);
						
						Rule decisionTableRowValues = Rule.create(id, true);
												
						for (Integer columnNumber : rowValues.keySet()) {
							if (columnNumber == 0) {
								continue;
							}
							
							String columnName = columnNumberToNameMap.get(columnNumber);
							String columnValue = rowValues.get(columnNumber);
							
							// Cells under a column with no name, or with no value, are skipped.
							if (isEmpty(columnName) || isEmpty(columnValue)) {
								continue;								
							}
							
							if (conditionColumnNumbers.contains(columnNumber)) {
								decisionTableRowValues.add(Condition.BE(columnName, columnValue));
							} else {
								decisionTableRowValues.add(Action.BE(columnName, columnValue));
							}							
						}
						
						dt.addRule(decisionTableRowValues);
					}
					
					break;
							
				case IN_EXCEPION_TABLE:
					// Rows after the ExceptionTable marker are read but produce nothing.
					break;
			}
		}
		
		return dt;
	}

	/**
	 * Treats null and the zero-length string alike; whitespace counts as content.
	 */
	private static boolean isEmpty(String s) {
		return (s == null || s.length() == 0);
	}

	/**
	 * Manual run: builds a two-field condition schema and a three-field action schema, loads a
	 * workbook from a fixed local path with a null operator, and logs the resulting table,
	 * printing any failure's stack trace.
	 */
	public static void main(String[] args) {
		try {
			Logger logger = LoggerFactory.getLogger(ExcelLoader.class);
			
			String excelFilename = "C:/Users/someuser/Desktop/Decision Tables/Blank.xlsx";
			
			Schema conditionSchema =
				new Schema(null, new Schema.Field[] { new Schema.Field("Name", CompleteDataType.forString()), new Schema.Field("Age", CompleteDataType.forInt()) });
			
			Schema actionSchema =
				new Schema(null, new Schema.Field[] { new Schema.Field("Eligible", CompleteDataType.forBoolean()), new Schema.Field("CreditLimit", CompleteDataType.forInt()), new Schema.Field("Status", CompleteDataType.forString()) });
			
			DecisionTable dt = new ExcelLoader(logger).load(new FileInputStream(excelFilename), null, conditionSchema, actionSchema);
			
			logger.info("\n"+dt.toString());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}	
}
