/*
 * Turns an analysed log back into plain statement strings, one per record. It reads the table
 * records when the view is TABLE_VIEW and the text records otherwise.
 */
package io.cyrizo.util;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.util.ArrayList;
import java.util.List;

public class CyriZoUtil {

	/**
	 * The statements of the analysed log as text: each table record's message column (or all its
	 * columns when there is none), or each list view line.
	 */
	public static List<String> readLogLines(CyriZo cyriZo) {
		List<String> logLines = new ArrayList<>();
		if (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW) {
			if (cyriZo.getTableViewRecords() == null) {
				return logLines;
			}
			// A value of -1 means no message column was found, which sends every record to the
			// join below.
			int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
			for (MultiElementLogLine record : cyriZo.getTableViewRecords()) {
				List<LogLineElement> elements = record.getElements();
				if (elements == null) {
					continue;
				}
				// The size check keeps a record that lacks the message cell from throwing; such a
				// record falls back to the join instead.
				if (msgIndex != -1 && elements.size() > msgIndex) {
					logLines.add(elements.get(msgIndex).getContent());
					continue;
				}
				// Cells are joined with nothing between them, so any spacing comes from the cell
				// contents.
				StringBuilder line = new StringBuilder();
				for (LogLineElement element : elements) {
					line.append(element.getContent());
				}
				logLines.add(line.toString());
			}
		} else if (cyriZo.getTextViewRecords() != null) {
			for (SingleElementLogLine record : cyriZo.getTextViewRecords()) {
				logLines.add(record.getContent());
			}
		}
		return logLines;
	}
}
