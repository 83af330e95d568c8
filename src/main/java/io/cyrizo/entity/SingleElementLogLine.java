/*
 * A log line holding one text value, HTML-escaped when passed to a constructor, that counts itself
 * as one processed line and compares by its content and highlight.
 */
package io.cyrizo.entity;

import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import java.time.LocalDateTime;
import java.util.Objects;

public class SingleElementLogLine extends LogLine {

    private String content;

    public SingleElementLogLine() {
    }

    public SingleElementLogLine(String content) {
        this.content = SecurityUtil.forHtmlContent(content);
    }

    public SingleElementLogLine(String content, LocalDateTime timeStamp) {
        // Delegating first applies the same escaping before the timestamp is set.
        this(content);
        this.timeStamp = timeStamp;
    }

    public int incProcessedLines(CyriZo cyriZo) {
        // Each instance counts as exactly one line; llId takes whatever the counter on cyriZo
        // returns after adding it.
        int processedLines = 1;
        llId = cyriZo.incProcessedLineCount(processedLines);
        return processedLines;
    }

    public boolean isEmpty() {
        // The line is empty whenever StringUtil.isValid rejects the content.
        if (!StringUtil.isValid(content)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int hashCode() {
        // Only content and highlight are hashed, matching equals, so timeStamp and llId never
        // affect equality.
        return Objects.hash(this.content, this.highlight);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match means a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SingleElementLogLine other = (SingleElementLogLine) obj;
        return Objects.equals(this.content, other.content) && this.highlight == other.highlight;
    }

    @Override
    public Highlight getHighlight() {
        return highlight;
    }

    @Override
    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
    }

    @Override
    public String toString() {
        return "[" + content + "]";
    }

}
