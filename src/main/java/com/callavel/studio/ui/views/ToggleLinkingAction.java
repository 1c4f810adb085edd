/*
 * Toggle action that keeps a packages view's editor-linking flag in step with its check mark: the
 * constructor copies the view's current state in, and run writes the check mark back.
 */
package com.callavel.studio.ui.views;

import org.eclipse.jdt.internal.ui.actions.AbstractToggleLinkingAction;
import org.eclipse.jdt.ui.IPackagesViewPart;

public class ToggleLinkingAction extends AbstractToggleLinkingAction {
	private IPackagesViewPart packagesView;

	public ToggleLinkingAction(IPackagesViewPart packagesView) {
		setChecked(packagesView.isLinkingEnabled());
		this.packagesView = packagesView;
	}
	@Override
	public void run() {
		packagesView.setLinkingEnabled(isChecked());
	}
}
