/*
 * Counts how often each message text occurs in a CyriZo, stores the counts in the table view
 * analytics and then drops each message for which LogErrorFinder.findErrorPattern returns a match.
 * Table records are counted by their message column and text records by their whole content. When
 * both record lists exist, the text count replaces the table count.
 */
package io.cyrizo.analyzer;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.parser.LogErrorFinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DuplicateMsgAnalyzer 
{
    private static final Logger s_logger = LogManager.getLogger(DuplicateMsgAnalyzer.class);

    /**
     * Returns null when neither record list exists or an exception occurs before a map is built.
     */
    public static Map<String, Integer> findDuplicateMsgs(CyriZo cyriZo)
    {
        Map<String, Integer> duplicatesMap = null;
        try{
            List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
            if(tableViewRecords != null){
                duplicatesMap = findDuplicateMsgs(tableViewRecords, cyriZo.getMetaData().getMessageColumnIndex());
            }
            List<SingleElementLogLine> textViewRecords = cyriZo.getTextViewRecords();
            if(textViewRecords != null){
                duplicatesMap = findDuplicateMsgs(textViewRecords);
            }
            if(duplicatesMap != null){
                // The map is stored before filtering, but it is the same object, so the removals
                // below also show in the stored map. Counts of 1 stay in it too, so it holds every
                // distinct message, not only repeated ones.
                cyriZo.getTableViewLogAnalytics().setDuplicateMessages(duplicatesMap);
                int total = duplicatesMap.size();
                String message = null;
                for (Iterator<String> iterator = duplicatesMap.keySet().iterator(); iterator.hasNext();) {
                    //filterDuplicateEntriesWithErrorPattern
                    message = iterator.next().toLowerCase();
                    if (LogErrorFinder.findErrorPattern(message, null) != null) {
                        iterator.remove();    
                    }
                }
                s_logger.info("Eliminated " + (total - duplicatesMap.size()) + " records as they container exception|error");
            }
         }catch (Exception e) {
            s_logger.error("Failed in findDuplicateMsgs(): " + ExceptionUtil.getDetails(e));
          }
        return duplicatesMap;
    }

    private static Map<String, Integer> findDuplicateMsgs(List<MultiElementLogLine> tableViewRecords, int msgIndex)
    {
        Map<String, Integer> duplicatesMap = new HashMap<>();

        for(MultiElementLogLine meLogLine : tableViewRecords){
            try{
                // Records too short for the message column are skipped: with msgIndex 3, a record
                // needs at least four elements.
                if(meLogLine.getElements().size() > msgIndex){
                    String content = meLogLine.getElements().get(msgIndex).getContent();
                    duplicatesMap.put(content, duplicatesMap.getOrDefault(content, 0) + 1);
                }
            }catch (Exception e) {
                s_logger.error("Failed in findDuplicateMsgs(): " + ExceptionUtil.getDetails(e));
              }
        }
        return duplicatesMap;
    }

    private static Map<String, Integer> findDuplicateMsgs(List<SingleElementLogLine> textViewRecords)
    {
        Map<String, Integer> duplicatesMap = new HashMap<>();
        for(SingleElementLogLine seLogLine : textViewRecords){
            // The try around each record lets one failing record be logged without stopping the
            // count of the rest.
            try{
               
                String content = seLogLine.getContent();
                duplicatesMap.put(content, duplicatesMap.getOrDefault(content, 0) + 1);
            }catch (Exception e) {
                s_logger.error("Failed in findDuplicateMsgs(): " + ExceptionUtil.getDetails(e));
              }
        }
        return duplicatesMap;
    }



}
