/*
 * Builds DataSet tables and trees for studio pickers from business models under the BIZ path. The
 * flat data sets list procedures, concepts, relations, actions and action parameters. The trees
 * show modules, concepts, actions and processes. Model-backed methods parse a model through
 * ModelParser or ModelManager and then fill a set made by one of the create* factories, whose
 * column order fixes the order of each record's value array. Directory-backed trees walk the file
 * system from the BIZ or UI root, filter folders with isModelDirectory and attach every nested
 * model folder directly to its top-level module record. Most methods log or print failures and
 * return the rows added so far; getConceptRelationTreeDataSet, getProcessTreeDataSet(String) and
 * the name-based getHasRelationDataSet overloads let exceptions propagate, and
 * getRelationsOfActionMainConcept rethrows them wrapped.
 */
package com.callavel.studio.data;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Procedure;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.design.model.element.Relation;
import com.callavel.design.model.element.RelationAdapter;
import com.callavel.design.model.kql.QConcept;
import com.callavel.design.model.kql.QRelation;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 提供从模型中获取所有的action、procedure、concept、relation等信息的方法
 */
public class ModelDataSourceManager {

	/**
	 * Read once when the class loads and used only by hasProcessFile. The other methods call
	 * StudioConfig.getBIZPath() on each use, so a later change to the configured path reaches them
	 * but not this field.
	 */
	private static String bizPath = StudioConfig.getBIZPath();

	/**
	 * 创建概念中所有的关系的数据集
	 * @return
	 */
	public static DataSet createHasRelationDataSet() {
		// Columns in order are selection, alias, label, name and data-type, then hidden owner,
		// type and required. getRelationsOfActionMainConcept and getHasRelationDataSet(Concept)
		// fill records by position in this order, so inserting a column shifts every value after
		// it.
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		DSUtil.createColumn(ds, "alias", "别名", "string", true, true, 115).setDisenableFilterCondition("selected==true");
		DSUtil.createColumn(ds, "label", "名称", "string", true, true, 100);
		DSUtil.createColumn(ds, "name", "标识", "string", true, true, 115);
		DSUtil.createColumn(ds, "data-type", "类型", "string", false, true, 80);
		DSUtil.createColumn(ds, "owner", "", null, true, true, 150).setVisible(false);
		DSUtil.createColumn(ds, "type", "", null, true, true, 150).setVisible(false);
		DSUtil.createColumn(ds, "required", "", null, true, true, 150).setVisible(false);
		return ds;
	}

	/**
	 * 创建"编码-名称"类型的数据集
	 * @param typeName
	 * @return
	 */
	public static DataSet createNameCodeDataSet(String typeName) {
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		DSUtil.createColumn(ds, "name", typeName + "标识", "string", true, true, 200);
		DSUtil.createColumn(ds, "label", typeName + "名称", "string", true, true, 170).setDisenableFilterCondition("selected==true");
		DSUtil.createColumn(ds, "owner", "", null, true, true, 140).setVisible(false);
		// The match is exact and case-sensitive, so only the literal Action adds the two extra
		// columns; getActionDataSet fills them with the strings true or false.
		if (typeName.equals("Action")) {
			DSUtil.createColumn(ds, "global", "是否全局", "string", true, true, 65);
			DSUtil.createColumn(ds, "logEnabled", "是否开启日志", "string", true, true, 65).setVisible(false);
		}
		return ds;
	}

	/**
	 * 创建关系信息的数据集
	 * @return
	 */
	public static DataSet createRelationDataSet() {
		// Columns are selection, name, label, data-type and hidden owner. getRelationDataSet puts
		// the Relation object, or for the per-concept overload the HasRelation, into owner.
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		DSUtil.createColumn(ds, "name", "关系标识", "string", true, true, 150);
		DSUtil.createColumn(ds, "label", "关系名称", "string", true, true, 150).setDisenableFilterCondition("selected==true");
		DSUtil.createColumn(ds, "data-type", "关系类型", "string", false, true, 120);
		DSUtil.createColumn(ds, "owner", "", null, true, true, 150).setVisible(false);
		return ds;
	}

	/**
	 * 创建主概念下，字段信息的数据集
	 * @return
	 */
	public static DataSet createIdColumnDataSet() {
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		DSUtil.createColumn(ds, "name", "名称", "string", true, true, 150);
		DSUtil.createColumn(ds, "alias", "别名", "string", true, true, 150);
		return ds;
	}

	public static DataSet createTreeDataSet() {
		// Shared layout for getConceptTreeDataSet, getActionTreeDataSet and
		// getProcessTreeDataSet(String). Those callers set {nodeType, text, name} by position, so
		// text and name carry the same value, while nodeType holds module, concept, action or
		// process.
		DataSet ds = new DataSet();
		ds.setDisplayStyle(1); // 树形显示
		ds.addColumn("nodeType", "nodeType", "string").setVisible(false);
		ds.addColumn("text", "text", "string").setTreeColumn(true).setSearchField(true);
		ds.addColumn("name", "name", "string").setVisible(false);
		ds.addColumn("asPath", "asPath", "string").setVisible(false);
		ds.addColumn("image", "image", "string").setVisible(false);
		return ds;
	}

	public static DataSet createQConceptDataSet() {
		DataSet ds = new DataSet();

		// No selection column is created here, unlike the other selectable sets, so
		// getMainConceptOfAction adds three-value records: alias, label and name.
		DataColumn dc = ds.addColumn("alias", "概念别名", "string");
		dc.setLength(120);
		dc.setSearchField(true);
		dc.setSort(true);
		dc.setImage("concept.gif");
		dc.setDisenableFilterCondition("selected==true");

		dc = ds.addColumn("label", "概念名称", "string");
		dc.setLength(170);
		dc.setSearchField(true);
		dc.setSort(true);

		dc = ds.addColumn("name", "概念标识", "string");
		dc.setSearchField(true);
		dc.setSort(true);
		dc.setLength(120);
		return ds;
	}

	/**
	 * 得到该模型下定义的所有Procedure
	 * @param modelName
	 * @return
	 */
	public static DataSet getProcedureDataSet(String modelName) {
		// Each record is {false for the selection column, name, localized label, Procedure
		// object}. A parse failure is logged and the set is returned with whatever rows were
		// added.
		DataSet ds = createNameCodeDataSet("Procedure");
		try {
			Model model = ModelManager.parseModel(StudioConfig.getBIZPath(), modelName);
			List<Procedure> procedures = model.getProcedureList();
			for (Procedure procedure : procedures) {
				ds.addRecord(new Object[] { false, procedure.getName(), procedure.getLocalLabelText(), procedure });
			}
		} catch (Exception ex) {
			LogUtil.error("获取模型" + modelName + "下的所有Procedure出错。", ex);
		}
		return ds;
	}

	/**
	 * 得到该模型下定义的所有Concept
	 * @param modelName
	 * @return
	 */
	public static DataSet getConceptDataSet(String modelName) {
		DataSet ds = createNameCodeDataSet("概念");
		List<Concept> concepts;
		try {
			// The Concept object itself goes into the hidden owner column for later lookup by the
			// caller.
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
			concepts = model.getConceptList();
			for (Concept concept : concepts) {
				ds.addRecord(new Object[] { false, concept.getName(), concept.getLocalLabelText(), concept });
			}
		} catch (Exception e) {
			LogUtil.error("获取模型" + modelName + "下的所有概念出错。", e);
		}

		return ds;
	}

	public static DataSet getConceptDataSet(String modelName, MDocument doc) {
		DataSet ds = createNameCodeDataSet("概念");
		List<Concept> concepts;
		try {
			// When doc is given, the file with its name is left out of the parse and doc itself is
			// added afterwards. The concepts of that file therefore come from doc rather than from
			// the copy on disk; with a null doc the whole model is read from disk.
			List<String> excludes = null;
			if (doc != null) {
				excludes = new ArrayList<String>();
				excludes.add(doc.getFileName());
			}
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName, excludes);
			if (doc != null) {
				model.addMDocument(doc.getFileName(), doc);
			}
			concepts = model.getConceptList();
			for (Concept concept : concepts) {
				ds.addRecord(new Object[] { false, concept.getName(), concept.getLocalLabelText(), concept });
			}
		} catch (Exception e) {
			LogUtil.error("获取模型" + modelName + "下的所有概念出错。", e);
		}
		return ds;
	}

	/**
	 * 树状发哦是展示获取模型下所有的概念和关系的数据集，如果维度为false则只加载概念，不加载关系
	 * @param modelName
	 * @param dimension 
	 * @return
	 */
	public static DataSet getConceptRelationTreeDataSet(String modelName, MDocument doc, boolean dimension) {
		DataSet ds = new DataSet();
		ds.setDisplayStyle(1); // 树形显示
		ds.addColumn("name", "概念/关系标识", "string").setLength(200).setTreeColumn(true).setSearchField(true);
		ds.addColumn("label", "概念/关系名称", "string").setLength(100).setSearchField(true);
		// The third column holds the Concept or HasRelation behind each node. Its key is spelled
		// owener, and readers must use that exact key.
		ds.addColumn("owener", "", null).setVisible(false);
		List<Concept> concepts;

		List<String> excludes = null;
		// Same exclude-then-add step as getConceptDataSet(String, MDocument), but there is no try
		// block here, so a parse failure reaches the caller.
		if (doc != null) {
			excludes = new ArrayList<String>();
			excludes.add(doc.getFileName());
		}
		Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName, excludes);
		if (doc != null) {
			model.addMDocument(doc.getFileName(), doc);
		}
		concepts = model.getConceptList();
		for (Concept c : concepts) {

			// Concept rows carry {name, localized label, Concept}. With dimension false the tree
			// stays one level deep.
			DataRecord conceptRecord = ds.addRecord(new Object[] { c.getName(), c.getLocalLabelText(), c });
			conceptRecord.setValue("image", "concept.gif");
			if(dimension){
				List<HasRelation> hasRelations = c.getHasRelationList();
				for (HasRelation hr : hasRelations) {
					// Each relation child is created with conceptRecord as its parent. It shows
					// the relation name from HasRelation.getRelation and the label of its
					// RelationAdapter.
					DataRecord hasRelationRecord = new DataRecord(new Object[] { hr.getRelation(), hr.getRelationAdapter().getLocalLabelText(), hr }, conceptRecord);
					hasRelationRecord.setValue("image", "relation.gif");
				}
			}
			
		}
		return ds;
	}

	/**
	 * 获取指定模型下面维度，返回树的形式
	 * @param path
	 * @return
	 */
	public static DataSet getConceptTreeDataSet(String path) {
		DataSet ds = createTreeDataSet();
		try {
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), path);
			List<Concept> concepts = model.getConceptList();
			// LinkedHashMap keeps owner models in the order their first concept appears. For
			// example, concepts A(/crm), B(/base), C(/crm) give /crm:[A, C] and then /base:[B].
			Map<String, List<String>> map = new LinkedHashMap<String, List<String>> ();
			List<String> list = null;
			for(Concept concept :concepts){
				String ownerModelName = concept.getOwnerModelName();
				list = map.get(ownerModelName);
				if(list != null){
					list.add(concept.getName());
				}else{
					list = new ArrayList<String>();
					list.add(concept.getName());
					map.put(ownerModelName, list);
				}
			}
			for(String modelName : map.keySet()){
				DataRecord tempDR = ds.addRecord();
				// The values fill nodeType, text and name by position. asPath is set to true only
				// on module nodes.
				tempDR.setValue(new Object[]{"module", modelName, modelName });
				tempDR.setValue("image", "folder.gif");
				tempDR.setValue("asPath", "true");
				for(String conceptName : map.get(modelName)){
					DataRecord conceptRR = new DataRecord(new Object[]{"concept", conceptName, conceptName }, tempDR);
					conceptRR.setValue("image", "concept.gif");
				}
			}
		} catch (Exception e) {
			LogUtil.error("获取模型" + path + "下的所有概念[树形结构]出错。", e);
		}
		return ds;
	}

	/**
	 * 获取BIZ路径下的所有模型目录结构
	 * 
	 * @return
	 */
	public static DataSet getModelTreeDataSet(List<String> exclude, boolean dimension) {
		DataSet ds = new DataSet();
		ds.setDisplayStyle(1); // 树形显示
		ds.addColumn("name", "模块标识", "string").setLength(250).setTreeColumn(true).setSearchField(true);
		ds.addColumn("label", "模块名称", "string").setLength(180).setSearchField(true);
		File file = new File(StudioConfig.getBIZPath());

		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// A top-level folder is shown only if its name does not end with _X, is not in
				// exclude, is a directory and passes isModelDirectory. At this level exclude is
				// matched against the bare folder name, while addConceptChildren matches it
				// against derived paths such as /crm/order.
				if (!f.getName().endsWith("_X") && (exclude == null || !exclude.contains(f.getName())) && f.isDirectory() && isModelDirectory(f.getName())) {
					DataRecord dr = ds.addRecord(new Object[] { f.getName(), "" });
					dr.setValue("image", "folder.gif");
					// Every nested model folder becomes a direct child of this top-level record
					// rather than of its own parent folder, because the recursion keeps passing
					// dr.
					addConceptChildren(f, dr, exclude, dimension);
				}
			}
		}
		return ds;
	}

	/**
	 * 获取BIZ路径下的所有模型目录结构
	 * 
	 * @return
	 */
	public static DataSet getModelTreeDataSet(List<String> exclude) {
		DataSet ds = new DataSet();
		ds.setDisplayStyle(1); // 树形显示
		ds.addColumn("name", "模块标识", "string").setLength(250).setTreeColumn(true).setSearchField(true);
		ds.addColumn("label", "模块名称", "string").setLength(180).setSearchField(true);
		File file = new File(StudioConfig.getBIZPath());

		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// Uses the same folder filter as the two-argument overload. Children come from
				// addModelChildren, which lists every nested model folder with no ontology
				// restriction.
				if (!f.getName().endsWith("_X") && (exclude == null || !exclude.contains(f.getName())) && f.isDirectory() && isModelDirectory(f.getName())) {
					DataRecord dr = ds.addRecord(new Object[] { f.getName(), "" });
					dr.setValue("image", "folder.gif");
					addModelChildren(f, dr, exclude);
				}
			}
		}
		return ds;
	}

	/**
	 * 获取UI目录下的所有模型目录结构
	 * 
	 * @return
	 */
	public static DataSet getUIModelTreeDataSet(List<String> exclude, String uiPath) {
		return getUIModelTreeDataSet(exclude, uiPath, null);
	}
	
	public static DataSet getUIModelTreeDataSet(List<String> exclude, String uiPath, String modelName) {
		DataSet ds = new DataSet();
		ds.setDisplayStyle(1); // 树形显示
		ds.addColumn("name", "模块标识", "string").setLength(420).setTreeColumn(true).setSearchField(true);
		File file = new File(uiPath);

		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// A non-null modelName limits the tree to the top-level folder with exactly that
				// name; null accepts every model folder. Unlike the BIZ trees, this level has no
				// _X or exclude check.
				if (f.isDirectory() && isModelDirectory(f.getName()) && (modelName == null || f.getName().equals(modelName))) {
					DataRecord dr = ds.addRecord(new Object[] { f.getName() });
					dr.setValue("image", "folder.gif");
					addUIChildren(f, dr, exclude, uiPath);
					// A top-level record that received no child, because no subfolder has a
					// process file in the matching BIZ folder, is removed again.
					if (dr.getChildList() == null || dr.getChildList().size() == 0) {
						ds.remove(dr);
					}
				}
			}
		}
		return ds;
	}

	/**
	 * 获取业务路径全部流程 
	 */
	public static DataSet getProcessTreeDataSet() {
		DataSet ds = new DataSet();
		ds.setDisplayStyle(1); // 树形显示
		ds.addColumn("name", "流程", "string").setLength(400).setTreeColumn(true).setSearchField(true);
		ds.addColumn("label", "名称", "string").setLength(100).setTreeColumn(false).setSearchField(false);
		ds.addColumn("type", "类型", "string").setVisible(false);
		File file = new File(StudioConfig.getBIZPath());
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isDirectory() && isModelDirectory(f.getName())) {
					// Folder rows get type parent and process rows get type process in the hidden
					// type column, which tells the two kinds of row apart.
					DataRecord dr = ds.addRecord(new Object[] { f.getName(), "", "parent"});
					dr.setValue("image", "folder.gif");
					addProcessFiles(f, dr);
					// Modules with no process.m file anywhere below them are removed after the
					// walk.
					if (dr.getChildList() == null || dr.getChildList().size() == 0) {
						ds.remove(dr);
					}
				}
			}
		}
		return ds;
	}

	private static void addProcessFiles(File dirFile, DataRecord dr) {
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory() && isModelDirectory(f.getName())) {
				// Subfolders are searched recursively, but their processes are attached to the
				// same top-level record, giving one flat list per module.
				addProcessFiles(f, dr);
			} else if (f.isFile() && f.getName().endsWith("process.m")) {
				// Each file whose name ends with process.m is parsed on its own. Every process in
				// it becomes a child named owner/process; for example, owner /crm/order and
				// process approve give /crm/order/approve.
				Model model = ModelParser.parseFile(f.getAbsolutePath());
				List<Process> processes = model.getProcessList();
				for (Process process : processes) {
					DataRecord subDR = new DataRecord(new Object[] { process.getOwnerModelName() + "/" + process.getName(), process.getLocalLabelText(), "process" }, dr);
					subDR.setValue("image", "folder.gif");
				}
			}
		}
	}

	/**
	 * Rejects names starting with a dot and the fixed names lib, src, dsrc, classes, dclasses and
	 * bin. The comparison is exact and case-sensitive, so Lib or bin2 pass.
	 */
	private static boolean isModelDirectory(String fileName) {
		return !fileName.startsWith(".") && !fileName.equals("lib") && !fileName.equals("src") && !fileName.equals("dsrc") && !fileName.equals("classes") && !fileName.equals("dclasses") && !fileName.equals("bin");
	}

	/**
	 * Returns the text of the first root-level label element whose language attribute equals the
	 * default locale string, such as zh_CN. A missing file or no matching label yields an empty
	 * string, and so does any exception, after its stack trace is printed.
	 */
	private static String readModelLabel(String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				return "";
			}
			Document document = ModelParser.readFileAsXML(filePath);
			List<Element> els = document.getRootElement().elements("label");
			for (Element e : els) {
				// In dom4j, attribute() returns null when the attribute is absent, so a label
				// without language makes getValue throw and the whole file yields an empty string.
				String language = e.attribute("language").getValue();
				if (language.equals(Locale.getDefault().toString())) {
					return e.getText();
				}
			}
			return "";

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return "";
	}

	/**
	 * Checks only files directly inside the folder bizPath + modelName, without descending into
	 * subfolders, and returns false when that folder does not exist.
	 */
	private static boolean hasProcessFile(String modelName) {
		String path = bizPath + modelName;
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith("process.m")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void addUIChildren(File file, DataRecord dr, List<String> exclude, String uiPath) {
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory() && isModelDirectory(f.getName())) {
				try {
					String modelName = f.getCanonicalPath().replace("\\", "/").replace(uiPath, "");
					if (exclude == null || !exclude.contains(modelName)) {
						// A folder is listed only if the BIZ folder with the same relative name
						// holds a process.m file, but its subfolders are searched either way. An
						// excluded folder skips its whole subtree.
						if (hasProcessFile(modelName)) {
							DataRecord drChild = new DataRecord(new Object[] { modelName }, dr);
							drChild.setValue("image", "folder.gif");
						}
						// Children are attached to the top-level record dr, not to drChild, so the
						// result stays flat.
						addUIChildren(f, dr, exclude, uiPath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private static void addConceptChildren(File file, DataRecord dr, List<String> exclude, boolean dimension) {
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory() && isModelDirectory(f.getName())) {
				try {
					String modelName = f.getCanonicalPath().replace("\\", "/").replace(StudioConfig.getBIZPath(), "");
					if (exclude == null || !exclude.contains(modelName)) {
						// With dimension true, only folders whose derived name ends with ontology
						// are listed, for example /crm/ontology but not /crm/order. Recursion into
						// folders that do not match still continues.
						if(!dimension || (dimension && modelName.endsWith("ontology"))){
							// The label comes from model.config.xml inside the folder itself
							// through readModelLabel, and is empty when that file is absent.
							String configFile = f.getCanonicalPath().replace("\\", "/") + "/" + "model.config.xml";
							DataRecord drChild = new DataRecord(new Object[] { modelName, readModelLabel(configFile) }, dr);
							drChild.setValue("image", "folder.gif");
						}
						addConceptChildren(f, dr, exclude, dimension);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private static void addModelChildren(File file, DataRecord dr, List<String> exclude) {
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory() && isModelDirectory(f.getName())) {
				try {
					String modelName = f.getCanonicalPath().replace("\\", "/").replace(StudioConfig.getBIZPath(), "");
					// Exclusion is checked against the derived path, such as /crm/order. An
					// excluded folder's subfolders are skipped as well, because the recursion sits
					// inside this branch.
					if (exclude == null || !exclude.contains(modelName)) {
						String configFile = f.getCanonicalPath().replace("\\", "/") + "/" + "model.config.xml";
						DataRecord drChild = new DataRecord(new Object[] { modelName, readModelLabel(configFile) }, dr);
						drChild.setValue("image", "folder.gif");
						addModelChildren(f, dr, exclude);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 获取指定模型下的所有关系的数据集
	 * 
	 * @param modelName
	 * @return
	 */
	public static DataSet getRelationDataSet(String modelName) {
		DataSet ds = createRelationDataSet();
		try {
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
			List<Relation> relations = model.getRelationList();
			for (Relation relation : relations) {
				// Each relation row holds {false, name, localized label, data type, Relation}, in
				// line with createRelationDataSet.
				ds.addRecord(new Object[] { false, relation.getName(), relation.getLocalLabelText(), relation.getDataType(), relation });
			}
		} catch (Exception ex) {
			LogUtil.error("获取模型" + modelName + "下的所有关系出错。", ex);
		}
		return ds;
	}
	
	/**
	 * 获取指定概念下的所有关系的数据集
	 * 
	 * @param modelName
	 * @return
	 */
	public static DataSet getRelationDataSet(String modelName, String conceptName) {
		DataSet ds = createRelationDataSet();
		try {
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
			List<Concept> concepts = model.getConceptList();
			// Scans concepts for the first exact name match. An absent concept leaves the set
			// empty and logs no warning.
			for(Concept c : concepts){
				if(c.getName().equals(conceptName)){
					List<HasRelation> hasRelations = c.getHasRelationList();
					for(HasRelation hr: hasRelations){
						// A HasRelation is listed only if the model resolves its relation name;
						// unresolved ones are only logged as warnings. The shown name is the
						// HasRelation's local name, while the label and data type come from its
						// RelationAdapter.
						if(model.findRelation(hr.getRelation()) != null){
							ds.addRecord(new Object[] { false, hr.getLocalName(), hr.getRelationAdapter().getLocalLabelText(), hr.getRelationAdapter().getDataType(), hr});
						}else{
							LogUtil.warn("获取模型下的所有关系,modelName："+modelName+"  conceptName："+conceptName+"关系不存在："+hr.getRelation());
						}
					}
					// Stops at the first matching concept, so a later concept with the same name
					// is ignored.
					break;
				}
			}
		} catch (Exception ex) {
			LogUtil.error("获取模型" + modelName+" conceptName："+conceptName + "下的所有关系出错。", ex);
		}
		return ds;
	}

	public static DataSet getRelationDataSet(String modelName, MDocument doc) {
		DataSet ds = createRelationDataSet();
		try {
			List<String> excludes = null;
			if (doc != null) {
				excludes = new ArrayList<String>();
				excludes.add(doc.getFileName());
			}
			// Same doc substitution as getConceptDataSet(String, MDocument), but parsed through
			// ModelManager. Failures here are only printed, not logged.
			Model model = ModelManager.parseModel(StudioConfig.getBIZPath(), modelName, excludes);
			if (doc != null) {
				model.addMDocument(doc.getFileName(), doc);
			}
			List<Relation> relations = model.getRelationList();
			for (Relation relation : relations) {
				ds.addRecord(new Object[] { false, relation.getName(), relation.getLocalLabelText(), relation.getDataType(), relation });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ds;
	}

	/**
	 * 树状发哦是展示获取模型下所有的action的数据集
	 * 
	 * @param modelName
	 * @return
	 */
	public static DataSet getActionTreeDataSet(String modelName) {
		DataSet ds = createTreeDataSet();
		try {
			Model model = ModelManager.parseModel(StudioConfig.getBIZPath(), modelName);
			List<Action> actions = model.getActionList();
			// Actions are grouped under their owner model in first-seen order, the same way
			// getConceptTreeDataSet groups concepts.
			Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
			List<String> list = null;
			for (Action action : actions) {
				String ownerModelName = action.getOwnerModelName();
				list = map.get(ownerModelName);
				if (list != null) {
					list.add(action.getName());
				} else {
					list = new ArrayList<String>();
					list.add(action.getName());
					map.put(ownerModelName, list);
				}
			}
			for (String mn : map.keySet()) {
				DataRecord tempDR = ds.addRecord();
				tempDR.setValue(new Object[] { "module", mn, mn });
				tempDR.setValue("image", "folder.gif");
				tempDR.setValue("asPath", "true");
				for (String an : map.get(mn)) {
					DataRecord actionDR = new DataRecord(new Object[] { "action", an, an }, tempDR);
					actionDR.setValue("image", "relation.gif");
				}
			}
			// 将当前项目下的action排序到最前面
			sortRecords(ds, modelName);
		} catch (Exception e) {
			LogUtil.error("获取模型" + modelName + "下的所有action出错。", e);
		}
		return ds;
	}

	/**
	 * Takes the first path segment of modelName: /crm/order loses its first slash to give
	 * crm/order and is cut at the next slash to crm, so the prefix is /crm. For each position i,
	 * any later record whose name starts with the prefix is swapped in when the record at i does
	 * not start with it. For example, [/base, /sys, /crm/a] becomes [/crm/a, /sys, /base], so the
	 * other records can change their relative order.
	 */
	private static void sortRecords(DataSet ds, String modelName) {
		modelName = modelName.trim();
		String name = modelName.replaceFirst("/", "");
		int index = name.indexOf("/");
		if (index != -1) {
			name = name.substring(0, index);
		}
		List< DataRecord> data = ds.getData();
		for (int i = 0; i < data.size(); i++) {
			for (int ii = i + 1; ii < data.size(); ii++) {
				DataRecord dr1 = (DataRecord) data.get(i);
				DataRecord dr2 = (DataRecord) data.get(ii);
				String v1 = (String) dr1.getValue("name");
				String v2 = (String) dr2.getValue("name");
				int retCode = compareByPrefix(v1, v2, "/" + name);
				if (retCode == -1) {
					data.set(i, dr2);
					data.set(ii, dr1);
				}
			}
		}

	}

	/**
	 * Returns 1 when only obj1 starts with prefix, -1 when only obj2 does, and 0 when both or
	 * neither do. sortRecords swaps only on -1.
	 */
	private static int compareByPrefix(String obj1, String obj2, String prefix) {
		String v1 = (String) obj1;
		String v2 = (String) obj2;
		boolean v1Start = v1.startsWith(prefix);
		boolean v2Start = v2.startsWith(prefix);
		if (v1Start && v2Start) {
			return 0;
		} else if (v1Start && !v2Start) {
			return 1;
		} else if (!v1Start && v2Start) {
			return -1;
		}
		return 0;
	}

	/**
	 * 树状发哦是展示获取模型下所有的process的数据集
	 * 
	 * @param modelName
	 * @return
	 */
	public static DataSet getProcessTreeDataSet(String modelName) {
		// Groups processes under their owner models like getActionTreeDataSet, but with no sorting
		// and no try block, so a parse failure reaches the caller.
		DataSet ds = createTreeDataSet();
		Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
		List<Process> processs = model.getProcessList();
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		List<String> list = null;
		for (Process process : processs) {
			String ownerModelName = process.getOwnerModelName();
			list = map.get(ownerModelName);
			if (list != null) {
				list.add(process.getName());
			} else {
				list = new ArrayList<String>();
				list.add(process.getName());
				map.put(ownerModelName, list);
			}
		}
		for (String mn : map.keySet()) {
			DataRecord tempDR = ds.addRecord();
			tempDR.setValue(new Object[] { "module", mn, mn });
			tempDR.setValue("image", "folder.gif");
			tempDR.setValue("asPath", "true");
			for (String action : map.get(mn)) {
				DataRecord actionDR = new DataRecord(new Object[] { "process", action, action }, tempDR);
				actionDR.setValue("image", "relation.gif");
			}
		}
		return ds;
	}

	/**
	 * 得到该模型下定义的所有Action
	 * 
	 * @param modelName
	 * @return <String>(“编码|名称|对象”).
	 */
	public static DataSet getActionDataSet(String modelName) {
		DataSet ds = createNameCodeDataSet("Action");
		try {
			Model model = ModelManager.parseModel(StudioConfig.getBIZPath(), modelName);
			List<Action> actions = model.getActionList();
			for (Action action : actions) {
				// The global and logEnabled flags are turned into the strings true or false to
				// fill the two Action-only columns. Exceptions are printed, and the rows added so
				// far are returned.
				ds.addRecord(new Object[] { false, action.getName(), action.getLocalLabelText(), action, action.isGlobal() + "", action.isLogEnabled() + "" });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ds;
	}

	public static DataSet createActionParamsDataSet() {
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		// The range column holds public or protected. getActionParamsDataSet puts the Action
		// itself, not the parameter, into the hidden owner column.
		DSUtil.createColumn(ds, "range", "范围", "string", false, true, 100);
		DSUtil.createColumn(ds, "name", "名称", "string", true, true, 220);
		DSUtil.createColumn(ds, "type", "类型", "string", false, true, 130);
		DSUtil.createColumn(ds, "owner", "", null, true, true, 150).setVisible(false);
		return ds;
	}

	/**
	 * 获取指定action下的所有参数信息
	 * 
	 * @param modelName
	 * @param actionName
	 * @return
	 */
	public static DataSet getActionParamsDataSet(String modelName, String actionName) {
		DataSet ds = createActionParamsDataSet();
		try {
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
			Action action = model.findAction(actionName);
			// Public parameters are added before protected ones, each row tagged with its range.
			// Any exception is printed and leaves only the rows added before it.
			List<Public> publics = action.getPublicList();
			for (Public pub : publics) {
				ds.addRecord(new Object[] { false, "public", pub.getName(), pub.getType(), action });
			}
			List<Protected> protects = action.getProtectedList();
			for (Protected prote : protects) {
				ds.addRecord(new Object[] { false, "protected", prote.getName(), prote.getType(), action });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ds;
	}

	/**
	 * 得到指定action中所有查询概念下的关系
	 * 
	 * @param modelName
	 * @param actionName
	 * @return
	 */
	public static DataSet getRelationsOfActionMainConcept(String modelName, String actionName) {
		return getRelationsOfActionMainConcept(modelName, actionName, false);
	}
	
	/**
	 * 得到指定action中所有查询概念下的关系
	 * 
	 * @param modelName
	 * @param actionName
	 * @return
	 */
	public static DataSet getRelationsOfActionMainConcept(String modelName, String actionName, boolean containsConcept) {
		DataSet ds = createHasRelationDataSet();
		try {
			Model model = ModelManager.parseModel(StudioConfig.getBIZPath(), modelName);
			Action action = model.findAction(actionName);
			// A missing action is reported on the console view and yields an empty set rather than
			// an error.
			if (action == null) {
				ConsoleView.println("获取action中主概念下的关系数据集,action："+modelName +"/"+actionName+"不存在。");
			} else {
				// Walks every query concept in the action's KQL, not only the one returned by
				// getMainQConcept; null entries in the list are skipped.
				List<QConcept> concepts = action.getKql().getQConceptList();
				for (QConcept qc : concepts) {
					if (qc != null) {
						List<QRelation> qrelations = qc.getQRelationList();
						for (QRelation qr : qrelations) {
							String type = "relation";
							// QRelations that refer to a concept are skipped unless
							// containsConcept is true. When they are kept, their type column says
							// concept instead of relation.
							if(qr.isConcept()){
								if(!containsConcept){
									continue;
								}
								type ="concept";
							}
							boolean required = false;
							// required defaults to false. It is taken from the RelationAdapter of
							// the concept's HasRelation matched by the QRelation's alias, and
							// stays false if the concept or that HasRelation is not found.
							Concept c = model.findConcept(qc.getName());
							if(c != null){
								HasRelation hr = c.getHasRelation(qr.getAlias());
								if(hr != null){
									RelationAdapter relationAdapter = hr.getRelationAdapter();
									required = relationAdapter.isRequired();
								}
								
							}
							// Eight values fill every column of createHasRelationDataSet by
							// position, with the QRelation as owner.
							ds.addRecord(new Object[] { false, qr.getAlias(), qr.getLabel(), qr.getName(), qr.getDataType(), qr, type ,required});
						}
					}
				}
			}
		} catch (Exception ex) {
			// Unlike the other lookups, failures are rethrown wrapped with the model and action
			// name, so callers must handle them.
			throw new RuntimeException("获取action："+modelName +"/"+actionName+"下的关系出错。", ex);
		}
		return ds;
	}

	public static DataSet getMainConceptOfAction(String modelName, String actionName) {
		DataSet ds = createQConceptDataSet();
		try {
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
			Action action = model.findAction(actionName);
			if (action == null) {
				LogUtil.warn("获取action中主概念下的关系数据集,action："+modelName +"/"+actionName+"不存在。");
			} else {
				// Only the action's main query concept is returned, as one row or none. Its label
				// is resolved by the model from the concept name, which is passed as both
				// arguments.
				QConcept qc = action.getMainQConcept();
				if (qc != null) {
					String label = model.findLabelByContextLanauge(qc.getName(), qc.getName());
					ds.addRecord(new Object[] { qc.getAlias(), label, qc.getName() });
				}
			}
		} catch (Exception ex) {
			LogUtil.error("获取action："+modelName +"/"+actionName+"下的查询主概念出错。", ex);
		}
		return ds;
	}

	public static DataSet getHasRelationDataSet(String modelName, String conceptName) {
		// Parsing and the concept lookup run outside any try block, so their failures propagate;
		// only the record building in getHasRelationDataSet(Concept) is guarded.
		Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName);
		return getHasRelationDataSet(model,conceptName);
	}

	public static DataSet getHasRelationDataSet(Model model, String conceptName) {
		Concept concept = model.findConcept(conceptName);
		return getHasRelationDataSet(concept);
	}
	/**
	 * 获取指定concept下定义的所有relation
	 * 
	 * @param concept
	 * @return
	 */
	public static DataSet getHasRelationDataSet(Concept concept) {
		DataSet ds = createHasRelationDataSet();
		try {
			// A null concept is logged as a warning and yields an empty set.
			if (concept == null) {
				LogUtil.warn("获取概念中的hasRelation数据集,传入的概念为空。");
			} else {
				List<HasRelation> hasRelations = concept.getHasRelationList();
				for (HasRelation hr : hasRelations) {
					RelationAdapter ra = hr.getRelationAdapter();
					// Six values fill the selection, alias (the local name), label, name (the
					// relation), data-type and owner columns. The hidden type and required columns
					// are left unset here.
					ds.addRecord(new Object[] { false, hr.getLocalName(), ra.getLocalLabelText(), hr.getRelation(), ra.getDataType(), hr });
				}
			}
		} catch (Exception ex) {
			LogUtil.error("获取concept："+concept.getOwnerModelName()+"/"+concept.getName() +"下的关系。", ex);
		}
		return ds;
	}
}
