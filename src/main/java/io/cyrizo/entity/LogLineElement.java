/*
 * Represents one log entry: the first statement is kept in content and any further lines of the
 * same entry in additionalStatements. Text passed to the constructors, addContent, addStatement
 * and addAdditionalStatement goes through SecurityUtil.forHtmlContent, while the plain setters
 * store values as given. An optional Highlight and a schema flag are carried along, and equality
 * and hashing use only content, additionalStatements and highlight.
 */
package io.cyrizo.entity;

import com.renvalor.util.SecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LogLineElement {
	//This is the first statement in any element
	private String content;
	private List<String> additionalStatements;
	private Highlight highlight;
	private boolean confirmsSchema;
	/**
	 * A single static instance shared by all code that uses it.
	 */
	public static LogLineElement EMPTY_ELEMENT = new LogLineElement(new String());

	public LogLineElement() {
		super();
	}

	public LogLineElement(String content) {
		super();
		this.content = SecurityUtil.forHtmlContent(content);
	}

	public LogLineElement(String content, Highlight highlight) {
		this(content);
		this.highlight = highlight;
	}

	public void addContent(String newContent) {
		// Appends to the first statement itself rather than adding a new line, so the line type is
		// unchanged.
		content = new StringBuilder(content).append(SecurityUtil.forHtmlContent(newContent)).toString();
	}

	public void addAdditionalStatement(String additionalStatement) {
		if(additionalStatements == null) {
			additionalStatements = new ArrayList<String>(3);
		}

		additionalStatements.add(SecurityUtil.forHtmlContent(additionalStatement));
	}

	/**
	 * The first call fills content and every later call adds a line, so the element becomes
	 * MULTI_LINE from the second statement on.
	 */
	public void addStatement(String statement) {
		if(content == null) {
			this.content = SecurityUtil.forHtmlContent(statement);
			return;
		}

		addAdditionalStatement(statement);
	}

	
	@Override
	public String toString() {
		return content +  (highlight != null ? ", " + highlight : "");
	}

	@Override
	public int hashCode() {
		return Objects.hash(additionalStatements, content, highlight);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		LogLineElement other = (LogLineElement)obj;
		// confirmsSchema takes no part in equality, and highlight is compared by identity.
		return Objects.equals(additionalStatements, other.additionalStatements) && Objects.equals(content, other.content)
				&& highlight == other.highlight;
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}

	public LineType getLineType() {
		// Any non-null list counts, so an empty list set through setAdditionalStatements still
		// yields MULTI_LINE.
		return (additionalStatements != null ? LineType.MULTI_LINE : LineType.SINGLE_LINE);
	}

	/**
	 * Example: content and additional statements- 
	 * 2025-05-12 10:00:00.000 Operating system version is 12.4
	 * 							Java home is /Library/Java
	 * 
	 * content is "Operating system version is 12.4"
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Unlike the constructors, this stores the value without passing it through
	 * SecurityUtil.forHtmlContent.
	 */
	public void setContent(String firstStatement) {
		this.content = firstStatement;
	}

	/**
	 * Example: content and additional statements- 
	 * 2025-05-12 10:00:00.000 Operating system version is 12.4
	 * 							Java home is /Library/Java
	 * 
	 * additional statements are "Java home is /Library/Java"
	 */
	public List<String> getAdditionalStatements() {
		return additionalStatements;
	}

	public void setAdditionalStatements(List<String> additionalStatements) {
		this.additionalStatements = additionalStatements;
	}

	public boolean isConfirmsSchema() {
		return confirmsSchema;
	}

	public void confirmsSchema(boolean confirmsSchema) {
		this.confirmsSchema = confirmsSchema;
	}




}
