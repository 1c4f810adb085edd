/*
 * An element that keeps a key given at construction and shows itself as name[key], for example
 * item[id].
 */
package com.callavel.studio.ui.editors.action;

public class ItemElement extends SuperElement{
	private String key;
	
	public ItemElement(String name,String key){
		super(name);
		this.key = key;
	}
	
	public String getKey(){
		return key;
	}
	
	@Override
	String getDisplayName() {
		return super.getName()+"["+key+"]";
	}
	
	
	
}
