/*
 * Drives the process designer on the sample order process. The checks open the process and wait
 * for the web page to draw its figures, add an activity, set an execute rule through its dialog,
 * save, and undo and redo end places; afterwards the task summary action runs on the process's
 * folder. The page lives in a Browser inside the editor: callJs and pageScript reach it on the UI
 * thread, and waitForModel polls the editor's data model because page events reach the model
 * later. The designer checks share the editor field and build on one another's model, so they must
 * run in order. runChecks closes the editor without saving, restores the process file and deletes
 * the diagram files in finally.
 */
package com.callavel.studio.workbench;

import static com.callavel.studio.workbench.WorkbenchChecks.explorerActions;
import static com.callavel.studio.workbench.WorkbenchChecks.find;
import static com.callavel.studio.workbench.WorkbenchChecks.page;
import static com.callavel.studio.workbench.WorkbenchChecks.require;
import static com.callavel.studio.workbench.WorkbenchChecks.sampleFile;

import com.callavel.studio.ui.editors.xui.propeditor.PropertyBtnCellEditor;
import com.callavel.studio.util.FileHelper;
import com.callavel.ui.editors.process.ProcessDesignerComposite;
import com.callavel.ui.editors.process.ProcessMutiPageEditorPart;
import com.callavel.ui.editors.process.ProcessPropertiesComposite;
import com.callavel.ui.editors.process.dialog.ExecuteRuleDialog;
import com.callavel.ui.editors.process.dialog.OrgKindDataSource;
import com.callavel.ui.editors.process.dialog.TaskRelationPanel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * 流程设计器的检查：样例流程在设计页面中显示，页面上新建的环节和规则对话框的结果写回流程文件，保存时图形文件在流程文件旁边；
 * 资源管理器的流程目录上生成任务摘要。检查后样例恢复原样。
 */
class ProcessDesignerChecks {

	private final WorkbenchChecks checks;
	/**
	 * The display is taken once at construction, and all UI work in this class goes through its
	 * syncExec or asyncExec.
	 */
	private final Display display = PlatformUI.getWorkbench().getDisplay();
	/**
	 * The first check sets this when it opens the editor. If opening fails it stays null, and the
	 * later designer checks are skipped.
	 */
	private ProcessMutiPageEditorPart editor;

	ProcessDesignerChecks(WorkbenchChecks checks) {
		this.checks = checks;
	}

	void run() {
		try {
			runChecks();
		} catch (Exception e) {
			WorkbenchChecks.write("FAIL process designer checks: " + e);
		}
	}

	private void runChecks() throws Exception {
		final IFile file = sampleFile("/demo/process/order/order.process.m");
		// The process file's text is kept as UTF-8 bytes so the finally block can set it back.
		final byte[] original = FileHelper.readFileAsStr(file.getLocation().toString(), "\n", true, "UTF-8").getBytes("UTF-8");
		try {
			designerChecks(file);
		} finally {
			// The editor is closed without saving before the file is set back, which discards the
			// model edits the checks made.
			display.syncExec(new Runnable() {
				public void run() {
					if (editor != null)
						page().closeEditor(editor, false);
				}
			});
			file.setContents(new ByteArrayInputStream(original), true, false, null);
			// This removes the diagram the save checks write beside the process file, and a png of
			// the same base name; delete with force true also removes files out of sync with the
			// workspace.
			for (String name : new String[] { "orderProcess.diagram", "orderProcess.png" })
				file.getParent().getFile(new org.eclipse.core.runtime.Path(name)).delete(true, null);
		}
		// The task summary check runs after the restore, so it works on the sample process without
		// the checks' additions.
		checks.check("task summary runs on the process folder", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 资源管理器中流程所在目录的右键菜单有“生成任务摘要”，为流程的每个业务环节在UI下生成一个.w
				IFolder folder = (IFolder) file.getParent().getParent();
				Map<String, IAction> actions = explorerActions(folder);
				require(actions.containsKey("CreateTaskSummaryAction"), "no task summary in the menu " + actions.keySet());
				final IAction action = actions.get("CreateTaskSummaryAction");
				display.syncExec(new Runnable() {
					public void run() {
						action.run();
					}
				});
				// The generated page is looked for in UI2 under demo/process/order, under the name
				// of the sample's approveActivity step, and is deleted again afterwards.
				IFolder generated = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFolder("demo/process/order");
				try {
					require(generated.getFile("approveActivity.w").exists(), "no " + generated + "/approveActivity.w");
				} finally {
					generated.getFile("approveActivity.w").delete(true, null);
				}
			}
		});
	}

	private void designerChecks(final IFile file) throws Exception {
		checks.check("process designer shows the process", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 双击打开(按内容类型)，设计页面连上后画出样例流程的环节
				display.syncExec(new Runnable() {
					public void run() {
						try {
							// Runnable.run cannot throw checked exceptions, so a failed open is
							// wrapped in a RuntimeException. activate true brings the editor to
							// the front.
							editor = (ProcessMutiPageEditorPart) IDE.openEditor(page(), file, true);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
				String styles = null;
				// callJs answers null until the page responds, so the check keeps polling for up
				// to 60 rounds of 500 ms.
				for (int i = 0; i < 60 && styles == null; i++) {
					Thread.sleep(500);
					styles = callJs("getFigureStyles", null);
				}
				// The quoted names must appear as figure keys in the styles text, one each for the
				// start, approveActivity and finish figures.
				require(styles != null && styles.contains("\"start\"") && styles.contains("\"approveActivity\"") && styles.contains("\"finish\""),
						"the design page shows " + styles);
			}
		});
		// Every later check uses the editor field, so without an editor they are not run.
		if (editor == null)
			return;
		checks.check("process designer adds an activity to the process", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 页面上新建活动环节：流程中多了该环节(在process元素里，有名称和显示名称)
				Map<String, String> params = new HashMap<String, String>();
				params.put("newType", "businessActivity");
				// The page names the new business activity businessActivity1, and the rule and
				// save checks below look it up by that name.
				callJs("newFigure", params);
				String process = waitForModel("name=\"businessActivity1\"");
				// The new element must sit inside the process element, with a label as its first
				// child.
				require(process.matches("(?s).*<process [^>]*>.*<business-activity name=\"businessActivity1\"><label [^>]*>活动环节</label>.*</process>.*"),
						"the process is " + process);
			}
		});
		checks.check("process designer rule dialog writes the rule and lists the task relations", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 选中新环节，属性“执行规则”的按钮打开ExecuteRuleDialog(process-designer.xml的对话框页)，增加一条规则后确定：
				// 规则写成环节的子元素，属性值(单击按钮修改)不写到文件
				require(OrgKindDataSource.getDataset().findRecord("code", "pos") != -1, "no organisation kinds from system/config/opm.config.m");
				Map<String, String> params = new HashMap<String, String>();
				params.put("selected", "businessActivity1");
				callJs("selectFigureByName", params);
				final PropertyBtnCellEditor[] cell = new PropertyBtnCellEditor[1];
				// The properties panel shows the execute-rule cell only after the selection takes
				// effect, so the check searches for it up to 20 times at 500 ms.
				for (int i = 0; i < 20 && cell[0] == null; i++) {
					Thread.sleep(500);
					display.syncExec(new Runnable() {
						public void run() {
							// The search starts at the designer's parent, because
							// ProcessPropertiesComposite is looked for outside the designer
							// itself.
							Control panel = find(editor.getEditorPart().getDesigner().getParent(), ProcessPropertiesComposite.class, null);
							cell[0] = ruleEditor(panel, "execute-rule");
						}
					});
				}
				require(cell[0] != null, "no execute-rule button in the properties");
				// asyncExec is used because the button opens a modal dialog, whose event loop
				// would keep a syncExec caller blocked until the dialog closed.
				display.asyncExec(new Runnable() {
					public void run() {
						cell[0].btnSelectedAction(null);
					}
				});
				final Shell[] dialog = new Shell[1];
				for (int i = 0; i < 20 && dialog[0] == null; i++) {
					Thread.sleep(500);
					display.syncExec(new Runnable() {
						public void run() {
							// Every open shell is searched for an ExecuteRuleDialog control, since
							// the dialog's shell is not known in advance.
							for (Shell shell : display.getShells()) {
								Control page = find(shell, ExecuteRuleDialog.class, null);
								if (page != null) {
									((ToolBar) find(page, ToolBar.class, null)).getItem(0).notifyListeners(SWT.Selection, new Event());
									dialog[0] = shell;
									// 任务属性 > 增加：选择关系的对话框列出系统模型/system/data中SA_Task的关系
									final ToolBar relationBar = (ToolBar) find(find(page, TaskRelationPanel.class, null), ToolBar.class, null);
									// The relation toolbar's first item opens a second modal
									// shell, so it is fired later through asyncExec, letting this
									// syncExec return.
									display.asyncExec(new Runnable() {
										public void run() {
											relationBar.getItem(0).notifyListeners(SWT.Selection, new Event());
										}
									});
								}
							}
						}
					});
				}
				require(dialog[0] != null, "the execute rule dialog did not open");
				final String[] relations = new String[1];
				for (int i = 0; i < 20 && relations[0] == null; i++) {
					Thread.sleep(500);
					display.syncExec(new Runnable() {
						public void run() {
							for (Shell shell : display.getShells())
								if ("选择关系 ".equals(shell.getText())) {
									// The table texts come back as pipe-separated cells, which the
									// check below searches. The shell is closed so that the rule
									// dialog can take input again.
									relations[0] = WorkbenchChecks.tableTexts(shell);
									shell.close();
								}
						}
					});
				}
				display.syncExec(new Runnable() {
					public void run() {
						// The rule dialog's 确定 is pressed only after the relation shell is closed.
						find(dialog[0], Button.class, "确定").notifyListeners(SWT.Selection, new Event());
					}
				});
				require(relations[0] != null && relations[0].contains("|sName|任务标题|") && relations[0].contains("|sEURL|处理页面|"), "增加 lists " + relations[0]);
				String process = waitForModel("<execute-rule ");
				// The execute-rule element must be inside businessActivity1, with condition "true"
				// and an executor-range child.
				require(process.matches("(?s).*<business-activity name=\"businessActivity1\">.*<execute-rule condition=\"true\"[^>]*><executor-range .*</business-activity>.*"),
						"the activity is " + process);
				require(!process.contains("单击按钮修改"), "the placeholder was written as a value: " + process);
			}
		});
		checks.check("process designer saves the diagram beside the process", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 保存：图形文件(流程名.diagram)写在流程文件所在目录，内容为页面的图形
				display.syncExec(new Runnable() {
					public void run() {
						editor.doSave(null);
					}
				});
				// The diagram is looked for on disk in the same folder as the process file.
				File dir = file.getLocation().toFile().getParentFile();
				File diagram = new File(dir, "orderProcess.diagram");
				require(diagram.exists() && FileHelper.readFileAsStr(diagram.getPath(), "\n", false, "UTF-8").contains("\"businessActivity1\""),
						"no diagram with the new activity at " + diagram);
				require(!new File(dir.getParentFile(), "order\\orderProcess.diagram").exists(), "a diagram was written one folder up");
				require(FileHelper.readFileAsStr(file.getLocation().toString(), "\n", false, "UTF-8").contains("<business-activity name=\"businessActivity1\">"),
						"the saved process lacks the new activity");
			}
		});
		checks.check("process designer undoes an added or deleted end with the process's end", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 页面上新建结束，再点页面的“撤销”：流程的end回到原来的结束，保存后end仍指向已有的库所，图形文件中也没有新的结束
				Map<String, String> params = new HashMap<String, String>();
				params.put("newType", "end");
				callJs("newFigure", params);
				require(waitForModel("end=\"end1\"").contains("<place name=\"end1\""), "no new end in " + waitForModel(""));
				// The script answers the position of end1 as "x,y". It is kept so the redo can be
				// compared with where the figure was added.
				String added = (String) pageScript(PLACE_OF_END1);
				undoInPage("undo");
				require(waitForModel("end=\"finish\"").contains("end=\"finish\""), "after undo " + waitForModel(""));
				String diagram = saveDiagram(file);
				require(!diagram.contains("end1") && diagram.contains("\"finish\""), "after undo the diagram is " + diagram);
				// 重做：新建的结束回到新建时的位置(这一步记着图形文件)，不落在开始上；再撤销
				undoInPage("redo");
				require(waitForModel("end=\"end1\"").contains("end=\"end1\"") && added.equals(pageScript(PLACE_OF_END1)),
						"end1 added at " + added + ", redone at " + pageScript(PLACE_OF_END1));
				undoInPage("undo");
				// 移动过的结束删除后撤销：end随之恢复，回到移动后的位置，保存的图形文件中有它
				pageScript("figures.finish.x = 410; figures.finish.y = 202; sendStyles(); selected = ['finish']; removeSelections();");
				// The awaited start tag has no end attribute, so it appears only once the deletion
				// has reached the model.
				require(!waitForModel("<process name=\"orderProcess\" start=\"start\">").contains("<place name=\"finish\""), "after delete " + waitForModel(""));
				undoInPage("undo");
				require(waitForModel("end=\"finish\"").contains("end=\"finish\""), "after undoing the delete " + waitForModel(""));
				diagram = saveDiagram(file);
				require(diagram.contains("\"finish\":{\"x\":410,\"y\":202,"), "after undoing the delete the diagram is " + diagram);
				String saved = FileHelper.readFileAsStr(file.getLocation().toString(), "\n", false, "UTF-8");
				require(saved.contains("end=\"finish\"") && saved.contains("<place name=\"finish\"") && !saved.contains("end1"), "saved " + saved);
			}
		});
	}

	/** saves the editor; the diagram file beside the process file */
	private String saveDiagram(IFile file) throws Exception {
		display.syncExec(new Runnable() {
			public void run() {
				editor.doSave(null);
			}
		});
		// The diagram file is named after the process, orderProcess, and is read from the process
		// file's folder.
		return FileHelper.readFileAsStr(new File(file.getLocation().toFile().getParentFile(), "orderProcess.diagram").getPath(), "\n", false, "UTF-8");
	}

	/** calls the page's function on the UI thread, as the studio does (the answers to page events are sent from there) */
	private String callJs(final String name, final Map<String, String> params) {
		// A one-element array carries the answer out of the Runnable.
		final String[] result = new String[1];
		display.syncExec(new Runnable() {
			public void run() {
				result[0] = designer().callJsFunction(name, params);
			}
		});
		return result[0];
	}

	/** runs a script in the designer's web page, as the page's own buttons do */
	private Object pageScript(final String script) {
		final Object[] result = new Object[1];
		display.syncExec(new Runnable() {
			public void run() {
				// Browser.evaluate runs the script as a function body, so a script must use return
				// to give a value. Strings come back as String, booleans as Boolean, and undefined
				// or null as null.
				result[0] = ((Browser) find(designer(), Browser.class, null)).evaluate(script);
			}
		});
		return result[0];
	}

	/**
	 * Answers "x,y" for the figure end1, or null when the page has no such figure.
	 */
	private static final String PLACE_OF_END1 = "return figures.end1 ? figures.end1.x + ',' + figures.end1.y : null";

	/** the page's 撤销 (undo) or 重做 (redo), then the page that the studio reloads after it, once it has drawn the process */
	private void undoInPage(String button) throws Exception {
		// The flag is set in the current page and the undo button is clicked. A page reloaded
		// after the click lacks the flag, so its absence together with a drawn start figure marks
		// the new page as ready. The loop gives up quietly after 40 rounds of 250 ms, and the
		// later model checks report the failure.
		pageScript("window.beforeUndo = true; document.getElementById('" + button + "').click()");
		for (int i = 0; i < 40 && !Boolean.TRUE.equals(pageScript("return !window.beforeUndo && typeof figures == 'object' && !!figures.start")); i++)
			Thread.sleep(250);
	}

	private ProcessDesignerComposite designer() {
		return editor.getEditorPart().getDesigner();
	}

	/** the process model's text once it contains the part (page events reach the model asynchronously) */
	private String waitForModel(String part) throws Exception {
		final String[] text = new String[1];
		// The loop tries up to 20 times at 500 ms. It returns the last text even without the part,
		// so the caller's message can show the model; a call with "" returns at once.
		for (int i = 0; i < 20; i++) {
			display.syncExec(new Runnable() {
				public void run() {
					text[0] = editor.getEditorPart().getDataModel().toString();
				}
			});
			if (text[0].contains(part))
				break;
			Thread.sleep(500);
		}
		return text[0];
	}

	/** the properties panel's button cell of the property */
	private static PropertyBtnCellEditor ruleEditor(Control c, String property) {
		// The search is depth-first and returns the first button cell, in child order, whose
		// property name matches.
		if (c instanceof PropertyBtnCellEditor && property.equals(((PropertyBtnCellEditor) c).getPropData().getName()))
			return (PropertyBtnCellEditor) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				PropertyBtnCellEditor found = ruleEditor(child, property);
				if (found != null)
					return found;
			}
		return null;
	}
}
