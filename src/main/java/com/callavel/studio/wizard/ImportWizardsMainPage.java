package com.callavel.studio.wizard;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class ImportWizardsMainPage extends WizardPage implements Listener {

	IWorkbench workbench;

	IStructuredSelection selection;

	Text pathText;

	Button browseButton;

	IStatus pathStatus;

	IStatus defaultStatus;

	/**
	 * ImportWizardsMainPage constructor.
	 */
	public ImportWizardsMainPage(IWorkbench workbench,
			IStructuredSelection selection) {
		super("ImportWizardsMainPage");
		setTitle("导入X5模型"); //$NON-NLS-1$
		setDescription("指定模型相关设置"); //$NON-NLS-1$
		this.workbench = workbench;
		this.selection = selection;
		defaultStatus = new Status(IStatus.OK, "x5Plug", IStatus.OK, //$NON-NLS-1$
				"", null); //$NON-NLS-1$
		pathStatus = new Status(IStatus.OK, "x5Plug", IStatus.OK, //$NON-NLS-1$
				"", null); //$NON-NLS-1$

	}

	public void createControl(Composite parent) {
		Composite pathGroup = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		pathGroup.setLayout(layout);

		Label pathLabel = new Label(pathGroup, SWT.NONE);
		pathLabel.setText("模型位置:");

		pathText = new Text(pathGroup, SWT.BORDER);
		pathText.setText("c:/123");

		browseButton = new Button(pathGroup, SWT.NONE);

		GridData data1 = new GridData(GridData.FILL_HORIZONTAL);
		data1.horizontalSpan = 2;
		pathText.setLayoutData(data1);
		browseButton.setText("浏览");
		setControl(pathGroup);
		hookListeners();
	}

	/**
	 * Attach the listeners
	 */
	private void hookListeners() {
		browseButton.addListener(SWT.Selection, this);
		pathText.addListener(SWT.KeyUp, this);
		pathText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				IStatus status = new Status(IStatus.OK, "x5Plug", IStatus.OK, //$NON-NLS-1$
						"", null); //$NON-NLS-1$
				validatePath(e.text, status);
			}

		});

	}

	public void handleEvent(Event event) {
		IStatus status = new Status(IStatus.OK, "x5Plug", IStatus.OK, //$NON-NLS-1$
				"", null); //$NON-NLS-1$
		if (event.widget == pathText) {
			validatePath(pathText.getText(), status);

		}

		if (event.widget == browseButton) {
			DirectoryDialog dialog = new DirectoryDialog(
					getShell());
			dialog.setText("选择模型目录");
			dialog.setMessage("请选择一个目录：");
			if (!pathText.getText().trim().equals(""))
				dialog.setFilterPath(pathText.getText());
			else
				dialog.setFilterPath(System.getProperty("file.separator"));
			String selectedDirectoryName = dialog.open();
			if (selectedDirectoryName != null) {
				pathText.setText(selectedDirectoryName);
			}
		}

		applyStatus(mostSevereStatus());
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Flipping to a next page is never allowed.
	 * 
	 * @return boolean
	 */
	public boolean canFlipToNextPage() {
		return false;
	}

	/**
	 * Whether the page is complete
	 */
	public boolean isPageComplete() {
		// make sure the model location is not blank
		if (isBlank(pathText.getText())) {
			return false;
		}
		if (getErrorMessage() != null) {
			return false;
		}
		onPageValidated();
		return true;
	}

	private void onPageValidated() {
	}

	private void applyStatus(IStatus status) {
		String message = status.getMessage();
		if (message.length() == 0)
			message = null;
		switch (status.getSeverity()) {
		case IStatus.OK:
			setErrorMessage(null);
			setMessage(message);
			break;
		case IStatus.WARNING:
			setErrorMessage(null);
			setMessage(message, WizardPage.WARNING);
			break;
		case IStatus.INFO:
			setErrorMessage(null);
			setMessage(message, WizardPage.INFORMATION);
			break;
		default:
			setErrorMessage(message);
			setMessage(null);
			break;
		}
	}

	private IStatus mostSevereStatus() {
		if (pathStatus.matches(IStatus.ERROR)) {
			return pathStatus;
		}
		if (defaultStatus.matches(IStatus.ERROR)) {
			return defaultStatus;
		}
		if (pathStatus.getSeverity() > defaultStatus.getSeverity()) {
			return pathStatus;
		}
		return defaultStatus;
	}

	/**
	 * Return true, if the specified string is null or having length zero after
	 * trimming, or false otherwise
	 * 
	 * @param message
	 *            The string to validate
	 * @return boolean Whether or not the string has length after trimming
	 */
	private boolean isBlank(String message) {
		if (message != null && message.trim().length() > 0)
			return false;
		return true;
	}

	/**
	 * Checks if a file exists and is a directory
	 * 
	 * @param directory
	 *            The directory name to validate
	 * @return boolean Whether or not the directory name is a valid existing
	 *         directory
	 */
	private boolean isExistingDirectory(String directory) {
		return new File(directory).isDirectory();
	}

	/**
	 * Validates the location of the model
	 * 
	 * @param path
	 *            The path to validate
	 * @param modelStatus
	 *            The status to apply the validation messages to
	 */
	private void validatePath(String path, IStatus modelStatus) {
		if (isBlank(path) || !isExistingDirectory(path)) {
			modelStatus = new Status(IStatus.ERROR, "x5Plug", IStatus.OK, //$NON-NLS-1$
					"请输入有效的路径！", null);//$NON-NLS-1$
		}
		pathStatus = modelStatus;
	}

}
