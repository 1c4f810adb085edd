/*
 * Procedure linking an action to code: a name, a code model, a code string, labels and parameters.
 * Strings are set through setProperty under their field names, and both lists are returned as the
 * live fields.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 过程(动作执行的java方法)：&lt;procedure name="" code-model="" code=""&gt;&lt;parameter/&gt;&lt;/procedure&gt;
 */
public class Procedure extends BaseMElement {
	private String name;
	private String codeModel;
	private String code;
	private List<Label> labelList = new ArrayList<Label>();
	/**
	 * The live list is returned, so callers see and change the element's own parameters.
	 */
	private List<Parameter> parameterList = new ArrayList<Parameter>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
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
}
