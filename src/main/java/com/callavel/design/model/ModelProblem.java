/*
 * Immutable record of one problem found by model checking: model path, file relative to the root,
 * message, severity ERROR or WARNING, and line and column.
 */
package com.callavel.design.model;

/**
 * 模型检查发现的一个问题
 */
public class ModelProblem {
	public static final int ERROR = 1;
	public static final int WARNING = 2;

	/**
	 * 所在模块(模型路径)
	 */
	private String path;
	/**
	 * 所在文件(相对根目录)
	 */
	private String resource;
	private String description;
	private int type;
	private int lineNum;
	private int colNum;

	public ModelProblem(String path, String resource, String description, int type, int lineNum, int colNum) {
		this.path = path;
		this.resource = resource;
		this.description = description;
		this.type = type;
		this.lineNum = lineNum;
		this.colNum = colNum;
	}

	public String getPath() {
		return path;
	}

	public String getResource() {
		return resource;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public int getLineNum() {
		return lineNum;
	}

	public int getColNum() {
		return colNum;
	}

	public String toString() {
		// Any type other than ERROR is labelled as a warning, and the column is not shown.
		return (type == ERROR ? "错误: " : "警告: ") + description + " [" + resource + ":" + lineNum + "]";
	}
}
