/*
 * Turns a tree of table queries into SQL that left-joins each child's select onto its parent, runs
 * it, and rebuilds the rows as nested maps. query splits the tree into chains and numbers each
 * chain's columns per type with computeFieldCol. It must do this before getSql, toOrderBy and the
 * row reader run, because they take column indexes from the per-type TypeGarther records.
 * split(map, …) merges repeated parent rows by key, and combine merges the chains' results by key.
 */
package com.af.path;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

@SuppressWarnings("unchecked")
public class SubQuery {

	public String entity;
	public int ID;
	public String tableName;
	public String key = "id";
	public String foreignKey;
	public Map<String, Type> fields = new LinkedHashMap<String, Type>();
	public List<Expression> orders = new ArrayList<Expression>();
	protected Delegate delegate;
	protected SubQuery parent;
	protected List<SubQuery> children = new ArrayList<SubQuery>();
	/**
	 * Per-type column positions of this query, filled by computeFieldCol; Clone does not copy
	 * them, so each split chain numbers its own columns.
	 */
	private Map<Type, TypeGarther> garthers = new HashMap<Type, TypeGarther>();

	public SubQuery(Delegate delegate) {
		this.delegate = delegate;
	}

	public void Add(SubQuery query) {
		query.parent = this;
		children.add(query);
	}

	protected SubQuery Clone() {
		SubQuery result = new SubQuery(delegate);
		result.copyFrom(this);
		return result;
	}

	/**
	 * Copies only the settings: fields and orders become the same map and list objects as the
	 * source's, while children, parent and column positions start empty.
	 */
	protected void copyFrom(SubQuery query) {
		entity = query.entity;
		ID = query.ID;
		tableName = query.tableName;
		key = query.key;
		foreignKey = query.foreignKey;
		fields = query.fields;
		orders = query.orders;
	}

	protected String getKey() {
		return key;
	}

	protected String getForeignKey() {
		return foreignKey;
	}

	protected TypeGarther getFieldByType(Type type) {
		if (!garthers.containsKey(type)) garthers.put(type, new TypeGarther());
		return garthers.get(type);
	}

	/**
	 * Numbers the columns of one type depth first: own fields, then each child's block right
	 * after. For shop(name) over products over book(title), both strings, shop gets start 0 and
	 * len 2 and book gets start 1 and len 1.
	 */
	protected int computeFieldCol(Type type, int start) {
		int len = 0;
		for (Type field : fields.values()) {
			if (field.equals(type)) len++;
		}
		for (SubQuery child : children) {
			len += child.computeFieldCol(type, start + len);
		}
		TypeGarther garther = getFieldByType(type);
		garther.start = start;
		garther.len = len;
		return len;
	}

	/**
	 * Own fields are selected as "column alias" inside this query's SQL; descendants' columns were
	 * already aliased inside their joined subqueries, so they are listed by alias only.
	 */
	protected String toTypeSelect(Type type, boolean isSelf) {
		StringBuilder result = new StringBuilder();
		int i = getFieldByType(type).start;
		for (Map.Entry<String, Type> field : fields.entrySet()) {
			if (field.getValue().equals(type)) {
				String alias = ClassHelper.getTypeString(type) + i++;
				StringHelper.join(result, isSelf ? field.getKey() + " " + alias : alias);
			}
		}
		for (SubQuery child : children) {
			StringHelper.join(result, child.toTypeSelect(type, false));
		}
		return result.toString();
	}

	protected String toSelfSelect(String put) {
		StringBuilder result = new StringBuilder();
		for (SubQuery child : children) {
			StringHelper.join(result, child.toSubSelfSelect(put, this));
		}
		return result.toString();
	}

	/**
	 * Lists this query's key alias, prefixed with put when given, followed by every descendant's
	 * key alias, so each level's key reaches the outer select.
	 */
	protected String toSubSelfSelect(String put, SubQuery parent) {
		String id = getFieldName(getKey());
		StringBuilder result = new StringBuilder(put == null ? id : put + " " + id);
		return StringHelper.join(result, toSelfSelect(put)).toString();
	}

	protected String getSql() {
		StringBuilder select = new StringBuilder();
		if (parent != null && parent.toUnionSubQuery() != null) {
			select.append(parent.toUnionSubQuery().toSelect(this));
		}
		else {
			StringHelper.join(select, getKey() + " " + getFieldName(getKey()));
			if (getForeignKey() != null) {
				// The parent's join condition matches its key against this c_ alias.
				StringHelper.join(select, getForeignKey() + " c_" + getFieldName(getForeignKey()));
			}
			for (Type type : ClassHelper.getTypes()) {
				StringHelper.join(select, toTypeSelect(type, true));
			}
			StringHelper.join(select, toSelfSelect(null));
		}
		String result = "select " + select + " from " + tableName;
		// Each child is a left-joined subquery named entity plus ID, so parents without children
		// still give a row.
		for (SubQuery child : children) {
			result += " left join (" + child.getSql() + ") " + child.entity + child.ID + " on "
				+ getKey() + "=c_" + child.getFieldName(child.getForeignKey());
		}
		return result;
	}

	protected String toOrderBy() {
		StringBuilder result = new StringBuilder();
		for (Expression exp : orders) {
			// The query is on the stack only while the expression is evaluated, keeping the stack
			// balanced.
			exp.delegate.queries.push(this);
			String order = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			boolean desc = order.endsWith("_desc");
			// Five characters strip "_desc"; for example, "name_desc" on products with ID 1 gives
			// "products1_name desc".
			StringHelper.join(result, desc ? getFieldName(order.substring(0, order.length() - 5)) + " desc"
				: getFieldName(order));
		}
		for (SubQuery child : children) {
			StringHelper.join(result, child.toOrderBy());
		}
		return result.toString();
	}

	/**
	 * A leaf returns one copy of itself; a node returns one copy of itself over each chain its
	 * children return, giving one chain per leaf path.
	 */
	public List<SubQuery> split() {
		List<SubQuery> result = new ArrayList<SubQuery>();
		for (SubQuery child : children) {
			for (SubQuery query : child.split()) {
				SubQuery c = Clone();
				c.Add(query);
				result.add(c);
			}
		}
		if (children.isEmpty()) result.add(Clone());
		return result;
	}

	/**
	 * Reuses the entity in result whose key equals this row's id, since a parent repeats on each
	 * of its children's rows. A new entity gets type, key and fields, read by type alias index
	 * from start. Each child then fills a list under its entity name, so a shop whose row has a
	 * null product key keeps an empty list.
	 */
	protected void split(Map<String, Object> map,
			List<Map<String, Object>> result, SubQuery parent) {
		Object id = map.get(getFieldName(getKey()));
		// A left join that found nothing gives a null key.
		if (id == null) return;
		Map<String, Object> entity = null;
		for (Map<String, Object> old : result) {
			if (id.equals(old.get(getKey()))) entity = old;
		}
		if (entity == null) {
			entity = new LinkedHashMap<String, Object>();
			entity.put("type", tableName);
			entity.put(getKey(), id);
			for (Type type : ClassHelper.getTypes()) {
				int i = getFieldByType(type).start;
				for (Map.Entry<String, Type> field : fields.entrySet()) {
					if (field.getValue().equals(type)) {
						entity.put(field.getKey(), map.get(ClassHelper.getTypeString(type) + i++));
					}
				}
			}
			result.add(entity);
		}
		for (SubQuery child : children) {
			if (!entity.containsKey(child.entity)) {
				entity.put(child.entity, new ArrayList<Map<String, Object>>());
			}
			child.split(map, (List<Map<String, Object>>) entity.get(child.entity), this);
		}
	}

	/**
	 * Merges one chain's entities into result by key: unknown ones are appended, and known ones
	 * get each child's list merged recursively.
	 */
	protected void combine(List<Map<String, Object>> result,
			List<Map<String, Object>> list) {
		for (Map<String, Object> map : list) {
			Map<String, Object> old = null;
			for (Map<String, Object> one : result) {
				if (map.get(getKey()).equals(one.get(getKey()))) old = one;
			}
			if (old == null) {
				result.add(map);
				continue;
			}
			for (SubQuery child : children) {
				// Each part of a split query read the lists of one child only.
				if (!old.containsKey(child.entity)) {
					old.put(child.entity, new ArrayList<Map<String, Object>>());
				}
				if (map.containsKey(child.entity)) {
					child.combine((List<Map<String, Object>>) old.get(child.entity),
						(List<Map<String, Object>>) map.get(child.entity));
				}
			}
		}
	}

	/**
	 * Aliases are entity, ID, "_" and field, such as "products1_name"; query lowercases result
	 * labels to match them.
	 */
	protected String getFieldName(String field) {
		return entity + ID + "_" + field;
	}

	public UnionSubQuery toUnionSubQuery() {
		return null;
	}

	protected String toSelfString() {
		return entity + "," + tableName;
	}

	@Override
	public String toString() {
		return toSelfString();
	}

	/**
	 * Returns the first chain's entities with every later chain's merged in by combine.
	 */
	public List<Map<String, Object>> query(Connection connection) throws SQLException {
		List<Map<String, Object>> result = null;
		for (SubQuery query : split()) {
			for (Type type : ClassHelper.getTypes()) {
				query.computeFieldCol(type, 0);
			}
			String sql = query.getSql();
			String order = query.toOrderBy();
			if (!order.isEmpty()) sql += " order by " + order;
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			try (Statement statement = connection.createStatement();
					ResultSet rows = statement.executeQuery(sql)) {
				ResultSetMetaData meta = rows.getMetaData();
				while (rows.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toLowerCase(), rows.getObject(i));
					}
					query.split(row, list, null);
				}
			}
			if (result == null) result = list;
			else combine(result, list);
		}
		return result;
	}
}
