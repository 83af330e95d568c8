/*
 * Fixed catalogue of serious failure signatures to look for in logs, each held as a pattern with a
 * MatchCriteria. Most constants are fully qualified Java Error class names and use
 * LOG_ERROR_SEARCH. The last three are plain message phrases and use NONE. Enum constants are
 * single shared instances, so the setters change the pattern or criteria for every user in the
 * same JVM.
 */
package io.cyrizo.entity;

import io.cyrizo.search.MatchCriteria;

public enum ResidentLogError {
	STACKOVERFLOWERROR("java.lang.StackOverflowError", MatchCriteria.LOG_ERROR_SEARCH),
	OUTOFMEMORYERROR("java.lang.OutOfMemoryError", MatchCriteria.LOG_ERROR_SEARCH),
	ASSERTION_ERROR("java.lang.AssertionError", MatchCriteria.LOG_ERROR_SEARCH),
	INTERNAL_ERROR("java.lang.InternalError", MatchCriteria.LOG_ERROR_SEARCH),
	UNKNOWN_ERROR("java.lang.UnknownError", MatchCriteria.LOG_ERROR_SEARCH),
	BOOTSTRAP_METHOD_ERROR("java.lang.BootstrapMethodError", MatchCriteria.LOG_ERROR_SEARCH),
	CODE_SEGMENT_OVERFLOW_ERROR("java.lang.CodeSegmentOverflowError", MatchCriteria.LOG_ERROR_SEARCH),
	CLASS_CIRCULARITY_ERROR("java.lang.ClassCircularityError", MatchCriteria.LOG_ERROR_SEARCH),
	CLASS_FORMAT_ERROR("java.lang.ClassFormatError", MatchCriteria.LOG_ERROR_SEARCH),
	EXCEPTION_IN_INITIALIZER_ERROR("java.lang.ExceptionInInitializerError", MatchCriteria.LOG_ERROR_SEARCH),
	ABSTRACT_METHOD_ERROR("java.lang.AbstractMethodError", MatchCriteria.LOG_ERROR_SEARCH),
	ILLEGAL_ACCESS_ERROR("java.lang.IllegalAccessError", MatchCriteria.LOG_ERROR_SEARCH),
	INCOMPATIBLE_CLASS_CHANGE_ERROR("java.lang.IncompatibleClassChangeError", MatchCriteria.LOG_ERROR_SEARCH),
	INSTANTIATION_ERROR("java.lang.InstantiationError", MatchCriteria.LOG_ERROR_SEARCH),
	NO_SUCH_FIELD_ERROR("java.lang.NoSuchFieldError", MatchCriteria.LOG_ERROR_SEARCH),
	NO_SUCH_METHOD_ERROR("java.lang.NoSuchMethodError", MatchCriteria.LOG_ERROR_SEARCH),
	UNSUPPORTED_CLASS_VERSION_ERROR("java.lang.UnsupportedClassVersionError", MatchCriteria.LOG_ERROR_SEARCH),
	VERIFY_ERROR("java.lang.VerifyError", MatchCriteria.LOG_ERROR_SEARCH), 
	NO_CLASS_DEF_FOUND_ERROR("java.lang.NoClassDefFoundError", MatchCriteria.LOG_ERROR_SEARCH), 
	THREAD_DEATH("java.lang.ThreadDeath", MatchCriteria.LOG_ERROR_SEARCH), 
	AWT_ERROR("java.awt.AWTError", MatchCriteria.LOG_ERROR_SEARCH), 
 
	/**
	 * These phrases are message text, not class names, and carry MatchCriteria.NONE rather than
	 * LOG_ERROR_SEARCH.
	 */
	IS_BLOCKED_CONNECTION("is blocked because of many connection errors", MatchCriteria.NONE),
	TOO_MANY_OPEN_FILES("Too many open files", MatchCriteria.NONE),
	TOO_MANY_CONNECTIONS("Too many connections", MatchCriteria.NONE); 
	
	private String matchPattern;
	private MatchCriteria matchCriteria;
	
	private ResidentLogError(String matchPattern, MatchCriteria matchCriteria) {
		this.matchPattern = matchPattern;
		this.matchCriteria = matchCriteria;
	}
	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}
	/**
	 * Changes the shared constant itself, so every later getMatchCriteria call sees the new value,
	 * not just the caller's.
	 */
	public void setMatchCriteria(MatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}
	public String getMatchPattern() {
		return matchPattern;
	}
	/**
	 * Replaces the pattern on the shared constant, so every later reader of getMatchPattern sees
	 * the new text.
	 */
	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}
}
