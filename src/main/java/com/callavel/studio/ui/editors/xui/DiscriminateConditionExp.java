/*
 * Holds a condition expression with the element name it applies to, plus an optional dom4j config
 * element. The two-argument constructor leaves that element null. The fields are package-visible
 * and each setter overwrites one value.
 */
package com.callavel.studio.ui.editors.xui;

import org.dom4j.Element;

/**
 * 事件上对应的判别属性：条件表达式；窗体，action...
 * 
 */
public class DiscriminateConditionExp {
	String expression;
	String elementName;
	
	Element cfgElement;
	
	public DiscriminateConditionExp(String expression, String elementName) {
		this.expression = expression;
		this.elementName = elementName;
	}
	
	public DiscriminateConditionExp(String expression, String elementName, Element cfge) {
		this(expression, elementName);
		this.cfgElement = cfge;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public Element getCfgE() {
		return cfgElement;
	}

	public void setCfgE(Element cfge) {
		this.cfgElement = cfge;
	}
	
}
