/*
 * Registers three workbench checks: undo of an edit on the source page of UI2/demo/index.w,
 * content assist after an h3 tag there, and creating demo/newChecked.w through the new-W wizard.
 * The first two run through checkInUI and drive the page's XmlEditor directly. The third runs
 * through check and reaches widgets only inside display.syncExec. Each check waits by bounded
 * polling, and in finally closes its editors without saving.
 */
package com.callavel.studio.workbench;

import com.callavel.studio.ui.editors.XmlEditor;
import com.callavel.studio.ui.editors.XuiMutiPageEditorPart;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.wizard.actions.NewWindowFileAction;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Workbench checks of the source pages (XmlEditor) and of the new-W wizard; run by WorkbenchChecks.
 */
class XuiSourceChecks {

	static void run(WorkbenchChecks checks) {
		checks.checkInUI("edit undo on a source page", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// w文件的源码页上输入文字，菜单Edit>Undo撤销它
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/index.w");
				XuiMutiPageEditorPart editor = (XuiMutiPageEditorPart) IDE.openEditor(WorkbenchChecks.page(), file);
				try {
					XmlEditor source = editor.getXmlEditor();
					editor.setActivePage(0);
					IDocument document = source.getDocumentProvider().getDocument(source.getEditorInput());
					String before = document.get();
					// The ITextOperationTarget adapter of the source editor is its source viewer,
					// and its StyledText is the widget the user types into.
					StyledText text = ((ISourceViewer) source.getAdapter(ITextOperationTarget.class)).getTextWidget();
					text.setFocus();
					// The text is inserted through the widget rather than into the IDocument, so
					// the change passes through the viewer as typing would and enters its undo
					// history.
					text.replaceTextRange(0, 0, "<!-- x -->");
					WorkbenchChecks.require(!document.get().equals(before), "typing did not reach the document");
					// 撤销动作的可用状态在历史变化后异步更新
					while (text.getDisplay().readAndDispatch())
						;
					// Runs the command id that Edit>Undo is bound to, through the handler service,
					// only after the event queue has drained.
					PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.edit.undo", null);
					WorkbenchChecks.require(document.get().equals(before), "undo left " + document.get().substring(0, 20));
				} finally {
					WorkbenchChecks.page().closeEditor(editor, false);
				}
			}
		});
		checks.checkInUI("content assist on the w source page offers the component's attributes", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// index.w源码页上，在<h3 后按Ctrl+Space：提示h3组件配置中还没写的属性
				final Display display = PlatformUI.getWorkbench().getDisplay();
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/index.w");
				XuiMutiPageEditorPart editor = (XuiMutiPageEditorPart) IDE.openEditor(WorkbenchChecks.page(), file);
				try {
					XmlEditor source = editor.getXmlEditor();
					editor.setActivePage(0);
					IDocument document = source.getDocumentProvider().getDocument(source.getEditorInput());
					// Puts the caret just past "<h3 ": a tag found at offset 120 puts it at 124,
					// where attribute names are expected.
					source.selectAndReveal(document.get().indexOf("<h3 ") + 4, 0);
					source.getAction("ContentAssistProposal").run();
					String offered = null;
					// Up to 20 rounds of draining events and sleeping 100 ms, about two seconds,
					// ending early once a popup is found.
					for (int i = 0; i < 20 && offered == null; i++) {
						while (display.readAndDispatch())
							;
						// The proposal popup is taken to be a visible shell that has a parent
						// shell and contains a Table; if several match, the last one's texts are
						// kept.
						for (Shell shell : display.getShells())
							if (shell.isVisible() && WorkbenchChecks.find(shell, Table.class, null) != null && shell.getParent() != null)
								offered = WorkbenchChecks.tableTexts(shell);
						Thread.sleep(100);
					}
					// class and style must be offered and xid must not, since only attributes not
					// yet written on that h3 should be proposed.
					WorkbenchChecks.require(offered != null && offered.contains("class") && offered.contains("style") && !offered.contains("xid"),
							"offered " + offered);
				} finally {
					WorkbenchChecks.page().closeEditor(editor, false);
				}
			}
		});
		checks.check("new w file from the template page", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// UI模块文件夹右键 新建>W文件：运行时的模板页面选模板、起名，工作室写出.w并在设计器中打开
				final Display display = PlatformUI.getWorkbench().getDisplay();
				final IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/newChecked.w");
				File target = file.getLocation().toFile();
				// Removes a file left by an earlier run, so that only the wizard can make
				// target.exists() true; if there is no file, delete just returns false.
				target.delete();
				// 资源管理器中选中demo，运行其右键菜单 新建>W文件 的动作
				WorkbenchChecks.explorerActions(file.getParent());
				display.syncExec(new Runnable() {
					public void run() {
						WorkbenchChecks.runLater(new NewWindowFileAction((ResourceExplorerPart) WorkbenchChecks.page().findView(WorkbenchChecks.EXPLORER)));
					}
				});
				try {
					WorkbenchChecks.require(WorkbenchChecks.shellOpen("新建W向导", false), "no new-W window");
					// Up to 60 rounds of 500 ms, about 30 seconds. The script is injected again
					// every round until the file exists, so a round that finds the dialog or its
					// page not ready has no effect.
					for (int i = 0; i < 60 && !target.exists(); i++) {
						Thread.sleep(500);
						display.syncExec(new Runnable() {
							public void run() {
								for (Shell shell : display.getShells())
									if (shell.getText().equals("新建W向导")) {
										Browser browser = (Browser) WorkbenchChecks.find(shell, Browser.class, null);
										// Picks the second template option (index 1), enters the
										// name that matches file above, and submits the form.
										browser.execute("document.getElementById('template').selectedIndex = 1;"
												+ "document.getElementById('fileName').value = 'newChecked'; document.getElementById('ok').click();");
									}
							}
						});
					}
					WorkbenchChecks.require(target.exists(), "no " + target);
					// Option 1 is expected to be the title template, so the new file must equal
					// that template.w, both read with the same helper and arguments.
					String template = FileHelper.readFileAsStr(StudioConfig.getUIPath() + "/system/templates/title/template.w", "\n", true, "UTF-8");
					WorkbenchChecks.require(FileHelper.readFileAsStr(target.getPath(), "\n", true, "UTF-8").equals(template), "not the chosen template");
					final IEditorPart[] editor = new IEditorPart[1];
					final boolean[] dialogOpen = new boolean[1];
					// Up to 40 rounds of 250 ms; dialogOpen is recomputed each round, so the
					// assertions below see the state of the last round.
					for (int i = 0; i < 40 && editor[0] == null; i++) {
						Thread.sleep(250);
						display.syncExec(new Runnable() {
							public void run() {
								editor[0] = WorkbenchChecks.page().findEditor(new FileEditorInput(file));
								dialogOpen[0] = false;
								for (Shell shell : display.getShells())
									dialogOpen[0] |= shell.getText().equals("新建W向导");
							}
						});
					}
					WorkbenchChecks.require(editor[0] instanceof XuiMutiPageEditorPart, "opened in " + editor[0]);
					WorkbenchChecks.require(!dialogOpen[0], "the new-W window stays open");
				} finally {
					WorkbenchChecks.shellOpen("新建W向导", true);
					display.syncExec(new Runnable() {
						public void run() {
							WorkbenchChecks.page().closeAllEditors(false);
						}
					});
					// Deletes the new .w and the newChecked.js beside it, so a later run starts
					// with neither file.
					file.delete(true, null);
					file.getParent().getFile(new org.eclipse.core.runtime.Path("newChecked.js")).delete(true, null);
				}
			}
		});
	}
}
