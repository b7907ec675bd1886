/*
 * Builds SQL for a polymorphic sub-query whose children each read one table, merging them with
 * "union all" and joining the result back to this query's table so order columns can be selected.
 * computeFieldCol must run first for every type: it records in maxLen the widest child column
 * count, which toSelect uses to pad shorter branches with typed nulls so every branch has the same
 * columns. Each branch tags its rows with a literal table name, and split(map, ...) and combine
 * use that tag to hand rows back to the matching child. split() regroups the children's split
 * results by position into cloned unions.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

public class UnionSubQuery extends SubQuery {

	/**
	 * Widest column count per type among the children, filled by computeFieldCol and read when
	 * padding branches or listing typed columns.
	 */
	private Map<Type, Integer> maxLen = new HashMap<Type, Integer>();


	public UnionSubQuery(Delegate delegate) {
		super(delegate);
	}

	@Override
	protected UnionSubQuery Clone() {
		UnionSubQuery result = new UnionSubQuery(delegate);
		result.copyFrom(this);
		return result;
	}

	@Override
	protected String toSubSelfSelect(String put, SubQuery parent) {
		// Selects the discriminator and key under the entity-prefixed aliases the union branches
		// produce, then the order columns, then each child's own self columns.
		String type = entity + ID + "_type";
		String id = entity + ID + "_" + getKey();
		StringBuilder result = new StringBuilder(type + "," + id);
		String append = toOrderSubSelect();
		StringHelper.join(result, append);
		for (SubQuery sub : children) {
			StringHelper.join(result, sub.toSelfSelect(put));
		}
		return result.toString();
	}

	private String toSelect(SubQuery query, Type type) {
		StringBuilder result = new StringBuilder();
		TypeGarther garther = query.getFieldByType(type);
		String append = query.toTypeSelect(type, true);
		StringHelper.join(result, append);
		int len = garther.len;
		// Pads from this child's count up to the widest count; e.g. a child with 2 columns of a
		// type where the max is 4 gets two nulls numbered start+2 and start+3.
		for (int i = len; i < maxLen.get(type); i++) {
			append =  "null " + ClassHelper.getTypeString(type) + (i + garther.start);
			StringHelper.join(result, append);
		}
		return result.toString();
	}

	@Override
	protected void split(Map<String, Object> map,
			List<Map<String, Object>> result, SubQuery parent) {
		String type = entity + ID + "_type";
		String typeName = (String) map.get(type);
		// A row without a discriminator matches no branch, so it is skipped.
		if (typeName == null) return;
		
		for (SubQuery sub : children) {
			if (sub.tableName.equals(typeName)) {
				sub.split(map, result, parent);
			}
		}
	}

	@Override
	protected String toTypeSelect(Type type, boolean isSelf) {
		StringBuilder result = new StringBuilder();
		// Self selection yields nothing here; otherwise max names are listed from the shared start
		// offset, matching the padded branch columns.
		if (isSelf) return "";
		TypeGarther garther = getFieldByType(type);
		int max = maxLen.get(type);
		for (int i = 0; i < max; i++) {
			String append = ClassHelper.getTypeString(type) + (i + garther.start);
			StringHelper.join(result, append);
		}
		return result.toString();
	}

	protected String toSelect(SubQuery query) {
		StringBuilder result = new StringBuilder();
		// The quoted table name becomes the discriminator value that split and combine route on.
		String append = "'" + query.tableName + "' " + entity + ID + "_type";
		StringHelper.join(result, append);
		String key = getKey();
		append = key + " " + entity + ID + "_" + key;
		StringHelper.join(result, append);

		String foreignkey = getForeignKey();
		append = foreignkey +" c_" + entity + ID + "_" + foreignkey;
		StringHelper.join(result, append);
		for (Type type : ClassHelper.getTypes()) {
			append = toSelect(query, type);
			StringHelper.join(result, append);
		}

		//for union
		for (SubQuery sub : children) {
			// Only the branch's own child emits real self columns; the others emit "null"
			// placeholders, keeping all branches the same shape.
			if (sub.equals(query)) {
				append = sub.toSelfSelect(null);
				StringHelper.join(result, append);
			}
			else {
				append = sub.toSelfSelect("null");
				StringHelper.join(result, append);
			}
		}
		return result.toString();
	}

	@Override
	public List<SubQuery> split() {
		List<SubQuery> result = new ArrayList<SubQuery>();
		for (SubQuery sub : children) {
			List<SubQuery> queries = sub.split();
			// The i-th query of each child joins the i-th cloned union, so the result has as many
			// unions as the longest child list.
			int i = 0;
			for (SubQuery query : queries) {
				if (result.size() > i) {
					result.get(i).Add(query);
				}
				else {
					UnionSubQuery newUnion = Clone();
					newUnion.Add(query);
					result.add(newUnion);
				}
				i++;
			}
		}
		return result;
	}

	@Override
	protected int computeFieldCol(Type type, int start) {
		int max = 0;
		for (SubQuery sub : children) {
			int len = sub.computeFieldCol(type, start);
			if (len > max) {
				max = len;
			}
		}
		// All children begin at the same start offset, so the union reserves the maximum width,
		// not the sum.
		maxLen.put(type, max);
		TypeGarther garther = getFieldByType(type);
		garther.start = start;
		garther.len = max;
		return max;
	}

	private String toOrderSubSelect() {
		StringBuilder result = new StringBuilder();
		for (Expression exp : orders) {
			exp.delegate.queries.push(this);
			String order = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			// A "_desc" suffix of 5 characters is stripped only to form the alias; e.g.
			// "name_desc" becomes entity+ID+"_name".
			if (order.endsWith("_desc")) {
				String name = order.substring(0, order.length() - 5);
				StringHelper.join(result, entity + ID + "_" + name);
			}
			else {
				StringHelper.join(result, entity + ID + "_" + order);
			}
		}
		return result.toString();
	}
	
	private String toOrderSelect() {
		StringBuilder result = new StringBuilder();
		for (Expression exp : orders) {
			exp.delegate.queries.push(this);
			String order = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			if (order.endsWith("_desc")) {
				String name = order.substring(0, order.length() - 5);
				StringHelper.join(result, "p." + name + " " + entity + ID + "_" + name);
			}
			else {
				StringHelper.join(result, "p." + order + " " + entity + ID + "_" + order);
			}
		}
		return result.toString();
	}

	@Override
	protected String getSql() {
		String result = "";
		for (SubQuery sub : children) {
			String subSql = sub.getSql();
			// Children's SQL is joined with "union all", which keeps duplicate rows.
			if (!result.equals("")) {
				result += " union all ";
			}
			result += subSql;
		}

		String key = getKey();
		StringBuilder sb = new StringBuilder("u.*");
		String select = StringHelper.join(sb, toOrderSelect()).toString();
		// Joins the union back to the parent table on the key so p's order columns sit beside u.*.
		result = "select " + select + " from " + tableName + " p join (" + result
			+ ") u on p." + key + "=u." + entity + ID + "_" + key;
		return result;
	}

	@Override
	protected void combine(List<Map<String, Object>> result,
			List<Map<String, Object>> list) {
		
		for (SubQuery sub : children) {
			List<Map<String, Object>> subList = getDataByType(list, sub.tableName);
			List<Map<String, Object>> subResult = getDataByType(result, sub.tableName);
			// Rows of a type already in result are merged by that child; if none exist, the new
			// rows are appended as they are.
			if (subResult.size() > 0) {
				sub.combine(subResult, subList);
			}
			else {
				result.addAll(subList);
			}
		}
		
	}

	private List<Map<String, Object>> getDataByType(List<Map<String, Object>> list, 
			String type) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (list == null) return result;
		for (Map<String, Object> map : list) {
			// Keeps the rows whose "type" entry equals the given table name.
			if (map.get("type").equals(type)) {
				result.add(map);
			}
		}
		return result;
	}

	@Override
	protected String getFieldName(String field) {
		return entity + ID + "_" + field;
	}

	@Override
	public UnionSubQuery toUnionSubQuery() {
		return this;
	}

	@Override
	protected String toSelfString() {
		return "union: " + entity + "," + tableName;
	}
}
