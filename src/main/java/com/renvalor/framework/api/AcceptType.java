/*
 * A one-value enum: JSON is the only answer kind it names.
 */
package com.renvalor.framework.api;

/**
 * The kind of answer an API caller accepts.
 */
public enum AcceptType {
	JSON
}
