/*
 * Represents a model as the union of the files in one directory plus the models it includes and
 * uses, and answers element lists, lookups, configs and validation across all of them.
 * getAllModels fixes the order with a depth-first walk from this model, through includes and then
 * uses, that skips repeats. If A includes B, B uses C and A uses D, the order is A, B, C, D. List
 * getters concatenate each document's children in that order, and finders return the first match.
 * Package-private adders fill in documents, links and file stamps, and validate reports problems
 * to ModelProblemManager.
 */
package com.callavel.design.model;

import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Arc;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.DataSource;
import com.callavel.design.model.element.Ext;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.Fn;
import com.callavel.design.model.element.HasAction;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Key;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Procedure;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.Relation;
import com.callavel.design.model.element.Store;
import com.callavel.design.model.element.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个模型：一个目录下的所有模型文件，以及它包含(include)和引用(use)的模型。
 * 它是这些文件合起来的文档：取元素列表和查找元素时，先查本模型的文件，再查包含的模型，最后查引用的模型。
 */
public class Model extends MDocument {
	private String name;
	private String basePath;
	/**
	 * Keyed by file name; the LinkedHashMap keeps insertion order, and replacing an existing key
	 * keeps that key's position.
	 */
	private Map<String, MDocument> mDocMap = new LinkedHashMap<String, MDocument>();
	private List<Model> includeModels = new ArrayList<Model>();
	private List<Model> useModels = new ArrayList<Model>();
	/**
	 * 解析文件时发现的问题，检查时报告
	 */
	private List<ModelProblem> parseProblems = new ArrayList<ModelProblem>();
	/**
	 * 解析时各文件、目录的修改时间
	 */
	private Map<String, Long> stamps = new HashMap<String, Long>();

	/**
	 * This constructor leaves name and basePath null, so getConfig skips its directory search and
	 * getOwnerModelName returns null.
	 */
	public Model() {
		super(false);
	}

	Model(String basePath, String name) {
		super(false);
		this.basePath = basePath;
		this.name = name;
	}

	public String getOwnerModelName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public Map<String, MDocument> getMDocMap() {
		return mDocMap;
	}

	/**
	 * 加入(或替换)一个文件，编辑器用它放入正在编辑的文档
	 */
	public void addMDocument(String fileName, MDocument doc) {
		mDocMap.put(fileName, doc);
	}

	void addInclude(Model model) {
		includeModels.add(model);
	}

	void addUse(Model model) {
		useModels.add(model);
	}

	void addParseProblem(ModelProblem problem) {
		parseProblems.add(problem);
	}

	/**
	 * 记下解析时文件(或目录)的修改时间
	 */
	void addStamp(File file) {
		// Keyed by path, so a later stamp for the same file replaces the earlier one.
		stamps.put(file.getPath(), Long.valueOf(file.lastModified()));
	}

	/**
	 * 本模型及包含、引用的模型的文件在解析后都没有改过
	 */
	boolean isUpToDate() {
		for (Model m : getAllModels()) {
			for (Map.Entry<String, Long> e : m.stamps.entrySet()) {
				// Any changed time in any reachable model marks the whole model stale; a deleted
				// file reports 0 and so differs from a nonzero stamp.
				if (new File(e.getKey()).lastModified() != e.getValue().longValue())
					return false;
			}
		}
		return true;
	}

	/**
	 * 本模型及其包含、引用的全部模型(不重复)
	 */
	List<Model> getAllModels() {
		List<Model> result = new ArrayList<Model>();
		collectModels(this, result, new HashSet<Model>());
		return result;
	}

	private static void collectModels(Model model, List<Model> result, Set<Model> visited) {
		// The visited set stops include and use cycles and keeps a model that is reachable twice
		// to a single entry.
		if (!visited.add(model))
			return;
		result.add(model);
		for (Model m : model.includeModels)
			collectModels(m, result, visited);
		for (Model m : model.useModels)
			collectModels(m, result, visited);
	}

	/**
	 * 全部模型中属性名为propName的顶层元素
	 */
	private List collect(String propName) {
		// Builds a fresh list on each call, so callers may add to it without touching the
		// documents.
		List result = new ArrayList();
		for (Model m : getAllModels()) {
			for (MDocument doc : m.mDocMap.values())
				result.addAll(doc.getChildList(propName));
		}
		return result;
	}

	private IMElement find(String propName, String prop, String value, boolean ignoreCase) {
		if (value == null)
			return null;
		for (Object o : collect(propName)) {
			Object v = ((IMElement) o).getProperty(prop);
			// Compares against the property's toString; with ignoreCase set, findRelation("order",
			// true) matches a relation named Order.
			if (v != null && (ignoreCase ? value.equalsIgnoreCase(v.toString()) : value.equals(v.toString())))
				return (IMElement) o;
		}
		return null;
	}

	/**
	 * 在全部模型文件的顶层元素中查找
	 */
	public IMElement findChildByProperty(String[] propNames, String[] values) {
		for (Model m : getAllModels()) {
			for (MDocument doc : m.mDocMap.values()) {
				// Each document's own search runs in getAllModels order, and the first hit wins.
				IMElement found = doc.findChildByProperty(propNames, values);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public List<Concept> getConceptList() {
		return collect("concept");
	}

	public List<Store> getStoreList() {
		return collect("store");
	}

	public List<Relation> getRelationList() {
		return collect("relation");
	}

	public List<Mapping> getMappingList() {
		return collect("mapping");
	}

	public List<Ext> getExtList() {
		return collect("ext");
	}

	public List<Action> getActionList() {
		return collect("action");
	}

	public List<Procedure> getProcedureList() {
		return collect("procedure");
	}

	public List<Fn> getFnList() {
		return collect("fn");
	}

	public List<Process> getProcessList() {
		return collect("process");
	}

	public Concept findConcept(String name) {
		return (Concept) find("concept", "name", name, false);
	}

	public Relation findRelation(String name) {
		return findRelation(name, false);
	}

	public Relation findRelation(String name, boolean ignoreCase) {
		return (Relation) find("relation", "name", name, ignoreCase);
	}

	public Action findAction(String name) {
		return (Action) find("action", "name", name, false);
	}

	public Procedure findProcedure(String name) {
		return (Procedure) find("procedure", "name", name, false);
	}

	public Process findProcess(String name) {
		if (name == null)
			return null;
		for (Process p : getProcessList()) {
			// Matches on getName rather than on the name property that find uses.
			if (name.equals(p.getName()))
				return p;
		}
		return null;
	}

	/**
	 * 扩展属性定义
	 * @param owner 扩展的元素标签，如concept
	 */
	public Ext findExt(String owner, String namespace, String name) {
		for (Ext ext : getExtList()) {
			// The name must match. A null namespace matches only an ext without a namespace, and
			// an ext whose owner is null or empty applies to every owner tag.
			if (name != null && name.equals(ext.getName()) && (namespace == null ? ext.getNamespace() == null : namespace.equals(ext.getNamespace()))
					&& (ext.getOwner() == null || ext.getOwner().equals("") || ext.getOwner().equals(owner)))
				return ext;
		}
		return null;
	}

	public Mapping findMapping(String concept) {
		return (Mapping) find("mapping", "concept", concept, false);
	}

	/**
	 * 概念在当前语言下的名称
	 */
	public String findLabelByContextLanauge(String conceptName, String defaultLabel) {
		Concept c = findConcept(conceptName);
		// Returns defaultLabel when the concept or its local label is missing.
		if (c == null || c.getLocalLabel() == null)
			return defaultLabel;
		return c.getLocalLabel().getText();
	}

	/**
	 * 所有mapping，加上只声明了存储(store)而没有写mapping的概念的默认mapping：
	 * 表名为概念名的主表，主键fID
	 */
	public List<Mapping> getMappingListWithDefault() {
		List<Mapping> result = getMappingList();
		Set<String> mapped = new HashSet<String>();
		for (Mapping m : result)
			mapped.add(m.getConcept());
		for (Object o : collect("store")) {
			Store store = (Store) o;
			// The add doubles as the duplicate test: a store whose concept already has a mapping,
			// or a later store with the same name, is skipped.
			if (store.getName() == null || !mapped.add(store.getName()))
				continue;
			// Store Order with no mapping yields a mapping for concept Order with table Order,
			// type owner-table, and key fID of type String, attributed to the store's model and
			// file.
			Mapping mapping = new Mapping();
			mapping.setOwnerModelName(store.getOwnerModelName());
			mapping.setOwnerFile(store.getOwnerFile());
			mapping.setConcept(store.getName());
			Table table = new Table();
			table.setName(store.getName());
			table.setType("owner-table");
			Key key = new Key();
			key.setField("fID");
			key.setType("String");
			table.addChild(key);
			mapping.addChild(table);
			result.add(mapping);
		}
		return result;
	}

	/**
	 * 配置项&lt;config name="" value=""/&gt;，先找全部模型的文件，
	 * 找不到时找模型目录及上级目录中的db.config.m
	 */
	private String getConfig(String configName) {
		for (Model m : getAllModels()) {
			for (MDocument doc : m.mDocMap.values()) {
				// Config entries in loaded documents win over db.config.m files and are checked in
				// getAllModels order.
				if (doc.getConfigs().containsKey(configName))
					return doc.getConfigs().get(configName);
			}
		}
		if (basePath != null && name != null) {
			String path = name;
			// Walks up from the model directory. For /demo/ontology it tries
			// /demo/ontology/db.config.m and then /demo/db.config.m, and it stops when the path is
			// empty, so a file directly under basePath is not read.
			while (path.length() > 0) {
				File f = new File(basePath + path + "/db.config.m");
				if (f.isFile()) {
					MDocument doc = ModelStaxParser.readDocument(f.getAbsolutePath(), name, null);
					if (doc != null && doc.getConfigs().containsKey(configName))
						return doc.getConfigs().get(configName);
				}
				path = path.substring(0, path.lastIndexOf("/"));
			}
		}
		return null;
	}

	/**
	 * 数据源(db.config.m中的dataSource)
	 */
	public DataSource getDataSource() {
		// The raw config value becomes the DataSource text; a missing entry gives null rather than
		// an empty data source.
		String value = getConfig("dataSource");
		if (value == null)
			return null;
		DataSource ds = new DataSource();
		ds.setText(value);
		return ds;
	}

	public String getClientField() {
		return getConfig("clientField");
	}

	/**
	 * 检查模型，问题放入ModelProblemManager
	 * @param ownOnly 只报告本模型文件中的问题(包含和引用的模型单独检查)
	 */
	public void validate(boolean ownOnly) {
		List<Model> models = new ArrayList<Model>();
		// ownOnly limits reporting to this model; otherwise the parse problems and documents of
		// every reachable model are reported.
		if (ownOnly)
			models.add(this);
		else
			models = getAllModels();
		for (Model m : models) {
			for (ModelProblem p : m.parseProblems)
				ModelProblemManager.addProblem(p.getPath(), p.getResource(), p.getDescription(), p.getType(), p.getLineNum(), p.getColNum());
			for (MDocument doc : m.mDocMap.values())
				validateDocument(m, doc);
		}
	}

	/**
	 * References are resolved against this model's whole closure through its own finders, even
	 * when the document belongs to an included or used model.
	 */
	private void validateDocument(Model m, MDocument doc) {
		// Names are tracked per document with a kind prefix, so a concept and a relation may share
		// a name, and duplicates in different files are not reported here.
		Set<String> names = new HashSet<String>();
		for (Concept c : doc.getConceptList()) {
			if (!names.add("concept:" + c.getName()))
				problem(m, c, "概念重复定义: " + c.getName());
			for (HasRelation hr : c.getHasRelationList()) {
				if (findRelation(hr.getRelation()) == null)
					problem(m, hr, "概念" + c.getName() + "中的关系没有定义: " + hr.getRelation());
			}
		}
		for (Relation r : doc.getRelationList()) {
			if (!names.add("relation:" + r.getName()))
				problem(m, r, "关系重复定义: " + r.getName());
			String type = r.getDataType();
			// Base types need no concept; any other non-null type must name a concept.
			if (type != null && !ModelUtil.isBaseType(type) && findConcept(type) == null)
				problem(m, r, "关系" + r.getName() + "的数据类型不存在: " + type);
		}
		for (Mapping mapping : doc.getMappingList()) {
			Concept c = findConcept(mapping.getConcept());
			if (c == null) {
				problem(m, mapping, "Mapping的概念没有定义: " + mapping.getConcept());
				// Without the concept, the field mappings cannot be checked, so they are skipped.
				continue;
			}
			for (Table t : mapping.getTableList()) {
				for (FieldMapping fm : t.getFieldMappingList()) {
					if (c.getHasRelation(fm.getRelation()) == null)
						problem(m, fm, "概念" + c.getName() + "中没有关系: " + fm.getRelation());
				}
			}
		}
		for (Store store : doc.getStoreList()) {
			if (findConcept(store.getName()) == null)
				problem(m, store, "Store的概念没有定义: " + store.getName());
		}
		for (Action action : doc.getActionList()) {
			if (!names.add("action:" + action.getName()))
				problem(m, action, "动作重复定义: " + action.getName());
			// An empty or absent procedure is allowed; a named one must be defined.
			if (action.getProcedure() != null && !action.getProcedure().equals("") && findProcedure(action.getProcedure()) == null)
				problem(m, action, "动作" + action.getName() + "的过程没有定义: " + action.getProcedure());
		}
		for (Process process : doc.getProcessList()) {
			Set<String> nodes = new HashSet<String>();
			for (Object child : process.getAllChild()) {
				Object name = ((IMElement) child).getProperty("name");
				// Named children other than labels are the possible arc endpoints; an arc whose
				// from or to is not among them is reported.
				if (name != null && !(child instanceof Label))
					nodes.add(name.toString());
			}
			for (Arc arc : process.getArcList()) {
				if (!nodes.contains(arc.getFrom()))
					problem(m, arc, "弧的起点不存在: " + arc.getFrom());
				if (!nodes.contains(arc.getTo()))
					problem(m, arc, "弧的终点不存在: " + arc.getTo());
			}
			validateHasActions(m, process);
		}
	}

	/**
	 * 流程和活动中引用的动作要有定义
	 */
	private void validateHasActions(Model m, BaseMElement element) {
		for (Object child : element.getAllChild()) {
			// HasAction elements are checked but not searched further; other BaseMElement children
			// are descended into.
			if (child instanceof HasAction) {
				HasAction ha = (HasAction) child;
				if (findAction(ha.getAction()) == null)
					problem(m, ha, "动作没有定义: " + ha.getAction());
			} else if (child instanceof BaseMElement) {
				validateHasActions(m, (BaseMElement) child);
			}
		}
	}

	private void problem(Model m, BaseMElement e, String description) {
		int line = e.getLoaction() == null ? 0 : e.getLoaction().getLineNum();
		int col = e.getLoaction() == null ? 0 : e.getLoaction().getColNum();
		String file = e.getOwnerFile();
		ModelProblemManager.addProblem(m.getName(), file == null ? null : ModelUtil.getRelativePath(file), description, ModelProblem.ERROR, line,
				col);
	}
}
