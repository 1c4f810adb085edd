/*
 * Workbench checks on the BIZ project. They cover the model statistics item in the explorer's menu
 * for /BIZ/demo, the preference page keeping BIZ's path, the include/use editor for a module's
 * model.config.xml, the process template dialog's process path, and the rewriting of module
 * references when folders are renamed in the explorer. run registers each body with
 * WorkbenchChecks. The static helpers create module configs, drive the explorer's rename dialog by
 * polling the display's shells, and poll a config file on disk until it holds the expected
 * entries.
 */
package com.callavel.studio.workbench;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.X5PreferencePage;
import com.callavel.studio.ui.editors.IncludeUseEditor;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.callavel.ui.editors.process.dialog.NewTemplateDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;

/**
 * Checks of the BIZ project as the first commit's code names it ("BIZ", at the model folder): the explorer's menu and the preference page on it, the
 * process template's path under it, and the rename of its module folders (ModelRenameParticipant). Called from WorkbenchChecks.
 */
class BizProjectChecks {

	/**
	 * getProject returns a handle whether or not the project exists; the first check requires it
	 * to be open at the configured location.
	 */
	static IProject biz() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject("BIZ");
	}

	/**
	 * The bodies given to check reach the display only through syncExec or runLater, while those
	 * given to checkInUI open editors and dialogs directly.
	 */
	void run(WorkbenchChecks checks) {
		checks.check("explorer and preference page on the BIZ project", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// BIZ模块目录demo的右键菜单有模型统计，统计这个模块
				Map<String, IAction> actions = WorkbenchChecks.explorerActions(biz().getFolder("demo"));
				WorkbenchChecks.require(actions.containsKey("BIZModelCountAction"), "no model statistics for /BIZ/demo " + actions.keySet());
				// The action is run later so this thread can go on to find and close the
				// statistics shell that it opens.
				WorkbenchChecks.runLater(actions.get("BIZModelCountAction"));
				String labels = WorkbenchChecks.closeShellWithLabel("概念表数统计：");
				// The label text is read in "|"-separated cells; both the demo row and the total
				// row must count 2.
				WorkbenchChecks.require(labels != null && labels.contains("|demo|2|") && labels.contains("|合计 |2|"), "statistics " + labels);
				// Studio配置页显示BIZ目录，按确定后BIZ工程仍在那里
				final String bizPath = CommonUtil.rebuildFilePath(StudioConfig.getBIZPath());
				final String[] shown = new String[1];
				// On the UI thread the page is opened without blocking, its first Text read, and
				// OK pressed through the button's Selection listeners; finally closes the dialog
				// only if pressing OK left its shell alive.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.callavel.x5.preference.X5PreferencePage", null, null);
						dialog.setBlockOnOpen(false);
						dialog.open();
						try {
							X5PreferencePage page = (X5PreferencePage) dialog.getSelectedPage();
							shown[0] = ((Text) WorkbenchChecks.find(page.getControl(), Text.class, null)).getText();
							button(dialog.getShell(), IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());
						} finally {
							if (dialog.getShell() != null)
								dialog.close();
						}
					}
				});
				// After OK, the shown path, the stored "BIZ" preference and the project's location
				// must all be the same path, so applying the page did not move or close the
				// project.
				WorkbenchChecks.require(bizPath.equals(shown[0]), "the page shows " + shown[0] + ", not " + bizPath);
				WorkbenchChecks.require(bizPath.equals(StudioPlugin2.getDefault().getPreferenceStore().getString("BIZ")), "BIZ preference");
				WorkbenchChecks.require(biz().isOpen() && bizPath.equals(CommonUtil.rebuildFilePath(biz().getLocation().toString())), "BIZ project " + biz().getLocation());
			}
		});
		checks.checkInUI("include/use page opens a BIZ module's config", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 模块的model.config.xml按内容类型在包含引用编辑器中打开，设计页列出包含的模块
				IEditorPart part = IDE.openEditor(WorkbenchChecks.page(), WorkbenchChecks.sampleFile("/demo/data/model.config.xml"), true);
				try {
					WorkbenchChecks.require(part instanceof IncludeUseEditor, "opened in " + part);
					String tables = WorkbenchChecks.tableTexts(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					// The design page's table rows must include /demo/ontology, the module that
					// /demo/data's config includes.
					WorkbenchChecks.require(tables.contains("/demo/ontology|"), "tables " + tables);
				} finally {
					WorkbenchChecks.page().closeEditor(part, false);
				}
			}
		});
		checks.checkInUI("process template named by its path under BIZ", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 流程设计器的"创建流程模板"：模板的process属性是流程在BIZ下的路径
				File process = new File(StudioConfig.getBIZPath() + "/demo/process/order/order.process.m");
				// The dialog is expected to write the template next to the process file, which is
				// why that folder is cleaned and refreshed afterwards.
				File template = new File(process.getParent(), "order.template.m");
				NewTemplateDialog dialog = new NewTemplateDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), process.getPath());
				dialog.setBlockOnOpen(false);
				dialog.open();
				try {
					WorkbenchChecks.require(dialog.okAction(), "the dialog did not write the template");
					String xml = FileHelper.readFileAsStr(template.getPath(), "\n", false, "UTF-8");
					// The expected value is the process's folder path under BIZ followed by
					// orderProcess, not a file system path.
					WorkbenchChecks.require(xml.contains("process=\"/demo/process/order/orderProcess\""), "template " + xml);
				} finally {
					dialog.close();
					// 对话框随后打开模板的编辑器
					boolean closed = false;
					// Up to 100 rounds about 50 ms apart: pending UI events are drained so the
					// template editor can appear, then every editor whose name ends in .template.m
					// is closed; the loop stops once a close succeeds.
					for (int i = 0; i < 100 && !closed; i++) {
						while (PlatformUI.getWorkbench().getDisplay().readAndDispatch())
							;
						for (IEditorReference ref : WorkbenchChecks.page().getEditorReferences())
							if (ref.getName().endsWith(".template.m"))
								closed = WorkbenchChecks.page().closeEditor(ref.getEditor(false), false);
						Thread.sleep(50);
					}
					template.delete();
					new File(process.getParent(), "order.template.diagram").delete();
					// A refresh one level deep lets the workspace see the two files deleted on
					// disk.
					biz().getFolder("demo/process/order").refreshLocal(IResource.DEPTH_ONE, null);
				}
			}
		});
		checks.check("renaming a BIZ module rewrites its references", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 模块a用b和b下的sub，b包含a；资源管理器里把b改名为b2，a的两个引用都改(新名以旧名开头，不能改两次)；再把上层目录改名，两个模块的引用都改
				IFolder tmp = biz().getFolder("rentmp");
				tmp.create(true, true, null);
				try {
					// Module a uses b and b/sub, and b includes a, so renaming b touches two
					// entries in a, and renaming rentmp touches entries in both modules.
					moduleConfig(tmp.getFolder("a"), "<use>/rentmp/b</use><use>/rentmp/b/sub</use>");
					moduleConfig(tmp.getFolder("b"), "<include>/rentmp/a</include>");
					tmp.getFolder("b/sub").create(true, true, null);
					renameInExplorer(tmp.getFolder("b"), "b2");
					waitForConfig(tmp.getFolder("a"), "<use>/rentmp/b2</use><use>/rentmp/b2/sub</use>");
					renameInExplorer(tmp, "rentmp2");
					// The old handle still names rentmp, which no longer exists after the rename,
					// so the folder is looked up again.
					tmp = biz().getFolder("rentmp2");
					waitForConfig(tmp.getFolder("a"), "<use>/rentmp2/b2</use><use>/rentmp2/b2/sub</use>");
					waitForConfig(tmp.getFolder("b2"), "<include>/rentmp2/a</include>");
				} finally {
					biz().getFolder("rentmp").delete(true, null);
					biz().getFolder("rentmp2").delete(true, null);
				}
			}
		});
	}

	/**
	 * Creates the module folder and a model.config.xml whose model element holds just the given
	 * entries; both creates fail if the resource already exists.
	 */
	static void moduleConfig(IFolder module, String entry) throws Exception {
		module.create(true, true, null);
		module.getFile("model.config.xml").create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<model xmlns=\"http://www.callavel.com/model\">" + entry + "</model>\n").getBytes("UTF-8")), true, null);
	}

	/** the explorer's rename item on the folder, the rename dialog's new name, OK */
	static void renameInExplorer(IResource folder, final String newName) throws Exception {
		// The rename item must be present and enabled for this resource in the explorer's menu.
		IAction rename = WorkbenchChecks.explorerActions(folder).get("org.eclipse.ui.edit.rename");
		WorkbenchChecks.require(rename != null && rename.isEnabled(), "no rename for " + folder);
		// The visible shell titles are gathered only for the failure message.
		final List<String> shells = new ArrayList<String>();
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				// 重命名由JDT按活动的工作台窗口打开
				for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
					if (shell.isVisible())
						shells.add(shell.getText());
				WorkbenchChecks.page().getWorkbenchWindow().getShell().forceActive();
			}
		});
		// The action opens a modal dialog, so it is started later and this thread polls for the
		// dialog instead.
		WorkbenchChecks.runLater(rename);
		final boolean[] done = new boolean[1];
		// Up to 60 polls 500 ms apart (about 30 s) for a visible shell whose title starts with
		// "Rename Resource"; its first Text gets the new name and OK is pressed, and done stops
		// both loops so the dialog is filled only once.
		for (int i = 0; i < 60 && !done[0]; i++) {
			Thread.sleep(500);
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
						if (!done[0] && shell.isVisible() && shell.getText().startsWith("Rename Resource")) {
							((Text) WorkbenchChecks.find(shell, Text.class, null)).setText(newName);
							button(shell, IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());
							done[0] = true;
						}
				}
			});
		}
		WorkbenchChecks.require(done[0], "no rename dialog for " + folder + ", shells " + shells);
	}

	/** the module's model.config.xml (on disk) holds the entries once the participant's job has run */
	static void waitForConfig(IFolder module, String entries) throws Exception {
		// The file is read from disk through the folder's location, not through the workspace.
		String path = module.getLocation().toString() + "/model.config.xml", xml = null;
		// Up to 40 reads 250 ms apart (about 10 s) until the entries appear.
		for (int i = 0; i < 40 && (xml == null || !xml.contains(entries)); i++) {
			Thread.sleep(250);
			xml = FileHelper.readFileAsStr(path, "\n", false, "UTF-8");
		}
		// A second read a second later catches a write that lands after the first match and
		// changes the entries again.
		Thread.sleep(1000);
		xml = FileHelper.readFileAsStr(path, "\n", false, "UTF-8");
		WorkbenchChecks.require(xml.contains(entries), path + ": " + xml);
	}

	/** the dialog's button of the id (Dialog.createButton keeps the id as the button's data) */
	static Button button(Control c, int id) {
		// Depth-first search in child order: the first button whose data equals the boxed id wins,
		// and null comes back when none matches.
		if (c instanceof Button && Integer.valueOf(id).equals(c.getData()))
			return (Button) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Button found = button(child, id);
				if (found != null)
					return found;
			}
		return null;
	}
}
