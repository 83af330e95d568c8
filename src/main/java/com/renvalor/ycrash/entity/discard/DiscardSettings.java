/*
 * Plain holder of the hide rules that DiscardEngine.canDisplayError reads; a null or empty
 * appNames applies the rules to every application.
 */
package com.renvalor.ycrash.entity.discard;

import java.util.List;
import java.util.Set;

/**
 * Rules for hiding problems from a report: a problem is hidden when its severity is one of the
 * hidden severities or its description holds one of the hidden texts. The rules apply to the
 * listed applications, or to all when none are listed.
 */
public class DiscardSettings {
	private Set<String> appNames;
	/**
	 * Matched exactly against the upper-case severity that ReportBuilder.getSeverity gives.
	 */
	private Set<String> hiddenSeverities;
	/**
	 * Each text is matched as a case-sensitive substring of a problem's description.
	 */
	private List<String> hiddenTexts;

	public DiscardSettings(Set<String> appNames, Set<String> hiddenSeverities, List<String> hiddenTexts) {
		this.appNames = appNames;
		this.hiddenSeverities = hiddenSeverities;
		this.hiddenTexts = hiddenTexts;
	}

	public Set<String> getAppNames() {
		return appNames;
	}

	public Set<String> getHiddenSeverities() {
		return hiddenSeverities;
	}

	public List<String> getHiddenTexts() {
		return hiddenTexts;
	}
}
