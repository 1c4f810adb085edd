/*
 * Stores the source and target node names of a connection as strings; the setters route each
 * change through setProperty, so the owner document can refuse it.
 */
package com.callavel.design.model.element;

/**
 * 设计器中节点之间的连线：&lt;connection source-node="" target-node=""/&gt;
 */
public class Connection extends BaseMElement {
	private String sourceNode;
	private String targetNode;

	public String getSourceNode() {
		return sourceNode;
	}

	public void setSourceNode(String sourceNode) {
		setProperty("sourceNode", sourceNode);
	}

	public String getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(String targetNode) {
		setProperty("targetNode", targetNode);
	}
}
