/*
 * Matches a project by name: the test holds only when the receiver is an IProject whose name
 * equals expectedValue, and it ignores property and args.
 */
package com.callavel.studio.ui.properties;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;

public class BIZProjectPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		if (receiver instanceof IProject) {
			IProject project = (IProject) receiver;
			// The name is compared with equals, so an expectedValue that is not a String never
			// matches.
			if (project.getName().equals(expectedValue))
				return true;
		}
		return false;
	}

}
