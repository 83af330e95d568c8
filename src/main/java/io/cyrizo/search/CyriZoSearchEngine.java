/*
 * Filters an analysed log by a search text. It builds a new CyriZo that shares everything but the
 * records with the source and holds only the matching records of one view. Every text check goes
 * to MatchCriteria.isMatch with the chosen criteria. Only the chosen view's record list is set on
 * the result.
 */
package io.cyrizo.search;

import com.renvalor.util.StringUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the records of an analysed log that hold a search text.
 */
public class CyriZoSearchEngine {

    /**
     * A copy of the analysis (header, metadata and analytics shared) holding only the records of the
     * given view that match searchText by matchCriteria (NONE when null): in the table view a record
     * matches when one of its elements does, by its first statement or an additional one. Without a
     * search text the analysis itself comes back. The fourth argument is not read (callers pass
     * null).
     */
    public static CyriZo search(CyriZo cyriZo, String searchText, MatchCriteria matchCriteria, Object unused, CyriZoView view) {
        // An invalid search text, as StringUtil.isValid judges it, returns the input itself, not a
        // copy, and the view argument is then ignored.
        if (!StringUtil.isValid(searchText)) {
            return cyriZo;
        }
        // A null criteria falls back to NONE, the same default the pattern counter uses.
        MatchCriteria criteria = (matchCriteria != null ? matchCriteria : MatchCriteria.NONE);
        CyriZo result = new CyriZo();
        result.copyAllDataNoRecords(cyriZo);
        result.setCyriZoView(view);
        // Any view other than TABLE_VIEW, including null, searches the list view records.
        if (view == CyriZoView.TABLE_VIEW) {
            List<MultiElementLogLine> records = new ArrayList<>();
            if (cyriZo.getTableViewRecords() != null) {
                for (MultiElementLogLine record : cyriZo.getTableViewRecords()) {
                    // A record with a null element list never matches. A record stays whole when
                    // any one of its cells matches.
                    if (record.getElements() != null && record.getElements().stream().anyMatch(element -> isMatch(element, searchText, criteria))) {
                        records.add(record);
                    }
                }
            }
            result.setTableViewRecords(records);
        } else {
            List<SingleElementLogLine> records = new ArrayList<>();
            if (cyriZo.getTextViewRecords() != null) {
                for (SingleElementLogLine record : cyriZo.getTextViewRecords()) {
                    // List records are matched on their content alone.
                    if (MatchCriteria.isMatch(record.getContent(), searchText, criteria)) {
                        records.add(record);
                    }
                }
            }
            result.setTextViewRecords(records);
        }
        return result;
    }

    private static boolean isMatch(LogLineElement element, String searchText, MatchCriteria criteria) {
        if (MatchCriteria.isMatch(element.getContent(), searchText, criteria)) {
            return Boolean.TRUE;
        }
        // An element also matches through any continuation statement, so searching for a stack
        // frame finds the record whose error cell carries that trace.
        return element.getAdditionalStatements() != null
                && element.getAdditionalStatements().stream().anyMatch(statement -> MatchCriteria.isMatch(statement, searchText, criteria));
    }
}
