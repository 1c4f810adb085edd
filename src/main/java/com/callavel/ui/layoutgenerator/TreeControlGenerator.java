/*
 * Builds a dom4j XUI view document that shows one main data as a grid with tree appearance, with
 * one column per display relation. The constructor takes whichever key the relation map's iterator
 * yields first as the data id, and that key's value as the relation list. generate() turns the
 * relation list into display relations through LayoutGenerator.parseRelation. It then assembles a
 * view element holding the grid and a layout whose place refers to the grid by id. Each setter
 * drops the cached document when its value actually changes, so generate() must be called again
 * before getResult() returns anything.
 */
package com.callavel.ui.layoutgenerator;

import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * 表格布局生成器
 * 
 */
public class TreeControlGenerator {


	private XuiDataModel model;
	private String dataId = "";//主Data
	// 关联关系列表
	private List relationList = new ArrayList();
	/**
	 * Name or alias of the relation whose column gets type="tree"; an empty string means the first
	 * column is used instead.
	 */
	private String treeRelation = "";
	/**
	 * Cached result: null until generate() builds a view, and reset to null by any setter that
	 * changes a value.
	 */
	Document document = null;
	
	public TreeControlGenerator(XuiDataModel model,Map relations){
		this.model = model;
		// With an empty map, dataId stays "" and relationList stays empty, so generate() builds no
		// document.
		if(relations.size() > 0){
			dataId = (String)relations.keySet().iterator().next();
			relationList = (List)relations.get(dataId);
		}
	}

	public TreeControlGenerator(XuiDataModel model,Map relations,String treeRelation){
		this(model,relations);
		this.setTreeRelation(treeRelation);
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		// Null is ignored, and an equal value keeps the cached document; only a real change
		// invalidates it.
		if(dataId != null){
			if(!this.dataId.equals(dataId)){
				this.dataId = dataId;
				document = null;
			}
		}
	}

	public List getRelationList() {
		return relationList;
	}

	public void setRelationList(List relationList) {
		if(relationList != null){
			if(!this.relationList.equals(relationList)){
				this.relationList = relationList;
				document = null;
			}
		}
	}

	public String getTreeRelation() {
		return treeRelation;
	}


	public void setTreeRelation(String treeRelation) {
		if(treeRelation != null){
			if(!this.treeRelation.equals(treeRelation)){
				this.treeRelation = treeRelation;
				document = null;
			}
		}
	}

	/**
	 * 生成grid布局
	 */
	private Element createGrid(String id){
		// The id ties this grid to the place element's control attribute built in generate().
		Element gridElement = DocumentHelper.createElement(new QName("div", LayoutGenerator.NS_XHTML));
		gridElement.addAttribute(new QName("component"), "/UI/system/components/grid.xbl.xml#grid");
		gridElement.addAttribute(new QName("id"), id);
		gridElement.addAttribute(new QName("data"), this.dataId);
		gridElement.addAttribute(new QName("appearance"), "tree");
		return gridElement;
	}
	
	/**
	 * 生成column布局
	 */
	private Element createColumn(DataRelation re){
		Element columnElement = DocumentHelper.createElement(new QName("column", LayoutGenerator.NS_XUI));
		columnElement.addAttribute(new QName("ref"), re.getName());
		columnElement.addAttribute(new QName("label"), re.getLabel());
		columnElement.addAttribute(new QName("width"), "100");
		return columnElement;
	}
	
	
	/**
	 * 生成表格布局方案
	 */
	public boolean generate(){
		try{
			// If no display relations result, no document is built, yet true is still returned.
			List displayRelationList = LayoutGenerator.parseRelation(relationList);
			if(displayRelationList.size() > 0){
				document = DocumentHelper.createDocument();
				Element viewElement = DocumentHelper.createElement(new QName("view", LayoutGenerator.NS_XUI));
				Element layoutElement = DocumentHelper.createElement(new QName("layout", LayoutGenerator.NS_XUI));
				// The model supplies an id with a "grid" prefix, shared by the place and the grid
				// so the layout can locate the control.
				String tableId = this.model.genaId("grid");
				//place
				Element placeElement = DocumentHelper.createElement(new QName("place", LayoutGenerator.NS_XUI));
				placeElement.addAttribute(new QName("control"), tableId);
				placeElement.addAttribute(new QName("style"), "width:100%;height:100%;");
				layoutElement.add(placeElement);
				//grid
				Element gridElement = createGrid(tableId);
				//column
				for(int i=0;i<displayRelationList.size();i++){
					DataRelation re = (DataRelation)displayRelationList.get(i);
					Element columnElement = createColumn(re);
					// Example: with treeRelation "" and three relations, only column 0 gets
					// type="tree"; with treeRelation set, every column whose name or alias matches
					// it gets the type.
					if(!"".equals(this.treeRelation)){
						if(this.treeRelation.equals(re.getName()) || this.treeRelation.equals(re.getAliasName())){
							columnElement.addAttribute(new QName("type"), "tree");
						}
					}else{
						if(i == 0){
							columnElement.addAttribute(new QName("type"), "tree");
						}
					}
					gridElement.add(columnElement);
				}
				viewElement.add(gridElement);
				viewElement.add(layoutElement);
				document.add(viewElement);

			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}catch(Throwable e){
			e.printStackTrace();
			return false;
		}
	
	}
	
	/**
	 * 获取分析结果
	 */
	public Element getResult(){
		// Returns the generated view element, or null before a successful generate() or after a
		// setter invalidated it.
		if(document != null){
			return document.getRootElement();
		}else{
			return null;
		}
	}
}
