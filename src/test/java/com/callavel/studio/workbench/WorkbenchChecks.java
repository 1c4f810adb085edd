/*
 * Runs a fixed sequence of named checks against the live workbench from one background thread and
 * records each outcome as a line appended to a result file. Each check is a Check object wrapped
 * by check or, for widget work, by checkInUI, which runs it on the UI thread through syncExec.
 * Many checks poll with a counted loop of sleeps, because resource changes, launches, dialogs and
 * browser loads finish asynchronously. The static helpers walk SWT widget trees and menus into
 * flat strings and maps so that checks can assert with contains. After the checks in this class,
 * the ones in the other check classes run, a final marker line is written and the workbench is
 * closed.
 */
package com.callavel.studio.workbench;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.StudioConfig;

import com.callavel.design.model.ModelParser;
import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.StudioStartup;
import com.callavel.studio.createphysicaltable.DbTableInfoManager;
import com.callavel.studio.ui.commonpanel.kql.KSQLMainDialog;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.ui.dialogs.WebDialog;
import com.callavel.studio.ui.emulator.EmulatorManager;
import com.callavel.studio.wizard.NewFileWinzard;
import com.callavel.studio.ui.exjface.treetable.TreeTable;
import com.callavel.studio.ui.views.ProblemsView;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.ui.views.action.BizModelCheckAction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;
import org.symelin.browser.Chromium;
import org.symelin.browser.LoadStatusListener;
import org.symelin.browser.TitleChangeListener;

/**
 * Runs inside the started workbench (a fragment of the plug-in, installed only by StudioWorkbenchIT): checks each job of the studio plug-in as the
 * workbench joined it, writes one line a check to the file named by -Dstudio.test.result, then closes the workbench.
 */
public class WorkbenchChecks implements IStartup {

	/**
	 * A unit of checking whose run may throw checked exceptions, so callers need not wrap them;
	 * any Throwable it throws counts as a failure.
	 */
	interface Check {
		void run() throws Exception;
	}

	/**
	 * Catches Throwable, not only Exception, because require signals failure with an
	 * AssertionError; one failing check therefore never stops the checks after it.
	 */
	void check(String name, Check c) {
		try {
			c.run();
			write("ok " + name);
		} catch (Throwable t) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			// The stack trace's newlines become '|' so that the whole failure stays on the single
			// line the result file keeps for each check.
			write("FAIL " + name + ": " + sw.toString().replace('\n', '|'));
		}
	}

	/** one line a check, written at once, so that a check that hangs leaves the others' results */
	static synchronized void write(String line) {
		// The file is reopened in append mode for every line and closed at once; static
		// synchronized keeps lines from the background thread and the UI thread from interleaving.
		// If the property is unset the constructor throws, and the line is only printed to
		// standard error.
		try {
			FileWriter w = new FileWriter(System.getProperty("studio.test.result"), true);
			w.write(line + "\n");
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** runs a check on the UI thread */
	void checkInUI(final String name, final Check c) {
		// syncExec blocks the checks thread until the check has finished, so results stay in
		// order; since check catches everything, nothing propagates into the UI thread's event
		// loop.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				check(name, c);
			}
		});
	}

	/**
	 * The active page of the first workbench window; the checks assume that window exists and has
	 * an active page.
	 */
	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** the sample's model file as the workspace holds it, once the start-up has built the sample's projects */
	static IFile sampleFile(String bizRelativePath) throws Exception {
		// The path is the BIZ directory plus the given relative path, for example getBIZPath()
		// followed by "/demo/data/demo.mapping.m".
		File f = new File(StudioConfig.getBIZPath() + bizRelativePath);
		// A location can map to several workspace files (nested projects), so only the first match
		// is used and it must exist.
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(f.toURI());
		require(files.length > 0 && files[0].exists(), "the workspace has no " + f);
		return files[0];
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 fails with an AssertionError, not an IOException, which
		// matters for getWhenUp's retry.
		require(c.getResponseCode() == 200, url + " answered " + c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** a websocket handshake on the studio's Jetty: the status line of the answer */
	static String upgrade(String path) throws Exception {
		// A raw socket is used so that the status line of the upgrade answer can be read directly;
		// a switched connection answers "HTTP/1.1 101 ...".
		Socket s = new Socket("127.0.0.1", JettyServer.getPort());
		try {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
					+ "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes("US-ASCII"));
			// Only the first response line is read; the socket is closed in the finally block
			// whether or not an answer arrived.
			return new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
		} finally {
			s.close();
		}
	}

	/** every element that the studio plug-in contributes to an extension point */
	static IConfigurationElement[] contributed(String point, String name) {
		// Elements are kept only when the contributor's name is the studio plug-in's ID and the
		// element name matches, for example "view" under org.eclipse.ui.views.
		java.util.List<IConfigurationElement> list = new java.util.ArrayList<IConfigurationElement>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point))
			if (StudioPlugin2.PLUGIN_ID.equals(e.getContributor().getName()) && name.equals(e.getName()))
				list.add(e);
		return list.toArray(new IConfigurationElement[list.size()]);
	}

	/** the first widget of the given class (and text, for buttons) under c */
	static Control find(Control c, Class type, String text) {
		// Depth-first search that returns the first match in child order; a non-null text is
		// compared as a Button's text, so text is given only together with Button.class.
		if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText())))
			return c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Control found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** the cells of every table under c, as "a|b|c;" a row */
	static String tableTexts(Control c) {
		// Example: a two-column table with rows (A,B) and (C,D) gives "A|B|;C|D|;"; tables nested
		// deeper are appended after their parent's rows.
		StringBuilder sb = new StringBuilder();
		if (c instanceof Table)
			for (TableItem item : ((Table) c).getItems()) {
				// A table without columns reports a column count of zero but its items still hold
				// text at index 0, hence at least one cell a row.
				for (int i = 0; i < Math.max(1, ((Table) c).getColumnCount()); i++)
					sb.append(item.getText(i)).append('|');
				sb.append(';');
			}
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				sb.append(tableTexts(child));
		return sb.toString();
	}

	/** the texts of every label under c, as "|a|b" */
	static String labelTexts(Control c) {
		// Example: a composite holding labels "x" and "y" gives "|x|y"; labels are visited
		// depth-first in child order.
		StringBuilder sb = new StringBuilder();
		if (c instanceof org.eclipse.swt.widgets.Label)
			sb.append('|').append(((org.eclipse.swt.widgets.Label) c).getText());
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				sb.append(labelTexts(child));
		return sb.toString();
	}

	/**
	 * The view ID that page().showView uses to open or activate the resource explorer.
	 */
	static final String EXPLORER = "com.callavel.studio.internal.ui.resourceview.ResourceExplorerPart";

	/** selects the folder or file in the explorer's tree: false while the tree does not show it yet */
	static boolean selectInExplorer(ResourceExplorerPart explorer, IResource folder) {
		// The true argument asks the viewer to reveal the element; if the tree has no item for the
		// resource yet, the selection does not take it and the comparison below is false.
		explorer.getTreeViewer().setSelection(new StructuredSelection(folder), true);
		return folder.equals(((IStructuredSelection) explorer.getTreeViewer().getSelection()).getFirstElement());
	}

	/**
	 * the explorer's context menu as it is shown for the selection: every item as "新建>text" (with "=ActionClass[definition id]" for an action item), and its actions by
	 * definition id (or class name)
	 */
	static List<String> explorerMenu(ResourceExplorerPart explorer, Map<String, IAction> actions) {
		List<String> items = new ArrayList<String>();
		// Starts with an empty prefix, so top-level items appear under their own text and submenu
		// items as "parent>child".
		menuItems(explorer.getTreeViewer().getTree().getMenu(), "", items, actions);
		return items;
	}

	static void menuItems(Menu menu, String parent, List<String> items, Map<String, IAction> actions) {
		// 菜单显示前MenuManager才填充菜单项
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			// Mnemonic markers and the accelerator part after the tab are dropped, so
			// "&Compile\tCtrl+B" becomes "Compile".
			String text = parent + item.getText().replace("&", "").split("\t")[0];
			if (item.getData() instanceof ActionContributionItem) {
				IAction a = ((ActionContributionItem) item.getData()).getAction();
				text += "=" + a.getClass().getSimpleName() + "[" + a.getActionDefinitionId() + "]";
				if (actions != null) {
					// Actions are stored under their simple class name and, when set, under their
					// definition ID; a later item with the same key replaces an earlier one.
					actions.put(a.getClass().getSimpleName(), a);
					if (a.getActionDefinitionId() != null)
						actions.put(a.getActionDefinitionId(), a);
				}
			}
			items.add(text);
			// Recursion sends Show to each submenu too, so nested items are filled before they are
			// read.
			if (item.getMenu() != null)
				menuItems(item.getMenu(), text + ">", items, actions);
		}
		// Hide is sent after reading so the menu is left as it would be after a real show and
		// dismiss.
		menu.notifyListeners(SWT.Hide, new Event());
	}

	/** the explorer's context-menu actions for the resource, once the tree shows it (resource changes reach the tree asynchronously) */
	static Map<String, IAction> explorerActions(final IResource resource) throws Exception {
		final Map<String, IAction> actions = new HashMap<String, IAction>();
		// A one-element array because the anonymous Runnable can only capture final variables but
		// must report back to this thread.
		final boolean[] selected = new boolean[1];
		// Up to 40 attempts with 250 ms sleeps between failures, about 10 seconds, for the tree to
		// catch up with workspace changes.
		for (int i = 0; i < 40 && !selected[0]; i++) {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						ResourceExplorerPart explorer = (ResourceExplorerPart) page().showView(EXPLORER);
						selected[0] = selectInExplorer(explorer, resource);
						if (selected[0])
							explorerMenu(explorer, actions);
					} catch (Exception e) {
						// Runnable.run cannot throw checked exceptions, so they are wrapped;
						// syncExec then rethrows the failure on this thread and the check fails.
						throw new RuntimeException(e);
					}
				}
			});
			if (!selected[0])
				Thread.sleep(250);
		}
		require(selected[0], "the explorer did not select " + resource);
		return actions;
	}

	/** runs the action on the UI thread without waiting for it (it opens a modal dialog) */
	static void runLater(final IAction action) {
		// asyncExec returns at once, so the calling thread can go on to poll for the dialog that
		// the action opens and close it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				action.run();
			}
		});
	}

	/** waits for a shell whose title starts with the prefix; closes it when close is true */
	static boolean shellOpen(final String prefix, final boolean close) throws Exception {
		final boolean[] found = new boolean[1];
		// Up to 60 polls of 500 ms, about 30 seconds; the sleep comes first, so even a shell
		// already open costs half a second.
		for (int i = 0; i < 60 && !found[0]; i++) {
			Thread.sleep(500);
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
						if (!found[0] && shell.getText().startsWith(prefix)) {
							found[0] = true;
							if (close)
								shell.close();
						}
				}
			});
		}
		return found[0];
	}

	/** waits for a shell that shows a label with the text, closes it: the texts of its labels, as labelTexts gives them */
	static String closeShellWithLabel(final String text) throws Exception {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		final String[] labels = new String[1];
		// Same polling as shellOpen, but the loop ends once some shell's label texts contained the
		// text; null means none did within about 30 seconds.
		for (int i = 0; i < 60 && labels[0] == null; i++) {
			Thread.sleep(500);
			display.syncExec(new Runnable() {
				public void run() {
					for (Shell shell : display.getShells()) {
						String texts = labelTexts(shell);
						// Every matching shell in the same poll is closed, and the texts of the
						// last one are returned.
						if (texts.contains(text)) {
							labels[0] = texts;
							shell.close();
						}
					}
				}
			});
		}
		return labels[0];
	}

	/** GET of the url until it answers, for a server that is still starting */
	static String getWhenUp(String url) throws Exception {
		// Up to 41 tries with 500 ms between them, about 20 seconds; only IOException is retried,
		// so a server that answers with a non-200 status fails at once.
		for (int i = 0;; i++)
			try {
				return get(url);
			} catch (java.io.IOException e) {
				if (i == 40)
					throw e;
				Thread.sleep(500);
			}
	}

	/**
	 * True when any item contains part as a substring, so callers can match on a fragment such as
	 * "=CompileUIWAction[".
	 */
	static boolean has(List<String> items, String part) {
		for (String item : items)
			if (item.contains(part))
				return true;
		return false;
	}

	/** the rows of the problems view, all groups expanded, as "a|b|c;" a row */
	static String problemRows(ProblemsView view) throws Exception {
		// The view's tree table is read from a private field through reflection, so renaming that
		// field in ProblemsView breaks this helper.
		java.lang.reflect.Field f = ProblemsView.class.getDeclaredField("treeTable");
		f.setAccessible(true);
		TreeTable table = (TreeTable) f.get(view);
		// Expanding everything makes the viewer create the TreeItems of nested groups, which
		// otherwise would not exist to be read.
		table.getTreeViewer().expandAll();
		StringBuilder sb = new StringBuilder();
		for (TreeItem item : table.getTree().getItems())
			treeRows(item, table.getTree(), sb);
		return sb.toString();
	}

	static void treeRows(TreeItem item, Tree tree, StringBuilder sb) {
		// Same row format as tableTexts, with at least one cell when the tree has no columns;
		// child rows follow their parent depth-first.
		for (int i = 0; i < Math.max(1, tree.getColumnCount()); i++)
			sb.append(item.getText(i)).append('|');
		sb.append(';');
		for (TreeItem child : item.getItems())
			treeRows(child, tree, sb);
	}

	/**
	 * Failures are AssertionErrors carrying the message, which check writes after "FAIL name: ".
	 */
	static void require(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}

	/**
	 * Called by the workbench during its start-up; returning quickly matters, so all the work goes
	 * to a new thread.
	 */
	public void earlyStartup() {
		// the checks wait for the studio's own start-up, so they run beside the workbench's start-up job
		new Thread("studio workbench checks") {
			public void run() {
				runChecks();
			}
		}.start();
	}

	void runChecks() {
		// Loading a class through the bundle lets the framework activate it if needed before its
		// state and the plug-in's default instance are read.
		check("activator is active", new Check() {
			public void run() throws Exception {
				Bundle b = Platform.getBundle(StudioPlugin2.PLUGIN_ID);
				b.loadClass("com.callavel.studio.StudioStartup");
				require(StudioPlugin2.getDefault() != null, "StudioPlugin2.getDefault()");
				require(b.getState() == Bundle.ACTIVE, "bundle state " + b.getState());
				require(StudioPlugin2.getDefault().getPreferenceStore() != null, "preference store");
			}
		});
		check("startup is registered", new Check() {
			public void run() throws Exception {
				boolean found = false;
				for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
					found |= "com.callavel.studio.StudioStartup".equals(e.getAttribute("class"));
				require(found, "StudioStartup in org.eclipse.ui.startup");
			}
		});
		check("start-up runs to its end", new Check() {
			public void run() throws Exception {
				// Waits up to 240 times 500 ms, two minutes, for the studio's own start-up to set
				// its finished flag.
				for (int i = 0; i < 240 && !StudioStartup.initFinish; i++)
					Thread.sleep(500);
				require(StudioStartup.initFinish, "StudioStartup.initFinish");
				require("UI2".equals(ModelParser.UI_DIR), "ModelParser.UI_DIR " + ModelParser.UI_DIR);
				require(StudioConfig.getUIPath().equals(StudioPlugin2.getDefault().getPreferenceStore().getString("UI")), "UI preference");
			}
		});
		check("sample modules are workspace projects", new Check() {
			public void run() throws Exception {
				String[][] projects = { { "BIZ", StudioConfig.getBIZPath() }, { "UI2", StudioConfig.getUIPath() } };
				for (String[] p : projects) {
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(p[0]);
					require(project.isOpen(), "project " + p[0]);
					// Paths are compared as canonical files so that links, relative parts or
					// different spellings of the same directory do not fail the check.
					require(new File(project.getLocation().toOSString()).getCanonicalFile().equals(new File(p[1]).getCanonicalFile()),
							p[0] + " at " + project.getLocation());
				}
			}
		});
		check("jetty answers", new Check() {
			public void run() throws Exception {
				// The JSON names a class and method for the server to call; the answer must
				// contain the extra pair "a":"b" in it.
				String json = "{\"className\":\"com.callavel.studio.util.JSONUtil\",\"methodName\":\"serialize\",\"a\":\"b\"}";
				// The JSON is URL-encoded because it travels as the params query parameter.
				String answer = get("http://127.0.0.1:" + JettyServer.getPort() + "/xuiajax.do?params=" + URLEncoder.encode(json, "UTF-8"));
				require(answer.contains("\"a\":\"b\""), "xuiajax.do answered " + answer);
				require(upgrade("/xuiwebsocket.do").startsWith("HTTP/1.1 101"), "xuiwebsocket.do");
				require(upgrade("/processwebsocket.do").startsWith("HTTP/1.1 101"), "processwebsocket.do");
				require(get("http://127.0.0.1:" + JettyServer.getUIServerPort() + "/UIServer/").contains("WEB-INF"), "UIServer");
			}
		});
		check("welcome page opens", new Check() {
			public void run() throws Exception {
				final boolean[] found = new boolean[1];
				for (int i = 0; i < 60 && !found[0]; i++) {
					Thread.sleep(500);
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
						public void run() {
							for (IEditorReference ref : page().getEditorReferences())
								found[0] |= ref.getId().equals("com.callavel.studio.ui.editors.WelcomeEditorPart")
										&& ref.getEditor(true).getClass().getName().equals("com.callavel.studio.ui.editors.WelcomeEditorPart");
						}
					});
				}
				require(found[0], "no welcome editor");
			}
		});
		check("physical-table info from the sample mapping", new Check() {
			public void run() throws Exception {
				// 从样例模块/demo/data的mapping生成建表信息：写了mapping的概念取映射的字段，只有store的概念用默认mapping
				String biz = StudioConfig.getBIZPath();
				// The generated XML is built from the sample module's data directory and the BIZ
				// root; each require below prints the whole XML when it fails.
				String xml = new DbTableInfoManager(biz + "/demo/data", biz).getDbTableInfo();
				require(xml.startsWith("<database jndi=\"java:comp/env/demo\""), xml);
				require(xml.contains("<table oldTableName=\"DEMO_ORDER\" newTabelName=\"DEMO_ORDER\" remarks=\"订单\""), xml);
				require(xml.contains("<column oldColumnName=\"FNO\" newColumName=\"FNO\" typeName=\"String\" columnSize=\"32\" decimalDigits=\"\""
						+ " isPrimaryKey=\"false\" notNull=\"true\" unique=\"false\" remarks=\"单号\""), xml);
				require(xml.contains("<column oldColumnName=\"fAmount\" newColumName=\"fAmount\" typeName=\"Decimal\" columnSize=\"18\" decimalDigits=\"2\""), xml);
				require(xml.contains("<index name=\"IDX_DEMO_ORDER_NO\" type=\"unique\" fields=\"FNO\"/>"), xml);
				require(xml.contains("<table oldTableName=\"DEMO_Customer\""), xml);
				// No column may be named fNo in this exact case; the order's number column must
				// appear only as FNO.
				require(!xml.contains("oldColumnName=\"fNo\""), xml);
			}
		});
		check("ui compile runs the runtime's compiler", new Check() {
			public void run() throws Exception {
				// UI模块demo右键的源码编译和模型编译在另一个VM里运行运行时的编译器：src的Java编译到classes，w文件都通过
				Map<String, IAction> actions = explorerActions(ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFolder("demo"));
				File classFile = new File(StudioConfig.getUIPath() + "/demo/classes/demo/OrderNo.class");
				// The class file is deleted first so that finding it at the end proves this
				// compile produced it.
				classFile.delete();
				ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
				// 编译器的输出在启动的进程控制台里，调试界面插件还没有启动时也是：这个检查在打开编辑器的检查之前(编辑器启动它)
				require(Platform.getBundle("org.eclipse.debug.ui").getState() != Bundle.ACTIVE, "the debug UI was started before the check");
				IConsoleManager consoles = ConsolePlugin.getDefault().getConsoleManager();
				for (final String name : new String[] { "CompileUIModelAction", "CompileUIWAction" }) {
					final IAction action = actions.get(name);
					require(action != null, "no " + name + " in the menu " + actions.keySet());
					// Launches and consoles are snapshotted before the action so the new ones can
					// be told apart afterwards.
					List<ILaunch> before = java.util.Arrays.asList(launches.getLaunches());
					List<IConsole> consolesBefore = java.util.Arrays.asList(consoles.getConsoles());
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
						public void run() {
							action.run();
						}
					});
					ILaunch launch = null;
					// The last launch not present before is taken as the one the action started.
					for (ILaunch l : launches.getLaunches())
						if (!before.contains(l))
							launch = l;
					require(launch != null, name + " launched nothing");
					// Waits up to 120 times 500 ms, one minute, for the compiler's process to end.
					for (int i = 0; i < 120 && !launch.isTerminated(); i++)
						Thread.sleep(500);
					IProcess process = launch.getProcesses()[0];
					// The process must have ended with exit value 0; otherwise its captured
					// standard output is reported.
					require(process.isTerminated() && process.getExitValue() == 0, name + ": " + process.getStreamsProxy().getOutputStreamMonitor().getContents());
					String text = "";
					// The sleep sits in the loop's update part, so the new consoles are searched
					// up to 20 times with half a second after each pass.
					for (int i = 0; i < 20 && !text.contains("编译完成"); i++, Thread.sleep(500))
						for (IConsole console : consoles.getConsoles())
							if (!consolesBefore.contains(console) && console.getName().contains(action.getText()))
								text = ((TextConsole) console).getDocument().get();
					require(text.contains("编译完成"), name + ": no console named " + action.getText() + " shows the compiler's output " + text);
				}
				require(classFile.exists(), "no " + classFile);
			}
		});
		checkInUI("views open", new Check() {
			public void run() throws Exception {
				for (IConfigurationElement e : contributed("org.eclipse.ui.views", "view")) {
					// Every view contributed by the plug-in is opened and must be an instance of
					// exactly the class its contribution names.
					Object view = page().showView(e.getAttribute("id"));
					require(view.getClass().getName().equals(e.getAttribute("class")), e.getAttribute("id") + " opened " + view);
				}
			}
		});
		// Each pair is a model file relative to the BIZ directory and the editor class expected to
		// open it.
		final String[][] editors = { { "/demo/ontology/demo.ontology.m", "com.callavel.studio.ui.editors.PlmInfoModelEditor" },
				{ "/demo/data/demo.mapping.m", "com.callavel.studio.ui.editors.MappingEditor" },
				{ "/demo/logic/action/demo.action.m", "com.callavel.studio.ui.editors.ActionEditor" },
				{ "/demo/logic/fn/fn.m", "com.callavel.studio.ui.editors.FnEditor" },
				{ "/demo/process/order/order.process.m", "com.callavel.ui.editors.process.ProcessMutiPageEditorPart" },
				{ "/demo/logic/action/demo.procedure.m", "com.callavel.studio.ui.editors.XmlEditor" } };
		for (final String[] editor : editors) {
			final IFile[] file = new IFile[1];
			check("sample in workspace: " + editor[0], new Check() {
				public void run() throws Exception {
					file[0] = sampleFile(editor[0]);
				}
			});
			// file[0] is set only when the sample check passed, so a missing sample gives one FAIL
			// line and no editor line.
			if (file[0] != null)
				checkInUI("editor opens " + editor[0], new Check() {
					public void run() throws Exception {
						IEditorPart part = IDE.openEditor(page(), file[0], true);
						require(part.getClass().getName().equals(editor[1]), editor[0] + " opened in " + part);
						// The editor is closed without saving, leaving the sample unchanged for
						// later checks.
						page().closeEditor(part, false);
					}
				});
		}
		checkInUI("wizards and preference pages start", new Check() {
			public void run() throws Exception {
				for (IConfigurationElement e : contributed("org.eclipse.ui.newWizards", "wizard")) {
					// Each wizard is only built and initialised with an empty selection, then
					// disposed; no page is shown.
					IWorkbenchWizard wizard = (IWorkbenchWizard) e.createExecutableExtension("class");
					wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
					wizard.dispose();
				}
				// A temporary shell serves as parent for the preference pages' controls and is
				// disposed in the finally block even when a page fails.
				Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
				try {
					for (IConfigurationElement e : contributed("org.eclipse.ui.preferencePages", "page")) {
						IPreferencePage page = (IPreferencePage) e.createExecutableExtension("class");
						((IWorkbenchPreferencePage) page).init(PlatformUI.getWorkbench());
						page.createControl(shell);
						page.dispose();
					}
				} finally {
					shell.dispose();
				}
			}
		});
		check("web dialog loads a page into its browser", new Check() {
			public void run() throws Exception {
				// 非模态的WebDialog打开样例里的页面，浏览器的加载状态和标题监听器都要被调用
				final String url = new File(StudioConfig.getStudioAppRootPath() + "/advert/studio2.html").toURI().toString();
				// A synchronized list, because the browser's listeners add on the UI thread while
				// this thread reads.
				final List<String> events = Collections.synchronizedList(new ArrayList<String>());
				final WebDialog[] dialog = new WebDialog[1];
				final Display display = PlatformUI.getWorkbench().getDisplay();
				display.syncExec(new Runnable() {
					public void run() {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("desktopUI", "false");
						dialog[0] = new WebDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), url, params, false);
						// Non-blocking open, so open returns and the browser widget can be found
						// and given listeners.
						dialog[0].setBlockOnOpen(false);
						dialog[0].open();
						Chromium chromium = (Chromium) find(dialog[0].getShell(), Chromium.class, null);
						chromium.addLoadStatusListener(new LoadStatusListener() {
							public void LoadStatusChanged(boolean isLoading, Chromium c) {
								events.add("loading " + isLoading);
							}
						});
						chromium.addTitleChangeListener(new TitleChangeListener() {
							public void TitleChanged(String title, Chromium c) {
								events.add("title " + title);
							}
						});
					}
				});
				try {
					// Waits up to 30 seconds for both the end of loading and the expected title.
					for (int i = 0; i < 60 && !(events.contains("loading false") && events.contains("title Callavel Studio")); i++)
						Thread.sleep(500);
					require(events.contains("loading true") && events.contains("loading false"), url + " load events " + events);
					require(events.contains("title Callavel Studio"), url + " title events " + events);
				} finally {
					display.syncExec(new Runnable() {
						public void run() {
							// The dialog is closed on the UI thread in every case, so a failed
							// check does not leave it open for the next ones.
							dialog[0].close();
						}
					});
				}
			}
		});
		checkInUI("ksql designer edits a query", new Check() {
			public void run() throws Exception {
				// 用样例的数据模型打开KSQL设计器：select/from页显示查询，勾上Distinct后按确定，写回的KSQL带distinct
				KSQLMainDialog d = new KSQLMainDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "/demo/data",
						"/demo/logic/fn", "select o.fNo,o.fAmount from DEMO_Order o", false);
				// This check runs on the UI thread, so the dialog must not block; it is driven
				// through its widgets directly.
				d.setBlockOnOpen(false);
				d.open();
				try {
					KSQL shown = d.getKsqlComposite().getKSQL(false);
					// 没写别名的列，设计器取关系名作别名
					require("o.fNo as fNo,o.fAmount as fAmount".equals(shown.getSelectString()), "select " + shown.getSelectString());
					require("DEMO_Order o".equals(shown.getFromString(false)), "from " + shown.getFromString(false));
					String tables = tableTexts(d.getShell());
					// The designer's tables must list the entity and both selected fields
					// somewhere in their cells.
					require(tables.contains("DEMO_Order|") && tables.contains("fNo") && tables.contains("fAmount"), "tables " + tables);
					Button distinct = (Button) find(d.getShell(), Button.class, "Distinct");
					distinct.setSelection(true);
					// Setting the selection alone does not fire listeners, so a Selection event is
					// sent for the dialog to react.
					distinct.notifyListeners(SWT.Selection, new Event());
					// 设计器有提示时确定会弹模态确认框，先查
					d.getKsqlComposite().getKSQL(true);
					require(d.getKsqlComposite().getErrInfo() == null, "designer warns " + d.getKsqlComposite().getErrInfo());
					// Pressing OK is simulated by sending Selection to the button labelled with
					// the standard OK text.
					find(d.getShell(), Button.class, IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, new Event());
					// A null shell means OK closed the dialog; afterwards the KSQL it wrote back
					// is read.
					require(d.getShell() == null, "the dialog is still open after OK");
					String text = d.getKSQL().getString(false);
					require("select distinct o.fNo as fNo,o.fAmount as fAmount from DEMO_Order o".equals(text), "wrote " + text);
				} finally {
					if (d.getShell() != null)
						d.close();
				}
			}
		});
		checkInUI("explorer context menu", new Check() {
			public void run() throws Exception {
				// 资源管理器的右键菜单按所选目录的种类给出工作室的动作：BIZ模块目录有模型检查、编译和新建本体，UI目录有编译W文件和新建window
				ResourceExplorerPart explorer = (ResourceExplorerPart) page().showView(EXPLORER);
				IFolder ontology = ResourcesPlugin.getWorkspace().getRoot().getProject("BIZ").getFolder("demo/ontology");
				// There is no retry here, because this check runs on the UI thread and the tree
				// cannot update while it waits.
				require(selectInExplorer(explorer, ontology), "the explorer did not select " + ontology + ": " + explorer.getTreeViewer().getSelection());
				List<String> biz = explorerMenu(explorer, null);
				IFolder ui = ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFolder("system");
				require(selectInExplorer(explorer, ui), "the explorer did not select " + ui + ": " + explorer.getTreeViewer().getSelection());
				List<String> uiItems = explorerMenu(explorer, null);
				String menus = " (menu for " + ontology + ": " + biz + "; for " + ui + ": " + uiItems + ")";
				// Each menu must contain the items of its own folder kind and must lack the other
				// kind's, so a menu shown for the wrong kind fails.
				require(has(biz, "新建>Ontology文件"), "no new-ontology item for " + ontology + menus);
				require(has(biz, "[x5.biz.model.check.command]") && has(biz, "=CompileBizModelAction["), "no BIZ check/compile for " + ontology + menus);
				require(!has(biz, "=CompileUIWAction[") && !has(biz, "新建>W文件"), "UI items for " + ontology + menus);
				require(has(uiItems, "=CompileUIWAction[") && has(uiItems, "新建>W文件"), "no W file items for " + ui + menus);
				require(!has(uiItems, "[x5.biz.model.check.command]") && !has(uiItems, "新建>Ontology文件"), "BIZ items for " + ui + menus);
			}
		});
		check("check run fills the problems view", new Check() {
			public void run() throws Exception {
				// 在BIZ项目的临时模块里放一个引用了未定义关系的本体，从资源管理器的右键菜单运行模型检查，问题列表要列出这个文件的问题
				final IFolder tmp = ResourcesPlugin.getWorkspace().getRoot().getProject("BIZ").getFolder("demo/checktmp");
				// The folder is created and in the finally block deleted, so the bad model never
				// stays in the sample module.
				tmp.create(true, true, null);
				try {
					tmp.getFile("bad.ontology.m").create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+ "<model xmlns=\"http://www.callavel.com/model\">\n\t<concept name=\"DEMO_Bad\">\n"
							+ "\t\t<has-relation relation=\"fNone\"/>\n\t</concept>\n</model>\n").getBytes("UTF-8")), true, null);
					final Display display = PlatformUI.getWorkbench().getDisplay();
					// The folder is just created, so explorerActions retries until the explorer's
					// tree shows it.
					final IAction checkAction = explorerActions(tmp).get("x5.biz.model.check.command");
					require(checkAction instanceof BizModelCheckAction, "no model check in the menu: " + checkAction);
					display.syncExec(new Runnable() {
						public void run() {
							checkAction.run();
						}
					});
					final String[] rows = new String[1];
					// Up to 60 seconds for the problems view to exist and list the new file; a
					// null row string means the view was not open yet.
					for (int i = 0; i < 120 && (rows[0] == null || !rows[0].contains("bad.ontology.m")); i++) {
						Thread.sleep(500);
						display.syncExec(new Runnable() {
							public void run() {
								try {
									ProblemsView view = (ProblemsView) page().findView("com.callavel.studio.ui.views.ProblemsView");
									rows[0] = view == null ? null : problemRows(view);
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
					// The row must carry the file's path inside the module and the undefined
					// relation's name.
					require(rows[0] != null && rows[0].contains("/demo/checktmp/bad.ontology.m") && rows[0].contains("fNone"),
							"problems view: " + rows[0]);
				} finally {
					tmp.delete(true, null);
				}
			}
		});
		checkInUI("new file wizard creates the file", new Check() {
			public void run() throws Exception {
				// 新建文件向导在所选目录下建文件（内容取自向导的new_file.txt）
				IFolder tmp = ResourcesPlugin.getWorkspace().getRoot().getProject("BIZ").getFolder("demo/newtmp");
				tmp.create(true, true, null);
				try {
					NewFileWinzard wizard = new NewFileWinzard();
					wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(tmp));
					WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
					// create builds the dialog and its pages without opening it, so the wizard can
					// be asked whether it can finish and then finished directly.
					dialog.create();
					require(wizard.canFinish(), "the wizard cannot finish");
					require(wizard.performFinish(), "the wizard did not finish");
					dialog.close();
					// The wizard is expected to create a file named new_file in the selected
					// folder.
					require(tmp.getFile("new_file").exists(), "no " + tmp.getFile("new_file"));
				} finally {
					tmp.delete(true, null);
				}
			}
		});
		check("model statistics count the sample module", new Check() {
			public void run() throws Exception {
				// BIZ项目右键的模型统计：样例模块demo有两个概念，映射到两张物理表；system有任务概念SA_Task，没有映射
				final Map<String, IAction> actions = new HashMap<String, IAction>();
				final Display display = PlatformUI.getWorkbench().getDisplay();
				display.syncExec(new Runnable() {
					public void run() {
						try {
							ResourceExplorerPart explorer = (ResourceExplorerPart) page().showView(EXPLORER);
							// Only top-level items are searched; the project item labelled BIZ is
							// selected through its data element.
							for (TreeItem item : explorer.getTreeViewer().getTree().getItems())
								if (item.getText().equals("BIZ"))
									explorer.getTreeViewer().setSelection(new StructuredSelection(item.getData()));
							explorerMenu(explorer, actions);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
				require(actions.containsKey("BIZModelCountAction"), "no model statistics in the menu " + actions.keySet());
				// The action opens a modal dialog, so it is started asynchronously and its shell
				// is found and closed by its label texts.
				runLater(actions.get("BIZModelCountAction"));
				String labels = closeShellWithLabel("概念表数统计：");
				// Label texts run as "|name|count" pairs, for example "|demo|2|", so per-module
				// counts and totals can be matched as substrings.
				require(labels != null && labels.contains("|system|1|") && labels.contains("|demo|2|") && labels.contains("|合计 |3|物理表数统计：")
						&& labels.endsWith("|物理表数(个)|demo|2|-------------|-------------|合计 |2"), "statistics " + labels);
			}
		});
		check("run in the mobile emulator", new Check() {
			public void run() throws Exception {
				// w文件右键模拟运行：Node.js运行Ripple模拟器，它从运行时服务取页面；模拟器窗口关闭后模拟器退出
				IAction action = explorerActions(ResourcesPlugin.getWorkspace().getRoot().getProject("UI2").getFile("demo/index.w")).get("RunInEmulatorAction");
				require(action != null, "no RunInEmulatorAction in the menu");
				runLater(action);
				// The page is requested from the emulator's local port, under the runtime's
				// context path and the w file's path.
				String url = "http://localhost:4400/" + StudioConfig.getUIServerContextPath() + "/$v/UI2/demo/index.w";
				try {
					require(shellOpen("模拟器-" + url, false), "no emulator window");
					// With the query parameter the emulator serves its own page, which is polled
					// until up; without it the w file's page must come through.
					require(getWhenUp(url + "?enableripple=cordova-3.0.0").contains("ripple"), "ripple's page");
					require(get(url).contains("演示模块的首页"), "the page through the emulator");
				} finally {
					// Closes the emulator window, matched by title prefix alone, in every case.
					shellOpen("模拟器-", true);
				}
				// Closing the window must end the emulator process: the manager's process field is
				// polled up to 10 seconds for null.
				for (int i = 0; i < 20 && EmulatorManager.nodeJsProcess != null; i++)
					Thread.sleep(500);
				require(EmulatorManager.nodeJsProcess == null, "the emulator still runs");
			}
		});
		check("generate app opens the runtime's page", new Check() {
			public void run() throws Exception {
				// 窗口菜单Callavel>Generate App打开运行时的生成app包页面
				final String[] items = new String[1];
				final MenuItem[] genaApp = new MenuItem[1];
				final Display display = PlatformUI.getWorkbench().getDisplay();
				display.syncExec(new Runnable() {
					public void run() {
						List<String> texts = new ArrayList<String>();
						// Searches the menu bar for the top-level menu whose text, without
						// mnemonic markers, matches; Show fills its items before they are read.
						for (MenuItem top : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar().getItems())
							if (top.getText().replace("&", "").equals("Callavel")) {
								top.getMenu().notifyListeners(SWT.Show, new Event());
								for (MenuItem item : top.getMenu().getItems()) {
									texts.add(item.getText());
									// Item texts are compared as shown, mnemonics included.
									if (item.getText().equals("Generate App"))
										genaApp[0] = item;
								}
							}
						items[0] = texts.toString();
					}
				});
				require(genaApp[0] != null, "Callavel menu " + items[0]);
				// 对话框是模态的，不等它
				display.asyncExec(new Runnable() {
					public void run() {
						genaApp[0].notifyListeners(SWT.Selection, new Event());
					}
				});
				require(items[0].contains("Generate App") && items[0].contains("Start Mobile Emulator"), "Callavel menu " + items[0]);
				try {
					require(shellOpen("生成app包", false), "no generate-app window");
					// The page behind the configured generate-app URL must contain the same title
					// text as the window.
					require(get(StudioConfig.getGenaAppUrl()).contains("生成app包"), "page " + StudioConfig.getGenaAppUrl());
				} finally {
					shellOpen("生成app包", true);
				}
			}
		});
		// Further check groups take this instance so they can use check, checkInUI and write;
		// their results follow in the same file.
		RuntimeConfigChecks.run(this);
		new FormDesignerChecks(this).run();
		new ProcessDesignerChecks(this).run();
		LayoutGeneratorChecks.run(this);
		new BizProjectChecks().run(this);
		new ModelEditorChecks().run(this);
		XuiSourceChecks.run(this);
		new DatabaseChecks(this).run();
		OntologyChecks.run(this);
		// The final marker shows that every check ran, rather than the run ending inside one that
		// hung.
		write("done");
		// Closing the workbench must happen on the UI thread, so it is posted asynchronously from
		// this background thread.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				PlatformUI.getWorkbench().close();
			}
		});
	}
}
