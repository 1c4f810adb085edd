/*
 * Finds a page in the workbench preference dialog by its node id.
 */
package com.callavel.studio.preference;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;

/**
 * 首选项页查找
 */
public class X5PreferenceConfig {
	/**
	 * 按id取工作台首选项中已创建的页，未打开时返回null
	 */
	public static IPreferencePage getPreferencePage(String id) {
		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		// PRE_ORDER lists every node in the tree, nested ones included. The first id match wins,
		// and its getPage gives null if the page was never created.
		List nodes = manager.getElements(PreferenceManager.PRE_ORDER);
		Iterator it = nodes.iterator();
		while (it.hasNext()) {
			IPreferenceNode node = (IPreferenceNode) it.next();
			if (id.equals(node.getId())) {
				return node.getPage();
			}
		}
		return null;
	}
}
