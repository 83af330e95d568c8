/*
 * Reads and writes per-team monthly counters, kept as "team.counter=value" text lines through
 * StoreMan. A read parses every line, sums the counters of the chosen teams into one tracker's
 * map, and the getters then read that map. Any counter that is absent reads as 0. A write rewrites
 * the whole line list: it keeps every line that is not the default team's and appends the seven
 * default counters. Both paths catch any failure and log it. A failed read returns whatever was
 * summed before the failure, possibly all zeros.
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The month's incident counters of a team: incidents (IC), device data (DC), JVM data (JC), GC
 * logs (GC), thread dumps (TD), heap dumps (HD) and app logs (AL). They are kept in the month
 * folder of the request's OU, in the file incident-tracker.txt, one "team.counter=value" a line.
 * A local install has one team, "default".
 */
public class IncidentTracker {
	private static final Logger s_logger = LogManager.getLogger(IncidentTracker.class);

	public static final String FILE_NAME = "incident-tracker.txt";
	public static final String DEFAULT_TEAM = "default";

	/**
	 * Counter name (IC, DC, JC, ...) to its value, summed over every team that was read.
	 */
	private final Map<String, Integer> counters = new HashMap<>();

	/**
	 * The counters of the given teams added up; all teams of the month when teamNames is null.
	 */
	public static IncidentTracker getTeamsIC(HttpServletRequest request, List<String> teamNames) {
		IncidentTracker tracker = new IncidentTracker();
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String file = filePath(storeMan, request);
			// When the month has no file yet, every getter returns 0.
			if (!storeMan.doesFileExist(file)) {
				return tracker;
			}
			for (String line : storeMan.read(file)) {
				// The split is at the first '=' only. The team is everything before the last dot
				// of the key, so "ops.eu.IC" is team "ops.eu" with counter "IC".
				String[] keyValue = line.split("=", 2);
				int dot = keyValue[0].lastIndexOf('.');
				if (teamNames == null || teamNames.contains(keyValue[0].substring(0, dot))) {
					// Counters of several teams add up: team a with IC=3 and team b with IC=4 give
					// getIC() 7.
					tracker.counters.merge(keyValue[0].substring(dot + 1), Integer.parseInt(keyValue[1].trim()), Integer::sum);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read incident counters: " + ExceptionUtil.getDetails(e));
		}
		return tracker;
	}

	/**
	 * The counters of the team; of the default team when teamName is null.
	 */
	public static IncidentTracker getIC(HttpServletRequest request, String teamName) {
		// List.of does not accept null, so the default team name is put in first.
		return getTeamsIC(request, List.of(teamName != null ? teamName : DEFAULT_TEAM));
	}

	/**
	 * Replaces the default team's counters of the month; the other teams' stay.
	 */
	public static void setIC(int IC, int DC, int JC, int GC, int TD, int HD, int AL, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String file = filePath(storeMan, request);
			List<String> lines = new ArrayList<>();
			if (storeMan.doesFileExist(file)) {
				for (String line : storeMan.read(file)) {
					// The default team's old lines are dropped so that the lines appended below
					// replace them instead of adding duplicates.
					if (!line.startsWith(DEFAULT_TEAM + ".")) {
						lines.add(line);
					}
				}
			}
			String team = DEFAULT_TEAM + ".";
			lines.add(team + "IC=" + IC);
			lines.add(team + "DC=" + DC);
			lines.add(team + "JC=" + JC);
			lines.add(team + "GC=" + GC);
			lines.add(team + "TD=" + TD);
			lines.add(team + "HD=" + HD);
			lines.add(team + "AL=" + AL);
			// The list handed over holds the other teams' lines first and the seven default lines
			// last.
			storeMan.create(file, lines);
		} catch (Exception e) {
			s_logger.error("Failed to write incident counters: " + ExceptionUtil.getDetails(e));
		}
	}

	private static String filePath(StoreMan storeMan, HttpServletRequest request) {
		// Reads and writes both build the path here, from the RCA workflow's storage dir, so they
		// always address the same file.
		return storeMan.buildFilePath(storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString(), FILE_NAME);
	}

	public int getIC() {
		return counters.getOrDefault("IC", 0);
	}

	public int getDC() {
		return counters.getOrDefault("DC", 0);
	}

	public int getJC() {
		return counters.getOrDefault("JC", 0);
	}

	public int getGC() {
		return counters.getOrDefault("GC", 0);
	}

	public int getTD() {
		return counters.getOrDefault("TD", 0);
	}

	public int getHD() {
		return counters.getOrDefault("HD", 0);
	}

	public int getAL() {
		return counters.getOrDefault("AL", 0);
	}
}
