package com.amazon.identity.auth.device.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Self contained helpers that return the numbered capture groups of regex matches.
 */
public final class PatternHelpers {

	private PatternHelpers() {
	}

	/**
	 * Get the first matching result of multiple grouped matches.
	 * 
	 * @param regex
	 *            pattern to match
	 * @param input
	 *            string to match on
	 * @return the value of the first group matched
	 */
	public static String getFirstGroupOfMatch(final Pattern regex,
			final String input) {
		List<String> results = getAllMatches(regex, input);
		// Also returns null when the match succeeds but the pattern has no capture groups, or when
		// group 1 itself did not participate.
		if (results.size() > 0) {
			return results.get(0);
		} else {
			return null;
		}
	}

	public static List<String> getAllNonNullMatches(final Pattern regex,
			final String input) {
		List<String> results = PatternHelpers.getAllMatches(regex.matcher(input));
		// Removes every null entry, so groups that took no part in the match are dropped and later
		// indexes shift down.
		results.removeAll(Collections.singleton(null));
		return results;
	}

	public static List<String> getAllMatches(final Pattern regex,
			final String input) {
		return getAllMatches(regex.matcher(input));
	}

	/**
	 * Only the first match is examined; each numbered group i from 1 to groupCount() is added in
	 * order, and an unmatched optional group adds null. No match yields an empty list.
	 */
	public static List<String> getAllMatches(final Matcher m) {
		List<String> matches = new ArrayList<String>();
		if (m.find()) {
			for (int i = 1; i <= m.groupCount(); i++) {
				matches.add(m.group(i));
			}
		}
		return matches;
	}

	public static boolean isMatch(final Pattern regex, final String input) {
		Matcher m = regex.matcher(input);
		// matches() requires the whole input to match, unlike find() used by the other helpers.
		return m != null && m.matches();
	}
}
