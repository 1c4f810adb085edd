/*
 * Holds where a component sits in a layout: its owner view and parent id, the neighbouring nodes
 * after and before it with their places, cell-layout indices, row and column numbers, and top,
 * left and position values. It is a plain mutable bean with no checks; every field starts null and
 * each setter stores its argument as given.
 */
package com.callavel.studio.ui.editors.xui;

/**
 * <p>Title: 构件节点信息</p>
 * <p>Description: </p>
 */
public class ComponentContext {
	private String ownerView;
	private String parentId;

	// 后一个节点信息
	private String next;
	private String nextPlace;

	//前一个节点信息
	private String previous;
	private String previousPlace;
	
	/**
	 * Kept as one string beside the separate rowIdx and colIdx fields; nothing here keeps the two
	 * in step.
	 */
	private String cellLayoutColRowIndics;
	/**
	 * Boxed Integer so that null can mean no row or column has been set.
	 */
	private Integer rowIdx;
	private Integer colIdx;
	
	private String top, left,position;
	
	
	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Integer getRowIdx() {
		return rowIdx;
	}

	public void setRowIdx(Integer rowIdx) {
		this.rowIdx = rowIdx;
	}

	public Integer getColIdx() {
		return colIdx;
	}

	public void setColIdx(Integer colIdx) {
		this.colIdx = colIdx;
	}

	public String getOwnerView() {
		return ownerView;
	}

	public void setOwnerView(String ownerView) {
		this.ownerView = ownerView;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public String getNextPlace() {
		return nextPlace;
	}

	public void setNextPlace(String nextPlace) {
		this.nextPlace = nextPlace;
	}

	public String getPrevious() {
		return previous;
	}

	public void setPrevious(String previous) {
		this.previous = previous;
	}

	public String getPreviousPlace() {
		return previousPlace;
	}

	public void setPreviousPlace(String previousPlace) {
		this.previousPlace = previousPlace;
	}

	public String getCellLayoutColRowIndics() {
		return cellLayoutColRowIndics;
	}

	public void setCellLayoutColRowIndics(String cellLayoutColRowIndics) {
		this.cellLayoutColRowIndics = cellLayoutColRowIndics;
	}
	
}
