/*
 * A node of the reference relation tree: a root, a module under it, or a model layer under a
 * module. Each node has a name, a relation type, a file path, a line and a mutable list of
 * children that can be looked up by name.
 */
package com.callavel.studio.ui.views.provider;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.List;

public class RelationReferInfo {
	
	/**
	 * 引用关系面板树的类型
	 *  0：树的根
	 *  1：根下面的模块
	 *  2：模块下的模型层
	 */
	public static final int TYPE_ROOT = 0;
	public static final int TYPE_MODEL = 1;
	public static final int TYPE_CONCEPT = 2;
	
	
	/**
	 * Holds one of TYPE_ROOT, TYPE_MODEL or TYPE_CONCEPT, but the constructor stores any int
	 * without checking.
	 */
	private int nodeType;
	/**
	 * 节点的名字
	 */
	private String name;
	/**
	 * 关系类型：使用(use)或者包含(include)
	 */
	private String referType;
	/**
	 * 路径
	 */
	private String filePath;
	
	/**
	 * A display path built from filePath by the constructor, which stays empty when filePath is
	 * empty.
	 */
	private String xfilePath = "";
	/**引用发生所在的文件行号
	 */
	private String  lineNum;
	
	private static final String bizPath = StudioConfig.getBIZPath();
	
	public String getXfilePath() {
		return xfilePath;
	}
	/**
	 * 
	 * @param name 节点名称
	 * @param referType 节点的引用类型
	 * @param filePath 节点的路径
	 * @param lineNum 节点的引用发生的行数
	 * @param nodeType 树节点类型 （0：树的根<空节点>；1:树的根下的模块；2：模块下的模型层）
	 */
	public RelationReferInfo(String name, String referType, String filePath, String lineNum, int nodeType){
		this.name = name;
		this.referType = referType;
		this.filePath = filePath;
		// filePath must be non-null. The derived path drops each occurrence of bizPath and adds
		// the StudioPlugin2.BIZ prefix, and setFilePath leaves it unchanged.
		if(filePath.length() != 0) {
			this.xfilePath = StudioPlugin2.BIZ+ this.filePath.replace(bizPath, "");
		}
		this.lineNum = lineNum;
		this.nodeType = nodeType;
	}
	
	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getReferType() {
		return referType;
	}
	
	public void setReferType(String referType) {
		this.referType = referType;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getLineNum() {
		return lineNum;
	}
	public void setLineNum(String lineNum) {
		this.lineNum = lineNum;
	}
	
	private List<RelationReferInfo> childs= new ArrayList<RelationReferInfo>();
	public List<RelationReferInfo> getChilds() {
		return childs;
	}
	
	public void setChilds(List<RelationReferInfo> childs) {
		this.childs = childs;
	}
	
	/**
	 * A linear scan that returns the first child with a matching name, or null if none matches.
	 * name must be non-null because equals is called on it.
	 */
	public RelationReferInfo getChildModel(String name) {
		RelationReferInfo child = null;
		for(int i = 0; i< childs.size() ;i++) {
			child = childs.get(i);
			if(name.equals(child.getName())){
				return child;
			}
		}
		return null;
	}
}
