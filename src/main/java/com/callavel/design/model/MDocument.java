/*
 * Represents one parsed model file as a model element whose top-level children are the file's
 * declarations, fetched by tag name through getChildList. It also keeps the file name, the config
 * name-value pairs and an optional link to the owning Model. It defines change hooks that, by
 * default, allow every edit and ignore every notification.
 */
package com.callavel.design.model;

import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.Ext;
import com.callavel.design.model.element.Fn;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Procedure;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.Relation;
import com.callavel.design.model.element.Store;
import com.callavel.design.model.element.Template;
import com.callavel.studio.util.StudioConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个模型文件(*.m)，其子元素是文件&lt;model&gt;下的概念、关系、mapping、action、流程等
 */
public class MDocument extends BaseMElement {
	/**
	 * 是否在扩展空间中(文件路径要换成真实路径)
	 */
	protected boolean extSpace;

	private String fileName;

	/**
	 * &lt;config name="" value=""/&gt;配置项
	 */
	private Map<String, String> configs = new LinkedHashMap<String, String>();

	/**
	 * 解析时所在的模型
	 */
	private transient Model ownerModel;

	/**
	 * 文件的顶层子元素(见BaseMElement)：编辑器持有get*List()取得的列表，增删子元素时随之更新
	 */
	private List<Concept> conceptList;
	private List<Relation> relationList;
	private List<Mapping> mappingList;
	private List<Store> storeList;
	private List<Action> actionList;
	private List<Procedure> procedureList;
	private List<Fn> fnList;
	private List<Process> processList;
	private List<Template> templateList;
	private List<Ext> extList;

	public MDocument(boolean extSpace) {
		this.extSpace = extSpace;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 所属模型名：文件所在目录相对BIZ目录的路径，如/demo/ontology
	 */
	public String getOwnerModelName() {
		// Falls back to the directory part of the file's relative path: /demo/ontology/a.m gives
		// /demo/ontology, and a path whose last slash is at position 0, or that has no slash,
		// gives /.
		String name = super.getOwnerModelName();
		if (name == null && fileName != null) {
			String path = ModelUtil.getRelativePath(fileName);
			int index = path.lastIndexOf("/");
			name = index > 0 ? path.substring(0, index) : "/";
		}
		return name;
	}

	/**
	 * 文件所属的模型
	 */
	public Model getOwnerModel() {
		if (ownerModel != null)
			return ownerModel;
		// Without an owner set, this parses the model from the BIZ path on every call; the result
		// is not kept in ownerModel.
		return ModelParser.parseModel(StudioConfig.getBIZPath(), getOwnerModelName());
	}

	/**
	 * Package-private; once it is set, getOwnerModel returns it without parsing.
	 */
	void setOwnerModel(Model ownerModel) {
		this.ownerModel = ownerModel;
	}

	/**
	 * Package-private and read by Model.getConfig; the LinkedHashMap keeps entries in insertion
	 * order.
	 */
	Map<String, String> getConfigs() {
		return configs;
	}

	public List<Concept> getConceptList() {
		return (List<Concept>) getChildList("concept");
	}

	public List<Relation> getRelationList() {
		return (List<Relation>) getChildList("relation");
	}

	public List<Mapping> getMappingList() {
		return (List<Mapping>) getChildList("mapping");
	}

	public List<Store> getStoreList() {
		return (List<Store>) getChildList("store");
	}

	public List<Action> getActionList() {
		return (List<Action>) getChildList("action");
	}

	public List<Procedure> getProcedureList() {
		return (List<Procedure>) getChildList("procedure");
	}

	public List<Fn> getFnList() {
		return (List<Fn>) getChildList("fn");
	}

	public List<Process> getProcessList() {
		return (List<Process>) getChildList("process");
	}

	/**
	 * 流程模板(*.template.m中的template)
	 */
	public List<Process> getTemplateList() {
		// Template elements are returned typed as Process.
		return (List<Process>) getChildList("template");
	}

	public List<Ext> getExtList() {
		return (List<Ext>) getChildList("ext");
	}

	/*------------------ 修改通知，由编辑器的数据模型实现 ------------------*/

	public boolean beforePropertyChanged(IMElement element, String prop, Object newValue) {
		// Each before hook here returns true and each after hook does nothing; subclasses override
		// them.
		return true;
	}

	public void afterPropertyChanged(IMElement element, String prop, Object newValue) {
	}

	public boolean beforeAddChild(IMElement owner, String propName, IMElement addChild) {
		return true;
	}

	public void afterAddChild(IMElement owner, String propName, IMElement addChild, int index) {
	}

	public boolean beforeRemoveChild(IMElement owner, String propName, IMElement mEle) {
		return true;
	}

	public void afterRemoveChild(IMElement owner, String propName, IMElement removeChild, int index) {
	}
}
