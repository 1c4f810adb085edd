package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 动作：&lt;action name="" global="" procedure=""&gt;，下有标签、权限和public/protected/private参数
 */
public class Action extends BaseMElement {
	private String name;
	private boolean global;
	private boolean flow;
	private boolean logEnabled;
	private String dataModel;
	private String procedure;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Permission> permissionList = new ArrayList<Permission>();
	private List<Public> publicList = new ArrayList<Public>();
	private List<Protected> protectedList = new ArrayList<Protected>();
	private List<Private> privateList = new ArrayList<Private>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		setProperty("global", global);
	}

	public boolean isFlow() {
		return flow;
	}

	public void setFlow(boolean flow) {
		setProperty("flow", flow);
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		setProperty("logEnabled", logEnabled);
	}

	public String getDataModel() {
		return dataModel;
	}

	public void setDataModel(String dataModel) {
		setProperty("dataModel", dataModel);
	}

	public String getProcedure() {
		return procedure;
	}

	public void setProcedure(String procedure) {
		setProperty("procedure", procedure);
	}

	public List<Label> getLabelList() {
		return labelList;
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
