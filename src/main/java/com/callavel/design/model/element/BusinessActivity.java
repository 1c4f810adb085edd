/*
 * Keeps a business activity's name and its children in one list per kind: labels, inputs, outputs,
 * execute, advance, back, notice and transfer rules, has-actions, auto-actions and listeners.
 * Children reach the right list through addChild, which derives the field name from the child's
 * class, so a BackRule goes to backRuleList. addChild also records the child in allChild with this
 * activity as parent. The getters return the live lists, so items added to them directly neither
 * appear in allChild nor get a parent.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务活动(人工任务)：&lt;business-activity name=""&gt;，下有输入输出、执行/流转/回退/通知/转发规则和动作
 */
public class BusinessActivity extends BaseMElement {
	private String name;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Input> inputList = new ArrayList<Input>();
	private List<Output> outputList = new ArrayList<Output>();
	/**
	 * Several execute rules may be held here, in the order addChild received them.
	 */
	private List<ExecuteRule> executeRuleList = new ArrayList<ExecuteRule>();
	private List<AdvanceRule> advanceRuleList = new ArrayList<AdvanceRule>();
	private List<BackRule> backRuleList = new ArrayList<BackRule>();
	private List<NoticeRule> noticeRuleList = new ArrayList<NoticeRule>();
	private List<TransferRule> transferRuleList = new ArrayList<TransferRule>();
	private List<HasAction> hasActionList = new ArrayList<HasAction>();
	private List<AutoAction> autoActionList = new ArrayList<AutoAction>();
	private List<Listener> listenerList = new ArrayList<Listener>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public List<Label> getLabelList() {
		return labelList;
	}

	public List<Input> getInputList() {
		return inputList;
	}

	public List<Output> getOutputList() {
		return outputList;
	}

	public List<ExecuteRule> getExecuteRuleList() {
		return executeRuleList;
	}

	public List<AdvanceRule> getAdvanceRuleList() {
		return advanceRuleList;
	}

	public List<BackRule> getBackRuleList() {
		return backRuleList;
	}

	public List<NoticeRule> getNoticeRuleList() {
		return noticeRuleList;
	}

	public List<TransferRule> getTransferRuleList() {
		return transferRuleList;
	}

	public List<HasAction> getHasActionList() {
		return hasActionList;
	}

	public List<AutoAction> getAutoActionList() {
		return autoActionList;
	}

	public List<Listener> getListenerList() {
		return listenerList;
	}
}
