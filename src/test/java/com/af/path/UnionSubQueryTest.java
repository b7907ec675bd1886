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
			assertEquals("[{type=shop, id=1, name=Corner, products=[{type=book, id=3, title=Emma},"
				+ " {type=book, id=1, title=Dune}, {type=cd, id=2, artist=Beatles, tracks=17}]},"
				+ " {type=shop, id=2, name=Empty, products=[]}]",
				Example.shop().query(connection).toString());
		}
	}
}
