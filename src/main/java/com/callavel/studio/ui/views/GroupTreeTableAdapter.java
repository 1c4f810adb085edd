/*
 * Gives the problem tree its structure and colours through one shared adapter: groups list their
 * problems as children and get a white background.
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.ui.exjface.treetable.DefaultTreeTableAdapter;

import org.eclipse.swt.graphics.Color;

class GroupTreeTableAdapter extends DefaultTreeTableAdapter {

	/**
	 * The constructor is private, so this field is the only instance.
	 */
	public static GroupTreeTableAdapter instance = new GroupTreeTableAdapter();
	
	private GroupTreeTableAdapter() {
		
	}
	
	@Override
	public Object[] getChildren(Object element) {
		// A group whose problem list is null, or any non-group element such as a problem item,
		// gets an empty array and so shows as a leaf.
		if (element instanceof ProblemGroup && ((ProblemGroup)element).getProblems() != null) {
			return ((ProblemGroup)element).getProblems().toArray();
		} else {
			return new Object[] {};
		}
	}
	
	/**
	 * Made with no device and held for the adapter's lifetime.
	 */
	private Color backgroundColor = new Color(null, 255, 255, 255);
	
	@Override
	public Color getBackgroundColor(Object element) {
		if (element instanceof ProblemGroup) {
			return backgroundColor;
		}
		// Null leaves non-group rows with the viewer's default background.
		return null;
	}
}
