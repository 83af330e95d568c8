/*
 * Decides, problem by problem, whether a report shows it, and tallies shown and hidden
 * descriptions as it goes; callers pass the same set and map across calls to accumulate them.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.ycrash.entity.discard.DiscardSettings;

import java.util.Map;
import java.util.Set;

public class DiscardEngine {

	/**
	 * False when the settings' hide rules hide the problem for this application. Shown
	 * descriptions are collected in shownErrors, hidden ones counted in hiddenErrors. No settings
	 * hide nothing.
	 */
	public static boolean canDisplayError(String description, DiscardSettings settings, String appName,
			Set<String> shownErrors, String severity, Map<String, Integer> hiddenErrors) {
		// Hiding needs both an app match (no app list, or the app listed) and either a severity or
		// a text match.
		boolean hidden = settings != null
				&& (settings.getAppNames() == null || settings.getAppNames().isEmpty() || settings.getAppNames().contains(appName))
				&& ((settings.getHiddenSeverities() != null && settings.getHiddenSeverities().contains(severity))
						|| (settings.getHiddenTexts() != null && description != null
								&& settings.getHiddenTexts().stream().anyMatch(description::contains)));
		if (hidden) {
			// A repeat adds 1 to its count; String.valueOf tallies a null description as "null".
			hiddenErrors.merge(String.valueOf(description), 1, Integer::sum);
			return Boolean.FALSE;
		}
		shownErrors.add(description);
		return Boolean.TRUE;
	}
}
