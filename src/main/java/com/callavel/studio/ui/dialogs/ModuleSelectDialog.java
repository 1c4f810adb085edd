/*
 * Shows the folders of the workspace project BIZ in a multi-select drill-down tree and reports the
 * chosen folders as module paths. createTreeViewer wires the content provider, sorting and
 * listeners, then sets the project as input. buttonPressed turns every selected tree item into a
 * path by cutting a fixed-length prefix off the folder's string form. The Apply button (id 1000)
 * sends each path to the AddModuleNotifier and leaves the dialog open, while OK stores the paths
 * as the base dialog's return data and closes.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.AddModuleNotifier;
import com.callavel.studio.ui.editors.xui.BaseSelectorDialog;

import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.DrillDownComposite;

import swing2swt.layout.BorderLayout;

/**
 * 功能模块选择对话框
 */
public class ModuleSelectDialog extends BaseSelectorDialog {

	private TreeViewer treeViewer;
	Composite containerWidget;
	private IProject project;
	private boolean allowNullContainer = true;
	private Listener selectionListener;
	/**
	 * Receives module paths from the Apply button.
	 */
	private AddModuleNotifier moduleNotifier;

	/**
	 * 构造函数
	 * 
	 * @param parentShell
	 */
	public ModuleSelectDialog(Shell parentShell, AddModuleNotifier moduleNotifier) {
		super(parentShell);
		this.moduleNotifier = moduleNotifier;
	}

	/**
	 * 设置各 UI 组件
	 */
	protected Control createDialogArea(final Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new BorderLayout(0, 0));

		createTreeViewer(composite, SWT.NONE);

		return composite;
	}

	/*
	 * Creates the folder selection area with a project and folder selection
	 * tree.
	 */
	protected void createTreeViewer(Composite composite, int style) {
		DrillDownComposite drillDown = new DrillDownComposite(composite, style);
		GridData spec = new GridData(SWT.FILL, SWT.FILL, true, true);
		spec.widthHint = 320;
		spec.heightHint = 300;
		drillDown.setLayoutData(spec);

		// SWT.MULTI allows several folders to be selected at once, and buttonPressed converts each
		// of them.
		treeViewer = new TreeViewer(drillDown, SWT.MULTI);
		drillDown.setChildTree(treeViewer);

		CallavelContainerContentProvider cp = new CallavelContainerContentProvider();
		// Closed projects are shown, and any .settings folder is left out of the tree.
		cp.showClosedProjects(true);
		cp.setFolderExclude(new String[] { ".settings" });
		treeViewer.setContentProvider(cp);

		treeViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		// The default ViewerComparator sorts entries by label text; hash lookup speeds finding the
		// tree item for an element.
		treeViewer.setComparator(new ViewerComparator());
		treeViewer.setUseHashlookup(true);

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			/**
			 * 当选择资源内容时作相应动作
			 */
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// getFirstElement returns null for an empty selection, and the cast passes null
				// through, so the handler must accept null.
				containerSelectionChanged((IContainer) sel.getFirstElement()); // allow
																				// null
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			/**
			 * 双击文件夹展开和选择文件夹
			 */
			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					Object item = ((IStructuredSelection) selection).getFirstElement();
					if (item == null) {
						return;
					}
					// Toggles the item by one level: an expanded item collapses, and a collapsed
					// one shows its direct children.
					if (treeViewer.getExpandedState(item)) {
						treeViewer.collapseToLevel(item, 1);
					} else {
						treeViewer.expandToLevel(item, 1);
					}
				}
			}
		});

		// getProject returns a handle even when no project named BIZ exists in the workspace.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("BIZ");
		treeViewer.setInput(project);
	}

	/**
	 * 处理确认、取消和应用事件
	 */
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.OK_ID == buttonId) {
			// Return data is reset on each OK so that it holds only the current selection.
			clearReturnData();
			TreeItem[] items = treeViewer.getTree().getSelection();
			// With nothing selected, a warning is shown and the dialog stays open.
			if(items.length == 0){
				MessageDialog.openWarning(treeViewer.getTree().getShell(), "提示", "请选择一个模块!");
				return;
			}
			// Each item's data must be a Folder, whose string form is F followed by its full path;
			// the first as many characters as F/ plus StudioPlugin2.BIZ are dropped, and the rest
			// is the module path.
			String prefix = "F/" + StudioPlugin2.BIZ;
			for (TreeItem item : items) {
				String fileName = ((Folder) item.getData())
						.toString().substring(
								prefix.length());
				addData(fileName);
			}
			
			okPressed();
			
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		} else if (1000 == buttonId) {
			TreeItem[] items = treeViewer.getTree().getSelection();
			if(items.length == 0){
				MessageDialog.openWarning(treeViewer.getTree().getShell(), "提示", "请选择一个模块!");
				return;
			}
			String prefix = "F/" + StudioPlugin2.BIZ;
			for (TreeItem item : items) {
				String fileName = ((Folder) item.getData())
						.toString().substring(
								prefix.length());
				moduleNotifier.addModule(fileName);
			}
		}
	}

	/**
	 * 当选择文件夹时作相应动作
	 */
	public void containerSelectionChanged(IContainer container) {
		if (allowNullContainer && container == null) {

		}
		// Forwards the change as an SWT Selection event whose widget is containerWidget; nothing
		// happens while no listener is set.
		if (selectionListener != null) {
			Event event = new Event();
			event.type = SWT.Selection;
			event.widget = containerWidget;
			selectionListener.handleEvent(event);
		}
	}

	/**
	 * 自定义按钮，为应用、确定、取消三个按钮
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Id 1000 is the Apply button handled in buttonPressed; OK is the default button.
		createButton(parent, 1000, "应用", false);

		createButton(parent, IDialogConstants.OK_ID, "确定", true);

		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#getShellStyle()
	 */
	protected int getShellStyle() {
		// Adds resizing and a maximize button to the base style.
		return super.getShellStyle() | SWT.RESIZE | SWT.MAX;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	protected Point getInitialSize() {
		return new Point(320, 375);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("模块选择");
	}

}
