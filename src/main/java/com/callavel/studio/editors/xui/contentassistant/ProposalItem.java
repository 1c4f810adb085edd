/*
 * Holds one content-assist suggestion: the text to insert, an optional label for the suggestion
 * list, and extra info for the popup.
 */
package com.callavel.studio.editors.xui.contentassistant;

public class ProposalItem { 
	/** 在被选中时插入源码的代理部分 */
	String proposal;

	/** 在提示框中呈现的文本 */
	String displayStr;

	/** 辅助性信息，显示在提示窗口中 */
	String additionalInfo;

	public ProposalItem(String proposal, String displayStr,
			String additionalInfo) {
		this.proposal = proposal;
		this.displayStr = displayStr;
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Leaves displayStr null, so getDisplayStr falls back to the proposal text.
	 */
	public ProposalItem(String proposal, String additionalInfo) {
		this.proposal = proposal;
		this.additionalInfo = additionalInfo;
	}

	/**
	 * A null or empty label falls back to the proposal; for example, proposal "div" with a null
	 * label displays "div".
	 */
	public String getDisplayStr() {
		return (displayStr == null || displayStr.equals("")) ? proposal
				: displayStr;
	}

	public void setDisplayStr(String displayStr) {
		this.displayStr = displayStr;
	}

	public String getProposal() {
		return proposal;
	}

	public void setProposal(String proposal) {
		this.proposal = proposal;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
