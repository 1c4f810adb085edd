/*
 * Shows a workspace resource tree in a resizable dialog and returns the chosen resource's full
 * path as its single result. The constructor stores the root and filter settings, and
 * createDialogArea hands them to a CallavelFileSelectComposite together with a listener that runs
 * the optional validator and toggles the OK button. okPressed turns the composite's selected path
 * into the dialog result, or keeps the dialog open if nothing is selected.
 */
package com.callavel.studio.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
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

public class FileSelectDialog extends SelectionDialog {
	private IResource initialResource;

	private boolean showFiles = true;

	private Label messageLabel;

	private ISelectionValidator validator;

	private boolean closedProjectsShown = true;

	private String[] projectFilters;

	private String[] folderFilters;

	private String[] excludedFolders;

	/**
	 * Created in createDialogArea; the validation listener and okPressed both read its current
	 * path.
	 */
	CallavelFileSelectComposite fileSelectComposite;

	public FileSelectDialog(Shell parentShell, IContainer initialRoot,
			boolean showFiles, String[] projectFilters, String[] folderFilters,
			String[] excludedFolders, String title) {
		super(parentShell);
		setTitle("资源选择对话框");
		initialResource = initialRoot;
		this.showFiles = showFiles;
		this.projectFilters = projectFilters;
		this.folderFilters = folderFilters;
		this.excludedFolders = excludedFolders;
		// The title argument is shown as the dialog's message; a default prompt is used when it is
		// null.
		if (title != null) {
			setMessage(title);
		} else {
			setMessage("选择资源文件！");
		}
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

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
				// Events can arrive before messageLabel is created or when no validator was set;
				// validation is then skipped and the OK button is left as it is.
				if (messageLabel == null || validator == null) {
					return;
				}

				String errorMsg = validator
						.isValid(fileSelectComposite.getResourceFullPath());
				// A null or empty message counts as valid: the label is cleared and OK is enabled;
				// any other text is shown and OK is disabled.
				if (errorMsg == null || errorMsg.equals("")) { //$NON-NLS-1$
					messageLabel.setText(""); //$NON-NLS-1$
					getOkButton().setEnabled(true);
				} else {
					messageLabel.setText(errorMsg);
					getOkButton().setEnabled(false);
				}
			}
		};

		// closedProjectsShown is read only here, so showClosedProjects must be called before the
		// dialog area is built to have an effect.
		fileSelectComposite = new CallavelFileSelectComposite(dialogArea,
				listener, showFiles, getMessage(), closedProjectsShown,
				projectFilters, folderFilters, excludedFolders);

		if (initialResource != null) {
			fileSelectComposite.setSelectedResource(initialResource);
		}

		// Create a label for messages
		messageLabel = new Label(dialogArea, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Starting with two blank lines gives the wrapping label room for a two-line message.
		messageLabel.setText(" \n "); //$NON-NLS-1$
		messageLabel.setFont(parent.getFont());

		return this.dialogArea;
	}

	protected void okPressed() {
		// Build a list of selected children.
		List<Object> result = new ArrayList<Object>();
		// The result list holds at most one entry, the portable form of the full path.
		IPath resu = fileSelectComposite.getResourceFullPath();
		if (resu != null)
			result.add(resu.toPortableString());
		// Without a selection an information box is shown and returning early keeps the dialog
		// open.
		if (result.size() < 1) {
			MessageDialog.openInformation(getShell(), "提示", "请选择一个资源文件！");
			return;
		}
		setResult(result);
		super.okPressed();
	}

	/**
	 * The validator is looked up on every event, so it can be set at any time before the user
	 * selects.
	 */
	public void setValidator(ISelectionValidator aValidator) {
		validator = aValidator;
	}

	public void showClosedProjects(boolean show) {
		closedProjectsShown = show;
	}

}
