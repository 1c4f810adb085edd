/*
 * Keeps one process-wide list of model problems. Adding, clearing, counting and copying all
 * synchronize on the class, and getProblemList returns a snapshot so callers can iterate it while
 * checks keep adding.
 */
package com.callavel.design.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集模型检查(BIZ模型检查、UI检查)发现的问题，由问题视图显示
 */
public class ModelProblemManager {
	private static List<ModelProblem> problems = new ArrayList<ModelProblem>();
	/**
	 * 问题文件所在的根目录(工程名)，如BIZ、UI2
	 */
	private static String rootPath = "";

	public static synchronized void clear() {
		problems.clear();
	}

	public static void setRootPath(String path) {
		rootPath = path;
	}

	public static String getRootPath() {
		return rootPath;
	}

	public static synchronized void addProblem(String resource, String description, int type) {
		// Problems added without a position get a null model path and line and column 0.
		problems.add(new ModelProblem(null, resource, description, type, 0, 0));
	}

	public static synchronized void addProblem(String path, String resource, String description, int type, int lineNum, int colNum) {
		problems.add(new ModelProblem(path, resource, description, type, lineNum, colNum));
	}

	public static synchronized List<ModelProblem> getProblemList() {
		return new ArrayList<ModelProblem>(problems);
	}

	public static synchronized int getProblemCount() {
		return problems.size();
	}

	public static synchronized int getErrorCount() {
		return count(ModelProblem.ERROR);
	}

	public static synchronized int getWarningCount() {
		return count(ModelProblem.WARNING);
	}

	/**
	 * Called only from synchronized methods, so the scan runs while the class lock is held.
	 */
	private static int count(int type) {
		int n = 0;
		for (ModelProblem p : problems) {
			if (p.getType() == type)
				n++;
		}
		return n;
	}
}
