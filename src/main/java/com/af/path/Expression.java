/*
 * Describes one order-by field; invoke2 ignores its query and marks descending order with a
 * trailing "_desc" that SubQuery decodes.
 */
package com.af.path;

public class Expression {

	public Delegate delegate;
	private String field;
	private boolean desc;

	public Expression(Delegate delegate, String field, boolean desc) {
		this.delegate = delegate;
		this.field = field;
		this.desc = desc;
	}

	public Object invoke2(SubQuery query) {
		return desc ? field + "_desc" : field;
	}
}
