/*
 * Dialog for choosing a .w file. It shows a resource tree that includes files, keeps OK enabled
 * only while the selected path has the extension w, and on OK stores that path's portable string
 * as the single result. The starting node is the container mapped from the setLocation file system
 * path when the workspace has one, else initialRoot. setLocation takes effect only if it is called
 * before the dialog area is built.
 */
package com.callavel.studio.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * 选择要继承的window(.w)文件的对话框，结果为所选文件的完整路径
 */
public class CallavelInheritWindowSelectionDlg extends SelectionDialog {
	private IContainer initialRoot;
	private boolean showClosedProjects;
	private String[] rootPrefixes;
	private String[] fileExcludePrefixes;
	private String[] fileExcludeSuffixes;
	/** 初始定位的目录（文件系统路径） */
	private String location;

	private CallavelFileSelectComposite fileSelectComposite;

	public CallavelInheritWindowSelectionDlg(Shell parentShell, IContainer initialRoot,
			boolean showClosedProjects, String[] rootPrefixes, String[] fileExcludePrefixes,
			String[] fileExcludeSuffixes, String title) {
		super(parentShell);
		setTitle("选择window文件");
		this.initialRoot = initialRoot;
		this.showClosedProjects = showClosedProjects;
		this.rootPrefixes = rootPrefixes;
		this.fileExcludePrefixes = fileExcludePrefixes;
		this.fileExcludeSuffixes = fileExcludeSuffixes;
		setMessage(title != null ? title : "选择window文件！");
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setLocation(String location) {
		this.location = location;
	}

	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				getOkButton().setEnabled(isWindowFile(fileSelectComposite.getResourceFullPath()));
			}
		};
		// Arguments go in this order: rootPrefixes become the project filter, fileExcludeSuffixes
		// the provider's folder exclude list, and fileExcludePrefixes the by-name excluded
		// folders.
		fileSelectComposite = new CallavelFileSelectComposite(dialogArea, listener, true, getMessage(),
				showClosedProjects, rootPrefixes, fileExcludeSuffixes, fileExcludePrefixes);
		IContainer initial = initialRoot;
		if (location != null) {
			// getContainerForLocation returns null for a location the workspace does not map, and
			// initialRoot is then kept.
			IContainer container = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(new Path(location));
			if (container != null)
				initial = container;
		}
		// The workspace root itself is not selected, since it is the tree's input rather than an
		// item.
		if (initial != null && initial.getType() != IContainer.ROOT)
			fileSelectComposite.setSelectedResource(initial);
		return dialogArea;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Sets the initial enabled state once the OK button exists, using whatever the tree
		// selection is at that moment.
		getOkButton().setEnabled(isWindowFile(fileSelectComposite.getResourceFullPath()));
	}

	private boolean isWindowFile(IPath path) {
		// For example, /proj/main.w passes, while a folder or /proj/main.xml gives false.
		return path != null && "w".equals(path.getFileExtension());
	}

	protected void okPressed() {
		List<Object> result = new ArrayList<Object>();
		// OK is only enabled when this path is non-null with extension w, so the path is present
		// here.
		result.add(fileSelectComposite.getResourceFullPath().toPortableString());
		setResult(result);
		super.okPressed();
	}
}
