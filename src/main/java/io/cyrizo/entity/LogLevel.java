/*
 * Recognises log-level words in text and chooses a highlight for a log line. The constructor
 * splits each constant's tokens into single-character and multi-character lists. getLevel checks
 * only one of these lists, chosen by the length of the trimmed text, and scans the constants in
 * declaration order, so that order settles any overlap. isHighlight uses the line's already-known
 * level first, then falls back to a lookup of the text in HIGHLIGHT_TOKENS.
 */
package io.cyrizo.entity;

import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum LogLevel {
	ASSERT(new TokenMatch("A", MatchCriteria.CASE_SENSITIVE)), 
	VERBOSE(new TokenMatch("V", MatchCriteria.CASE_SENSITIVE)),
	NOTICE(new TokenMatch("notice", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),
	INFO(new TokenMatch("info", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
			new TokenMatch("INF", MatchCriteria.CASE_SENSITIVE),
			new TokenMatch("I", MatchCriteria.CASE_SENSITIVE)),
	DEBUG(new TokenMatch("debug", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
			new TokenMatch("DBG", MatchCriteria.CASE_SENSITIVE),
			new TokenMatch("D", MatchCriteria.CASE_SENSITIVE)),
	FINE(new TokenMatch("fine", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)), 
	TRACE(new TokenMatch("trace", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),
	ALL(new TokenMatch("all", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),	
	FATAL(new TokenMatch("fatal", MatchCriteria.WHOLE_WORD)),
	ERROR(new TokenMatch("error", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
			new TokenMatch("ERR", MatchCriteria.CASE_SENSITIVE),
			new TokenMatch("E", MatchCriteria.CASE_SENSITIVE)),
	SEVERE(new TokenMatch("severe", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),	
	WARN(new TokenMatch("warn", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
			new TokenMatch("WRN", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
			new TokenMatch("warning", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
			new TokenMatch("W", MatchCriteria.CASE_SENSITIVE));

	private static final Logger   s_logger = 
			LogManager.getLogger(LogLevel.class);

	private List<TokenMatch> matchTokens;
	private List<TokenMatch> singleMatchTokens;
	
	/**
	 * Enum constants are built before any other static field, so the initialiser can already read
	 * the constants' matchTokens lists.
	 */
	private static Map<String, Highlight> HIGHLIGHT_TOKENS = initHighlightTokens();
	
	private LogLevel(TokenMatch... matchTokens) {
		this.matchTokens = new ArrayList<TokenMatch>(matchTokens.length);
		// Each constant declares at most one single-letter token, so a capacity of one is enough.
		this.singleMatchTokens = new ArrayList<TokenMatch>(1);
		for(TokenMatch matchToken: matchTokens) {
			// For INFO, "info" and "INF" go to matchTokens and "I" goes to singleMatchTokens.
			if(matchToken.getToken().length() == 1) {
				this.singleMatchTokens.add(matchToken);
			} else {
				this.matchTokens.add(matchToken);
			}
		}
	}
	
	/**
	 * Keys are only the multi-character tokens of FATAL, SEVERE, ERROR and WARN, in lower case as
	 * isHighlight looks them up, so single letters such as "E" or "W" never highlight. SEVERE
	 * shares the FATAL highlight, matching the switch in isHighlight.
	 */
	private static Map<String, Highlight> initHighlightTokens() {
		Map<String, Highlight> highlightTokens = new ConcurrentHashMap<String, Highlight>();
		for(TokenMatch tokenMatch: LogLevel.FATAL.matchTokens) {
			highlightTokens.put(tokenMatch.getToken(), Highlight.FATAL);
		}
		for(TokenMatch tokenMatch: LogLevel.SEVERE.matchTokens) {
			highlightTokens.put(tokenMatch.getToken(), Highlight.FATAL);
		}
		for(TokenMatch tokenMatch: LogLevel.ERROR.matchTokens) {
			highlightTokens.put(tokenMatch.getToken().toLowerCase(), Highlight.ERROR);
		}
		for(TokenMatch tokenMatch: LogLevel.WARN.matchTokens) {
			highlightTokens.put(tokenMatch.getToken().toLowerCase(), Highlight.WARNING);
		}
		return highlightTokens;
	}
	
	/**
	 * logLine must not be null. A FATAL, SEVERE, ERROR or WARN level on the line decides the
	 * result whatever the text is.
	 */
	public static Highlight isHighlight(MultiElementLogLine logLine, String text) {
		LogLevel logLevel = logLine.getLogLevel();
		if(logLevel != null) {
			switch(logLevel) {
			case FATAL:
			case SEVERE: return Highlight.FATAL;
			
			case ERROR: return Highlight.ERROR;
			
			case WARN: return Highlight.WARNING;
			
			default: break;
			}
		}
		// This point is reached only when the line has no level or a level with no highlight. For
		// example, text " Error " becomes "error" and maps to Highlight.ERROR.
		if(!StringUtil.isValid(text)) { return null; } 
		text = text.trim();
		text = text.toLowerCase();
		Highlight highlight = HIGHLIGHT_TOKENS.get(text);
		if(highlight != null) {
			return highlight; 
		}
		return null;
	}
	
	/**
	 * Returns the first constant, in declaration order, that has a token MatchCriteria.isMatch
	 * accepts under that token's criteria. Returns null for invalid text or when nothing matches.
	 */
	public static LogLevel getLevel(String text) {
		if(!StringUtil.isValid(text)) { return null; } 
		text = text.trim();
		int textLength = text.length();
		for(LogLevel logLevel: LogLevel.values()) {
			// One-character text is compared only with the single-letter tokens. For example, "W"
			// fails ASSERT's "A", VERBOSE's "V" and the rest of the earlier letters, then matches
			// WARN.
			if(textLength == 1) {
				for(TokenMatch matchToken: logLevel.singleMatchTokens) {
					if(MatchCriteria.isMatch(text, matchToken.getToken(), matchToken.getMatchCriteria())) { 
						return logLevel; 
					}
				}
			} else {
				for(TokenMatch matchToken: logLevel.matchTokens) {
					if(MatchCriteria.isMatch(text, matchToken.getToken(), matchToken.getMatchCriteria())) { 
						return logLevel; 
					}
				}
			}
		}
		// On null, MasterDetective.find goes on to try its remaining detectors.
		return null;
	}
}
