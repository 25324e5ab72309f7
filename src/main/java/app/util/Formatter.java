/*
 * Chooses one of three word forms for a count by its last one and two digits, and joins two
 * optional texts; the other public names just call plural and join.
 */
package app.util;

import android.text.TextUtils;

/**
 * Text helpers: Russian plural forms and joining of optional parts.
 */
public class Formatter {

	/** Picks the form for n by the Russian rules: 1, 21 → one; 2–4, 22–24 → few; else many. */
	public static String plural(int n, String one, String few, String many) {
		// d is the last digit and h the last two, so 111 gives d 1 and h 11 and falls through to
		// many, while 121 gives one.
		int d = n % 10, h = n % 100;
		if (d == 1 && h != 11) return one;
		if (d >= 2 && d <= 4 && (h < 12 || h > 14)) return few;
		return many;
	}

	public static String pluralize(int n, String one, String few, String many) { return plural(n, one, few, many); }

	/** forms holds the one, few and many forms. */
	public static String formatWithUnit(int n, String[] forms) { return plural(n, forms[0], forms[1], forms[2]); }

	/** Joins the non-empty of the two texts with the separator. */
	public static String join(String text, String comment, String separator) {
		if (TextUtils.isEmpty(text)) return TextUtils.isEmpty(comment) ? "" : comment;
		return TextUtils.isEmpty(comment) ? text : text + separator + comment;
	}

	public static String formatWithComment(String text, String comment, String separator) { return join(text, comment, separator); }
}
