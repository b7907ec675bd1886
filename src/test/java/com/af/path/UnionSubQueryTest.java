/*
 * Checks query results on the example database, including merging the split parts of a union whose
 * branches have children.
 */
package com.af.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.hibernate.type.StandardBasicTypes;
import org.junit.Test;

public class UnionSubQueryTest {

	@Test
	public void readsTheExample() throws Exception {
		try (Connection connection = Example.connect()) {
			// Books come first in descending name order, then combine appends the cd part's entry;
			// shop 2 has no products and keeps an empty list.
			assertEquals("[{type=shop, id=1, name=Corner, products=[{type=book, id=3, title=Emma},"
				+ " {type=book, id=1, title=Dune}, {type=cd, id=2, artist=Beatles, tracks=17}]},"
				+ " {type=shop, id=2, name=Empty, products=[]}]",
				Example.shop().query(connection).toString());
		}
	}

	@Test
	public void combinesTheSplitPartsOfEveryBranch() throws Exception {
		Delegate delegate = new Delegate();
		UnionSubQuery products = Example.products(delegate);
		int ID = 2;
		// Each branch gets notes and ratings children with distinct IDs 2 to 5, so their column
		// aliases differ.
		for (SubQuery branch : products.children) {
			branch.Add(Example.build(new SubQuery(delegate), "notes", ID++, "note", "product_id",
				"text", StandardBasicTypes.STRING));
			branch.Add(Example.build(new SubQuery(delegate), "ratings", ID++, "rating", "product_id",
				"stars", StandardBasicTypes.INTEGER));
		}
		assertEquals(2, products.split().size());
		String cd = "{type=cd, id=2, artist=Beatles, tracks=17, notes=[{type=note,"
			+ " id=2, text=remastered}], ratings=[{type=rating, id=2, stars=4}]}";
		try (Connection connection = Example.connect()) {
			String result = products.query(connection).toString();
			assertTrue(result, result.contains(cd));
			// Add sets products.parent, so the same tree is then queried from a new shop root.
			Example.build(new SubQuery(delegate), "shop", 0, "shop", null).Add(products);
			result = products.parent.query(connection).toString();
			assertTrue(result, result.contains(cd));
		}
	}
}
