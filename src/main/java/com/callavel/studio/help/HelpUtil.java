/*
 * Static wrappers that route help registration and help display through the running workbench's
 * help system. Each call looks up the workbench when it runs, so these helpers can only be used
 * once the workbench has started.
 */
package com.callavel.studio.help;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

public class HelpUtil {

	public static void setHelp(Control control, String id) {
		// Registers the help context id so that pressing the help key while this control has focus
		// opens the matching help.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, id);
	}

	public static void setHelp(IAction action, String id) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(action, id);
	}

	public static void setHelp(Menu menu, String id) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(menu, id);
	}

	public static void setHelp(MenuItem item, String id) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(item, id);
	}

	public static void displayHelp(String id) {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(id);
	}

	public static void displayDynamicHelp() {
	}

	public static void displayHelpResource(String doc) {
		PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(doc);
	}
}
