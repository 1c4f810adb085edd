/*
 * Shows the workspace's Java model as a tree, using JDT's package explorer content and label
 * providers, and hides names that match the ResourcePatternFilter. A composite action group
 * supplies the tool bar, the view menu and a context menu that is rebuilt from the current
 * selection each time it opens. A page part listener follows editor activation, but it only acts
 * while linking is enabled. selectAndReveal and selectReveal turn workspace resources into their
 * Java elements before selecting them, because the tree holds Java elements wherever one exists.
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.ui.views.action.FilterSelectionAction;
import com.callavel.studio.ui.views.filter.ResourcePatternFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.actions.CollapseAllAction;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerContentProvider;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerLabelProvider;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaElementComparator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.ViewPart;

/**
 * 工作空间下面的资源管理器：以JDT包资源管理器的方式显示工作空间中的模块和文件，
 * 右键菜单由StudioCustomActionGroup等动作组填充
 */
@SuppressWarnings("restriction")
public class ResourceExplorerPart extends ViewPart implements IPackagesViewPart, ISetSelectionTarget {

	/**
	 * Created in createPartControl; every other method reads it, so the tree must be built before
	 * they are called.
	 */
	private TreeViewer viewer;
	private ResourcePatternFilter patternFilter;
	private CompositeActionGroup actionGroup;
	private GotoResourceAction gotoResourceAction;
	/**
	 * Off by default; while false, editorActivated returns at once and the tree ignores editor
	 * changes.
	 */
	private boolean linkingEnabled = false;

	// 与编辑器联动：激活编辑器时在树中定位其文件
	private IPartListener2 partListener = new IPartListener2() {
		// getPart(false) does not restore a part that is not yet instantiated; it then yields
		// null, which fails instanceof, so nothing happens.
		public void partActivated(IWorkbenchPartReference ref) {
			if (ref.getPart(false) instanceof IEditorPart)
				editorActivated((IEditorPart) ref.getPart(false));
		}

		public void partBroughtToTop(IWorkbenchPartReference ref) {
		}

		public void partClosed(IWorkbenchPartReference ref) {
		}

		public void partDeactivated(IWorkbenchPartReference ref) {
		}

		public void partOpened(IWorkbenchPartReference ref) {
		}

		public void partHidden(IWorkbenchPartReference ref) {
		}

		public void partVisible(IWorkbenchPartReference ref) {
		}

		// A reused editor that switches to another input is handled like a newly activated one.
		public void partInputChanged(IWorkbenchPartReference ref) {
			if (ref.getPart(false) instanceof IEditorPart)
				editorActivated((IEditorPart) ref.getPart(false));
		}
	};

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// Hash lookup speeds up finding a tree item for an element, which setSelection and reveal
		// depend on.
		viewer.setUseHashlookup(true);
		PackageExplorerContentProvider contentProvider = new PackageExplorerContentProvider(true);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new CallavelDecoratingJavaLabelProvider(new PackageExplorerLabelProvider(contentProvider), false, false));
		viewer.setComparator(new JavaElementComparator());

		// 模型资源过滤
		patternFilter = new ResourcePatternFilter();
		// Added before setInput, so the first rendering already hides matching names.
		viewer.addFilter(patternFilter);

		// Lets other parts and selection-dependent actions see the tree's selection.
		getSite().setSelectionProvider(viewer);
		viewer.setInput(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()));

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// The cast holds because a TreeViewer always reports a structured selection.
				handleDoubleClick((IStructuredSelection) event.getSelection());
			}
		});

		actionGroup = new CompositeActionGroup(new ActionGroup[] { new NewWizardsActionGroup(getSite()), new CCPActionGroup(this),
				new StudioCustomActionGroup(this) });
		gotoResourceAction = new GotoResourceAction(this);

		// 右键菜单
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before every show, so fillContextMenu rebuilds it from the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getTree());
		viewer.getTree().setMenu(menu);
		// Registering the menu lets extensions contribute items to it.
		getSite().registerContextMenu(menuMgr, viewer);

		// Must run after actionGroup and gotoResourceAction exist, because fillActionBars uses
		// both.
		fillActionBars(getViewSite().getActionBars());
		// 资源管理器激活时，其动作的快捷键生效(plugin.xml中的绑定)
		((IContextService) getSite().getService(IContextService.class)).activateContext("com.callavel.studio.explorerContext");

		// Removed again in dispose.
		getSite().getPage().addPartListener(partListener);
	}

	private void fillActionBars(IActionBars actionBars) {
		IToolBarManager toolBar = actionBars.getToolBarManager();
		toolBar.add(new CollapseAllAction(viewer));
		toolBar.add(new ToggleLinkingAction(this));
		toolBar.add(new FilterSelectionAction(this, "过滤设置"));

		actionBars.getMenuManager().add(gotoResourceAction);
		actionBars.setGlobalActionHandler(IWorkbenchActionConstants.GO_TO_RESOURCE, gotoResourceAction);

		actionGroup.fillActionBars(actionBars);
		// Pushes the tool bar, menu and global handler changes to the workbench.
		actionBars.updateActionBars();
	}

	private void fillContextMenu(IMenuManager menu) {
		// Adds JDT's standard group ids, so the action groups can place their items into named
		// groups.
		JavaPlugin.createStandardGroups(menu);
		// The context holds only for the duration of the fill and is cleared afterwards, so the
		// groups do not keep a stale selection.
		actionGroup.setContext(new ActionContext(viewer.getSelection()));
		actionGroup.fillContextMenu(menu);
		actionGroup.setContext(null);
	}

	// 双击：目录展开/收起，文件在编辑器中打开
	private void handleDoubleClick(IStructuredSelection selection) {
		// With a multiple selection, only the first element counts.
		Object element = selection.getFirstElement();
		if (element == null)
			return;
		if (viewer.isExpandable(element)) {
			viewer.setExpandedState(element, !viewer.getExpandedState(element));
			return;
		}
		try {
			// Passing true activates the opened editor; a failure is only printed.
			EditorUtility.openInEditor(element, true);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	private void editorActivated(IEditorPart editor) {
		if (!linkingEnabled)
			return;
		// Inputs that do not adapt to IFile give null and are ignored. The file is not selected
		// again when it is already the first selected element.
		IFile file = (IFile) editor.getEditorInput().getAdapter(IFile.class);
		if (file != null && !file.equals(((IStructuredSelection) viewer.getSelection()).getFirstElement()))
			selectAndReveal(file);
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	public ResourcePatternFilter getPatternFilter() {
		return patternFilter;
	}

	/**
	 * 在树中选中并显示资源，资源属于Java模型时选中对应的Java元素
	 */
	public void selectAndReveal(Object element) {
		// The Java element is tried first. If the viewer ends with an empty selection, for example
		// because that element is filtered out, and a conversion took place, the raw resource is
		// tried.
		Object target = toJavaElement(element);
		viewer.setSelection(new StructuredSelection(target), true);
		if (viewer.getSelection().isEmpty() && target != element)
			viewer.setSelection(new StructuredSelection(element), true);
	}

	/**
	 * 选中并显示一组元素(构建路径等操作完成后调用)
	 */
	public void selectReveal(ISelection selection) {
		if (!(selection instanceof IStructuredSelection))
			return;
		List<Object> list = new ArrayList<Object>();
		// Each element is converted on its own; elements without a Java counterpart are kept as
		// given.
		for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();)
			list.add(toJavaElement(it.next()));
		viewer.setSelection(new StructuredSelection(list), true);
	}

	// 资源属于Java模型时取对应的Java元素
	private Object toJavaElement(Object element) {
		if (element instanceof IResource) {
			// A resource outside the Java model gives null, or an element that does not exist; in
			// both cases the resource itself is returned.
			IJavaElement javaElement = JavaCore.create((IResource) element);
			if (javaElement != null && javaElement.exists())
				return javaElement;
		}
		return element;
	}

	public boolean isLinkingEnabled() {
		return linkingEnabled;
	}

	public void setLinkingEnabled(boolean enabled) {
		linkingEnabled = enabled;
		// Enabling syncs the tree with the active editor at once; disabling leaves the current
		// selection as it is.
		if (enabled) {
			IEditorPart editor = getSite().getPage().getActiveEditor();
			if (editor != null)
				editorActivated(editor);
		}
	}

	public void setFocus() {
		viewer.getTree().setFocus();
	}

	public void dispose() {
		getSite().getPage().removePartListener(partListener);
		// actionGroup is null if the part was disposed before its control was created.
		if (actionGroup != null)
			actionGroup.dispose();
		super.dispose();
	}
}
