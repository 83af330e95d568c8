/*
 * Writes the table view as CSV text with '\n' line ends. The header row comes from the header
 * elements' names, and each record's elements fill one row in element order. Nothing pads a row,
 * so a record with fewer elements than the header gives a shorter row.
 */
package io.cyrizo.formatter;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;

import java.util.List;

/**
 * Writes the table view as CSV: a header row of column names, then one row per record. A cell's
 * continuation lines, such as a stack trace, stay in the cell on lines of their own.
 */
public class CSVFormatter {
	public static final String NEW_LINE = "\n";

	public static String format(CyriZo cyriZo) {
		StringBuilder csv = new StringBuilder();
		LogElementType[] header = cyriZo.getTableHeaderElements();
		// Without a header, the output starts directly with the record rows.
		if (header != null) {
			for (int col = 0; col < header.length; col++) {
				csv.append(col > 0 ? "," : "").append(escape(header[col].getName()));
			}
			csv.append(NEW_LINE);
		}
		// Without records, the output is the header row alone, or an empty string when there is no
		// header either.
		if (cyriZo.getTableViewRecords() == null) {
			return csv.toString();
		}
		for (MultiElementLogLine record : cyriZo.getTableViewRecords()) {
			List<LogLineElement> elements = record.getElements();
			for (int col = 0; elements != null && col < elements.size(); col++) {
				LogLineElement element = elements.get(col);
				// The content is trimmed and a null content becomes an empty cell. Continuation
				// statements are appended untrimmed.
				StringBuilder cell = new StringBuilder(element.getContent() != null ? element.getContent().trim() : "");
				if (element.getAdditionalStatements() != null) {
					for (String statement : element.getAdditionalStatements()) {
						cell.append(NEW_LINE).append(statement);
					}
				}
				// A cell with continuation lines holds '\n', so escape always quotes it.
				csv.append(col > 0 ? "," : "").append(escape(cell.toString()));
			}
			csv.append(NEW_LINE);
		}
		return csv.toString();
	}

	/**
	 * Quotes a cell that holds a comma, a quote or a line break, doubling its quotes.
	 */
	private static String escape(String cell) {
		// For example, say "hi", bye becomes "say ""hi"", bye", with the whole cell in quotes and
		// each inner quote doubled.
		if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
			return "\"" + cell.replace("\"", "\"\"") + "\"";
		}
		return cell;
	}
}
