/*
 * A JFace wizard dialog whose shell is application-modal and resizable, with border, maximize,
 * close and title decorations, honoring the default orientation.
 */
package com.callavel.studio.widgets;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class ApplicationWizardDialog extends WizardDialog {

	public ApplicationWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.CLOSE
				| SWT.TITLE | SWT.RESIZE |  getDefaultOrientation());
	}

}
