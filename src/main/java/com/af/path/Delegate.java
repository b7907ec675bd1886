/*
 * Holds a stack of queries that order expressions are evaluated against.
 */
package com.af.path;

import java.util.Stack;

public class Delegate {
	public Stack<SubQuery> queries = new Stack<SubQuery>();
}
