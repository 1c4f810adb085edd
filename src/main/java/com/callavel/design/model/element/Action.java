/*
 * Model element for an action: name, flags, data model and procedure, plus label, permission and
 * public, protected and private parameter lists. getKql assembles a KSQL query from the parameters
 * and parses it. It then describes each concept in the from clause together with the relations its
 * select list yields, looking up labels and types in a parsed model.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.kql.QConcept;
import com.callavel.design.model.kql.QRelation;
import com.callavel.design.model.ksql.KSQLParser;
import com.callavel.design.model.ksql.node.AllRelationNode;
import com.callavel.design.model.ksql.node.ConceptDeclareNode;
import com.callavel.design.model.ksql.node.FromNode;
import com.callavel.design.model.ksql.node.IdentiferNode;
import com.callavel.design.model.ksql.node.JoinedNode;
import com.callavel.design.model.ksql.node.Node;
import com.callavel.design.model.ksql.node.OneRelationNode;
import com.callavel.design.model.ksql.node.QuerySentence;
import com.callavel.design.model.ksql.node.SelectColumnNode;
import com.callavel.design.model.ksql.node.SelectListNode;
import com.callavel.design.model.ksql.node.SelectSentenceNode;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 动作：&lt;action name="" global="" procedure=""&gt;，下有标签、权限和public/protected/private参数
 */
public class Action extends BaseMElement {
	private String name;
	private boolean global;
	private boolean flow;
	private boolean logEnabled;
	private String dataModel;
	private String procedure;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Permission> permissionList = new ArrayList<Permission>();
	private List<Public> publicList = new ArrayList<Public>();
	private List<Protected> protectedList = new ArrayList<Protected>();
	private List<Private> privateList = new ArrayList<Private>();

	public String getName() {
		return name;
	}

	/**
	 * Setters go through the inherited setProperty instead of assigning the field.
	 */
	public void setName(String name) {
		setProperty("name", name);
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		setProperty("global", global);
	}

	public boolean isFlow() {
		return flow;
	}

	public void setFlow(boolean flow) {
		setProperty("flow", flow);
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		setProperty("logEnabled", logEnabled);
	}

	public String getDataModel() {
		return dataModel;
	}

	public void setDataModel(String dataModel) {
		setProperty("dataModel", dataModel);
	}

	public String getProcedure() {
		return procedure;
	}

	public void setProcedure(String procedure) {
		setProperty("procedure", procedure);
	}

	public List<Label> getLabelList() {
		return labelList;
	}

	public List<Permission> getPermissionList() {
		return permissionList;
	}

	public List<Public> getPublicList() {
		return publicList;
	}

	public List<Protected> getProtectedList() {
		return protectedList;
	}

	public List<Private> getPrivateList() {
		return privateList;
	}

	/**
	 * 动作查询(KSQL)中的概念和查询出的关系
	 */
	public static class Kql {
		/**
		 * Concepts in from-clause order; the first one is the main concept.
		 */
		private List<QConcept> qConceptList = new ArrayList<QConcept>();

		public List<QConcept> getQConceptList() {
			return qConceptList;
		}
	}

	/**
	 * 分析动作的查询：由select、from、condition、orderBy、distinct参数(没有时取ksql参数)组成KSQL，
	 * from中的概念及select的列对应的关系，标签和类型取dataModel参数指定的数据模型
	 */
	public Kql getKql() {
		Kql kql = new Kql();
		String ksql = buildKsql();
		// An action without query parameters yields an empty Kql.
		if (ksql.equals(""))
			return kql;
		QuerySentence query = new KSQLParser().parse(ksql);
		// Only a select statement is analysed; anything else yields an empty Kql.
		if (query.childrenCount() == 0 || !(query.getChild(0) instanceof SelectSentenceNode))
			return kql;
		SelectSentenceNode select = (SelectSentenceNode) query.getChild(0);
		// The model is chosen in order: the dataModel parameter, then the dataModel attribute,
		// then the owner model's name.
		String modelName = getParamValue("dataModel");
		if (modelName.equals(""))
			modelName = dataModel == null || dataModel.equals("") ? getOwnerModelName() : dataModel;
		// Parsed from the configured BIZ path through ModelParser's default overload, so the
		// global cache applies when it is enabled.
		Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
		// LinkedHashMap keeps from order; a repeated alias replaces the earlier concept but keeps
		// its position.
		Map<String, QConcept> concepts = new LinkedHashMap<String, QConcept>();
		for (int i = 0; i < select.childrenCount(); i++) {
			if (select.getChild(i) instanceof FromNode)
				collectConcepts(select.getChild(i), concepts);
		}
		for (int i = 0; i < select.childrenCount(); i++) {
			if (!(select.getChild(i) instanceof SelectListNode))
				continue;
			Node list = select.getChild(i);
			for (int j = 0; j < list.childrenCount(); j++) {
				// Each select-list child is cast to SelectColumnNode, and its first child is taken
				// as the column expression.
				SelectColumnNode column = (SelectColumnNode) list.getChild(j);
				addColumn(model, concepts, column.getAlias(), column.childrenCount() > 0 ? column.getChild(0) : null);
			}
		}
		kql.qConceptList.addAll(concepts.values());
		return kql;
	}

	/**
	 * 主概念：from中的第一个概念
	 */
	public QConcept getMainQConcept() {
		// Reparses the query on every call, and returns null when there is no concept.
		List<QConcept> list = getKql().getQConceptList();
		return list.size() > 0 ? list.get(0) : null;
	}

	private static void collectConcepts(Node node, Map<String, QConcept> concepts) {
		if (node instanceof ConceptDeclareNode) {
			ConceptDeclareNode c = (ConceptDeclareNode) node;
			// Keyed by alias, with nested joins searched recursively.
			concepts.put(c.getIden(), new QConcept(c.getConcept(), c.getIden()));
		} else if (node instanceof FromNode || node instanceof JoinedNode) {
			for (int i = 0; i < node.childrenCount(); i++)
				collectConcepts(node.getChild(i), concepts);
		}
	}

	private static void addColumn(Model model, Map<String, QConcept> concepts, String alias, Node expr) {
		// Selecting a whole alias such as c adds one relation. It is named by the column alias or
		// else the concept alias, labelled with the concept's label or its name if the model lacks
		// it, with the concept name as type and the last flag true.
		if (expr instanceof IdentiferNode) {
			QConcept qc = concepts.get(((IdentiferNode) expr).getIden());
			if (qc != null) {
				Concept c = model.findConcept(qc.getName());
				qc.addQRelation(new QRelation(alias != null ? alias : qc.getAlias(), qc.getName(), c == null ? qc.getName() : c.getLocalLabelText(),
						qc.getName(), true));
			}
		} else if (expr instanceof AllRelationNode) {
			// c.* adds every has-relation of the concept with its adapter's label and data type,
			// and adds nothing when the concept is unknown.
			QConcept qc = concepts.get(((AllRelationNode) expr).getIden());
			Concept c = qc == null ? null : model.findConcept(qc.getName());
			if (c != null) {
				for (HasRelation hr : c.getHasRelationList()) {
					RelationAdapter ra = hr.getRelationAdapter();
					qc.addQRelation(new QRelation(hr.getLocalName(), hr.getLocalName(), ra.getLocalLabelText(), ra.getDataType(), false));
				}
			}
		} else if (expr instanceof OneRelationNode) {
			// c.name adds that relation under the column alias, if there is one. Its label falls
			// back to the relation name and its type to null when the model lacks the relation.
			OneRelationNode r = (OneRelationNode) expr;
			QConcept qc = concepts.get(r.getIden());
			if (qc != null) {
				Concept c = model.findConcept(qc.getName());
				HasRelation hr = c == null ? null : c.getHasRelation(r.getRelation());
				RelationAdapter ra = hr == null ? null : hr.getRelationAdapter();
				qc.addQRelation(new QRelation(alias != null ? alias : r.getRelation(), r.getRelation(), ra == null ? r.getRelation() : ra.getLocalLabelText(),
						ra == null ? null : ra.getDataType(), false));
			}
		}
	}

	private String getParamValue(String name) {
		// The first child that is not a Label and whose name property matches wins. Its value is
		// trimmed, and a missing parameter or value gives "".
		for (IMElement p : (List<IMElement>) getAllChild()) {
			if (!(p instanceof Label) && name.equals(p.getProperty("name")))
				return p.getProperty("value") == null ? "" : p.getProperty("value").toString().trim();
		}
		return "";
	}

	private String buildKsql() {
		// Example: select c.name, from Customer c and distinct true give "select distinct c.name
		// from Customer c". distinct takes effect only together with select. When none of select,
		// from, condition and orderBy is set, the ksql parameter is used whole.
		StringBuffer sb = new StringBuffer();
		String select = getParamValue("select");
		if (!select.equals(""))
			sb.append("select ").append("true".equals(getParamValue("distinct")) ? "distinct " : "").append(select).append(" ");
		String from = getParamValue("from");
		if (!from.equals(""))
			sb.append("from ").append(from).append(" ");
		String condition = getParamValue("condition");
		if (!condition.equals(""))
			sb.append("where ").append(condition).append(" ");
		String orderBy = getParamValue("orderBy");
		if (!orderBy.equals(""))
			sb.append("order by ").append(orderBy);
		if (sb.length() == 0)
			sb.append(getParamValue("ksql"));
		return sb.toString().trim();
	}
}
