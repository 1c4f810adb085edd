/*
 * Workbench checks of the .w form designer, driven from a test thread against the running UI. Each
 * check opens a file the way the explorer does and waits until the web page has drawn one d_id
 * node per model element. It then drives the tree, page, property editor or workbench commands and
 * asserts on the model, the page DOM and the XML source. UI work goes through ui(), which runs it
 * synchronously on the display thread, and page() polls a script because the page answers
 * asynchronously. Every check that edits demo/index.w restores its original bytes in finally, and
 * temporary files and folders are deleted there.
 */
package com.callavel.studio.workbench;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;

import com.callavel.studio.ui.editors.XuiMutiPageEditorPart;
import com.callavel.studio.ui.editors.util.XuiDataModelManager;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiDataModelChangedEvent;
import com.callavel.studio.ui.editors.xui.XuiEditorPart;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.designpanel.ReportDesignPanel;
import com.callavel.studio.ui.editors.xui.report.ReportGroupFuncComposite;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyBtnCellEditor;
import com.callavel.studio.ui.views.ProblemsView;

/**
 * Checks of the form (.w) designer: opened the way the explorer opens a .w, with the web designer page of the studio
 * sample talking to it over the studio's websocket.
 */
class FormDesignerChecks {

	private final WorkbenchChecks checks;

	FormDesignerChecks(WorkbenchChecks checks) {
		this.checks = checks;
	}

	/**
	 * Slot 0 carries the callable's result and slot 1 any throwable, which is rethrown on the
	 * calling thread wrapped in a RuntimeException; the result cast is unchecked.
	 */
	static <T> T ui(final Callable<T> c) {
		final Object[] result = new Object[2];
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = c.call();
				} catch (Throwable t) {
					result[1] = t;
				}
			}
		});
		if (result[1] != null)
			throw new RuntimeException((Throwable) result[1]);
		return (T) result[0];
	}

	/** runs the script in the web designer page until it gives what is wanted (the page talks to the studio asynchronously) */
	static String page(final Browser browser, final String script, String wanted) throws Exception {
		String got = null;
		// Polls 40 times at 250 ms, giving the page about 10 seconds.
		for (int i = 0; i < 40; i++) {
			try {
				got = String.valueOf(ui(new Callable<Object>() {
					public Object call() {
						// The script is prefixed with "return" because Browser.evaluate only
						// yields a value for a returned expression.
						return browser.evaluate("return " + script);
					}
				}));
			} catch (RuntimeException e) {
				// the page has not answered yet: the script finds no element (null is not an object)
				got = String.valueOf(e.getCause());
			}
			// Results are compared as text via String.valueOf, so booleans read "true" or "false";
			// scripts build strings where an exact form is needed.
			if (got.equals(wanted))
				return got;
			Thread.sleep(250);
		}
		throw new AssertionError("the page gave " + got + " for " + script + ", not " + wanted);
	}

	/** opens the .w as the explorer does (by its content type), and waits for its web designer page */
	static XuiEditorPart open(final IFile file) throws Exception {
		IEditorPart editor = ui(new Callable<IEditorPart>() {
			public IEditorPart call() throws Exception {
				return IDE.openEditor(WorkbenchChecks.page(), file);
			}
		});
		WorkbenchChecks.require(editor instanceof XuiMutiPageEditorPart, "the .w opened in " + editor);
		// The designer model is looked up by the file's file-system location, and its designer
		// leads back to the editor part.
		XuiDataModel model = XuiDataModelManager.getXuiDataMode(file.getLocation().toString());
		WorkbenchChecks.require(model != null && model.getRootElement() != null, "no designer model of " + file);
		final XuiEditorPart part = model.getDesigner().getEditorPart();
		// The page counts as ready when it is loaded and has as many d_id nodes as the model has
		// elements; for example, a root with two children and one grandchild gives "complete:4".
		page(browser(part), "document.readyState + ':' + document.querySelectorAll('[d_id]').length",
				"complete:" + count(model.getRootElement()));
		return part;
	}

	static int count(XuiElement e) {
		// The count includes the element itself.
		int n = 1;
		for (XuiElement child : e.getChildren())
			n += count(child);
		return n;
	}

	static Browser browser(final XuiEditorPart part) {
		return ui(new Callable<Browser>() {
			public Browser call() {
				// Takes the first Browser found under the editor's container panel.
				return (Browser) WorkbenchChecks.find(part.getEditorContainerPanel(), Browser.class, null);
			}
		});
	}

	static void close(final XuiEditorPart part) {
		ui(new Callable<Object>() {
			public Object call() {
				// Closing with save=false discards unsaved edits, which lets the finally blocks
				// restore files.
				return WorkbenchChecks.page().closeEditor(part.getParentEditorPart(), false);
			}
		});
	}

	static String source(final XuiEditorPart part) {
		return ui(new Callable<String>() {
			public String call() {
				// Reads the XML editor's document, so it shows model edits before they are saved.
				return part.getParentEditorPart().getXmlEditor().getDocumentProvider().getDocument(part.getEditorInput()).get();
			}
		});
	}

	void run() {
		checks.check("form designer draws, selects and writes back", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 资源管理器双击UI2/demo/index.w：设计页有组件树、工具箱和web设计器页面；树和页面互相选中，属性修改写回源码，页面上撤销，保存写文件
				final IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/index.w");
				byte[] original = file.getContents().readAllBytes();
				final XuiEditorPart part = open(file);
				try {
					final XuiDataModel model = part.getDataModel();
					final XuiElement info = model.findElementById("info"), title = model.findElementById("title");
					List<String> palette = ui(new Callable<List<String>>() {
						public List<String> call() {
							List<String> items = new ArrayList<String>();
							for (TreeItem group : part.getToolBoxTree().getItems())
								for (TreeItem item : group.getItems())
									items.add(group.getText() + ">" + item.getText());
							return items;
						}
					});
					// Palette entries are listed as "group>item" from the two-level toolbox tree.
					WorkbenchChecks.require(palette.contains("HTML>div") && palette.contains("HTML>p"), "palette " + palette);
					Browser browser = browser(part);
					page(browser, "document.querySelector('[xid=title]').textContent", "订单");

					// 树中选中 -> 页面选中，属性面板显示它的属性
					ui(new Callable<Object>() {
						public Object call() {
							part.getTreeViewer().setSelection(new StructuredSelection(info));
							// A programmatic setSelection does not fire the tree's SWT Selection
							// listeners, so the event is sent by hand to drive the designer's
							// reaction.
							part.getTreePanel().getTree().notifyListeners(SWT.Selection, new Event());
							return null;
						}
					});
					page(browser, "document.querySelector('.d-selected').getAttribute('xid')", "info");
					// 页面中点击 -> 树中选中
					page(browser, "document.querySelector('[xid=title]').click(), document.querySelector('.d-selected').getAttribute('xid')", "title");
					// The click travels over the websocket and through asyncExec before the tree
					// updates, so the tree selection is polled for up to 10 seconds.
					for (int i = 0; i < 40 && !title.equals(selected(part)); i++)
						Thread.sleep(250);
					WorkbenchChecks.require(title.equals(selected(part)), "the tree selects " + selected(part));

					// 属性面板的修改(经撤销管理)：页面回答beforeSet，不让界面线程等3秒
					long start = System.currentTimeMillis();
					ui(new Callable<Object>() {
						public Object call() {
							return model.getUndoRedoManager().changeProperty(info.getDesignId(), "class", "lead");
						}
					});
					long took = System.currentTimeMillis() - start;
					// The change must return in under 2.5 seconds, showing the UI thread did not
					// block waiting on the page.
					WorkbenchChecks.require(took < 2500, "the property change waited " + took + " ms for the page");
					WorkbenchChecks.require(source(part).contains("<p xid=\"info\" class=\"lead\">演示模块的首页</p>"), "source " + source(part));
					page(browser, "document.querySelector('[xid=info]').classList.contains('lead')", "true");

					// 页面上Ctrl+Z：设计器撤销，源码和页面都回到原样
					page(browser, "document.dispatchEvent(new KeyboardEvent('keydown', {key: 'z', ctrlKey: true})), 'sent'", "sent");
					// The Ctrl+Z key event is handled in the page and reaches the undo manager
					// asynchronously, so the source is polled until "lead" is gone.
					for (int i = 0; i < 40 && source(part).contains("lead"); i++)
						Thread.sleep(250);
					WorkbenchChecks.require(source(part).contains("<p xid=\"info\">演示模块的首页</p>"), "after undo " + source(part));
					page(browser, "document.querySelector('[xid=info]').classList.contains('lead')", "false");

					// 再改一次并保存：文件中是新值
					ui(new Callable<Object>() {
						public Object call() {
							model.getUndoRedoManager().changeProperty(info.getDesignId(), "class", "lead");
							part.getParentEditorPart().doSave(null);
							return null;
						}
					});
					// refreshLocal at depth 0 makes the workspace see the bytes written by the
					// save before they are read.
					file.refreshLocal(0, null);
					String saved = new String(file.getContents().readAllBytes(), "UTF-8");
					WorkbenchChecks.require(saved.contains("<p xid=\"info\" class=\"lead\">") && !part.getParentEditorPart().isDirty(), "saved " + saved);
				} finally {
					close(part);
					// force=true overwrites even if out of sync; keepHistory=false leaves no local
					// history entry.
					file.setContents(new ByteArrayInputStream(original), true, false, null);
				}
			}
		});
		checks.check("edit undo on the form design page undoes the design", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 看过源码页后回到设计页，改两次属性，菜单Edit>Undo：树、页面和源码都回到上一次的值，Ctrl+S写的也是它
				final IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/index.w");
				byte[] original = file.getContents().readAllBytes();
				final XuiEditorPart part = open(file);
				try {
					final XuiElement info = ui(new Callable<XuiElement>() {
						public XuiElement call() throws Exception {
							// Switching to the source page and back to the design page first
							// reproduces the case in which Edit>Undo must still reach the design's
							// undo manager.
							part.getParentEditorPart().setActivePage(0);
							part.getParentEditorPart().setActivePage(1);
							XuiElement info = part.getDataModel().findElementById("info");
							part.getDataModel().getUndoRedoManager().changeProperty(info.getDesignId(), "class", "lead");
							part.getDataModel().getUndoRedoManager().changeProperty(info.getDesignId(), "class", "lead big");
							PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.edit.undo", null);
							return info;
						}
					});
					// Undo must revert only the second change, so "lead big" goes back to "lead"
					// in the element, the source and the page.
					WorkbenchChecks.require("lead".equals(info.getProperyValue("class")) && source(part).contains("<p xid=\"info\" class=\"lead\">"),
							"after undo the tree has " + info.getProperyValue("class") + ", the source " + source(part));
					page(browser(part), "document.querySelector('[xid=info]').classList.contains('lead') + ':' + document.querySelector('[xid=info]').classList.contains('big')", "true:false");
					ui(new Callable<Object>() {
						public Object call() throws Exception {
							return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.save", null);
						}
					});
					file.refreshLocal(0, null);
					String saved = new String(file.getContents().readAllBytes(), "UTF-8");
					WorkbenchChecks.require(saved.contains("<p xid=\"info\" class=\"lead\">"), "saved " + saved);
				} finally {
					close(part);
					file.setContents(new ByteArrayInputStream(original), true, false, null);
				}
			}
		});
		checks.check("edit undo acts on the .w editor in front", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 两个.w编辑器各改一次设计，另一个最后换过页，再把index.w放到前面：Edit>Undo只撤销index.w的
				final IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/index.w");
				final IFile other = file.getParent().getFile(new org.eclipse.core.runtime.Path("undo2.w"));
				// A copy of index.w opened as a second editor, to check that undo acts on the
				// editor in front.
				other.create(file.getContents(), true, null);
				final XuiEditorPart otherPart = open(other);
				final XuiEditorPart part = open(file);
				try {
					String classes = ui(new Callable<String>() {
						public String call() throws Exception {
							XuiElement otherInfo = otherPart.getDataModel().findElementById("info");
							otherPart.getDataModel().getUndoRedoManager().changeProperty(otherInfo.getDesignId(), "class", "other");
							XuiElement info = part.getDataModel().findElementById("info");
							part.getDataModel().getUndoRedoManager().changeProperty(info.getDesignId(), "class", "lead");
							WorkbenchChecks.page().activate(otherPart.getParentEditorPart());
							otherPart.getParentEditorPart().setActivePage(0);
							otherPart.getParentEditorPart().setActivePage(1);
							WorkbenchChecks.page().activate(part.getParentEditorPart());
							PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.edit.undo", null);
							return info.getProperyValue("class") + "|" + otherInfo.getProperyValue("class");
						}
					});
					// After undo, the front file's info has no class (null or empty) while the
					// other file keeps "other".
					WorkbenchChecks.require(classes.matches("(null|)\\|other") && source(part).contains("<p xid=\"info\">"), "after undo the classes are " + classes);
				} finally {
					close(part);
					close(otherPart);
					other.delete(true, null);
					// Also deletes undo2.js from the same folder as the copy.
					other.getParent().getFile(new org.eclipse.core.runtime.Path("undo2.js")).delete(true, null);
				}
			}
		});
		checks.check("form designer's property dialog writes the property", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 树中选中info，属性面板中"样式"的按钮弹出属性对话框(默认的PropertyDialogPage)，填值后确定：值写入源码
				final IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/index.w");
				byte[] original = file.getContents().readAllBytes();
				final XuiEditorPart part = open(file);
				final Display display = PlatformUI.getWorkbench().getDisplay();
				try {
					final XuiElement info = part.getDataModel().findElementById("info");
					ui(new Callable<Object>() {
						public Object call() {
							part.getTreeViewer().setSelection(new StructuredSelection(info));
							part.getTreePanel().getTree().notifyListeners(SWT.Selection, new Event());
							return null;
						}
					});
					PropertyBtnCellEditor found = null;
					// The sleep sits in the loop update, so the button cell editor is searched for
					// up to 20 times over about 5 seconds.
					for (int i = 0; i < 20 && found == null; i++, Thread.sleep(250))
						found = ui(new Callable<PropertyBtnCellEditor>() {
							public PropertyBtnCellEditor call() {
								return (PropertyBtnCellEditor) WorkbenchChecks.find(part.getPropertyEditor(), PropertyBtnCellEditor.class, null);
							}
						});
					final PropertyBtnCellEditor cell = found;
					WorkbenchChecks.require(cell != null && cell.getPropData().getName().equals("style"), "the style property has no button: " + cell);
					// The button opens a modal dialog whose event loop would block a syncExec, so
					// the click is posted with asyncExec and the dialog is handled by polling.
					display.asyncExec(new Runnable() {
						public void run() {
							WorkbenchChecks.find(cell, Button.class, null).notifyListeners(SWT.Selection, new Event());
						}
					});
					final boolean[] applied = new boolean[1];
					for (int i = 0; i < 40 && !applied[0]; i++) {
						Thread.sleep(250);
						ui(new Callable<Object>() {
							public Object call() {
								for (Shell shell : display.getShells())
									if (shell.getText().equals("属性编辑对话框") && WorkbenchChecks.find(shell, Text.class, null) != null) {
										((Text) WorkbenchChecks.find(shell, Text.class, null)).setText("color:red");
										WorkbenchChecks.find(shell, Button.class, "确定").notifyListeners(SWT.Selection, new Event());
										applied[0] = true;
									}
								return null;
							}
						});
					}
					WorkbenchChecks.require(applied[0], "the property dialog did not open");
					WorkbenchChecks.require(source(part).contains("<p xid=\"info\" style=\"color:red\">"), "source " + source(part));
				} finally {
					close(part);
					file.setContents(new ByteArrayInputStream(original), true, false, null);
				}
			}
		});
		checks.check("form designer reaches the report design panel", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 双击报表组件(design-view为report)：切到报表设计面板(OLE的替身上)，单元格的虚拟元素不写入窗体
				IFolder tmp = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFolder("demo/reporttmp");
				tmp.create(true, true, null);
				IFile file = tmp.getFile("report.w");
				String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<div xmlns=\"http://www.w3.org/1999/xhtml\" component=\"$UI/system/components/callavel/window/window\" xid=\"window\">\n"
						+ "\t<div component=\"$UI/system/components/callavel/report/report\" xid=\"report1\" src=\"report1.xml\"/>\n</div>\n";
				XuiEditorPart opened = null;
				try {
					file.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
					tmp.getFile("report1.xml").create(new ByteArrayInputStream("<report/>".getBytes("UTF-8")), true, null);
					final XuiEditorPart part = opened = open(file);
					final XuiElement report = part.getDataModel().findElementById("report1");
					ui(new Callable<Object>() {
						public Object call() {
							// Fires the same event a double-click produces, which the window panel
							// answers for design-view report by switching to the report panel.
							part.getDataModel().fireEvent(new XuiDataModelChangedEvent(part.getDataModel(), report, XuiDataModelChangedEvent.SOURCECODE_CHANGED));
							return null;
						}
					});
					WorkbenchChecks.require(part.getCurrentDesignPanel() instanceof ReportDesignPanel, "design panel " + part.getCurrentDesignPanel());
					List<String> cells = new ArrayList<String>();
					for (XuiElement cell : report.getChildren())
						cells.add(cell.getName());
					// The report must show nine cell children, including reportCellField, while
					// the source stays byte-for-byte the original text, so the cells exist only in
					// the model view.
					WorkbenchChecks.require(cells.size() == 9 && cells.contains("reportCellField"), "report cells " + cells);
					WorkbenchChecks.require(source(part).equals(text), "source " + source(part));
					// 单元格的纵向分组函数(groupv)在函数编辑器里读出它的字段和排序
					String group = ui(new Callable<String>() {
						public String call() {
							ReportGroupFuncComposite c = new ReportGroupFuncComposite(part.getSite().getShell(), SWT.NONE, "S", "group()",
									"S.groupv(S.A1,'','field:A1;order:descending;type:text')", new String[] { "---请选择---", "A1" });
							String value = c.getReturnValue();
							c.dispose();
							return value;
						}
					});
					// The composite must turn the groupv expression into a group call that keeps
					// the cell, the empty argument, the field and the descending order.
					WorkbenchChecks.require(group.startsWith("S.group(S.A1,'','field:A1;order:descending;"), "group " + group);
				} finally {
					if (opened != null)
						close(opened);
					tmp.delete(true, null);
				}
			}
		});
		checks.check("ui check reports a duplicated xid", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// UI模块目录右键"模型检查"：xid重复的.w在问题视图中报错，没问题的不报
				IFolder tmp = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFolder("demo/checktmp");
				tmp.create(true, true, null);
				try {
					tmp.getFile("dup.w").create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<div xmlns=\"http://www.w3.org/1999/xhtml\" "
							+ "component=\"$UI/system/components/callavel/window/window\" xid=\"window\">\n\t<p xid=\"same\">a</p>\n\t<p xid=\"same\">b</p>\n"
							+ "\t<h3 xid=\"fine\">c</h3>\n</div>\n").getBytes("UTF-8")), true, null);
					// The explorer action is found by its command id on the temporary folder.
					final IAction check = WorkbenchChecks.explorerActions(tmp).get("x5.xui.check.command");
					WorkbenchChecks.require(check != null, "no UI check in the explorer's menu");
					ui(new Callable<Object>() {
						public Object call() {
							check.run();
							return null;
						}
					});
					String rows = null;
					// The problems view is polled every 500 ms, up to 120 times (one minute),
					// until a row names dup.w.
					for (int i = 0; i < 120 && (rows == null || !rows.contains("dup.w")); i++) {
						Thread.sleep(500);
						rows = ui(new Callable<String>() {
							public String call() throws Exception {
								ProblemsView view = (ProblemsView) WorkbenchChecks.page().findView("com.callavel.studio.ui.views.ProblemsView");
								return view == null ? null : WorkbenchChecks.problemRows(view);
							}
						});
					}
					// The duplicated xid must be reported, and the unique xid must not appear at
					// all.
					WorkbenchChecks.require(rows != null && rows.contains("xid 重复: same") && !rows.contains("fine"), "problems view: " + rows);
				} finally {
					tmp.delete(true, null);
				}
			}
		});
	}

	static XuiElement selected(final XuiEditorPart part) {
		return ui(new Callable<XuiElement>() {
			public XuiElement call() {
				TreeItem[] items = part.getTreePanel().getTree().getSelection();
				// Returns the data of the first selected tree item, or null when nothing is
				// selected.
				return items.length == 0 ? null : (XuiElement) items[0].getData();
			}
		});
	}
}
