/*
 * Workbench view that lists model problems in a four-column TreeTable: description, module, type
 * and file. addLog replaces the input with the groups built by ProblemGrouper, or with an empty
 * array for null. Double-clicking a ProblemItem resolves its resource under ModelProblemManager's
 * root path. It then prefers a problem marker whose message and line match the item, so the editor
 * opens at that position, and falls back to opening the file itself.
 */
package com.callavel.studio.ui.views;

import com.callavel.design.model.ModelProblemManager;
import com.callavel.studio.ui.exjface.treetable.AbstractField;
import com.callavel.studio.ui.exjface.treetable.FixedTreeTableAdapterFactory;
import com.callavel.studio.ui.exjface.treetable.IField;
import com.callavel.studio.ui.exjface.treetable.TreeTable;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * 模型问题列表：显示BIZ模型检查和UI检查发现的问题，按错误、警告分组
 */
public class ProblemsView extends ViewPart {

	private TreeTable treeTable;

	public void createPartControl(Composite parent) {
		// Zero margins let the tree table fill the view.
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		IField[] fields = new IField[] { new DescriptionField(), new ModuleField(), new TypeField(), new ResourceField() };
		// The order of the fields sets the order of the columns.
		treeTable = new TreeTable(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL, fields,
				new FixedTreeTableAdapterFactory(GroupTreeTableAdapter.instance));
		// Replaces the label provider the tree table installed, so this provider renders the rows.
		treeTable.getTreeViewer().setLabelProvider(new ProblemTableLabelProvider());
		treeTable.getTreeViewer().addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Only ProblemItem rows open anything; double-clicking a group row does nothing.
				Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (element instanceof ProblemItem)
					openProblem((ProblemItem) element);
			}
		});
		// The view starts with an empty array rather than a null input.
		treeTable.setInput(new Object[0]);
	}

	/**
	 * 显示问题列表，为null时清空
	 */
	public void addLog(List problems) {
		if (problems == null)
			treeTable.setInput(new Object[0]);
		else
			treeTable.setInput(ProblemGrouper.groupProblems(problems));
	}

	/**
	 * The caption becomes the view's tab title.
	 */
	public void setCaption(String caption) {
		setPartName(caption);
	}

	// 打开问题所在文件并定位到问题行(检查时在文件上建了问题标记)
	private void openProblem(ProblemItem item) {
		// There is nothing to open without a resource path.
		String resource = item.getResource();
		if (resource == null || "".equals(resource))
			return;
		// The root path and the resource are joined with no separator added, behind a leading "/".
		// A file missing from the workspace is skipped.
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/" + ModelProblemManager.getRootPath() + resource));
		if (!file.exists())
			return;
		IWorkbenchPage page = getSite().getPage();
		try {
			// A matching marker opens the editor at the marker's position; otherwise only the file
			// is opened.
			IMarker marker = findMarker(file, item);
			if (marker != null)
				IDE.openEditor(page, marker);
			else
				IDE.openEditor(page, file);
		} catch (PartInitException e) {
			// Failures to open the editor are only printed.
			e.printStackTrace();
		}
	}

	private IMarker findMarker(IFile file, ProblemItem item) {
		try {
			// Searches PROBLEM markers, including their subtypes, on the file itself only, not on
			// child resources.
			IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
			for (int i = 0; i < markers.length; i++) {
				// The first marker with an equal message and an equal line wins; a marker without
				// a line attribute reads as -1. An item with a null description never matches.
				if (item.getDescription() != null && item.getDescription().equals(markers[i].getAttribute(IMarker.MESSAGE, null))
						&& markers[i].getAttribute(IMarker.LINE_NUMBER, -1) == item.getProblem().getLineNum())
					return markers[i];
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Focus goes straight to the tree control.
	 */
	public void setFocus() {
		treeTable.getTree().setFocus();
	}

	// 列：描述
	private static class DescriptionField extends AbstractField {
		public String getColumnHeaderText() {
			return "描述";
		}

		/**
		 * Group rows, which are not ProblemItems, get empty text in this column.
		 */
		public String getValue(Object element) {
			if (element instanceof ProblemItem)
				return ((ProblemItem) element).getDescription();
			return "";
		}

		public int getPreferredWidth() {
			return 400;
		}
	}

	// 列：类型(Error/Warning)
	private static class TypeField extends AbstractField {
		public String getColumnHeaderText() {
			return "类型";
		}

		public String getValue(Object element) {
			if (element instanceof ProblemItem)
				return ((ProblemItem) element).getType();
			return "";
		}

		public int getPreferredWidth() {
			return 80;
		}
	}

	// 列：所在文件
	private static class ResourceField extends AbstractField {
		public String getColumnHeaderText() {
			return "所在文件";
		}

		public String getValue(Object element) {
			if (element instanceof ProblemItem)
				return ((ProblemItem) element).getResource();
			return "";
		}

		public int getPreferredWidth() {
			return 300;
		}
	}
}
