/*
 * Keeps a function's name, category, return type and code settings as text, along with labels,
 * parameters, permissions, and public, protected and private children. Every setter routes through
 * setProperty for document notice. addChild places each child in the list named after its class,
 * so a Parameter goes to parameterList in the order added.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 函数(表达式中使用)：&lt;fn name="" category="" type="返回类型" code-model="" code=""&gt;&lt;parameter/&gt;&lt;/fn&gt;
 */
public class Fn extends BaseMElement {
	private String name;
	private String category;
	private String type;
	private String codeModel;
	private String code;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Parameter> parameterList = new ArrayList<Parameter>();
	private List<Permission> permissionList = new ArrayList<Permission>();
	/**
	 * Filled by addChild with Public children, found through the field name "publicList" built
	 * from lowerFirst("Public"); direct adds to the returned list skip allChild.
	 */
	private List<Public> publicList = new ArrayList<Public>();
	private List<Protected> protectedList = new ArrayList<Protected>();
	private List<Private> privateList = new ArrayList<Private>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		setProperty("category", category);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		setProperty("type", type);
	}

	public String getCodeModel() {
		return codeModel;
	}

	public void setCodeModel(String codeModel) {
		setProperty("codeModel", codeModel);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		setProperty("code", code);
	}

	public List<Label> getLabelList() {
		return labelList;
	}

	public List<Parameter> getParameterList() {
		return parameterList;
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
}
