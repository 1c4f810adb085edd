/*
 * Keeps a parallel activity's name and its label, input, output, fork-rule and join-rule children.
 * addChild picks the list by the child's class, so a ForkRule goes to forkRuleList and a JoinRule
 * to joinRuleList. The getters hand back these live lists, and direct edits to them give the
 * document no notice.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 并行活动(分支、合并)：&lt;and-activity name=""&gt;，下有fork-rule和join-rule
 */
public class AndActivity extends BaseMElement {
	private String name;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Input> inputList = new ArrayList<Input>();
	private List<Output> outputList = new ArrayList<Output>();
	private List<ForkRule> forkRuleList = new ArrayList<ForkRule>();
	private List<JoinRule> joinRuleList = new ArrayList<JoinRule>();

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

	public List<ForkRule> getForkRuleList() {
		return forkRuleList;
	}

	public List<JoinRule> getJoinRuleList() {
		return joinRuleList;
	}
}
