/*
 * Pairs a token with the MatchCriteria to apply to it; both are fixed at construction.
 */
package io.cyrizo.entity;

import io.cyrizo.search.MatchCriteria;

/**
 * A token and the way a text is matched against it.
 */
public class TokenMatch {
	private String token;
	private MatchCriteria matchCriteria;

	public TokenMatch(String token, MatchCriteria matchCriteria) {
		this.token = token;
		this.matchCriteria = matchCriteria;
	}

	public String getToken() {
		return token;
	}

	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}
}
