/*
 * Supplies help to the workbench; every target gets the context looked up with a null id, and no
 * search expression is offered.
 */
package com.callavel.studio.help;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;

public class StudioHelpContextProvider implements IContextProvider {

	public IContext getContext(Object target) {
		return HelpSystem.getContext(null);
	}

	public int getContextChangeMask() {
		// 1 equals IContextProvider.SELECTION, so the help view asks again whenever the selection
		// changes.
		return 1;
	}

	public String getSearchExpression(Object target) {
		return null;
	}
}
