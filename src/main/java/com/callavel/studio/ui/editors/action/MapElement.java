/*
 * An element that keeps a namespace given at construction and displays its name as returned by
 * SuperElement.getNoNamespaceName.
 */
package com.callavel.studio.ui.editors.action;

public class MapElement extends SuperElement {	
	private String nameSpace;
	
	public String getNameSpace(){
		return this.nameSpace;
	}
	public  MapElement(String name,String nameSpace){
		super(name);
		this.nameSpace = nameSpace;
	}

	@Override
	public String getDisplayName() {		
		return SuperElement.getNoNamespaceName(this.name);
	}
	
	
}
