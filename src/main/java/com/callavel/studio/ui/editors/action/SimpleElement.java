/*
 * Leaf element that adds a type and a text body to SuperElement, and shows its name without any
 * namespace prefix.
 */
package com.callavel.studio.ui.editors.action;

public class SimpleElement extends SuperElement {

	private String type;//类型

	/**
	 * Defaults to an empty string, so it reads as empty rather than null until set.
	 */
	private String textContext="";		//元素内容
	
	public String getTextContext() {
		return textContext;
	}

	public void setTextContext(String textContext) {
		this.textContext = textContext;
	}

	public SimpleElement(String name,String type){
		super(name);
		this.type=type;
	}

	public SimpleElement() {
		super();
	}


	public String getType() {
		return type;
	}
	
	@Override
	public String getDisplayName() {
		// Requires a non-null name. The no-argument constructor leaves name null, and
		// getNoNamespaceName would then fail.
		return  SuperElement.getNoNamespaceName(name);
	}
	

}
