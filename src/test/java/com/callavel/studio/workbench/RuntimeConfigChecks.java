/*
 * Drives the studio's preference pages, wizards and explorer menus the way a user would, then
 * reads files on disk and preference values to check what those actions wrote. Helpers open a page
 * in the Preferences dialog and set its private fields by reflection. Other helpers invoke the
 * dialog's protected okPressed, poll the display for shells, and collect explorer menu actions.
 * Each check snapshots the files it changes with keep and puts them back with restore in finally.
 * Preference values are reset there too. Checks registered with check reach widgets only through
 * syncExec or asyncExec.
 */
package com.callavel.studio.workbench;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.config.DocServerConfig;
import com.callavel.studio.preference.config.UiServerConfig;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.wizard.D2oWizard;
import com.callavel.studio.wizard.NewXLSFileWizard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.help.HelpSystem;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Checks of the studio's preference pages on the runtime's files (sample/runtime, sample/apache-tomcat), the Excel template, the native-app
 * pages, the help contexts and the explorer's build-path actions. Each check puts back the sample's files that it changed.
 */
class RuntimeConfigChecks {

	/**
	 * Callback applyPage runs on the selected page before pressing OK. It may throw, so reflection
	 * failures land in applyPage's failure slot.
	 */
	interface PageEdit {
		void run(Object page) throws Exception;
	}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** a field of the page or dialog, as its class declares it */
	static Object field(Object o, String name) throws Exception {
		// Walks from the runtime class up through its superclasses, because a page's widget may be
		// declared in a parent class. The first class that declares name wins, and
		// NoSuchFieldException is raised only after Object has been passed.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	static void press(Object button) {
		((Button) button).notifyListeners(SWT.Selection, new Event());
	}

	/** the Preferences dialog on the studio page, not blocking; the caller closes it */
	static PreferenceDialog openPreferences(String id) {
		// The id is appended to the studio's page prefix. The check at 233 strips that same prefix
		// from contributed ids.
		PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"com.callavel.x5.preference." + id, null, null);
		// Not blocking, so open returns at once and the caller can edit the page and then close
		// the dialog itself.
		d.setBlockOnOpen(false);
		d.open();
		return d;
	}

	/** opens the page in the Preferences dialog, lets edit change its fields, then presses "Apply and Close" (on the UI thread) */
	static void applyPage(final String id, final PageEdit edit) throws Exception {
		// syncExec cannot throw a checked exception out of the Runnable, so the first failure is
		// parked here and rethrown on the calling thread.
		final Exception[] failed = new Exception[1];
		display().syncExec(new Runnable() {
			public void run() {
				PreferenceDialog d = openPreferences(id);
				try {
					edit.run(d.getSelectedPage());
					// okPressed is protected. Invoking it runs the dialog's OK handling (each page
					// stores its values) and closes the dialog.
					java.lang.reflect.Method ok = PreferenceDialog.class.getDeclaredMethod("okPressed");
					ok.setAccessible(true);
					ok.invoke(d);
				} catch (Exception e) {
					failed[0] = e;
				} finally {
					// okPressed may already have closed the dialog, in which case getShell is
					// null. Closing again is skipped.
					if (d.getShell() != null)
						d.close();
				}
			}
		});
		if (failed[0] != null)
			throw failed[0];
	}

	/** the files' contents now, to put them back after a check */
	static Map<File, byte[]> keep(String... paths) throws Exception {
		// Keyed by File, so a path given twice keeps a single snapshot. A missing file makes
		// readAllBytes throw before anything changes.
		Map<File, byte[]> kept = new HashMap<File, byte[]>();
		for (String p : paths)
			kept.put(new File(p), Files.readAllBytes(new File(p).toPath()));
		return kept;
	}

	/**
	 * Writes every snapshot back byte for byte. HashMap iteration order means the files are
	 * written in no fixed order.
	 */
	static void restore(Map<File, byte[]> kept) throws Exception {
		for (Map.Entry<File, byte[]> e : kept.entrySet())
			Files.write(e.getKey().toPath(), e.getValue());
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	static String serverXml() {
		// The server.xml path is whatever the "tomcatConfigFile" preference holds at call time.
		return StudioPlugin2.getDefault().getPreferenceStore().getString("tomcatConfigFile");
	}

	/** waits for a shell whose title starts with prefix and whose labels contain text; closes it */
	static String closeShell(final String prefix, final String text) throws Exception {
		// Polls up to 60 times at 250 ms, about 15 seconds, checking every open shell on the UI
		// thread. It returns null when no shell matched.
		final String[] labels = new String[1];
		for (int i = 0; i < 60 && labels[0] == null; i++) {
			Thread.sleep(250);
			display().syncExec(new Runnable() {
				public void run() {
					for (Shell shell : display().getShells())
						if (labels[0] == null && shell.getText().startsWith(prefix) && WorkbenchChecks.labelTexts(shell).contains(text)) {
							labels[0] = WorkbenchChecks.labelTexts(shell);
							shell.close();
						}
				}
			});
		}
		return labels[0];
	}

	/**
	 * Registers the checks in order, ending with the help and build-path checks.
	 */
	static void run(WorkbenchChecks w) {
		final String runtime = StudioConfig.getRuntimePath();
		final IPreferenceStore store = StudioPlugin2.getDefault().getPreferenceStore();
		w.checkInUI("studio preference pages open", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 每个工作室首选项页都能在首选项对话框里打开
				for (IConfigurationElement e : WorkbenchChecks.contributed("org.eclipse.ui.preferencePages", "page")) {
					PreferenceDialog d = openPreferences(e.getAttribute("id").substring("com.callavel.x5.preference.".length()));
					try {
						Object page = d.getSelectedPage();
						WorkbenchChecks.require(page != null && page.getClass().getName().equals(e.getAttribute("class")), e.getAttribute("id") + " showed " + page);
						WorkbenchChecks.require(((org.eclipse.jface.preference.IPreferencePage) page).getControl() != null, e.getAttribute("id") + " has no control");
					} finally {
						d.close();
					}
				}
			}
		});
		w.check("document and report server urls reach the runtime's callavel.xml", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 文档服务器、报表服务器地址存入首选项，也写进UIServer的callavel.xml
				Map<File, byte[]> kept = keep(DocServerConfig.filePath, serverXml());
				// Preference values live in the store, not in the kept files, so they are saved
				// here and set back in finally.
				String[] prefs = { store.getString("doc_server_url"), store.getString("doc_server_user"), store.getString("report_server_url") };
				try {
					applyPage("X5DocumentServerPreferencePage", new PageEdit() {
						public void run(Object page) throws Exception {
							((Text) field(page, "urlText")).setText("http://127.0.0.1:9264/doc");
							((Text) field(page, "userText")).setText("docuser");
						}
					});
					WorkbenchChecks.require("http://127.0.0.1:9264/doc".equals(store.getString("doc_server_url")), "preference " + store.getString("doc_server_url"));
					// DocServerConfig's getters are compared, and the file text is printed on
					// failure, so this checks what reached callavel.xml rather than the store.
					WorkbenchChecks.require("http://127.0.0.1:9264/doc".equals(DocServerConfig.getDocServerUrl()) && "docuser".equals(DocServerConfig.getDocServerUser()),
							"callavel.xml: " + read(DocServerConfig.filePath));
					applyPage("X5ReportServerPreferencePage", new PageEdit() {
						public void run(Object page) throws Exception {
							((Text) field(page, "reportServerUrlText")).setText("http://127.0.0.1:8080/ReportServer/report2");
						}
					});
					WorkbenchChecks.require("http://127.0.0.1:8080/ReportServer/report2".equals(DocServerConfig.getReportServerUrl()),
							"callavel.xml: " + read(DocServerConfig.filePath));
					// 文档服务器地址没有被报表页写回原值
					WorkbenchChecks.require("http://127.0.0.1:9264/doc".equals(DocServerConfig.getDocServerUrl()), "callavel.xml: " + read(DocServerConfig.filePath));
				} finally {
					restore(kept);
					store.setValue("doc_server_url", prefs[0]);
					store.setValue("doc_server_user", prefs[1]);
					store.setValue("report_server_url", prefs[2]);
				}
			}
		});
		w.check("runtime log page writes the log levels", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 开启jvm、action、sql执行时间日志：写DEBUG级别的logger、additivity和时间选项；再打开时读回；关闭时注释掉
				final String path = StudioConfig.getBusnessServerPath() + "/WEB-INF/callavel.log.properties";
				Map<File, byte[]> kept = keep(path);
				try {
					// on is shared by both passes of the same edit: true turns the three logs on,
					// false turns them off. shown holds the first pass-through's view of the
					// page's state.
					final boolean[] on = { true };
					final String[] shown = new String[1];
					PageEdit edit = new PageEdit() {
						public void run(Object page) throws Exception {
							Map<String, Button> b = (Map<String, Button>) field(page, "buttons");
							Text t = ((Map<String, Text>) field(page, "textFields")).get("action.time");
							// Read before editing, so the second pass records what the page loaded
							// from the file the first pass wrote.
							shown[0] = b.get("jvm").getSelection() + " " + b.get("sql.time").getSelection() + " " + b.get("action.time").getSelection() + " " + t.getText();
							for (String k : new String[] { "jvm", "sql.time", "action.time" }) {
								// SWT's setSelection sends no Selection event, so press follows it
								// to let the page's listeners react as to a click.
								b.get(k).setSelection(on[0]);
								press(b.get(k));
							}
							if (on[0])
								t.setText("500");
						}
					};
					applyPage("RuntimeLogConfigPreferencePage", edit);
					Properties p = new Properties();
					p.load(new FileInputStream(path));
					// Turning action.time on writes a DEBUG,CONSOLE logger, additivity false, and
					// the 500 typed into its field.
					WorkbenchChecks.require("DEBUG,CONSOLE".equals(p.getProperty("log4j.logger.com.callavel.log.action.time"))
							&& "false".equals(p.getProperty("log4j.additivity.com.callavel.log.action.time"))
							&& "500".equals(p.getProperty("com.callavel.log.action.time")), "written: " + read(path));
					// The sql.time field is never typed into, so 1000 is the value the page
					// already had.
					WorkbenchChecks.require("DEBUG,CONSOLE".equals(p.getProperty("log4j.logger.com.callavel.log.jvm"))
							&& "1000".equals(p.getProperty("com.callavel.log.sql.time")), "jvm, sql: " + read(path));
					// The second pass switches the three logs off. Its shown must read "true true
					// true 500" (three boxes on, threshold 500), proving the page read the first
					// pass back.
					on[0] = false;
					applyPage("RuntimeLogConfigPreferencePage", edit);
					WorkbenchChecks.require("true true true 500".equals(shown[0]), "the page read back " + shown[0]);
					p = new Properties();
					p.load(new FileInputStream(path));
					// After switching off, the logger line must still be in the file but commented
					// out with a leading #, so Properties no longer sees it.
					WorkbenchChecks.require(p.getProperty("log4j.logger.com.callavel.log.action.time") == null
							&& read(path).contains("#log4j.logger.com.callavel.log.action.time=DEBUG,CONSOLE"), "not commented out: " + read(path));
				} finally {
					restore(kept);
				}
			}
		});
		w.check("servers and portal pages write the runtime's callavel.xml", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 业务服务器地址写进UIServer和ReportServer的callavel.xml；门户页显示并写PortalServer的callavel.xml，改BIZ地址时保留UI服务器地址
				final String report = runtime + "/ReportServer/WEB-INF/callavel.xml", portal = runtime + "/PortalServer/WEB-INF/callavel.xml";
				Map<File, byte[]> kept = keep(DocServerConfig.filePath, report, portal);
				String[] prefs = { store.getString("biz_server_url"), store.getString("ui_server_url") };
				final String[] shown = new String[1];
				try {
					applyPage("X5ServerPreferencePage", new PageEdit() {
						public void run(Object page) throws Exception {
							((Text) field(page, "bizServerUrlText")).setText("http://127.0.0.1:8080/BusinessServer2/");
						}
					});
					// The Servers page must write the new business server URL to UIServer's file
					// and to ReportServer's.
					WorkbenchChecks.require("http://127.0.0.1:8080/BusinessServer2/".equals(UiServerConfig.getBizServerUrl()), "UIServer: " + read(DocServerConfig.filePath));
					WorkbenchChecks.require(read(report).contains("<business-server>http://127.0.0.1:8080/BusinessServer2/</business-server>"), "ReportServer: " + read(report));
					applyPage("PortalPreference", new PageEdit() {
						public void run(Object page) throws Exception {
							((Text) field(page, "bizServerUrlText")).setText("http://127.0.0.1:8080/BusinessServer3/");
							// Captured before OK is pressed, so it is the UI server URL the portal
							// page showed on opening.
							shown[0] = ((Text) field(page, "uiServerUrlText")).getText();
						}
					});
					// Changing only the business URL on the portal page must leave the portal
					// file's ui-server entry at its shown value.
					WorkbenchChecks.require(read(portal).contains("<business-server>http://127.0.0.1:8080/BusinessServer3/</business-server>")
							&& read(portal).contains("<ui-server>http://localhost:8080/UIServer/</ui-server>"), "PortalServer: " + read(portal));
					WorkbenchChecks.require("http://localhost:8080/UIServer/".equals(shown[0]), "the page showed " + shown[0]);
				} finally {
					restore(kept);
					store.setValue("biz_server_url", prefs[0]);
					store.setValue("ui_server_url", prefs[1]);
				}
			}
		});
		w.check("data source page refuses an empty name and writes server.xml", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 新增数据源不填名称时提示；填好后确定，数据源写进dscfg.xml、server.xml的BusinessServer，DocServer的callavel.xml指向文档数据源
				final String dscfg = StudioConfig.getStudioConfigBasePath() + "/dscfg.xml", doc = runtime + "/DocServer/WEB-INF/callavel.xml";
				Map<File, byte[]> kept = keep(dscfg, serverXml(), doc);
				final PreferenceDialog[] d = new PreferenceDialog[1];
				final Object[] page = new Object[1];
				try {
					// Opened directly rather than through applyPage, because the check must drive
					// a nested dialog before pressing OK.
					display().syncExec(new Runnable() {
						public void run() {
							d[0] = openPreferences("X5DatasourcePreferencePage");
							page[0] = d[0].getSelectedPage();
						}
					});
					// Sent asynchronously because the add button opens the "新增数据源" dialog. A
					// syncExec would not return while it is open, so the test thread polls for it
					// instead.
					display().asyncExec(new Runnable() {
						public void run() {
							try {
								press(field(field(page[0], "businessComposite"), "addBtn"));
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
					final Shell[] dialog = new Shell[1];
					// Polls up to 40 times at 250 ms, about 10 seconds, for a visible shell with
					// that exact title.
					for (int i = 0; i < 40 && dialog[0] == null; i++) {
						Thread.sleep(250);
						display().syncExec(new Runnable() {
							public void run() {
								for (Shell s : display().getShells())
									if (s.getText().equals("新增数据源") && s.isVisible())
										dialog[0] = s;
							}
						});
					}
					WorkbenchChecks.require(dialog[0] != null, "no 新增数据源 dialog");
					final String ok = org.eclipse.jface.dialogs.IDialogConstants.OK_LABEL;
					// OK is pressed with the name still empty. The message shell it raises is
					// awaited and closed by closeShell on this thread.
					display().asyncExec(new Runnable() {
						public void run() {
							press(WorkbenchChecks.find(dialog[0], Button.class, ok));
						}
					});
					String message = closeShell("提示", "请填写数据源名称并选择数据源类型！");
					WorkbenchChecks.require(message != null, "no message for an empty name");
					// The first data source type is chosen, with its Selection listeners notified,
					// and the name is set to ds2. syncExec is used here because, with both filled,
					// OK must close the dialog, as checked next.
					display().syncExec(new Runnable() {
						public void run() {
							Combo type = (Combo) WorkbenchChecks.find(dialog[0], Combo.class, null);
							type.select(0);
							type.notifyListeners(SWT.Selection, new Event());
							((Text) WorkbenchChecks.find(dialog[0], Text.class, null)).setText("ds2");
							press(WorkbenchChecks.find(dialog[0], Button.class, ok));
						}
					});
					WorkbenchChecks.require(dialog[0].isDisposed(), "the data source dialog is still open");
					display().syncExec(new Runnable() {
						public void run() {
							try {
								// Presses OK on the Preferences dialog itself, so the data source
								// page stores the new entry to the files.
								java.lang.reflect.Method m = PreferenceDialog.class.getDeclaredMethod("okPressed");
								m.setAccessible(true);
								m.invoke(d[0]);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
					WorkbenchChecks.require(read(dscfg).contains("dsName=\"ds2\""), "dscfg.xml: " + read(dscfg));
					String server = read(serverXml());
					// Besides being present, ds2 must come before the first "/DocServer" text in
					// server.xml, which ties it to the part of the file ahead of the DocServer
					// entry.
					WorkbenchChecks.require(server.contains("name=\"ds2\"") && server.indexOf("name=\"ds2\"") < server.indexOf("/DocServer"), "server.xml: " + server);
					WorkbenchChecks.require(read(doc).contains("<datasource>java:comp/env/doc</datasource>"), "DocServer: " + read(doc));
				} finally {
					// Closes the Preferences dialog only if it is still open, on every path,
					// before the files are restored.
					display().syncExec(new Runnable() {
						public void run() {
							if (d[0] != null && d[0].getShell() != null)
								d[0].close();
						}
					});
					restore(kept);
				}
			}
		});
		w.checkInUI("new Excel file from the template", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 新建Excel文件：复制工作室的config/newXLSTemplate.xlsx
				IFolder tmp = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFolder("demo/xlstmp");
				tmp.create(true, true, null);
				try {
					NewXLSFileWizard wizard = new NewXLSFileWizard();
					wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(tmp));
					WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
					// create builds the wizard's pages, so the page's nameText field exists before
					// it is set.
					dialog.create();
					((Text) field(field(wizard, "page"), "nameText")).setText("book1");
					WorkbenchChecks.require(wizard.performFinish(), "the wizard did not finish");
					dialog.close();
					File made = tmp.getFile("book1.xlsx").getLocation().toFile();
					// The name book1 must yield book1.xlsx with exactly the bytes of the studio's
					// config template.
					WorkbenchChecks.require(made.exists() && Arrays.equals(Files.readAllBytes(made.toPath()),
							Files.readAllBytes(new File(StudioConfig.getStudioConfigBasePath() + "/newXLSTemplate.xlsx").toPath())), "no workbook " + made);
					// Opening the file with POI and closing it checks that the copy reads as a
					// workbook.
					new org.apache.poi.xssf.usermodel.XSSFWorkbook(made.getPath()).close();
				} finally {
					// Any editor the wizard opened on book1.xlsx is closed before its folder is
					// deleted.
					for (IEditorReference ref : WorkbenchChecks.page().getEditorReferences())
						if (ref.getName().equals("book1.xlsx"))
							WorkbenchChecks.page().closeEditor(ref.getEditor(false), false);
					tmp.delete(true, null);
				}
			}
		});
		w.check("native app items open their pages", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// Native项目的新建>创建本地App，和其下目录的生成本地App包、编辑本地App、编译使用到的UI资源，各打开运行时的页面
				IProject nativeProject = ResourcesPlugin.getWorkspace().getRoot().getProject(StudioConfig.nativeDirName);
				final IFolder app = nativeProject.getFolder("app1");
				app.create(true, true, null);
				try {
					// 新建>创建本地App是动态菜单项，像用户一样点它
					final String[] found = new String[1];
					// Selects the native project in the explorer, then sends SWT.Show to the
					// context menu and to its "新建" submenu so their dynamic items are built.
					display().syncExec(new Runnable() {
						public void run() {
							try {
								ResourceExplorerPart explorer = (ResourceExplorerPart) WorkbenchChecks.page().showView(WorkbenchChecks.EXPLORER);
								for (org.eclipse.swt.widgets.TreeItem item : explorer.getTreeViewer().getTree().getItems())
									if (item.getText().equals(StudioConfig.nativeDirName))
										explorer.getTreeViewer().setSelection(new StructuredSelection(item.getData()));
								org.eclipse.swt.widgets.Menu menu = explorer.getTreeViewer().getTree().getMenu();
								menu.notifyListeners(SWT.Show, new Event());
								for (org.eclipse.swt.widgets.MenuItem newItem : menu.getItems())
									if (newItem.getText().equals("新建") && newItem.getMenu() != null) {
										newItem.getMenu().notifyListeners(SWT.Show, new Event());
										for (final org.eclipse.swt.widgets.MenuItem item : newItem.getMenu().getItems())
											if (item.getText().equals("创建本地App")) {
												found[0] = item.getText();
												// The click is queued rather than sent inline,
												// because the item opens a window and this syncExec
												// must return first.
												display().asyncExec(new Runnable() {
													public void run() {
														item.notifyListeners(SWT.Selection, new Event());
													}
												});
											}
									}
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
					WorkbenchChecks.require(found[0] != null, "no 新建>创建本地App on " + nativeProject);
					// null because the menu item was already clicked above. openPage only awaits,
					// checks and closes the window.
					openPage(null, "create-app-index-url", "创建本地App");
					List<String> items = null;
					Map<String, IAction> folderActions = new HashMap<String, IAction>();
					// Rebuilds app1's menu up to 40 times at 250 ms until the last of the three
					// items appears. Each pass refills folderActions by item text.
					for (int i = 0; i < 40 && !WorkbenchChecks.has(items = menuOf(app, folderActions), "编译使用到的UI资源"); i++)
						Thread.sleep(250);
					// Each label is paired with the tag that StudioConfig.getConfigPage turns into
					// the page the window should show.
					String[][] pages = { { "生成本地App包", "pack-app-index-url" }, { "编辑本地App", "edit-app-index-url" }, { "编译使用到的UI资源", "compile-app-ui-res-index-url" } };
					for (String[] p : pages) {
						String label = p[0];
						IAction action = folderActions.get(label);
						WorkbenchChecks.require(action != null, "no " + label + " on " + app + ": " + items);
						openPage(action, p[1], label);
					}
				} finally {
					app.delete(true, null);
				}
			}
		});
		runHelpAndBuildPath(w);
	}

	static void runHelpAndBuildPath(WorkbenchChecks w) {
		// All six help contexts must be registered. Then F1 on the D2O wizard's first page must
		// open a help tray beside it.
		w.check("F1 on a D2O wizard page shows its help", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// 向导页用HelpUtil设置的帮助上下文都已注册；D2O向导页上按F1，对话框旁打开帮助，显示页面的帮助
				for (String id : new String[] { "d2o0", "d2o1", "d2o2", "xuiTemplate0", "xuiTemplate1", "xuiTemplate2" })
					WorkbenchChecks.require(HelpSystem.getContext("com.callavel.studio." + id) != null, "no help context " + id);
				final WizardDialog[] dialog = new WizardDialog[1];
				// tray[0] says whether the wizard became the active shell; tray[1] says whether it
				// has a tray after the Help event.
				final boolean[] tray = new boolean[2];
				display().syncExec(new Runnable() {
					public void run() {
						dialog[0] = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								new D2oWizard(StudioConfig.getBIZPath() + "/demo/data", null, null));
						dialog[0].setBlockOnOpen(false);
						dialog[0].open();
					}
				});
				try {
					// Waits up to 10 seconds for the wizard to be the active shell, then goes on
					// either way. The result only appears in the failure message.
					for (int i = 0; i < 40 && !tray[0]; i++) {
						Thread.sleep(250);
						display().syncExec(new Runnable() {
							public void run() {
								tray[0] = display().getActiveShell() == dialog[0].getShell();
							}
						});
					}
					display().syncExec(new Runnable() {
						public void run() {
							org.eclipse.swt.widgets.Control control = dialog[0].getCurrentPage().getControl();
							control.setFocus();
							// An SWT.Help event on the focused page control is what pressing F1
							// delivers.
							control.notifyListeners(SWT.Help, new Event());
							tray[1] = dialog[0].getTray() != null;
						}
					});
					WorkbenchChecks.require(tray[1], "no help beside the wizard (active shell: " + tray[0] + ")");
					// d2o2's context text is checked for "映射配置" directly through the help system.
					String text = HelpSystem.getContext("com.callavel.studio.d2o2").getText();
					WorkbenchChecks.require(text.contains("映射配置"), "the help of the page: " + text);
				} finally {
					display().syncExec(new Runnable() {
						public void run() {
							dialog[0].close();
						}
					});
				}
			}
		});
		w.check("build-path actions on a folder change the build path", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// BIZ目录右键有加入构建路径、设置为java工程；BIZ项目右键的创建构建路径把各.make/native/java加为源码目录
				IProject model = ResourcesPlugin.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ);
				IJavaProject javaProject = JavaCore.create(model);
				// The in-memory raw classpath and the .classpath bytes are both kept, because the
				// actions below change both and the finally block restores each.
				IClasspathEntry[] before = javaProject.getRawClasspath();
				byte[] classpath = Files.readAllBytes(model.getFile(".classpath").getLocation().toFile().toPath());
				IFolder tmp = model.getFolder("demo/bptmp");
				tmp.create(true, true, null);
				tmp.getFolder("src").create(true, true, null);
				tmp.getFolder("lib").create(true, true, null);
				// An empty a.jar under lib is enough for the add action to put it on the build
				// path as a library.
				tmp.getFile("lib/a.jar").create(new ByteArrayInputStream(new byte[0]), true, null);
				// Only a handle here. The folder is created later, but finally deletes it on every
				// path.
				IFolder make = model.getFolder("demo/.make");
				try {
					Map<String, IAction> actions = new HashMap<String, IAction>();
					List<String> items = null;
					// Rebuilds src's menu up to 40 times at 250 ms until the add-to-build-path
					// action appears. The actions map is filled by class name.
					for (int i = 0; i < 40 && !WorkbenchChecks.has(items = menuOfByClass(tmp.getFolder("src"), actions), "=AddStudioFolderToBuildpathAction"); i++)
						Thread.sleep(250);
					WorkbenchChecks.require(WorkbenchChecks.has(items, "=SetFolderAsProjectAction"), "menu " + items);
					syncRun(actions.get("AddStudioFolderToBuildpathAction"));
					WorkbenchChecks.require(hasSource(javaProject, "/" + StudioPlugin2.BIZ + "/demo/bptmp/src"), "not a source folder: " + Arrays.asList(javaProject.getRawClasspath()));
					// 目录的lib下的jar也加入构建路径
					WorkbenchChecks.require(Arrays.toString(javaProject.getRawClasspath()).contains("demo/bptmp/lib/a.jar[CPE_LIBRARY]"), "no lib jar: " + Arrays.asList(javaProject.getRawClasspath()));
					// Resets the classpath so the next action starts from the original one.
					javaProject.setRawClasspath(before, null);
					// 设置为java工程：目录成为一个java工程，其src为源码目录
					WorkbenchChecks.require(WorkbenchChecks.has(menuOfByClass(tmp, actions), "=SetFolderAsProjectAction"), "no SetFolderAsProjectAction on " + tmp);
					syncRun(actions.get("SetFolderAsProjectAction"));
					IProject made = null;
					// The new project is found by its location being the folder's location, not by
					// its name.
					for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
						if (p.getLocation() != null && p.getLocation().equals(tmp.getLocation()))
							made = p;
					WorkbenchChecks.require(made != null && made.isOpen(), "no project at " + tmp.getLocation());
					boolean src = false;
					for (IClasspathEntry e : JavaCore.create(made).getRawClasspath())
						src |= e.getEntryKind() == IClasspathEntry.CPE_SOURCE && e.getPath().lastSegment().equals("src");
					WorkbenchChecks.require(src, "no src in " + Arrays.asList(JavaCore.create(made).getRawClasspath()));
					// Removes the project but keeps its files, so the folder is still there for
					// tmp.delete in finally.
					made.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);

					// .make/native/java must exist for the BIZ project's create-build-path action
					// to add it as a source folder.
					make.create(true, true, null);
					make.getFolder("native").create(true, true, null);
					make.getFolder("native/java").create(true, true, null);
					final Map<String, IAction> projectActions = new HashMap<String, IAction>();
					display().syncExec(new Runnable() {
						public void run() {
							try {
								ResourceExplorerPart explorer = (ResourceExplorerPart) WorkbenchChecks.page().showView(WorkbenchChecks.EXPLORER);
								for (org.eclipse.swt.widgets.TreeItem item : explorer.getTreeViewer().getTree().getItems())
									if (item.getText().equals(StudioPlugin2.BIZ))
										explorer.getTreeViewer().setSelection(new StructuredSelection(item.getData()));
								WorkbenchChecks.explorerMenu(explorer, projectActions);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
					WorkbenchChecks.require(projectActions.containsKey("CreateBizBuildPathOfMakeJavaAction"), "not on the BIZ project: " + projectActions.keySet());
					syncRun(projectActions.get("CreateBizBuildPathOfMakeJavaAction"));
					// Polls up to 10 seconds, because the classpath change may not be visible as
					// soon as the action returns.
					for (int i = 0; i < 40 && !hasSource(javaProject, "/" + StudioPlugin2.BIZ + "/demo/.make/native/java"); i++)
						Thread.sleep(250);
					WorkbenchChecks.require(hasSource(javaProject, "/" + StudioPlugin2.BIZ + "/demo/.make/native/java"), "no .make source folder: " + Arrays.asList(javaProject.getRawClasspath()));
				} finally {
					// Cleanup repeats the project removal for the case where a require failed
					// before 590.
					for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
						if (p.getLocation() != null && p.getLocation().equals(tmp.getLocation()))
							p.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
					// The .classpath bytes are written back and refreshed before the raw classpath
					// is reset, so the file and the model end up with the original.
					Files.write(model.getFile(".classpath").getLocation().toFile().toPath(), classpath);
					model.refreshLocal(IResource.DEPTH_ONE, null);
					javaProject.setRawClasspath(before, null);
					tmp.delete(true, null);
					make.delete(true, null);
					// Any BIZ member named from .output_demo_bptmp is removed along with the
					// scratch folders.
					for (IResource r : model.members())
						if (r.getName().startsWith(".output_demo_bptmp"))
							r.delete(true, null);
				}
			}
		});
	}

	/**
	 * True only for a source entry whose full path string equals path exactly, leading project
	 * segment included.
	 */
	static boolean hasSource(IJavaProject project, String path) throws Exception {
		for (IClasspathEntry e : project.getRawClasspath())
			if (e.getEntryKind() == IClasspathEntry.CPE_SOURCE && e.getPath().toString().equals(path))
				return true;
		return false;
	}

	/**
	 * Fails the check when the menu lacked the action. Otherwise the action runs on the UI thread
	 * and this call waits for it.
	 */
	static void syncRun(final IAction action) {
		WorkbenchChecks.require(action != null, "no action");
		display().syncExec(new Runnable() {
			public void run() {
				action.run();
			}
		});
	}

	/** the explorer's menu for the resource; its actions by class name */
	static List<String> menuOfByClass(final IResource resource, final Map<String, IAction> actions) {
		// Generic array so the list built on the UI thread can be handed back.
		final List<String>[] items = new List[1];
		display().syncExec(new Runnable() {
			public void run() {
				try {
					ResourceExplorerPart explorer = (ResourceExplorerPart) WorkbenchChecks.page().showView(WorkbenchChecks.EXPLORER);
					WorkbenchChecks.selectInExplorer(explorer, resource);
					items[0] = WorkbenchChecks.explorerMenu(explorer, actions);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return items[0];
	}

	/** the explorer's menu for the resource (menuOfByClass); its actions by text */
	static List<String> menuOf(final IResource resource, final Map<String, IAction> byText) {
		// Reuses menuOfByClass to show and select the resource. It then opens the same context
		// menu again to map each ActionContributionItem's visible text to its action, and hides
		// it.
		List<String> items = menuOfByClass(resource, null);
		display().syncExec(new Runnable() {
			public void run() {
				org.eclipse.swt.widgets.Menu menu = ((ResourceExplorerPart) WorkbenchChecks.page().findView(WorkbenchChecks.EXPLORER)).getTreeViewer().getTree().getMenu();
				menu.notifyListeners(SWT.Show, new Event());
				for (org.eclipse.swt.widgets.MenuItem item : menu.getItems())
					if (item.getData() instanceof org.eclipse.jface.action.ActionContributionItem)
						byText.put(item.getText(), ((org.eclipse.jface.action.ActionContributionItem) item.getData()).getAction());
				menu.notifyListeners(SWT.Hide, new Event());
			}
		});
		return items;
	}

	/** runs the action if any (it opens a modal web dialog), waits for the dialog titled title, checks the page it shows, closes it */
	static void openPage(IAction action, String tag, String title) throws Exception {
		// Started later so that a window opened by the action cannot block this thread.
		if (action != null)
			WorkbenchChecks.runLater(action);
		try {
			WorkbenchChecks.require(WorkbenchChecks.shellOpen(title, false), "no window " + title);
			// The page StudioConfig gives for tag is fetched, and must carry the title as an h3
			// heading.
			WorkbenchChecks.require(WorkbenchChecks.get(StudioConfig.getConfigPage(tag)).contains("<h3>" + title + "</h3>"), "page " + StudioConfig.getConfigPage(tag));
		} finally {
			// Closing in finally means a failed require still leaves no window open for later
			// checks.
			WorkbenchChecks.shellOpen(title, true);
		}
	}
}
