/*
 * Builds the Studio entries of the resource explorer's context menu and registers keyboard
 * handlers for some of those actions. The constructor creates one action per feature. In
 * open-source mode it leaves the database-table, UI check, model jump and menu release actions
 * null. It also forwards tree selection changes to four build-path actions so they can update
 * themselves. On each right-click, fillContextMenu lowercases the first selected element's text
 * and tests it for UI, BIZ or native folder segments and for file suffixes. It then appends the
 * matching actions to a "group.studiocustom" group, which it first creates inside "group.goto".
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.action.AddStudioFolderToBuildpathAction;
import com.callavel.studio.ui.views.action.BIZMobileJumpAction;
import com.callavel.studio.ui.views.action.BIZModelCountAction;
import com.callavel.studio.ui.views.action.CreateTaskSummaryAction;
import com.callavel.studio.ui.views.action.BIZModelJumpAction;
import com.callavel.studio.ui.views.action.BizModelCheckAction;
import com.callavel.studio.ui.views.action.CompileBizModelAction;
import com.callavel.studio.ui.views.action.CompileUIModelAction;
import com.callavel.studio.ui.views.action.CompileUIWAction;
import com.callavel.studio.ui.views.action.CreateBizBuildPathOfMakeJavaAction;
import com.callavel.studio.ui.views.action.MobileUIModelJumpAction;
import com.callavel.studio.ui.views.action.ModuleDatasourceAction;
import com.callavel.studio.ui.views.action.ModuleReferHierarchyAction;
import com.callavel.studio.ui.views.action.ReleaseMenuConfigAction;
import com.callavel.studio.ui.views.action.RemoveFromBuildpathActionE;
import com.callavel.studio.ui.views.action.ResetBuildpathAction;
import com.callavel.studio.ui.views.action.RunInEmulatorAction;
import com.callavel.studio.ui.views.action.SetFolderAsProjectAction;
import com.callavel.studio.ui.views.action.SetSrcAsSourceFolderAction;
import com.callavel.studio.ui.views.action.UICheckAction;
import com.callavel.studio.ui.views.action.UIModelJumpAction;
import com.callavel.studio.ui.views.action.UiBizModuleJumpAction;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.wizard.actions.CommonWebMenuAction;
import com.callavel.studio.wizard.actions.GenaDbTableAction;
import com.callavel.studio.wizard.actions.NewBuiltMenu;
import com.callavel.studio.wizard.actions.NewFormFileAction;

import org.eclipse.core.internal.resources.File;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.core.CompilationUnit;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

public class StudioCustomActionGroup extends ActionGroup {
	/**
	 * Passed to every action as its owner. Also supplies the site for the build-path actions and
	 * the tree viewer whose selection drives them.
	 */
	private ResourceExplorerPart explorer;
	protected GenaDbTableAction genaDbTableAction;
	protected RunInEmulatorAction runInEmulatorAction;
	private CompileBizModelAction compileBizModelAction;
	private CompileUIModelAction compileUIModelAction;
	private CompileUIWAction compileUIWAction;
	private BizModelCheckAction bizModelCheckAction;
	private BIZModelCountAction bizModelCountAction;
	private CreateTaskSummaryAction createTaskSummaryAction;
	private UICheckAction uiCheckAction;
	private ModuleDatasourceAction moduleDatasourceAction;
	private ReleaseMenuConfigAction releaseMenuConfigAction;
	private NewFormFileAction newFormFileAction;
	private ModuleReferHierarchyAction moduleReferHierarchyAction;
	private UIModelJumpAction uiModelJumpAction;
	private BIZModelJumpAction bizModelJumpAction;
	private BIZMobileJumpAction bizMobileJumpAction;
	private MobileUIModelJumpAction mobileUIModelJumpAction;

	private AddStudioFolderToBuildpathAction addStudioFolderToBuildpathAction;
	private SetFolderAsProjectAction setFolderAsProjectAction;
	private RemoveFromBuildpathActionE removeFromBuildpathAction;
	private ResetBuildpathAction resetBuildpathAction;
	private SetSrcAsSourceFolderAction setSrcAsSourceFolderAction;
	private CreateBizBuildPathOfMakeJavaAction createBizBuildPathOfMakeJavaAction;

	/**
	 * Field initializers run before the constructor body, so this flag is already set when the
	 * constructor tests it below.
	 */
	boolean openSourceMode = StudioConfig.isOpenSourceMode();

	public StudioCustomActionGroup(ResourceExplorerPart explorer) {
		this.explorer = explorer;

		// Left null in open-source mode, so every later use must check the same flag first.
		if (!StudioConfig.isOpenSourceMode())
			genaDbTableAction = new GenaDbTableAction(explorer);
		runInEmulatorAction = new RunInEmulatorAction(explorer);
		compileBizModelAction = new CompileBizModelAction(explorer);
		compileUIModelAction = new CompileUIModelAction(explorer);
		compileUIWAction = new CompileUIWAction(explorer);
		bizModelCheckAction = new BizModelCheckAction(explorer);
		// These five actions stay null in open-source mode. fillContextMenu and fillActionBars
		// either test openSourceMode or test for null before using them.
		if (!openSourceMode) {
			uiCheckAction = new UICheckAction(explorer);
			bizModelJumpAction = new BIZModelJumpAction(explorer);
			bizMobileJumpAction = new BIZMobileJumpAction(explorer);
			mobileUIModelJumpAction = new MobileUIModelJumpAction(explorer);
			releaseMenuConfigAction = new ReleaseMenuConfigAction(explorer);
		}
		moduleDatasourceAction = new ModuleDatasourceAction(explorer);
		newFormFileAction = new NewFormFileAction(explorer);
		moduleReferHierarchyAction = new ModuleReferHierarchyAction(explorer);
		uiModelJumpAction = new UIModelJumpAction(explorer);
		bizModelCountAction = new BIZModelCountAction(explorer);
		createTaskSummaryAction = new CreateTaskSummaryAction(explorer);

		addStudioFolderToBuildpathAction = new AddStudioFolderToBuildpathAction(explorer.getSite(), explorer);
		setFolderAsProjectAction = new SetFolderAsProjectAction(explorer.getSite(), explorer);
		removeFromBuildpathAction = new RemoveFromBuildpathActionE(explorer.getSite(), explorer);
		resetBuildpathAction = new ResetBuildpathAction(explorer.getSite(), explorer);
		setSrcAsSourceFolderAction = new SetSrcAsSourceFolderAction(explorer.getSite(), explorer);
		createBizBuildPathOfMakeJavaAction = new CreateBizBuildPathOfMakeJavaAction(explorer);
		// Only these four build-path actions follow the tree selection. setFolderAsProjectAction
		// and createBizBuildPathOfMakeJavaAction get no selection events from here.
		explorer.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				addStudioFolderToBuildpathAction.selectionChanged(event);
				removeFromBuildpathAction.selectionChanged(event);
				resetBuildpathAction.selectionChanged(event);
				setSrcAsSourceFolderAction.selectionChanged(event);
			}
		});
	}

	/**
	 * Matches the UI name only as a whole path segment between slashes, compared in lower case. A
	 * path where that name is the last segment therefore does not count.
	 */
	private boolean isUiPath(String path) {
		if (path.contains("/" + StudioPlugin2.UI.toLowerCase() + "/")) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isMobileResource(String path) {
		return false;
	}

	@Override
	public void fillContextMenu(IMenuManager manager) {
		// Assumes the context holds a structured selection. The cast fails for any other selection
		// type.
		IStructuredSelection sel = (IStructuredSelection) getContext().getSelection();
		// Creates the group that every later appendToGroup call targets. This has to run before
		// any of them and needs an existing "group.goto" group in the menu.
		manager.appendToGroup("group.goto", new Separator("group.studiocustom"));
		// Stays empty when nothing is selected, so none of the suffix or segment tests below
		// match.
		String path = "";
		final Object firstElement = sel.getFirstElement();
		if (firstElement != null) {
			path = (firstElement.toString()).toLowerCase();
		}

		// The "新建" submenu appears for folders, projects and an empty selection, but not for plain
		// files or Java compilation units.
		if (!(firstElement instanceof File) && !(firstElement instanceof CompilationUnit)) {
			final MenuManager newMenuManger = new MenuManager("新建");
			manager.appendToGroup("group.goto", newMenuManger);
			newMenuManger.add(new NewBuiltMenu("dddd", this.explorer));
		}

		if (firstElement instanceof IResource) {
			IResource resource = (IResource) firstElement;
			// These first four branches are exclusive: a UI folder, a BIZ folder, a native-app
			// folder and a UI file with the w extension.
			if (this.isUiPath(path) && resource.getType() == IResource.FOLDER) {
				IFolder folder = (IFolder) resource;
				// The extra check item appears only for paths that UICheckAction itself accepts,
				// and never in open-source mode.
				if (!openSourceMode && UICheckAction.isValidatePath(folder.getFullPath().toString())) // UI模块"/模块名/UI/..."模块的话，还多"校验"项
					manager.appendToGroup("group.studiocustom", uiCheckAction);
				manager.appendToGroup("group.studiocustom", compileUIModelAction);
				manager.appendToGroup("group.studiocustom", compileUIWAction);

				if (!openSourceMode) {
					manager.appendToGroup("group.studiocustom", new Separator());
					manager.appendToGroup("group.studiocustom", releaseMenuConfigAction);
				}

				manager.appendToGroup("group.studiocustom", new Separator());
			} else if (path.contains("/" + StudioPlugin2.BIZ.toLowerCase() + "/") && resource.getType() == IResource.FOLDER) { // biz
																																// project
				manager.appendToGroup("group.studiocustom", bizModelCheckAction);
				manager.appendToGroup("group.studiocustom", compileBizModelAction);
				// For example, f/biz/order becomes order, which has no slash, so the count action
				// is offered. f/biz/order/logic keeps a slash and gets no count action, which
				// limits counting to the module's top folder.
				String moduleName = path.replace("f/biz/", "");
				if (!moduleName.contains("/")) {
					manager.appendToGroup("group.studiocustom", bizModelCountAction);
				}
				// Scans the folder on disk for any file named with the .process.m suffix. src,
				// dsrc and dclasses subfolders are not searched.
				if (hasMatchingFileIn(resource.getLocation().toFile(), ".*\\.process\\.m")) {
					manager.appendToGroup("group.studiocustom", createTaskSummaryAction);
				}
				manager.appendToGroup("group.studiocustom", new Separator());
			} else if (path.contains("/" + StudioConfig.nativeDirName.toLowerCase() + "/")
					&& resource.getType() == IResource.FOLDER) {

				// 跳过插件和模板目录
				if (!(path.endsWith("/plugins") || path.endsWith("/template") || path.contains("/plugins/")
						|| path.contains("/template/"))) {
					// The three web-menu items are created fresh on every right-click, each with
					// its own label and URL key.
					manager.appendToGroup("group.studiocustom", new ActionContributionItem(
							new CommonWebMenuAction(explorer, "生成本地App包", "pack-app-index-url", null)));
					manager.appendToGroup("group.studiocustom",
							new ActionContributionItem(new CommonWebMenuAction(explorer, "编辑本地App", "edit-app-index-url", null)));
					manager.appendToGroup("group.studiocustom", new ActionContributionItem(
							new CommonWebMenuAction(explorer, "编译使用到的UI资源", "compile-app-ui-res-index-url", null)));
				}

			} else if (this.isUiPath(path) && resource.getType() == IResource.FILE
					&& "w".equalsIgnoreCase(((IFile) resource).getFileExtension())) {
				// UI w文件
				if (uiCheckAction != null)
					manager.appendToGroup("group.studiocustom", uiCheckAction);
				manager.appendToGroup("group.studiocustom", compileUIWAction);
			}

			// The regular expression must match a whole file name, so this looks for an entry
			// named exactly data in the matching BIZ location on disk.
			if (StudioCustomActionGroup.this.hasBizFileMatching(path, "data") || path.endsWith(".mapping.m")) {
				manager.appendToGroup("group.studiocustom", new Separator());
				if (!StudioConfig.isOpenSourceMode())
					manager.appendToGroup("group.studiocustom", genaDbTableAction);
			}
			if (path.endsWith(".w") || path.endsWith(".html")) {
				manager.appendToGroup("group.studiocustom", runInEmulatorAction);
			}
			if (path.endsWith("/db.config.m")) {
				manager.appendToGroup("group.studiocustom", moduleDatasourceAction);
			}
			// Tests the same BIZ-folder condition again, so a BIZ folder gets both the compile
			// items above and these jump items.
			if (path.contains("/" + StudioPlugin2.BIZ.toLowerCase() + "/") && resource.getType() == IResource.FOLDER) { // biz
																																// project
				// 从biz目录跳转到前端

				manager.appendToGroup("group.studiocustom", new Separator());

				manager.appendToGroup("group.studiocustom", moduleReferHierarchyAction);
				
				manager.appendToGroup("group.studiocustom", uiModelJumpAction);
				
				if (mobileUIModelJumpAction != null) {
					manager.appendToGroup("group.studiocustom", mobileUIModelJumpAction);
				}
			}

			// UI folders get a jump to the business model. This block is skipped in open-source
			// mode, where the jump actions were never created.
			if (!openSourceMode && this.isUiPath(path)
					&& resource.getType() == IResource.FOLDER) { // ui
																	// project
				// 从UI目录跳转到业务模型

				manager.appendToGroup("group.studiocustom", new Separator());
				if (!isMobileResource(path)) {
					manager.appendToGroup("group.studiocustom", bizModelJumpAction);
				} else {
					manager.appendToGroup("group.studiocustom", bizMobileJumpAction);
				}
			}
		} else if (firstElement instanceof JavaProject) {
			JavaProject project = (JavaProject) firstElement;
			// Projects are matched by name, ignoring case, against the BIZ and UI names rather
			// than by their folder paths.
			if (project.getElementName().equalsIgnoreCase(StudioPlugin2.BIZ)) {
				manager.appendToGroup("group.studiocustom", new Separator());

				// 业务模型
				manager.appendToGroup("group.studiocustom", bizModelCheckAction);
				manager.appendToGroup("group.studiocustom", compileBizModelAction);
				manager.appendToGroup("group.studiocustom", bizModelCountAction);

				manager.appendToGroup("group.studiocustom", new Separator());
				manager.appendToGroup("group.studiocustom", createBizBuildPathOfMakeJavaAction);
			}
			if (project.getElementName().equalsIgnoreCase(StudioPlugin2.UI)) { // ui
																				// project
				manager.appendToGroup("group.studiocustom", new Separator());

				if (uiCheckAction != null)
					manager.appendToGroup("group.studiocustom", uiCheckAction);
				manager.appendToGroup("group.studiocustom", compileUIModelAction);
				manager.appendToGroup("group.studiocustom", compileUIWAction);

			}
		}

		// Becomes true only for a package fragment root. This decides below between the
		// reset/remove actions and the set-as-source action.
		boolean isAddedAction = false;
		if (firstElement instanceof IResource) {
			IResource resource = (IResource) firstElement;

			// 单击右键显示SetSrcAsSourceFolderAction
			manager.appendToGroup("group.studiocustom", new Separator());
			if (path.contains("/" + StudioPlugin2.BIZ.toLowerCase() + "/")
					&& resource.getType() == IResource.FOLDER) { // biz
																	// project
				if (!(path.endsWith("/src") ||path.endsWith("/dsrc")|| path.contains("/dsrc/") || path.contains("/src/"))) {
					manager.appendToGroup("group.studiocustom", setSrcAsSourceFolderAction);
				}
				manager.appendToGroup("group.studiocustom", addStudioFolderToBuildpathAction);
				manager.appendToGroup("group.studiocustom", setFolderAsProjectAction);

			} else if (this.isUiPath(path) && resource.getType() == IResource.FOLDER) { // ui
																						// project
				if (!(path.endsWith("/src") || path.endsWith("/dsrc") || path.contains("/dsrc/") || path.contains("/src/"))) {
					manager.appendToGroup("group.studiocustom", setSrcAsSourceFolderAction);
				}
				manager.appendToGroup("group.studiocustom", addStudioFolderToBuildpathAction);
			}

		} else if (firstElement instanceof PackageFragmentRoot) {
			isAddedAction = true;
			PackageFragmentRoot pkFragmentRoot = (PackageFragmentRoot) firstElement;
			// Replaces the lowercased text with the root's workspace path, which is not
			// lowercased. The suffix test below is therefore case-sensitive here.
			path = pkFragmentRoot.getPath().toString();
		}

		// 源码包根可重置或移出构建路径，普通src目录可设为源码目录
		if (path.endsWith("/src") || path.endsWith("/dsrc")) {
			if (isAddedAction) {
				manager.appendToGroup("group.studiocustom", this.resetBuildpathAction);
				manager.appendToGroup("group.studiocustom", this.removeFromBuildpathAction);
			} else {
				manager.appendToGroup("group.studiocustom", setSrcAsSourceFolderAction);
			}
			manager.appendToGroup("group.studiocustom", new Separator());
		}

		// Runs after all Studio items are added, so entries from the base group come afterwards.
		super.fillContextMenu(manager);
	}

	/**
	 * 右键菜单中动作的快捷键(plugin.xml中绑定到动作的命令)：资源管理器激活时由这些动作处理
	 */
	@Override
	public void fillActionBars(IActionBars actionBars) {
		// Null entries come from open-source mode and are skipped. The jump action is built anew
		// on each call.
		IAction[] actions = { compileBizModelAction, bizModelCheckAction, compileUIModelAction, compileUIWAction, uiCheckAction,
				new UiBizModuleJumpAction(explorer), mobileUIModelJumpAction };
		for (IAction action : actions)
			if (action != null)
				actionBars.setGlobalActionHandler(action.getActionDefinitionId(), action);
	}

	@Override
	public void dispose() {
		super.dispose();

	}

	/**
	 * Paths shorter than five characters cannot be mapped and yield false. Otherwise the first
	 * five characters are dropped and the rest is appended to the configured BIZ root.
	 */
	private boolean hasBizFileMatching(String path, String regexp) {
		if (path.length() < 5) {
			return false;
		}
		String bizPath = StudioConfig.getBIZPath() + path.substring(5);
		return hasMatchingFileIn(new java.io.File(bizPath), regexp);
	}

	private boolean hasMatchingFileIn(java.io.File file, String regexp) {
		// The name test comes before the src/dsrc/dclasses check, so a folder with one of those
		// names still matches if the pattern accepts its name.
		if (file.getName().matches(regexp)) {
			return true;
		} else if (file.getName().matches("dsrc|src|dclasses")) {
			return false;
		} else if (file.isDirectory()) {
			java.io.File[] files = file.listFiles();
			for (java.io.File f : files) {
				if (hasMatchingFileIn(f, regexp)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

}
