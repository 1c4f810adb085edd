/*
 * Three checks against the demo data source: a D2O import of two related tables through the
 * ontology editor's wizard, SQL generation for physical tables from demo.mapping.m (creating and
 * then altering them), and KSQL test runs through the runtime with good and with wrong
 * credentials. The test thread moves UI work onto the display with ui and presses tool items
 * without blocking with pressLater. It waits for modal dialogs by the class kept as their shell's
 * data (dialog) and ticks rows in selector dialogs (choose). The other helpers run SQL on the data
 * source, flatten DOM documents for matching and locate tables by their first row.
 */
package com.callavel.studio.workbench;

import static com.callavel.studio.workbench.WorkbenchChecks.find;
import static com.callavel.studio.workbench.WorkbenchChecks.labelTexts;
import static com.callavel.studio.workbench.WorkbenchChecks.page;
import static com.callavel.studio.workbench.WorkbenchChecks.require;
import static com.callavel.studio.workbench.WorkbenchChecks.sampleFile;
import static com.callavel.studio.workbench.WorkbenchChecks.tableTexts;

import com.callavel.db.util.ConnectionUtil;
import com.callavel.db.util.SQLInvoker;
import com.callavel.design.model.Model;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.createphysicaltable.DbTableInfoManager;
import com.callavel.studio.createphysicaltable.controller.CreateTableActionController;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;
import com.callavel.studio.createphysicaltable.util.BeanUtil;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.kql.KSQLSelectTestDialog;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.editors.mapping.MappingDataModel;
import com.callavel.studio.ui.editors.ontology.OntologyDataModel;
import com.callavel.studio.ui.editors.ontology.OntologyMainPanel;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.wizard.D2oTableToOntologyWizardPage;
import com.callavel.studio.wizard.D2oWizard;
import com.callavel.design.model.ModelParser;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The studio's jobs on the sample's database (ide/mariadb.sh, data source demo): D2O from the ontology design page, physical tables
 * from the sample mapping, the KSQL designer's test run through the runtime's business server.
 */
class DatabaseChecks {
	/**
	 * The shared runner that each check registers with.
	 */
	private final WorkbenchChecks checks;

	DatabaseChecks(WorkbenchChecks checks) {
		this.checks = checks;
	}

	/**
	 * A body for ui that returns a value and may throw a checked exception.
	 */
	interface UI {
		Object run() throws Exception;
	}

	/** runs on the UI thread and returns its result */
	static Object ui(final UI u) throws Exception {
		// Slot 0 holds the result and slot 1 a caught exception; syncExec returns only after the
		// body has run, so the exception can be rethrown here on the calling thread.
		final Object[] result = new Object[2];
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = u.run();
				} catch (Exception e) {
					result[1] = e;
				}
			}
		});
		if (result[1] != null)
			throw (Exception) result[1];
		return result[0];
	}

	/** presses the tool item of the text under c without waiting (it opens a modal dialog) */
	static void pressLater(final Control c, final String text) {
		// asyncExec returns at once, so the caller can go on to wait for the modal dialog, which
		// would keep a syncExec from returning.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				toolItem(c, text).notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/**
	 * Depth-first search over tool bars: the first item whose text equals the given text wins, and
	 * null comes back when none matches.
	 */
	static ToolItem toolItem(Control c, String text) {
		if (c instanceof ToolBar)
			for (ToolItem item : ((ToolBar) c).getItems())
				if (text.equals(item.getText()))
					return item;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				ToolItem found = toolItem(child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** waits for the open dialog of the given class */
	static Window dialog(final Class type) throws Exception {
		// Up to 60 polls 500 ms apart (about 30 s); JFace windows keep themselves as their shell's
		// data, so a visible shell whose data is an instance of the type is that dialog.
		for (int i = 0; i < 60; i++) {
			Window w = (Window) ui(new UI() {
				public Object run() {
					for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
						if (type.isInstance(shell.getData()) && shell.isVisible())
							return shell.getData();
					return null;
				}
			});
			if (w != null)
				return w;
			Thread.sleep(500);
		}
		throw new Exception("no " + type.getSimpleName() + " opened");
	}

	/** in the selector dialog that the pressed item opens, chooses the rows whose column has one of the values (all rows: null) */
	static void choose(Control c, String item, final String column, final List<String> values) throws Exception {
		// Presses the item, waits for the CommonSelectorDialog, then on the UI thread sets
		// "selected" to "true" on each matching record and presses OK; with values null every row
		// is chosen.
		pressLater(c, item);
		final CommonSelectorDialog d = (CommonSelectorDialog) dialog(CommonSelectorDialog.class);
		ui(new UI() {
			public Object run() {
				for (DataRecord r : (List<DataRecord>) d.getDataSet().getData())
					if (values == null || values.contains(r.getString(column)))
						r.setValue("selected", "true");
				d.okPressed();
				return null;
			}
		});
	}

	static void sql(String... statements) throws Exception {
		// Each statement runs in turn on one connection to the demo data source, and the
		// connection is closed even when a statement fails.
		Connection conn = ConnectionUtil.getConnectionByDsName("demo");
		try {
			for (String s : statements)
				conn.createStatement().execute(s);
		} finally {
			conn.close();
		}
	}

	static String xml(org.w3c.dom.Document doc) throws Exception {
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		// Every whitespace run becomes one space, so the matches below can ignore indentation; for
		// example ">\n\t\t<table" becomes "> <table", which is why the mapping pattern allows "
		// ?".
		return w.toString().replaceAll("\\s+", " ");
	}

	void run() {
		checks.check("d2o from the ontology design page imports two related tables", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// D2O_ORDER is dropped first because its FCUSTOMER column references D2O_CUSTOMER.
				sql("DROP TABLE IF EXISTS D2O_ORDER", "DROP TABLE IF EXISTS D2O_CUSTOMER",
						"CREATE TABLE D2O_CUSTOMER (FID VARCHAR(32) PRIMARY KEY, FNAME VARCHAR(100) NOT NULL)",
						"CREATE TABLE D2O_ORDER (FID VARCHAR(32) PRIMARY KEY, FNO VARCHAR(64), FAMOUNT DECIMAL(18,2), FCUSTOMER VARCHAR(32),"
								+ " FOREIGN KEY (FCUSTOMER) REFERENCES D2O_CUSTOMER(FID))");
				final IEditorPart editor = (IEditorPart) ui(new UI() {
					public Object run() throws Exception {
						return IDE.openEditor(page(), sampleFile("/demo/ontology/demo.ontology.m"));
					}
				});
				// The tool item that opens the wizard is searched for under the first workbench
				// window's shell.
				final Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
				try {
					// The wizard is modal, so it is opened without waiting and then found with
					// dialog.
					pressLater(window, "从数据库表导入");
					final WizardDialog dialog = (WizardDialog) dialog(WizardDialog.class);
					final D2oTableToOntologyWizardPage page = (D2oTableToOntologyWizardPage) ((D2oWizard) dialog.getCurrentPage().getWizard()).getPages()[0];
					ui(new UI() {
						public Object run() {
							// Combo.select does not send a Selection event, so the event is fired
							// by hand for the page to load the data source's tables.
							Combo ds = (Combo) find(page.getControl(), Combo.class, null);
							ds.select(ds.indexOf("demo"));
							ds.notifyListeners(SWT.Selection, new Event());
							return null;
						}
					});
					// 选择表：数据库的表中选两张表
					List<String> tables = new ArrayList<String>();
					tables.add("D2O_CUSTOMER");
					tables.add("D2O_ORDER");
					choose(page.getControl(), "选择表", "name", tables);
					String listed = (String) ui(new UI() {
						public Object run() {
							return tableTexts(page.getControl());
						}
					});
					// Each row is its cell text followed by "|" and ";", so both tables must come
					// first, customer before order.
					require(listed.startsWith("D2O_CUSTOMER|;D2O_ORDER|;"), "the page lists " + listed);
					// 每张表：选中，添加概念，添加全部字段为关系
					for (final int i : new int[] { 0, 1 }) {
						ui(new UI() {
							public Object run() {
								Table t = tableOf(page.getControl(), "D2O_CUSTOMER");
								t.setSelection(i);
								Event e = new Event();
								e.item = t.getItem(i);
								t.notifyListeners(SWT.Selection, e);
								toolItem(page.getControl(), "添加概念").notifyListeners(SWT.Selection, new Event());
								return null;
							}
						});
						choose(page.getControl(), "添加关系", "name", null);
					}
					// 订单的客户字段是到客户概念的关系(关系类型一格)
					ui(new UI() {
						public Object run() {
							// FCUSTOMER's relation type is set to the customer concept before
							// Finish is pressed, so the import records it as a relation to that
							// concept.
							DataSet rels = page.getTableMap().get("D2O_ORDER").getRelationMap().get("D2O_ORDER");
							for (DataRecord r : (List<DataRecord>) rels.getData())
								if ("FCUSTOMER".equals(r.getString("fieldName")))
									r.setValue("relType", "D2O_CUSTOMER");
							find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, new Event());
							return null;
						}
					});
					String[] result = (String[]) ui(new UI() {
						public Object run() throws Exception {
							OntologyMainPanel panel = (OntologyMainPanel) find(window, OntologyMainPanel.class, null);
							OntologyDataModel ontology = panel.getDataModel();
							MappingDataModel mapping = panel.getContainerPanel().getMappingDataModel();
							// The results are read on the UI thread: a null shell means the wizard
							// closed, the ontology document is reached through the first concept's
							// ownerElement user data, and both documents are flattened with xml.
							return new String[] { dialog.getShell() == null ? "closed" : "open", xml(((org.w3c.dom.Element) ontology.getConceptList().get(0).getUserData("ownerElement")).getOwnerDocument()), xml(mapping.getXmlDocument()) };
						}
					});
					require("closed".equals(result[0]), "the wizard is still open: " + page.getMessage());
					require(hasTag(result[1], "concept", "name=\"D2O_CUSTOMER\"") && hasTag(result[1], "concept", "name=\"D2O_ORDER\""), "ontology " + result[1]);
					// FAMOUNT's DECIMAL(18,2) column must come through as size 18 and scale 2 on
					// its has-relation.
					require(hasTag(result[1], "has-relation", "relation=\"FCUSTOMER\"") && hasTag(result[1], "has-relation", "relation=\"FAMOUNT\"", "size=\"18\"", "scale=\"2\""),
							"ontology " + result[1]);
					require(hasTag(result[1], "relation", "name=\"FCUSTOMER\"", "data-type=\"D2O_CUSTOMER\"")
							&& hasTag(result[1], "relation", "name=\"FAMOUNT\"", "data-type=\"Decimal\""), "relations " + result[1]);
					// Order's mapping must use D2O_ORDER as its owner table, keyed by FID as a
					// String, with a store of the same name declared before it.
					require(result[2].matches(".*<store name=\"D2O_ORDER\"/>.*<mapping concept=\"D2O_ORDER\"> ?<table name=\"D2O_ORDER\" type=\"owner-table\">.*<key field=\"FID\" type=\"String\"/>.*"),
							"mapping " + result[2]);
					require(result[2].contains("<mapping concept=\"D2O_CUSTOMER\">"), "mapping " + result[2]);
				} finally {
					// Every other JFace window still open is closed and the editor is closed
					// without saving, so a failing step leaves no modal dialog for the checks that
					// follow.
					ui(new UI() {
						public Object run() {
							for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
								if (!s.isDisposed() && s.getData() instanceof Window && s != window)
									((Window) s.getData()).close();
							editor.getSite().getPage().closeEditor(editor, false);
							return null;
						}
					});
				}
			}
		});
		checks.checkInUI("create physical tables from the sample mapping, then alter them", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// With both tables gone, the first run must create them; the expected statements
				// are matched exactly, column comments included.
				sql("DROP TABLE IF EXISTS DEMO_ORDER", "DROP TABLE IF EXISTS DEMO_Customer");
				String created = createTables("false");
				require(created.contains("CREATE TABLE DEMO_ORDER(fID VARCHAR(100),FNO VARCHAR(32) NOT NULL COMMENT '单号',FCUSTOMER VARCHAR(100) COMMENT '客户',"
						+ "fAmount DECIMAL(18,2) COMMENT '金额',fCreateTime DATETIME COMMENT '创建时间', PRIMARY KEY(fID))"), created);
				require(created.contains("CREATE UNIQUE INDEX IDX_DEMO_ORDER_NO ON DEMO_ORDER(FNO)"), created);
				require(created.contains("CREATE TABLE DEMO_Customer(fID VARCHAR(100),fName VARCHAR(100) NOT NULL COMMENT '名称',fCode VARCHAR(32)"), created);
				// mapping设计页添加的基本类型映射(不写类型)：字段换了名，再运行是改表
				String path = StudioConfig.getBIZPath() + "/demo/data/demo.mapping.m";
				String original = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
				// An item mapping fCreateTime to the field FCREATED is put before the fCustomer
				// item; finally writes the original back even if the run fails.
				FileHelper.writeFile(path, original.replace("<item relation=\"fCustomer\"", "<item relation=\"fCreateTime\" field=\"FCREATED\"/>\n\t\t\t<item relation=\"fCustomer\""), "UTF-8");
				String altered;
				try {
					// The tables now exist, so the same call must alter DEMO_ORDER (add FCREATED,
					// drop fCreateTime) and create no table.
					altered = createTables("false");
				} finally {
					FileHelper.writeFile(path, original, "UTF-8");
				}
				require(altered.contains("ALTER TABLE DEMO_ORDER ADD  FCREATED DATETIME"), altered);
				// Either form of the drop statement is accepted.
				require(altered.contains("ALTER TABLE DEMO_ORDER DROP COLUMN fCreateTime") || altered.contains("DROP fCreateTime"), altered);
				require(!altered.contains("CREATE TABLE"), altered);
				String columns = "";
				Connection conn = ConnectionUtil.getConnectionByDsName("demo");
				// JDBC lists the columns by ordinal position, so FCREATED, added by the ALTER, is
				// expected last.
				java.sql.ResultSet rs = conn.getMetaData().getColumns("demo", null, "DEMO_ORDER", null);
				while (rs.next())
					columns += rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + ",";
				conn.close();
				require(columns.equals("fID VARCHAR,FNO VARCHAR,FCUSTOMER VARCHAR,fAmount DECIMAL,FCREATED DATETIME,"), "the database has " + columns);
			}
		});
		checks.checkInUI("ksql test run answers from the database and refuses a wrong user", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				// Customer c1 belongs only to K-1; K-2 has no customer; X-1 is there to be
				// filtered out by the like condition.
				sql("DELETE FROM DEMO_ORDER", "DELETE FROM DEMO_Customer", "INSERT INTO DEMO_Customer (fID, fName) VALUES ('c1', '张三')",
						"INSERT INTO DEMO_ORDER (fID, FNO, FCUSTOMER, fAmount) VALUES ('1', 'K-1', 'c1', 5.5), ('2', 'K-2', NULL, 7), ('3', 'X-1', NULL, 9)");
				IPreferenceStore prefs = StudioPlugin2.getDefault().getPreferenceStore();
				// The runtime credentials are saved here and put back in finally, whatever the
				// runs leave.
				String user = prefs.getString("runntimeUsername"), password = prefs.getString("runntimePassword");
				try {
					prefs.setValue("runntimeUsername", "system");
					prefs.setValue("runntimePassword", "123456");
					// 样例动作的optional join
					String shown = testRun("select o.fNo as fNo,o.fAmount as fAmount,c.fName as customerName from DEMO_Order o optional join DEMO_Customer c on o.fCustomer = c where o.fNo like 'K%' order by o.fNo");
					// The optional join keeps K-2 with an empty customer cell, amounts show two
					// decimals (5.5 as 5.50), and X-1 must not appear.
					require(shown.startsWith("K-1|5.50|张三|;K-2|7.00||;") && !shown.contains("X-1"), "the test run shows " + shown);
					prefs.setValue("runntimePassword", "wrong");
					shown = testRun("select o.fNo as fNo from DEMO_Order o");
					// With the wrong password the dialog must show the login error and no rows.
					require(shown.contains("登录名或密码错误") && !shown.contains("K-1"), "a wrong password shows " + shown);
				} finally {
					prefs.setValue("runntimeUsername", user);
					prefs.setValue("runntimePassword", password);
				}
			}
		});
	}

	/** the xml has a start tag of the name with all the attributes */
	static boolean hasTag(String xml, String name, String... attributes) {
		// The leading "<" and the trailing space keep "relation" from matching inside
		// "<has-relation" or "<relations".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + name + " [^>]*>").matcher(xml);
		while (m.find()) {
			boolean all = true;
			// Each attribute must appear, preceded by a space, in the same start tag, in any
			// order; for example "name=\"FAMOUNT\"" matches <relation data-type="Decimal"
			// name="FAMOUNT"/>.
			for (String a : attributes)
				all &= m.group().contains(" " + a);
			if (all)
				return true;
		}
		return false;
	}

	/** the table whose first row starts with the text */
	static Table tableOf(Control c, String first) {
		// Depth-first search; the first table whose row 0 text equals the given text exactly wins,
		// and null comes back when none matches.
		if (c instanceof Table && ((Table) c).getItemCount() > 0 && first.equals(((Table) c).getItem(0).getText()))
			return (Table) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Table found = tableOf(child, first);
				if (found != null)
					return found;
			}
		return null;
	}

	/** the SQL that the physical-table wizard shows for the sample mapping (as its SQL dialog collects it), after running it */
	static String createTables(String newTable) throws Exception {
		String biz = StudioConfig.getBIZPath();
		// Builds the table info from the sample mapping and sets the parameters: keep data, the
		// given newTable flag, no backup tables, and every table in the mapping.
		String xml = new DbTableInfoManager(biz + "/demo/data/demo.mapping.m", biz).getDbTableInfo();
		CreateTablesBean bean = BeanUtil.getCreateTableInfoBeanFromXML(xml, new HashMap<String, String>());
		Map params = bean.getParams();
		params.put("keepData", "true");
		params.put("newTable", newTable);
		params.put("backTable", "false");
		params.put("tables", bean.getTableList());
		// The first run is made with donnotExecute set and an emptied sqlCollections; the flag is
		// cleared in finally, even when the run fails.
		SQLInvoker.donnotExecute = true;
		SQLInvoker.sqlCollections.clear();
		try {
			new CreateTableActionController().createTablesFromDefine(params);
		} finally {
			SQLInvoker.donnotExecute = false;
		}
		// The collected text is taken before the second run, which is made with the flag cleared.
		String sql = SQLInvoker.sqlCollections.toString();
		new CreateTableActionController().createTablesFromDefine(params);
		return sql;
	}

	/** opens the KSQL designer's test run of the query on the sample's data model, returns its table rows and messages */
	static String testRun(String ksql) throws Exception {
		// Parses the /demo/data model from the BIZ directory as the dialog's model.
		Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), "/demo/data", new HashMap(), true, true, true, null, false);
		// The dialog's three-argument constructor is reached through reflection with
		// setAccessible.
		Constructor c = KSQLSelectTestDialog.class.getDeclaredConstructor(Shell.class, String.class, Model.class);
		c.setAccessible(true);
		KSQLSelectTestDialog d = (KSQLSelectTestDialog) c.newInstance(page().getWorkbenchWindow().getShell(), ksql, model);
		d.setBlockOnOpen(false);
		d.open();
		try {
			// Returns the table text followed by the label text, and closes the dialog in finally.
			return tableTexts(d.getShell()) + labelTexts(d.getShell());
		} finally {
			d.close();
		}
	}
}
