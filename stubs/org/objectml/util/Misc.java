/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.util;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

public class Misc {
	/**
	 * ISO 8601 in UTC, e.g. 2011-03-05T14:22:10Z.
	 */
	public static String formatDate(Date date) {
		return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/**
	 * Reads the form of formatDate and EXIF's "2011:03:05 14:22:10", which is taken as UTC.
	 */
	public static Date parseDate(String date) {
		String iso = date.trim().replaceFirst("^(\\d{4}):(\\d\\d):(\\d\\d) ", "$1-$2-$3T");
		return Date.from(Instant.parse(iso.endsWith("Z") ? iso : iso + "Z"));
	}

	/**
	 * EXIF degree, minute and second rationals ("52/1 22/1 1234/100") to "52.370094,4.895168".
	 */
	public static String formatLocation(String latitudeRef, String latitude, String longitudeRef, String longitude) {
		return degrees(latitudeRef, latitude, "S") + "," + degrees(longitudeRef, longitude, "W");
	}

	static String degrees(String ref, String rationals, String negativeRef) {
		double value = 0, unit = 1;
		for (String rational : rationals.trim().split("\\s+")) {
			String[] parts = rational.split("/");
			value += Double.parseDouble(parts[0]) / (parts.length > 1 ? Double.parseDouble(parts[1]) : 1) / unit;
			unit *= 60;
		}
		return String.format(Locale.ROOT, "%.6f", negativeRef.equals(ref) ? -value : value);
	}

	/**
	 * URL-safe Base64 of the UTF-8 bytes, usable as a file name.
	 */
	public static String base64(String value) {
		return Base64.getUrlEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
