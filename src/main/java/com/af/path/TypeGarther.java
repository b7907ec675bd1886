/*
 * Mutable holder for two public int values, start and len; no methods or checks.
 */
package com.af.path;

public class TypeGarther {
	public int start;
	public int len;
}
