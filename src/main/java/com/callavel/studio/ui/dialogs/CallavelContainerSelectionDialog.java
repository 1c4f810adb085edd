/*
 * Modal dialog that hosts a CallavelContainerSelectionGroup filtered by project and folder names,
 * shows validator messages below it, and returns the chosen container path. The constructor stores
 * the filters and flags, and createDialogArea passes them to the group. A shared listener runs the
 * validator again whenever the group reports a change, enabling or disabling OK. okPressed then
 * puts the selected full path, if any, into the dialog result.
 */
package com.callavel.studio.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ISelectionValidator;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

public class CallavelContainerSelectionDialog extends SelectionDialog {
	CallavelContainerSelectionGroup containerGroup;
	/**
	 * 初始化选择文件夹
	 */
	private IContainer initialContainer;
	private boolean showFiles = true;
	Label messageLabel;
	ISelectionValidator validator;
	/**
	 * Read only in createDialogArea, so showClosedProjects takes effect only when it is called
	 * before the dialog is opened.
	 */
	private boolean closedProjectsShown = true;
	String[] projectFilters;
	String[] folderFilters;

	/**
	 * 文件夹选择对话框 ResourcesPlugin.getWorkspace().getRoot()可以获得Workspace的根。
	 */
	public CallavelContainerSelectionDialog(Shell parentShell,
			IContainer initialRoot, boolean allowNewContainerName,
			String[] projectFilters, String[] folderFilters, String title) {

		super(parentShell);
		setTitle(IDEWorkbenchMessages.ContainerSelectionDialog_title);
		initialContainer = initialRoot;
		// The allowNewContainerName argument is stored as showFiles and handed to the group in
		// that position.
		showFiles = allowNewContainerName;
		this.projectFilters = projectFilters;
		this.folderFilters = folderFilters;
		if (title != null) {
			setMessage(title);
		} else {
			setMessage(IDEWorkbenchMessages.ContainerSelectionDialog_message);
		}
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(shell,
						"org.eclipse.ui.ide.container_selection_dialog_context");
	}

	protected Control createDialogArea(Composite parent) {

		Composite dialogArea = (Composite) super.createDialogArea(parent);

		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				// Events that arrive before the message label exists are ignored and leave OK
				// unchanged, such as those raised while the group is built and the initial
				// container selected. The same happens when no validator was set.
				if (messageLabel == null || validator == null) {
					return;
				}

				String errorMsg = validator.isValid(containerGroup
						.getContainerFullPath());
				// A null or empty message counts as valid.
				if (errorMsg == null || errorMsg.equals("")) { //$NON-NLS-1$
					messageLabel.setText(""); //$NON-NLS-1$
					getOkButton().setEnabled(true);
				} else {
					messageLabel.setText(errorMsg);
					getOkButton().setEnabled(false);
				}
			}
		};

		containerGroup = new CallavelContainerSelectionGroup(dialogArea,
				listener, showFiles, getMessage(), closedProjectsShown,
				projectFilters, folderFilters);

		if (initialContainer != null) {
			containerGroup.setSelectedContainer(initialContainer);
		}

		// Create a label for messages
		messageLabel = new Label(dialogArea, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two blank lines give the label room for a two-line message before any error appears.
		messageLabel.setText(" \n "); //$NON-NLS-1$
		messageLabel.setFont(parent.getFont());

		return this.dialogArea;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void okPressed() {
		// Build a list of selected children.
		List<Object> result = new ArrayList<Object>();
		// The result holds an IPath, not an IContainer; with nothing selected the result list is
		// empty.
		IPath resu = containerGroup.getContainerFullPath();
		if (resu != null)
			result.add(resu);
		setResult(result);
		super.okPressed();
	}

	public void setValidator(ISelectionValidator aValidator) {
		// Sets the validator used to ensure that a valid container is selected.
		validator = aValidator;
	}

	public void showClosedProjects(boolean show) {
		// Should closed projects be shown to the user
		// Initial value is "true"

		closedProjectsShown = show;
	}

}
