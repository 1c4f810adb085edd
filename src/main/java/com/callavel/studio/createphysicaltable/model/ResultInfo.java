/*
 * Collects the outcome of processing one table: a message, a status code, the actions taken and
 * the prompts meant for the user.
 */
package com.callavel.studio.createphysicaltable.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张表的处理结果
 */
public class ResultInfo {
	private String tableName;
	// 处理结果说明
	private String msg;
	// 状态：1 新建，2 重建，3 修改，4 完成但有警告，5 失败
	private int status;
	// 处理动作
	private List<String> actions = new ArrayList<String>();
	// 需要提示用户的信息
	private List<String> prompts = new ArrayList<String>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<String> getActions() {
		return actions;
	}

	/**
	 * Replaces the actions list. prompts has no setter, so its list is the one made at
	 * construction, and callers add to it through getPrompts.
	 */
	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public List<String> getPrompts() {
		return prompts;
	}
}
