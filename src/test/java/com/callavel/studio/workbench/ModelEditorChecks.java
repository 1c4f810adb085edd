/*
 * Runs workbench checks on the sample BIZ and UI2 projects' model files. Each check opens a file
 * through the explorer's default-selection event, drives the opened editor's panel or the
 * explorer's commands, and requires the outcome, with require carrying the failure message.
 * doubleClick and rowsAroundAdd are the shared openers, and their callers close all editors first
 * so that the active editor is the one just opened. compileLogic finds the model compile action in
 * the explorer menu and runs it on the UI thread. The checks that write into the sample (the ext
 * file and DemoFn.java) read its bytes first and put them back in a finally block, so later checks
 * see the sample unchanged.
 */
package com.callavel.studio.workbench;

import com.callavel.studio.StudioPlugin2;
import static com.callavel.studio.workbench.WorkbenchChecks.EXPLORER;
import static com.callavel.studio.workbench.WorkbenchChecks.explorerActions;
import static com.callavel.studio.workbench.WorkbenchChecks.find;
import static com.callavel.studio.workbench.WorkbenchChecks.page;
import static com.callavel.studio.workbench.WorkbenchChecks.require;
import static com.callavel.studio.workbench.WorkbenchChecks.selectInExplorer;

import com.callavel.studio.ui.editors.action.ActionMainPanel;
import com.callavel.studio.ui.editors.extattr.ExtAttrMainPanel;
import com.callavel.studio.ui.editors.fn.FnMainPanel;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;

/**
 * Checks of the model-file editors: which editor the explorer's double-click opens for each file kind, the action and fn
 * lists showing what "添加" adds, the explorer's keys, and the model compile of the sample's code module.
 */
class ModelEditorChecks {

	/** double-clicks the file in the explorer (the tree's default selection) and answers the editor that opens */
	static IEditorPart doubleClick(IResource file) throws Exception {
		// showView opens and activates the explorer, so the selection and the event below reach
		// its tree even if the view was closed.
		ResourceExplorerPart explorer = (ResourceExplorerPart) page().showView(EXPLORER);
		// The selection must succeed before the event is sent, because the default-selection
		// listener acts on whatever the tree has selected; a failed select would open a different
		// file.
		require(selectInExplorer(explorer, file), "the explorer did not select " + file);
		// A bare SWT.DefaultSelection event is what the tree sends on a double-click or Enter, so
		// sending it directly opens the selected file without mouse coordinates.
		explorer.getTreeViewer().getTree().notifyListeners(SWT.DefaultSelection, new Event());
		// The active editor is taken as the one just opened, which holds only because the callers
		// close all editors beforehand; if nothing opened, this can be null.
		return page().getActiveEditor();
	}

	/** the rows of the first table under the panel of the given class in the active editor, and a click on its toolbar's "添加" */
	static int[] rowsAroundAdd(IResource file, Class panelClass) throws Exception {
		// Closing without saving leaves only the editor opened below, so the panel search from the
		// whole shell finds that editor's panel and not one left over from an earlier check.
		page().closeAllEditors(false);
		IEditorPart part = doubleClick(file);
		try {
			Composite panel = (Composite) find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), panelClass, null);
			require(panel != null, "no " + panelClass.getSimpleName() + " in " + part);
			// The first Table under the panel is read before and after the click; for example, a
			// list of 3 rows that gains the new element answers {3, 4}.
			Table table = (Table) find(panel, Table.class, null);
			int before = table.getItemCount();
			// A Selection event on the toolbar item runs its handler as a click would. The count
			// is read right after, so the row must be added before the handler returns.
			DatabaseChecks.toolItem(panel, "添加").notifyListeners(SWT.Selection, new Event());
			return new int[] { before, table.getItemCount() };
		} finally {
			// Closing with save false drops the added element, so the model file on disk stays as
			// it was.
			page().closeEditor(part, false);
		}
	}

	void run(WorkbenchChecks wc) {
		// Each row holds a project name, a path in that project, and the fully qualified class of
		// the editor expected to open. The .procedure.m file expects the plain XmlEditor although
		// it sits in the same folder as the .action.m file.
		final String[][] editors = { { StudioPlugin2.BIZ, "demo/data/model.config.xml", "com.callavel.studio.ui.editors.IncludeUseEditor" },
				{ "UI2", "demo/config/demo.function.xml", "com.callavel.studio.ui.editors.MenuConfigEditor" },
				{ "UI2", "demo/config/demo.widget.xml", "com.callavel.studio.ui.editors.WidgetConfigEditor" },
				{ StudioPlugin2.BIZ, "demo/ontology/demo.ext.m", "com.callavel.studio.ui.editors.ExtAttrEditor" },
				{ StudioPlugin2.BIZ, "demo/logic/action/demo.action.m", "com.callavel.studio.ui.editors.ActionEditor" },
				{ StudioPlugin2.BIZ, "demo/logic/action/demo.procedure.m", "com.callavel.studio.ui.editors.XmlEditor" } };
		wc.checkInUI("double-click opens the studio's editor of each file kind", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// Mismatches are gathered rather than failing at the first one, so a single run
				// reports every file kind that opened in the wrong editor.
				StringBuilder wrong = new StringBuilder();
				for (String[] e : editors) {
					// Closing everything before each file keeps getActiveEditor in doubleClick
					// pointing at this file's editor.
					page().closeAllEditors(false);
					IEditorPart part = doubleClick(ResourcesPlugin.getWorkspace().getRoot().getProject(e[0]).getFile(e[1]));
					// The class name is compared exactly, so a subclass of the expected editor
					// counts as wrong, and a null part is reported as "null".
					if (part == null || !part.getClass().getName().equals(e[2]))
						wrong.append(e[1]).append(" opened in ").append(part).append("; ");
				}
				// The last editor is closed before require throws, so a failure leaves no editor
				// open for the next check.
				page().closeAllEditors(false);
				require(wrong.length() == 0, wrong.toString());
			}
		});
		wc.checkInUI("a new action and a new fn are listed at once", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 动作编辑器和函数编辑器的"添加"：新元素写进数据模型，列表立即多一行(不保存)
				int[] actions = rowsAroundAdd(ResourcesPlugin.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ).getFile("demo/logic/action/demo.action.m"),
						ActionMainPanel.class);
				int[] fns = rowsAroundAdd(ResourcesPlugin.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ).getFile("demo/logic/fn/fn.m"), FnMainPanel.class);
				// Each list must grow by exactly one row. A change of 5 -> 6 passes, while 5 -> 5
				// (added but not listed) or 5 -> 7 fails.
				require(actions[1] == actions[0] + 1, "action rows " + actions[0] + " -> " + actions[1]);
				require(fns[1] == fns[0] + 1, "fn rows " + fns[0] + " -> " + fns[1]);
			}
		});
		wc.checkInUI("ext attribute editor adds and saves an ext", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 扩展属性编辑器的设计页："添加"一个扩展属性，保存后文件里多一个ext
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ).getFile("demo/ontology/demo.ext.m");
				// The original bytes are kept before anything changes, so the finally block can
				// undo the save below.
				byte[] original = file.getContents().readAllBytes();
				page().closeAllEditors(false);
				IEditorPart part = doubleClick(file);
				try {
					Composite panel = (Composite) find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ExtAttrMainPanel.class, null);
					require(panel != null, "no ExtAttrMainPanel in " + part);
					DatabaseChecks.toolItem(panel, "添加").notifyListeners(SWT.Selection, new Event());
					// A dirty editor shows that 添加 changed its model; without that, the save would
					// write nothing new and the count check would fail on the unchanged file.
					require(part.isDirty(), "the editor is not dirty after 添加");
					part.doSave(null);
					String saved = new String(file.getContents().readAllBytes(), "UTF-8");
					// The split pattern matches "<ext" followed by a space, "/" or ">", so longer
					// tag names do not count. With text before the first match and after the last,
					// two matches give three pieces, so the saved file must hold exactly two ext
					// elements.
					require(saved.split("<ext[ />]").length == 3, "saved " + saved);
				} finally {
					page().closeEditor(part, false);
					// force true writes the original back even if the workspace copy is out of
					// sync with the disk, and keepHistory false adds no local history entry.
					file.setContents(new ByteArrayInputStream(original), true, false, null);
				}
			}
		});
		wc.checkInUI("ctrl+j jumps between the UI and BIZ module", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 资源管理器中选中UI模块，Ctrl+J(绑定的命令由资源管理器的动作处理)选中同名的BIZ模块，再按一次回到UI模块
				ResourceExplorerPart explorer = (ResourceExplorerPart) page().showView(EXPLORER);
				// Activating the explorer makes it the active part, so the command resolves to the
				// handler the explorer provides.
				page().activate(explorer);
				IBindingService bindings = (IBindingService) PlatformUI.getWorkbench().getService(IBindingService.class);
				// M1 is the primary modifier (Ctrl on Windows and Linux). getPerfectMatch answers
				// the binding for exactly this sequence in the active contexts, or null.
				Binding binding = bindings.getPerfectMatch(KeySequence.getInstance("M1+J"));
				require(binding != null && binding.getParameterizedCommand() != null, "Ctrl+J is bound to nothing");
				IFolder ui = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFolder("demo/process/order");
				IFolder biz = ResourcesPlugin.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ).getFolder("demo/process/order");
				require(selectInExplorer(explorer, ui), "the explorer did not select " + ui);
				// The explorer site's handler service runs the command in the explorer's context,
				// where the explorer's own action handles it.
				IHandlerService handlers = (IHandlerService) explorer.getSite().getService(IHandlerService.class);
				// executeCommand runs the bound command directly with no trigger event, skipping
				// key dispatch.
				handlers.executeCommand(binding.getParameterizedCommand(), null);
				// The first selected element is compared with the IFolder, so the tree must hold
				// workspace resources as its elements for equals to succeed.
				Object selected = ((IStructuredSelection) explorer.getTreeViewer().getSelection()).getFirstElement();
				require(biz.equals(selected), "Ctrl+J on " + ui + " selected " + selected);
				// A second run must return from the BIZ folder to the UI folder, which proves the
				// jump works in both directions.
				handlers.executeCommand(binding.getParameterizedCommand(), null);
				selected = ((IStructuredSelection) explorer.getTreeViewer().getSelection()).getFirstElement();
				require(ui.equals(selected), "Ctrl+J on " + biz + " selected " + selected);
			}
		});
		wc.check("model compile compiles the sample's code module", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// BIZ目录logic右键的模型编译：代码模块/demo/logic/code的src编译到classes
				File classFile = new File(StudioConfig.getBIZPath() + "/demo/logic/code/classes/DemoProcedure.class");
				// The file is deleted first so that a class from an earlier compile cannot pass
				// the check. A false result, meaning there was no file, is ignored.
				classFile.delete();
				compileLogic();
				// The compile is not required to finish inside compileLogic, so the check polls up
				// to 120 times at 500 ms, about one minute.
				for (int i = 0; i < 120 && !classFile.exists(); i++)
					Thread.sleep(500);
				require(classFile.exists(), "no " + classFile);
			}
		});
		wc.check("model compile shows a compile error in the studio's console", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 源码少了分号时模型编译：LogUtil.error的编译错误(文件、行)经log4j的ConsoleAppender写到控制台
				IFile source = ResourcesPlugin.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ).getFile("demo/logic/code/src/DemoFn.java");
				byte[] original = source.getContents().readAllBytes();
				// The replace removes the semicolon from every "currentTimeMillis();" in the
				// source. If the text is absent, the file compiles and no console ever shows the
				// error.
				source.setContents(new ByteArrayInputStream(new String(original, "UTF-8").replace("currentTimeMillis();", "currentTimeMillis()").getBytes("UTF-8")), true, false, null);
				// 第一个控制台不是消息控制台(如源码编译的进程控制台)时，错误也写到显示[INFO ]行的控制台
				IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
				// Removing every console and adding an IOConsole ahead of the MessageConsole sets
				// up a first console that is not a message console.
				manager.removeConsoles(manager.getConsoles());
				IOConsole other = new IOConsole("源码编译", null);
				manager.addConsoles(new IConsole[] { other, new MessageConsole("AppDesigner控制台", null) });
				try {
					compileLogic();
					MessageConsole shown = null;
					// The loop's update clause both counts and sleeps, so each round that finds
					// nothing waits 500 ms, for up to 120 rounds. Only MessageConsoles whose whole
					// text matches are taken; (?s) lets .* cross line breaks, and the last match
					// wins.
					for (int i = 0; i < 120 && shown == null; i++, Thread.sleep(500))
						for (IConsole console : manager.getConsoles())
							if (console instanceof MessageConsole && ((MessageConsole) console).getDocument().get().matches("(?s).*\\[ERROR\\] 编译错误 :.*DemoFn.java:7: .*"))
								shown = (MessageConsole) console;
					require(shown != null, "no console shows the compile error");
					String text = shown.getDocument().get();
					// A console count of still 2 shows that the compile made no extra console for
					// the error.
					require(text.contains("[INFO ] 开始编译") && manager.getConsoles().length == 2, "the error is not in the console of the [INFO ] lines: " + shown.getName());
					// 错误整条为红色
					StyleRange[] styles = ((IConsoleDocumentPartitioner) shown.getDocument().getDocumentPartitioner()).getStyleRanges(text.lastIndexOf("[ERROR] 编译错误"), 7);
					require(styles.length > 0 && styles[0].foreground != null && new RGB(255, 0, 0).equals(styles[0].foreground.getRGB()), "the error is not red in " + text);
				} finally {
					// Only the added IOConsole is removed, and the source is restored in the same
					// finally block, so a failed check still leaves DemoFn.java compilable for the
					// next compile.
					manager.removeConsoles(new IConsole[] { other });
					source.setContents(new ByteArrayInputStream(original), true, false, null);
				}
			}
		});
	}

	/** the model compile (模型编译) of the BIZ folder demo/logic's context menu in the explorer */
	private static void compileLogic() throws Exception {
		// explorerActions maps the explorer menu's actions for the folder by id, so the compile is
		// found by its command id and not by its label.
		final IAction compile = explorerActions(ResourcesPlugin.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ).getFolder("demo/logic"))
				.get("x5.biz.model.compile.command");
		require(compile != null, "no model compile in the menu");
		// syncExec runs the action on the display thread and blocks the caller until run returns;
		// the callers then poll for the compile's output.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				compile.run();
			}
		});
	}
}
