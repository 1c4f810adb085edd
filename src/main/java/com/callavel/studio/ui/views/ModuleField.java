/*
 * Problem-table column headed "所在模块" that shows a ProblemItem's path and has a preferred width of
 * 240.
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.ui.exjface.treetable.AbstractField;

class ModuleField extends AbstractField {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callavel.studio.ui.exjface.treetable.AbstractField#getColumnHeaderText()
	 */
	public String getColumnHeaderText() {
		return "所在模块";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callavel.studio.ui.exjface.treetable.AbstractField#getValue(java.lang.Object)
	 */
	public String getValue(Object element) {
		if (element instanceof ProblemItem) {
			ProblemItem item = (ProblemItem) element;
			return item.getPath();
		}
		// Any other element, null included, gets an empty string rather than null.
		return "";
	}

	@Override
	public int getPreferredWidth() {
		return 240;
	}

}
