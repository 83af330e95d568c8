/*
 * Immutable-looking value that pairs a DynamicDelimiter with the LogElementType found for it, plus
 * optional metadata. equals and hashCode both use all three fields, and the setters change those
 * fields. An instance changed after it was put in a hash-based set or map can then no longer be
 * found there.
 */
package io.cyrizo.entity;

import java.util.Objects;

public class DynamicDelimiterElementType {
	private DynamicDelimiter dynamicDelimiter;
	private LogElementType elementType;
	private String metadata;
	
	/**
	 * Leaves metadata null, so this object equals only pairs whose metadata is also null.
	 */
	public DynamicDelimiterElementType(DynamicDelimiter dynamicDelimiter, 
			LogElementType elementType) { 
		this.dynamicDelimiter = dynamicDelimiter;
		this.elementType = elementType;
	}
	
	public DynamicDelimiterElementType(DynamicDelimiter dynamicDelimiter, 
			LogElementType elementType, String metadata) { 
		this.dynamicDelimiter = dynamicDelimiter;
		this.elementType = elementType;
		this.metadata = metadata;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(dynamicDelimiter, elementType, metadata);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DynamicDelimiterElementType other = (DynamicDelimiterElementType) obj;
		// elementType is an enum, so == is enough to compare it. The other two fields go through
		// Objects.equals, which treats two nulls as equal.
		return Objects.equals(dynamicDelimiter, other.dynamicDelimiter) && elementType == other.elementType
				&& Objects.equals(metadata, other.metadata);
	} 
	
	/**
	 * Null fields print as "null"; a two-argument instance gives, for example,
	 * "<delimiter>-TIMESTAMP-null".
	 */
	public String toString() {
		return dynamicDelimiter + "-" + elementType + "-" +
				metadata;
	}

	public DynamicDelimiter getDynamicDelimiter() {
		return dynamicDelimiter;
	}

	public void setDynamicDelimiter(DynamicDelimiter dynamicDelimiter) {
		this.dynamicDelimiter = dynamicDelimiter;
	}

	public LogElementType getElementType() {
		return elementType;
	}

	public void setElementType(LogElementType elementType) {
		this.elementType = elementType;
	}
	
	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
}
