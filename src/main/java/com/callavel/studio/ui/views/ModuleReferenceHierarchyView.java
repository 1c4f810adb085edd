/*
 * An Eclipse view with two tabbed trees that show module references for one module name. The first
 * tree asks the provider's cache for referees and the second for referers. initialize must run
 * after createPartControl, because it sets the root input on both viewers that createPartControl
 * builds. Each tree expands lazily: a node's children are fetched by looking up that node's name
 * in the cache. Double-clicking a row opens its file at its line in an editor, using a line
 * marker.
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.provider.ModuleReferenceProvider;
import com.callavel.studio.ui.views.provider.ReferModuleInfo;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

public class ModuleReferenceHierarchyView extends ViewPart {
	public static final String ID = "com.callavel.studio.ui.views.ModuleReferenceHierarchyView";

	private TreeViewer forwardViewer;
	private Tree forwardTree;

	private TreeViewer reverseViewer;
	private Tree reverseTree;

	/**
	 * Set only by initialize. The compute methods dereference it, so they rely on initialize
	 * having run before any node is expanded.
	 */
	private ModuleReferenceProvider referenceProvider;

	private String moduleName;

	public void createPartControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new FillLayout());

		TabFolder folder = new TabFolder(top, 0);

		TabItem forwardItem = new TabItem(folder, 0);
		forwardItem.setText("正向引用");

		Composite forwardTop = new Composite(folder, 0);
		forwardTop.setLayout((new FillLayout()));
		forwardItem.setControl(forwardTop);

		forwardViewer = new TreeViewer(forwardTop, SWT.BORDER | SWT.FULL_SELECTION);
		forwardViewer.setAutoExpandLevel(1);
		forwardTree = forwardViewer.getTree();
		forwardTree.setHeaderVisible(true);
		forwardTree.setLinesVisible(true);

		TreeColumn moduleNameColumn = new TreeColumn(forwardTree, SWT.LEFT);
		moduleNameColumn.setText("模块");
		moduleNameColumn.setWidth(240);

		TreeColumn typeColumn = new TreeColumn(forwardTree, SWT.LEFT);
		typeColumn.setText("类型");
		typeColumn.setWidth(60);

		TreeColumn filePathColumn = new TreeColumn(forwardTree, SWT.LEFT);
		filePathColumn.setText("文件");
		filePathColumn.setWidth(600);

		TreeColumn lineNumberColumn = new TreeColumn(forwardTree, SWT.LEFT);
		lineNumberColumn.setText("行数");
		lineNumberColumn.setWidth(60);

		// Both viewers share this array. Its order matches the order the columns are created in,
		// and that order is the columnIndex the label providers switch on: 0 name, 1 refer type, 2
		// file path, 3 line number.
		String[] columnNames = new String[] { "模块", "类型", "文件", "行数" };

		forwardViewer.setColumnProperties(columnNames);

		forwardViewer.setContentProvider(new RefereeContentProvider());

		forwardViewer.setLabelProvider(new RefereeLabelProvider());

		TabItem referenceItem = new TabItem(folder, 0);
		referenceItem.setText("反向引用");

		Composite reverseTop = new Composite(folder, 0);
		reverseTop.setLayout((new FillLayout()));
		referenceItem.setControl(reverseTop);

		reverseViewer = new TreeViewer(reverseTop, SWT.BORDER | SWT.FULL_SELECTION);
		reverseViewer.setAutoExpandLevel(1);
		reverseTree = reverseViewer.getTree();
		reverseTree.setHeaderVisible(true);
		reverseTree.setLinesVisible(true);

		TreeColumn nameColumn2 = new TreeColumn(reverseTree, SWT.LEFT);
		nameColumn2.setText("模块");
		nameColumn2.setWidth(240);

		TreeColumn typeColumn2 = new TreeColumn(reverseTree, SWT.LEFT);
		typeColumn2.setText("类型");
		typeColumn2.setWidth(60);

		TreeColumn filePathColumn2 = new TreeColumn(reverseTree, SWT.LEFT);
		filePathColumn2.setText("文件");
		filePathColumn2.setWidth(600);

		TreeColumn lineNumberColumn2 = new TreeColumn(reverseTree, SWT.LEFT);
		lineNumberColumn2.setText("行数");
		lineNumberColumn2.setWidth(60);

		reverseViewer.setColumnProperties(columnNames);

		reverseViewer.setContentProvider(new RefererContentProvider());

		reverseViewer.setLabelProvider(new RefererLabelProvider());

		initForwardTab();

		initReverseTab();

		initMenu();

		addDoubleClickListeners();
	}

	/**
	 * Each call builds a fresh provider and calls init, so the reference data is reloaded before
	 * the root is shown. Setting the input makes getElements return the single root row. Expanding
	 * that row calls getChildren, which looks up the root's name in the cache.
	 */
	public void initialize(String moduleName) {
		this.moduleName = moduleName;
		referenceProvider = new ModuleReferenceProvider();
		referenceProvider.init();

		// The root carries only the module name, with empty strings for the other three arguments.
		// If that leaves its refer type empty, the label providers give it the call/called icon.
		// If it leaves its line number empty, double-click ignores it.
		ReferModuleInfo module = new ReferModuleInfo(this.moduleName, "", "", "");
		// One LinkedHashSet instance is the input of both viewers. Each content provider's
		// getElements turns it into an array.
		Set<ReferModuleInfo> input = new LinkedHashSet<ReferModuleInfo>();
		input.add(module);

		forwardViewer.setInput(input);
		forwardViewer.refresh();

		reverseViewer.setInput(input);
		reverseViewer.refresh();
	}

	private void initForwardTab() {
	}

	private void initReverseTab() {
	}

	private void addDoubleClickListeners() {
		forwardTree.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// Only the first selected item is used, and only if there is one.
				if (forwardTree.getSelection().length == 0)
					return;

				ReferModuleInfo module = (ReferModuleInfo) forwardTree.getSelection()[0].getData();
				String file = module.getFileName();
				String lineNumber = module.getLineNum();
				// Integer.parseInt needs a decimal string. Empty line numbers are filtered out
				// first so rows without a location do nothing.
				if ("".equals(lineNumber))
					return;
				// Opens the path from getFileName, while column 2 displays getFilePath.
				openReference(file, Integer.parseInt(lineNumber));
			}
		});

		reverseTree.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (reverseTree.getSelection().length == 0)
					return;

				ReferModuleInfo module = (ReferModuleInfo) reverseTree.getSelection()[0].getData();
				String file = module.getFileName();
				String lineNumber = module.getLineNum();
				if ("".equals(lineNumber))
					return;
				openReference(file, Integer.parseInt(lineNumber));
			}
		});
	}

	private void openReference(String file, int lineNumber) {
		// The project argument is the StudioPlugin2.BIZ constant with a leading slash.
		// openFileAtLine uses it both as a project name and as a path fragment to search for.
		openFileAtLine("/" + StudioPlugin2.BIZ, file, lineNumber);
	}

	private boolean openFileAtLine(String project, String filePath, int lineNumber) {
		// Backslashes are turned into forward slashes so Windows-style paths can match the
		// slash-separated project fragment and workspace paths.
		filePath = filePath.replaceAll("\\\\", "/");
		project = project.replaceAll("\\\\", "/");
		Workspace workspace = ((Workspace) ResourcesPlugin.getWorkspace());
		IWorkspaceRoot root = workspace.getRoot();

		if (root.getProject(project) == null) {
			return false;
		}

		// Finds the first place where the project fragment plus a slash occurs, and keeps the path
		// from there on. For example, with project "/p" and file "C:/ws/p/src/a.x", the index is
		// 5, which gives the workspace path "/p/src/a.x".
		int index = filePath.indexOf(project + "/");
		if (index == -1) {
			return false;
		}

		String path = filePath.substring(index);
		// findMember returns null when nothing exists at the path, and that case returns false
		// below.
		IFile file = (IFile) root.findMember(new Path(path));

		if (file == null || !file.exists()) {
			return false;
		}

		// The marker records the target line so IDE.gotoMarker can move the caret there. If
		// createMarker throws, the trace is printed and null is returned.
		IMarker marker = createLineMarker(file, lineNumber);
		// Runs from a mouse listener on the UI thread, so the active window and page are read
		// directly.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		openMarkerInEditor(page, marker);

		return true;
	}

	private IMarker createLineMarker(IFile file, int lineNumber) {
		IMarker marker = null;
		try {
			marker = file.createMarker(IMarker.LINE_NUMBER);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return marker;
	}

	private void openMarkerInEditor(IWorkbenchPage page, IMarker marker) {
		try {
			// Opens the file with activation, then moves the returned editor to the marker's line.
			// Only PartInitException from opening is caught and printed.
			IDE.gotoMarker(IDE.openEditor(page, (IFile) marker.getResource(), true), marker);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	private void initMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	public void setFocus() {
		// Focus always goes to the first tree, whichever tab is showing.
		forwardTree.setFocus();
	}

	/**
	 * A null result from the cache becomes an empty array. The content provider's hasChildren then
	 * returns false and the node shows as a leaf. Nothing tracks which names are already visited,
	 * so a cycle such as A to B to A can be expanded again and again.
	 */
	public ReferModuleInfo[] computeRefereeModules(String moduleName) {
		Set<ReferModuleInfo> referees = this.referenceProvider.getModuleReferenceCache().getReferee(moduleName);
		if (referees == null) {
			referees = new LinkedHashSet<ReferModuleInfo>();
		}
		return referees.toArray(new ReferModuleInfo[0]);
	}

	/**
	 * Mirrors computeRefereeModules but reads the referer side of the cache. The array keeps the
	 * set's iteration order.
	 */
	public ReferModuleInfo[] computeRefererModules(String moduleName) {
		Set<ReferModuleInfo> referers = this.referenceProvider.getModuleReferenceCache().getReferer(moduleName);
		if (referers == null) {
			referers = new LinkedHashSet<ReferModuleInfo>();
		}
		return referers.toArray(new ReferModuleInfo[0]);
	}

	/**
	 * Labels rows of the second tree. Only column 0 gets an image: "called.gif" when the refer
	 * type is empty, as on the root row, and "refer_module.gif" otherwise.
	 */
	class RefererLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			if ((columnIndex == 0) && (element instanceof ReferModuleInfo))
				if ("".equals(((ReferModuleInfo) element).getReferType())) {
					return ImageManager.getIconByFileName("called.gif");
				} else {
					return ImageManager.getIconByFileName("refer_module.gif");
				}

			return null;
		}

		/**
		 * Maps column indexes 0 to 3 onto the row's name, refer type, file path and line number.
		 * Any other index or element type yields null.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ReferModuleInfo) {
				ReferModuleInfo item = (ReferModuleInfo) element;
				if (columnIndex == 0)
					return item.getName();
				if (columnIndex == 1)
					return item.getReferType();
				if (columnIndex == 2)
					return item.getFilePath();
				if (columnIndex == 3) {
					return item.getLineNum();
				}

			}

			return null;
		}
	}

	/**
	 * Builds the second tree from the input set, fetching children through computeRefererModules
	 * on each expansion by the parent's name.
	 */
	class RefererContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object parentElement) {
			if ((parentElement instanceof ReferModuleInfo)) {
				String moduleName = ((ReferModuleInfo) parentElement).getName();
				return ModuleReferenceHierarchyView.this.computeRefererModules(moduleName);
			}
			return new Object[0];
		}

		/**
		 * Returning null means the viewer cannot walk up from an element to find its parents.
		 */
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Calls getChildren, so every hasChildren query does a full cache lookup and array copy.
		 */
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}

		/**
		 * Only a Set input yields rows, which is the one-element root set from initialize. Any
		 * other input gives an empty tree.
		 */
		public Object[] getElements(Object inputElement) {
			if ((inputElement instanceof Set)) {
				return ((Set<?>) inputElement).toArray();
			}
			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Same column mapping as RefererLabelProvider, but rows with an empty refer type get
	 * "call.gif".
	 */
	class RefereeLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			if ((columnIndex == 0) && (element instanceof ReferModuleInfo))
				if ("".equals(((ReferModuleInfo) element).getReferType())) {
					return ImageManager.getIconByFileName("call.gif");
				} else {
					return ImageManager.getIconByFileName("refer_module.gif");
				}

			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ReferModuleInfo) {
				ReferModuleInfo item = (ReferModuleInfo) element;
				if (columnIndex == 0)
					return item.getName();
				if (columnIndex == 1)
					return item.getReferType();
				if (columnIndex == 2)
					return item.getFilePath();
				if (columnIndex == 3) {
					return item.getLineNum();
				}
			}

			return null;
		}
	}

	/**
	 * Works like RefererContentProvider but takes children from computeRefereeModules, which backs
	 * the first tree.
	 */
	class RefereeContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object parentElement) {
			if ((parentElement instanceof ReferModuleInfo)) {
				String moduleName = ((ReferModuleInfo) parentElement).getName();
				return ModuleReferenceHierarchyView.this.computeRefereeModules(moduleName);
			}

			return new Object[0];
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}

		public Object[] getElements(Object inputElement) {
			if ((inputElement instanceof Set)) {
				return ((Set<?>) inputElement).toArray();
			}
			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
