/*
 * Builds a sample tree, a shop over a products union with book and cd branches ordered by name
 * descending, and prints its query result against an in-memory database.
 */
package com.af.path;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class Example {

	public static Connection connect() throws SQLException {
		// Opens an in-memory H2 database initialised from the shop.sql classpath script.
		return DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:shop.sql'");
	}

	// fields: name, type, name, type, ...
	static <T extends SubQuery> T build(T query, String entity, int ID, String tableName,
			String foreignKey, Object... fields) {
		query.entity = entity;
		query.ID = ID;
		query.tableName = tableName;
		query.foreignKey = foreignKey;
		// Fields come as name/type pairs and are inserted in order, so column numbering follows
		// argument order.
		for (int i = 0; i < fields.length; i += 2) {
			query.fields.put((String) fields[i], (Type) fields[i + 1]);
		}
		return query;
	}

	static UnionSubQuery products(Delegate delegate) {
		UnionSubQuery products = build(new UnionSubQuery(delegate), "products", 1, "product", "shop_id");
		products.orders.add(new Expression(delegate, "name", true));
		// Both branches share entity "products" and ID 1, so their aliases match the union
		// parent's.
		products.Add(build(new SubQuery(delegate), "products", 1, "book", null,
			"title", StandardBasicTypes.STRING));
		products.Add(build(new SubQuery(delegate), "products", 1, "cd", null,
			"artist", StandardBasicTypes.STRING, "tracks", StandardBasicTypes.INTEGER));
		return products;
	}

	static SubQuery shop() {
		Delegate delegate = new Delegate();
		SubQuery shop = build(new SubQuery(delegate), "shop", 0, "shop", null,
			"name", StandardBasicTypes.STRING);
		shop.Add(products(delegate));
		return shop;
	}

	public static void main(String[] args) throws SQLException {
		try (Connection connection = connect()) {
			System.out.println(shop().query(connection));
		}
	}
}
