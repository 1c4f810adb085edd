/*
 * Workspace folder picker: a bordered tree of the workspace, filtered by project names and
 * excluded folder names, with an optional text field where a folder path can be typed. Each tree
 * selection change goes through containerSelectionChanged. That method records the container,
 * mirrors its relative path into the text field when the field exists, and forwards a Selection
 * event to the caller's listener. When the text field exists it is the source for
 * getContainerFullPath, so typed folders that do not exist yet are still returned; otherwise the
 * last tree selection is used. The static createTreeViewer is shared with
 * CallavelFileSelectComposite.
 */
package com.callavel.studio.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * 文件夹选择控件：工作空间的目录树（按项目过滤、排除指定目录），
 * allowNewContainerName为true时可以输入新的目录名。
 */
public class CallavelContainerSelectionGroup extends Composite {
	private static final int SIZING_SELECTION_PANE_WIDTH = 320;
	private static final int SIZING_SELECTION_PANE_HEIGHT = 300;

	/**
	 * Receives Modify events from the text field and the Selection events built in
	 * containerSelectionChanged.
	 */
	private Listener listener;
	private boolean allowNewContainerName;
	private boolean showClosedProjects;
	private String[] projectFilters;
	private String[] folderFilters;

	private IContainer selectedContainer;
	private Text containerNameField;
	private TreeViewer treeViewer;

	public CallavelContainerSelectionGroup(Composite parent, Listener listener,
			boolean allowNewContainerName, String message,
			boolean showClosedProjects, String[] projectFilters,
			String[] folderFilters) {
		super(parent, SWT.NONE);
		this.listener = listener;
		this.allowNewContainerName = allowNewContainerName;
		this.showClosedProjects = showClosedProjects;
		this.projectFilters = projectFilters;
		this.folderFilters = folderFilters;
		setFont(parent.getFont());
		createContents(message);
	}

	private void createContents(String message) {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(this, SWT.WRAP);
		label.setText(message);
		label.setFont(getFont());

		// containerNameField is created only under this flag and stays null otherwise, so every
		// later use of it is guarded by the same flag.
		if (allowNewContainerName) {
			containerNameField = new Text(this, SWT.SINGLE | SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = SIZING_SELECTION_PANE_WIDTH;
			containerNameField.setLayoutData(gd);
			containerNameField.addListener(SWT.Modify, listener);
			containerNameField.setFont(getFont());
		} else {
			// 不能输入新目录名时加一个空行
			new Label(this, SWT.NONE);
		}

		CallavelContainerContentProvider contentProvider = new CallavelContainerContentProvider();
		treeViewer = createTreeViewer(this, contentProvider, showClosedProjects, projectFilters, folderFilters, new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				// getFirstElement is null when the selection is cleared; containerSelectionChanged
				// handles that case.
				containerSelectionChanged((IContainer) selection.getFirstElement());
			}
		});
		Dialog.applyDialogFont(this);
	}

	/**
	 * 带边框的工作空间资源树（按项目过滤、排除指定目录），双击展开或收起；CallavelFileSelectComposite也用它
	 */
	static TreeViewer createTreeViewer(Composite parent, CallavelContainerContentProvider contentProvider, boolean showClosedProjects,
			String[] projectFilters, String[] folderFilters, ISelectionChangedListener selectionListener) {
		// A bordered holder sized by the pane hints frames the tree, which is created without a
		// border.
		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new GridLayout());
		GridData spec = new GridData(SWT.FILL, SWT.FILL, true, true);
		spec.widthHint = SIZING_SELECTION_PANE_WIDTH;
		spec.heightHint = SIZING_SELECTION_PANE_HEIGHT;
		composite.setLayoutData(spec);

		final TreeViewer treeViewer = new TreeViewer(composite, SWT.NONE);
		treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		// The filters are set on the provider before setInput, so the first fill of the tree
		// already applies them.
		contentProvider.setProjectFilter(projectFilters);
		contentProvider.setFolderExclude(folderFilters);
		contentProvider.showClosedProjects(showClosedProjects);
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		treeViewer.setComparator(new ViewerComparator());
		// Hash lookup must be switched on before setInput, as it is here; it speeds up finding
		// items by element for setSelection and setExpandedElements.
		treeViewer.setUseHashlookup(true);
		treeViewer.addSelectionChangedListener(selectionListener);
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object item = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (item == null)
					return;
				// Double-click toggles one level: an expanded item collapses, and a collapsed item
				// opens its direct children only.
				if (treeViewer.getExpandedState(item)) {
					treeViewer.collapseToLevel(item, 1);
				} else {
					treeViewer.expandToLevel(item, 1);
				}
			}
		});
		// The workspace is the root input; which projects and folders appear under it is decided
		// by the content provider.
		treeViewer.setInput(ResourcesPlugin.getWorkspace());
		return treeViewer;
	}

	/**
	 * 选中的目录变化时更新输入框并通知监听器
	 */
	private void containerSelectionChanged(IContainer container) {
		selectedContainer = container;
		if (allowNewContainerName) {
			if (container == null) {
				containerNameField.setText("");
			} else {
				// The path is shown relative, e.g. /proj/src appears as proj/src, and
				// getContainerFullPath makes it absolute again.
				containerNameField.setText(container.getFullPath().makeRelative().toString());
			}
		}
		Event changeEvent = new Event();
		changeEvent.type = SWT.Selection;
		changeEvent.widget = this;
		// The event carries this group as its widget, so a listener shared with the text field can
		// tell the two sources apart.
		listener.handleEvent(changeEvent);
	}

	/**
	 * 返回选中（或输入）目录的完整路径，没有时返回null
	 */
	public IPath getContainerFullPath() {
		if (allowNewContainerName) {
			String pathName = containerNameField.getText();
			// An empty field counts as no choice, even if the tree still has a selection.
			if (pathName == null || pathName.length() < 1) {
				return null;
			}
			// makeAbsolute restores the leading separator, e.g. typed proj/newdir gives
			// /proj/newdir; the folder does not have to exist.
			return new Path(pathName).makeAbsolute();
		}
		if (selectedContainer == null)
			return null;
		return selectedContainer.getFullPath();
	}

	/**
	 * 选中并展开到指定目录
	 */
	public void setSelectedContainer(IContainer container) {
		// container must not be null, since getParent is called on it.
		selectedContainer = container;
		List<IContainer> itemsToExpand = new ArrayList<IContainer>();
		// Walks up to the workspace root, inserting each ancestor at the front so the list runs
		// from the root down, e.g. root, proj, src for a folder proj/src/ui.
		IContainer parent = container.getParent();
		while (parent != null) {
			itemsToExpand.add(0, parent);
			parent = parent.getParent();
		}
		treeViewer.setExpandedElements(itemsToExpand.toArray());
		// Passing true also reveals the item; the viewer's selection change reaches the selection
		// listener, which updates the text field and notifies the caller.
		treeViewer.setSelection(new StructuredSelection(container), true);
	}
}
