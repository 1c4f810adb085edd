/*
 * Models a query and renders it as text, clause by clause: select, from, where, group by with
 * having, order by and limit. Callers fill the parts through setters and add methods, then call
 * getString or toString. Before rendering, the select and from steps rebuild two maps between
 * concept names and aliases. The select step uses them to drop redundant column aliases, and
 * getConceptNamebyAlias reads what they last held. A non-null error string overrides all normal
 * output.
 */
package com.callavel.studio.ui.commonpanel.kql.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSQL {
	private List<SelectColumn> selectColumns = new ArrayList<SelectColumn>();
	private FromConcept fromConcept;
	private List<FromJoin> fromJoins = new ArrayList<FromJoin>();
	private String where;
	private List<Order> orders = new ArrayList<Order>();
	private List<Group> groups = new ArrayList<Group>();
	private String having;
	private boolean distinct;
	/**
	 * Read as two numbers, offset then count; for example {0, 10} renders as " limit 0,10".
	 */
	private int[] limit;

	/**
	 * When set, getString returns this text unchanged, the select part is taken from it, and the
	 * from, group and order parts become empty.
	 */
	private String errString;

	/**
	 * Filled only by getConceptAliasMap, which clears both maps each time it runs, so they reflect
	 * the from part as of the last rendering call.
	 */
	private Map<String, String> conceptAliases = new HashMap<String, String>();
	private Map<String, String> conceptNames = new HashMap<String, String>();
	
	public String getHaving() {
		return having;
	}

	public void setHaving(String having) {
		this.having = having;
	}

	public List<SelectColumn> getSelectColumnList() {
		return this.selectColumns;
	}

	public List<FromJoin> getFromJoinList() {
		return this.fromJoins;
	}

	public FromConcept getFromConcept() {
		return this.fromConcept;
	}

	public void addSelectColumn(SelectColumn sc) {
		this.selectColumns.add(sc);
	}

	public void addFromJoin(FromJoin fj) {
		this.fromJoins.add(fj);
	}

	/**
	 * Resets the select, from, order and group parts only; where, having, distinct, limit and the
	 * error text keep their values.
	 */
	public void clear() {
		this.selectColumns.clear();
		this.fromJoins.clear();
		this.fromConcept = null;

		this.orders.clear();
		this.groups.clear();
	}
	
	@Override
	public String toString() {
		return this.getString(false);
	}

	/**
	 * With multiLine set, each clause after select starts on a new line indented by three spaces;
	 * limit always stays on the last line.
	 */
	public String getString(boolean multiLine) {
		if (this.errString != null) {
			return this.errString;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("select ");
		if (this.distinct) {
			sb.append("distinct ");
		}
		sb.append(this.getSelectString());

		sb.append(multiLine ? "\n   " : "");
		sb.append(" from ");
		sb.append(this.getFromString(multiLine));

		// A null or blank where text omits the clause entirely.
		if (this.where != null && !this.where.trim().equals("")) {
			sb.append(multiLine ? "\n   " : "");
			sb.append(" where ");
			sb.append(this.getWhereString(multiLine));
		}
		// Having is printed only inside a group by, so a having text with no groups never appears.
		if (groups.size() > 0) {
			sb.append(multiLine ? "\n   " : "");
			sb.append(" group by ");
			sb.append(this.getGroupString(multiLine));
			if(this.having != null && !this.having.equals("")){
				sb.append(multiLine ? "\n   " : "");
				sb.append(" having ");
				sb.append(this.getHaving());
			}
		}
		if (orders.size() > 0) {
			sb.append(multiLine ? "\n   " : "");
			sb.append(" order by ");
			sb.append(this.getOrderString(multiLine));
		}
		if(this.limit != null){
			sb.append(" limit ");
			sb.append(this.limit[0]);
			sb.append(",");
			sb.append(this.limit[1]);
		}
		return sb.toString();
	}

	/**
	 * An error text such as "select a, b" yields " a, b", the part after the six-letter keyword;
	 * an error text without that keyword is ignored here.
	 */
	public String getSelectString() {
		if(this.errString != null){
			String errString = this.errString.trim();
			if(errString.startsWith("select") || errString.startsWith("SELECT")){
				return errString.substring(6);
			}
		}
		
		// Rebuilds the maps so the alias check below sees the current from part.
		this.getConceptAliasMap();
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < selectColumns.size(); i++) {
			SelectColumn sc = selectColumns.get(i);
			if (i > 0) {
				sb.append(",");
			}
			String name = sc.getName();
			sb.append(name);
			String alias = sc.getAlias();
			String defaultAlias = this.getConceptAlias(name);
			// Example: with from "Person p", a column named "Person" with alias "p" prints bare,
			// "p.age" with alias "age2" prints "p.age as age2", and "p.*" never gets an alias.
			if (alias != null && !alias.equals(defaultAlias) && !alias.equals(name) && !name.endsWith(".*")) {
				sb.append(" as ").append(alias);
			}			
		}
		return sb.toString().trim();
	}
	
	/**
	 * Falls back to the name itself when no concept has that name, so a column alias equal to its
	 * own name is also dropped.
	 */
	private String getConceptAlias(String name){
		String value = this.conceptAliases.get(name);
		if(value == null){
			return name;
		}else{
			return value;
		}
	}

	/**
	 * Returns the alias unchanged when it is not known from the last rebuild of the maps.
	 */
	public String getConceptNamebyAlias(String alias){
		String name = this.conceptNames.get(alias);
		if(name == null){
			return alias;
		}else{
			return name;
		}
	}

	public void setFromConcept(FromConcept fromConcept) {
		this.fromConcept = fromConcept;
	}

	/**
	 * A single from concept takes priority over any joins. With joins, the first left concept
	 * opens the chain, so two joins give roughly "A a join B b on x join C c on y".
	 */
	public String getFromString(boolean multiLine) {
		if (this.errString != null) {
			return "";
		}

		this.getConceptAliasMap();
		
		StringBuffer sb = new StringBuffer();
		if (this.fromConcept != null) {
			sb.append(fromConcept.getName()).append(" ").append(fromConcept.getAlias());
		} else {
			for (int i = 0; i < this.fromJoins.size(); i++) {
				FromJoin fj = this.fromJoins.get(i);
				FromConcept leftConcept = fj.getLeftConcept();
				FromConcept rightConcept = fj.getRightConcept();
				
				if(i == 0){
					sb.append(leftConcept.getName()).append(" ");
					sb.append(leftConcept.getAlias()).append(" ");
				}
				if(multiLine){
					sb.append("\n    ");
				}
				
				if(fj.isOptional()){
					sb.append(" optional ");
				}
				sb.append(" join ");
				sb.append(rightConcept.getName()).append(" ");
				sb.append(rightConcept.getAlias()).append(" ");
				sb.append("on ");
				sb.append(fj.getOn());
			}
		}
		return sb.toString().trim();
	}
	
	/**
	 * Returns the live internal map, which the next rendering call clears and refills; when a
	 * concept name repeats across joins, the later alias wins.
	 */
	public Map<String, String> getConceptAliasMap(){
		this.conceptAliases.clear();
		this.conceptNames.clear();
		if (this.fromConcept != null) {
			this.conceptAliases.put(fromConcept.getName(), fromConcept.getAlias());
			this.conceptNames.put(fromConcept.getAlias(), fromConcept.getName());
		} else {
			for (int i = 0; i < this.fromJoins.size(); i++) {
				FromJoin fj = this.fromJoins.get(i);
				FromConcept leftConcept = fj.getLeftConcept();
				FromConcept rightConcept = fj.getRightConcept();

				this.conceptAliases.put(leftConcept.getName(), leftConcept.getAlias());
				this.conceptAliases.put(rightConcept.getName(), rightConcept.getAlias());

				this.conceptNames.put(leftConcept.getAlias(), leftConcept.getName());
				this.conceptNames.put(rightConcept.getAlias(), rightConcept.getName());
			}
		}
		return conceptAliases;
	}

	/**
	 * Returns the stored text as given; multiLine has no effect.
	 */
	public String getWhereString(boolean multiLine) {
		return this.where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public List<Order> getOrderList() {
		return this.orders;
	}

	public void addOrder(Order order) {
		this.orders.add(order);
	}

	public List<Group> getGroupList() {
		return this.groups;
	}

	public void addGroup(Group group) {
		this.groups.add(group);
	}

	public String getOrderString(boolean multiLine) {
		if (this.errString != null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.orders.size(); i++) {
			Order order = this.orders.get(i);
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(order.getName());
			// Lower-cases the type, so "DESC" prints as "desc"; a null type fails here.
			sb.append(" ").append(order.getType().toLowerCase());
		}
		return sb.toString();
	}

	public String getGroupString(boolean multiLine) {
		if (this.errString != null) {
			return "";
		}
		
		this.getConceptAliasMap();
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.groups.size(); i++) {
			Group group = this.groups.get(i);
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(group.getName());
		}
		return sb.toString();
	}

	public String getErrString() {
		return errString;
	}

	public void setErrString(String errString) {
		this.errString = errString;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public int[] getLimit() {
		return limit;
	}

	public void setLimit(int[] limit) {
		this.limit = limit;
	}
}
