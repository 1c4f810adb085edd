/*
 * Counts concepts and mapped tables for the whole BIZ tree or one module. It walks the
 * directories, parses each directory that holds .m files as a model, and stores the results in
 * static fields read through the getters. Counts reset on each run, but the data-source-to-table
 * map and the parsed-model cache persist until clearCache or clearTableConceptMap, so tables
 * accumulate across runs.
 */
package com.callavel.design.model;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.DataSource;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Table;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * BIZ模型统计：概念数、表数(按数据源分组的表)
 */
public class ModelInfomation {
	private static int conceptCount = 0;
	private static int tableCount = 0;
	/**
	 * 数据源-表名
	 */
	private static Map<String, Set<String>> tables = new LinkedHashMap<String, Set<String>>();
	/**
	 * 本次统计解析过的模型
	 */
	private static Map<String, Model> models = new HashMap<String, Model>();

	/**
	 * 统计整个BIZ目录
	 */
	public static void execute() {
		exeucte("");
	}

	/**
	 * 统计一个模块(如/demo)下的所有模型
	 */
	public static void exeucte(String module) {
		conceptCount = 0;
		tableCount = 0;
		String base = ModelUtil.getBasePath(StudioConfig.getBIZPath());
		Set<String> concepts = new HashSet<String>();
		Set<String> moduleTables = new HashSet<String>();
		// Both sets collect keys, so concepts and tables reached twice are counted once.
		count(base, new File(base + module), concepts, moduleTables);
		conceptCount = concepts.size();
		tableCount = moduleTables.size();
	}

	private static void count(String base, File dir, Set<String> concepts, Set<String> moduleTables) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// 模型目录下的UI目录不统计
		if (ModelParser.rewriteFilePath(dir.getAbsolutePath()).equals(ModelParser.rewriteFilePath(String.valueOf(StudioConfig.getUIPath()))))
			return;
		boolean hasModelFile = false;
		for (File f : files) {
			if (f.isDirectory()) {
				String n = f.getName();
				// Hidden, _X-suffixed, source, class-output, lib and bin directories are not
				// walked.
				if (!n.startsWith(".") && !n.endsWith("_X") && !n.equals("src") && !n.equals("dsrc") && !n.equals("classes")
						&& !n.equals("dclasses") && !n.equals("lib") && !n.equals("bin"))
					count(base, f, concepts, moduleTables);
			} else if (f.getName().endsWith(".m")) {
				hasModelFile = true;
			}
		}
		if (!hasModelFile)
			return;
		// The model name is the part of the directory path after base.
		String modelName = ModelParser.rewriteFilePath(dir.getAbsolutePath()).substring(base.length());
		Model model = ModelParser.parseModel(base, modelName, models, false, true, true, null, false);
		for (MDocument doc : model.getMDocMap().values()) {
			for (Concept c : doc.getConceptList())
				concepts.add(modelName + "/" + c.getName());
		}
		for (Mapping mapping : model.getMappingListWithDefault()) {
			// The merged mapping list also covers included and used models, so only mappings owned
			// by this model are counted here.
			if (!modelName.equals(mapping.getOwnerModelName()))
				continue;
			DataSource ds = model.getDataSource();
			// Models without a data source are grouped under the empty name.
			String dsName = ds == null || ds.getText() == null ? "" : ds.getText().trim();
			Set<String> set = tables.get(dsName);
			if (set == null) {
				set = new HashSet<String>();
				tables.put(dsName, set);
			}
			for (Table t : mapping.getTableList()) {
				if (t.getName() == null)
					continue;
				set.add(t.getName().toUpperCase());
				// Table names are upper-cased, so Order and ORDER count once per data source,
				// while the same table under two data sources counts twice.
				moduleTables.add(dsName + ":" + t.getName().toUpperCase());
			}
		}
	}

	public static int getConceptCount() {
		return conceptCount;
	}

	public static int getTableCount() {
		return tableCount;
	}

	public static Map<String, Set<String>> getTables() {
		return tables;
	}

	public static void clearCache() {
		models.clear();
		tables.clear();
		conceptCount = 0;
		tableCount = 0;
	}

	public static void clearTableConceptMap() {
		tables.clear();
	}
}
