/*
 * Builds comma-separated lists, skipping null or empty values so no empty items appear.
 */
package com.af.path;

public class StringHelper {

	public static StringBuilder join(StringBuilder result, String value) {
		if (value == null || value.isEmpty()) return result;
		if (result.length() > 0) result.append(",");
		return result.append(value);
	}
}
