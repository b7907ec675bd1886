/*
 * Supplies the fixed list of Hibernate column types that query fields are grouped by, and each
 * type's name, which prefixes column aliases.
 */
package com.af.path;

import java.util.Arrays;
import java.util.List;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class ClassHelper {

	public static List<Type> getTypes() {
		return Arrays.<Type>asList(StandardBasicTypes.STRING, StandardBasicTypes.INTEGER,
			StandardBasicTypes.LONG, StandardBasicTypes.DOUBLE);
	}

	public static String getTypeString(Type type) {
		return type.getName();
	}
}
