/*
 * Plain mutable holder for three strings, a name, a label and an image reference, exposed only
 * through getters and setters that do no checks.
 */
package com.callavel.studio.ui.editors.xui.component;

public class BarItem {
	
	private String name;
	private String label;
	private String img;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}

}
