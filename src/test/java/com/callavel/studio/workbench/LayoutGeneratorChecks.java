/*
 * Drives the layout generators and their wizards against a model of the sample window and checks
 * what they produce. run registers three checks: wizards opens each wizard dialog without blocking
 * and clicks through it, generators feeds relations to each generator and reads back the markup
 * written into the window, and excel compares generated workbooks and a POI-built binary workbook
 * with the placed components. Each check builds its own model through window(), from a minimal
 * designer config in a temporary directory, and its relations through relations() or typed().
 * Results are turned into dom4j trees by parse and compared as joined strings from values, texts,
 * cells and join.
 */
package com.callavel.studio.workbench;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiDesignerConfig;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.util.StudioConfig;
import com.callavel.ui.layoutgenerator.DataAbsoluteLayoutGenerator;
import com.callavel.ui.layoutgenerator.ExcelLayoutGenerator;
import com.callavel.ui.layoutgenerator.GridControlGenerator;
import com.callavel.ui.layoutgenerator.MobileAbsoluteLayoutGenerator;
import com.callavel.ui.layoutgenerator.MobileDetailLayoutGenerator;
import com.callavel.ui.layoutgenerator.MobileExcelLayoutGenerator;
import com.callavel.ui.layoutgenerator.TreeControlGenerator;
import com.callavel.ui.layoutgenerator.dialog.GenerateLayoutWizard;
import com.callavel.ui.layoutgenerator.dialog.GenerateLayoutWizardDialog;
import com.callavel.ui.layoutgenerator.dialog.GenerateTreeWizard;
import com.callavel.ui.layoutgenerator.dialog.GenerateTreeWizardDialog;
import com.callavel.ui.layoutgenerator.dialog.MobileAbsoluteLayoutWizard;
import com.callavel.ui.layoutgenerator.dialog.MobileAbsoluteLayoutWizardDialog;
import com.callavel.ui.layoutgenerator.dialog.MobileGenerateGridWizard;
import com.callavel.ui.layoutgenerator.dialog.MobileGenerateGridWizardDialog;
import com.callavel.ui.layoutgenerator.dialog.MobileGenerateLayoutWizard;
import com.callavel.ui.layoutgenerator.dialog.MobileGenerateLayoutWizardDialog;
import com.callavel.ui.layoutgenerator.dialog.SelectViewWizard;
import com.callavel.ui.layoutgenerator.dialog.SelectViewWizardDialog;
import com.callavel.util.xls.BinaryExcelConvert;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The layout generators and their wizards on the sample window (demo/index.w) and concept (DEMO_Order), as the README's example
 * calls them: the wizard collects the view, the relations and the component name, the generator writes the markup into the window.
 */
class LayoutGeneratorChecks {

	/** a minimal component config (any tag; xui:place for the Excel layout's cells) until the sample ships the designer's configs */
	static final String CONFIG = "<elements><element name=\"default\" tag-name=\"*\"><properties><property name=\"xid\"/></properties></element>"
			+ "<element name=\"place\" tag-name=\"place\" namespace=\"xui\" namespace-uri=\"http://www.callavel.com/xui\">"
			+ "<properties><property name=\"control\"/><property name=\"control-label\"/></properties></element></elements>";

	/**
	 * Only the wizard check goes through checkInUI, because it opens dialogs on the workbench
	 * window's shell; the generator and Excel checks use plain check.
	 */
	static void run(WorkbenchChecks checks) {
		checks.checkInUI("layout wizards collect view, relations and component name", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				wizards(WorkbenchChecks.page().getWorkbenchWindow().getShell());
			}
		});
		checks.check("layout generators write the sample concept's grid, tree and layouts into the window", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				generators();
			}
		});
		checks.check("excel layout generators lay out the workbook's cells", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				excel();
			}
		});
	}

	/** the sample window, its designer model built on the minimal config */
	static XuiDataModel window() throws Exception {
		File root = Files.createTempDirectory("layoutgenerator").toFile();
		File config = new File(root, "system/components/designerCommon/default.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), CONFIG.getBytes("UTF-8"));
		XuiDataModel model = new XuiDataModel();
		// The config is set through reflection, so renaming that field makes getDeclaredField
		// throw NoSuchFieldException here.
		Field designerConfig = XuiDataModel.class.getDeclaredField("designerConfig");
		designerConfig.setAccessible(true);
		designerConfig.set(model, XuiDesignerConfig.newInstance(root.getPath()));
		model.setFilePath(StudioConfig.getUIPath() + "/demo/index.w");
		model.setXmlDocument(W3cDocumentHelper.readFileAsXML(model.getFilePath()));
		return model;
	}

	/** the concept's relations, "name,alias,label,data type" each */
	static List<String> relations() {
		List<String> result = new ArrayList<String>();
		// The record order sets the column order that every later check expects: fNo, fCustomer,
		// fAmount, fCreateTime. A missing field is concatenated as "null".
		for (DataRecord r : ModelDataSourceManager.getHasRelationDataSet("/demo/ontology", "DEMO_Order").getDataRecords())
			result.add(r.getString("name") + "," + r.getString("alias") + "," + r.getString("label") + "," + r.getString("data-type"));
		return result;
	}

	/** the relations with a control type each, as the layout wizards return them */
	static Map<String, List<String[]>> typed(String... types) {
		List<String[]> result = new ArrayList<String[]>();
		List<String> relations = relations();
		for (int i = 0; i < relations.size(); i++)
			result.add((relations.get(i) + "," + types[i % types.length]).split(","));
		// The key dOrder is the data id that the generators copy into the markup, for example the
		// grid's data attribute.
		return Collections.singletonMap("dOrder", result);
	}

	/** writes the generated markup into the window's root, returns the window's text */
	static XuiElement write(XuiDataModel model, Element result) {
		WorkbenchChecks.require(result != null, "nothing generated");
		// The generated dom4j element is serialized and parsed by the model under the window's
		// root, so it becomes part of the model; the returned XuiElement is the new node.
		return model.parseText(result.asXML(), model.getRootElement(), null);
	}

	static Element parse(XuiElement written) throws Exception {
		// Serializing and reparsing gives a detached dom4j copy that XPath can query; changes to
		// the copy never reach the model.
		return DocumentHelper.parseText(W3cDocumentHelper.asXML(written.getOriginElement())).getRootElement();
	}

	/**
	 * Each value is followed by ';', so an empty selection gives "" and a node without the
	 * attribute adds "null;". Values appear in document order.
	 */
	static String values(Element e, String xpath, String attribute) {
		StringBuilder sb = new StringBuilder();
		for (Object o : e.selectNodes(xpath))
			sb.append(((Element) o).attributeValue(attribute)).append(';');
		return sb.toString();
	}

	static void equal(Object expected, Object actual) {
		// expected must not be null. Boxed ints compare through Integer.equals, so equal(4,
		// ids.size()) passes, but 4 against 4L would fail.
		WorkbenchChecks.require(expected.equals(actual), "expected " + expected + " but was " + actual);
	}

	static void generators() throws Exception {
		XuiDataModel model = window();
		String window = model.getRootElement().getOriginElement().getAttribute("xid");

		GridControlGenerator grid = new GridControlGenerator(model, Collections.singletonMap("dOrder", relations()));
		grid.generate();
		Element view = parse(write(model, grid.getResult()));
		Element g = (Element) view.selectSingleNode("*[@component]");
		equal("/UI2/system/components/grid.xbl.xml#grid", g.attributeValue("component"));
		equal("dOrder", g.attributeValue("data"));
		equal("fNo;fCustomer;fAmount;fCreateTime;", values(g, "*", "ref"));
		equal("单号;客户;金额;创建时间;", values(g, "*", "label"));
		// The layout must hold exactly one placed child, and it must point at the grid's id.
		equal(g.attributeValue("id") + ";", values(view, "*[local-name()='layout']/*", "control"));
		// This reads the model's own W3C root rather than the parsed copy, so it shows that the
		// grid really went into the window.
		WorkbenchChecks.require(model.getRootElement().getOriginElement().getAttribute("xid").equals(window)
				&& W3cDocumentHelper.asXML(model.getRootElement().getOriginElement()).contains("grid.xbl.xml#grid"), "the window has no grid");

		TreeControlGenerator tree = new TreeControlGenerator(model, Collections.singletonMap("dOrder", relations()), "fAmount");
		tree.generate();
		view = parse(write(model, tree.getResult()));
		g = (Element) view.selectSingleNode("*[@appearance='tree']");
		equal("fNo;fCustomer;fAmount;fCreateTime;", values(g, "*", "ref"));
		equal("fAmount;", values(g, "*[@type='tree']", "ref"));

		DataAbsoluteLayoutGenerator layout = new DataAbsoluteLayoutGenerator(model, typed("0", "4"), 2);
		layout.generate();
		view = parse(write(model, layout.getResult()));
		equal("data('dOrder')/fNo;data('dOrder')/fAmount;", values(view, "*[local-name()='input']", "ref"));
		equal("data('dOrder')/fCustomer;data('dOrder')/fCreateTime;", values(view, "*[local-name()='select1']", "ref"));
		Element l = (Element) view.selectSingleNode("*[local-name()='layout']");
		equal("height: 70px;width:525px;", l.attributeValue("style"));
		equal("fNo;fCustomer;fAmount;fCreateTime;", values(l, "*[@control]", "control"));
		equal("position: absolute;width: 153px;left:360px;top:40px", ((Element) l.selectSingleNode("*[@control='fCreateTime']")).attributeValue("style"));
		equal("金额", ((Element) l.selectSingleNode("*[@control-label='fAmount']")).getText());

		MobileAbsoluteLayoutGenerator mobile = new MobileAbsoluteLayoutGenerator(model, typed("input", "output"), 1);
		mobile.generate();
		view = parse(write(model, mobile.getResult()));
		equal("/UI/system/components/quick/input.xbl.xml#inputQ;/UI/system/components/quick/output.xbl.xml#outputQ;"
				+ "/UI/system/components/quick/input.xbl.xml#inputQ;/UI/system/components/quick/output.xbl.xml#outputQ;",
				values(view, "*[@component]", "component"));
		equal("fNo;fCustomer;fAmount;fCreateTime;", values(view, "*[@component]", "id"));
		// The greedy ".*" removes everything before the last "left", so
		// "position:absolute;left:95;top:100" reduces to "left:95;top:100".
		equal("left:95;top:100", ((Element) view.selectSingleNode("*/*[@control='fCreateTime']")).attributeValue("style").replaceAll(".*(left.*)", "$1"));

		// This generator takes no column count; it lays the relations out as a list whose items
		// each hold an h3 label and a component.
		MobileDetailLayoutGenerator detail = new MobileDetailLayoutGenerator(model, typed("input", "textarea"));
		detail.generate();
		Element ul = parse(write(model, detail.getResult()));
		equal("单号客户金额创建时间", texts(ul, "*/*[local-name()='h3']"));
		equal("/mobileUI/system/components/mobile/input.xbl.xml#input;/mobileUI/system/components/mobile/textarea.xbl.xml#textarea;"
				+ "/mobileUI/system/components/mobile/input.xbl.xml#input;/mobileUI/system/components/mobile/textarea.xbl.xml#textarea;",
				values(ul, "*/*[@component]", "component"));
	}

	/**
	 * Texts are joined with no separator, so "ab"+"c" and "a"+"bc" give the same result; callers
	 * compare only fixed label sequences.
	 */
	static String texts(Element e, String xpath) {
		StringBuilder sb = new StringBuilder();
		for (Object o : e.selectNodes(xpath))
			sb.append(((Node) o).getText());
		return sb.toString();
	}

	/** the rows of the workbook that LayoutEngine wrote, the cells' texts "a|b|" a row */
	static List<String> rows(String xlsFile) throws Exception {
		// The workbook is read as UTF-8 XML text, not as binary. local-name() matches Row in
		// whatever namespace the spreadsheet markup uses.
		Document book = DocumentHelper.parseText(new String(Files.readAllBytes(new File(xlsFile).toPath()), "UTF-8"));
		List<String> rows = new ArrayList<String>();
		for (Object r : book.selectNodes("//*[local-name()='Row']"))
			rows.add(cells((Element) r));
		return rows;
	}

	static String cells(Element row) {
		StringBuilder sb = new StringBuilder();
		// Data elements are matched as grandchildren of the row, that is, inside each cell
		// element.
		for (Object d : row.selectNodes("*/*[local-name()='Data']"))
			sb.append(((Element) d).getText()).append('|');
		return sb.toString();
	}

	static void excel() throws Exception {
		XuiDataModel model = window();
		File dir = Files.createTempDirectory("excellayout").toFile();
		String xls = new File(dir, "order.xls").getPath();
		// Every relation gets type "0" and two columns; the generator writes the workbook to xls
		// and points the layout's src at that path.
		ExcelLayoutGenerator generator = new ExcelLayoutGenerator(model, typed("0"), xls, 2);
		WorkbenchChecks.require(generator.generate(), "ExcelLayoutGenerator.generate");
		Element result = generator.getResult();
		List<String> ids = new ArrayList<String>();
		for (Object c : result.selectNodes("*[@ref]"))
			ids.add(((Element) c).attributeValue("id"));
		equal(4, ids.size());
		Element layout = (Element) result.selectSingleNode("*[local-name()='layout']");
		equal("excel", layout.attributeValue("type"));
		equal(xls, layout.attributeValue("src"));
		// The first row holds only the title. After it, each row holds two relations as a label
		// cell #l{id} and a control cell #c{id}, in the order of the generated components.
		equal(Arrays.asList("表单标题|", "#l{" + ids.get(0) + "}|#c{" + ids.get(0) + "}|#l{" + ids.get(1) + "}|#c{" + ids.get(1) + "}|",
				"#l{" + ids.get(2) + "}|#c{" + ids.get(2) + "}|#l{" + ids.get(3) + "}|#c{" + ids.get(3) + "}|"), rows(xls));

		// 单元格布局：工作簿的#l{}、#c{}单元格放置生成的组件(xls由Excel保存为二进制)
		XuiElement view = write(model, result);
		// The layout with type excel is looked up in the written view, because the conversion
		// below fills that node.
		XuiElement place = view.getChildByAttr(null, "type", "excel");
		// This binary workbook has one row, holding the label and control cells of the first
		// component only, so the conversion should place just that one component.
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFRow row = book.createSheet().createRow(0);
		row.createCell(0).setCellValue("#l{" + ids.get(0) + "}");
		row.createCell(1).setCellValue("#c{" + ids.get(0) + "}");
		File binary = new File(dir, "order-binary.xls");
		FileOutputStream out = new FileOutputStream(binary);
		book.write(out);
		out.close();
		Element table = BinaryExcelConvert.convertToCellLayoutTable(binary.getPath(), place, view);
		Element layoutNow = parse(place);
		equal(ids.get(0) + ";", values(layoutNow, "*[@control]", "control"));
		equal(ids.get(0) + ";", values(layoutNow, "*[@control-label]", "control-label"));
		// 标签单元格对应标签的place，组件单元格对应组件
		equal(values(layoutNow, "*[@control-label]", "xid") + ids.get(0) + ";", values(table, "tr/td[@componentId]", "componentId"));
		// 没有填充的单元格(自动颜色)没有背景色；默认靠下对齐
		WorkbenchChecks.require(!table.asXML().contains("BACKGROUND-COLOR"), table.asXML());
		// replaceAll keeps only the first style declaration, up to and including its first ';'.
		equal("VERTICAL-ALIGN: bottom;", ((Element) table.selectSingleNode("tr/td[@componentId]")).attributeValue("style").replaceAll(";.*", ";"));

		// One column and type input, written over the same xls path. Each row now holds a plain
		// label and a #c{} cell keyed by the relation name, not by a generated id.
		MobileExcelLayoutGenerator mobile = new MobileExcelLayoutGenerator(model, typed("input"), xls, 1);
		WorkbenchChecks.require(mobile.generate(), "MobileExcelLayoutGenerator.generate");
		equal(Arrays.asList("表单标题|", "单号|#c{fNo}|", "客户|#c{fCustomer}|", "金额|#c{fAmount}|", "创建时间|#c{fCreateTime}|"), rows(xls));
	}

	/** presses a dialog button by its label */
	static void press(WizardDialog dialog, String label) {
		// The enabled check matters because notifyListeners fires even on a disabled button, which
		// would move the wizard past a page a user could not leave.
		Button b = (Button) WorkbenchChecks.find(dialog.getShell(), Button.class, label);
		WorkbenchChecks.require(b != null && b.isEnabled(), label + " is not enabled");
		// The Selection event goes straight to the button's listeners with an empty Event; no real
		// mouse event is created.
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** the relation page's "全　选" */
	static void selectAll(WizardDialog dialog) {
		// The first ToolBar found on the current page is used, and its item 0 is taken to be
		// select-all, so reordering the toolbar breaks this.
		ToolBar bar = (ToolBar) WorkbenchChecks.find(dialog.getCurrentPage().getControl(), ToolBar.class, null);
		bar.getItem(0).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * With blocking off, open() returns at once instead of running the event loop until the dialog
	 * closes, so the check can drive the dialog itself.
	 */
	static <D extends WizardDialog> D open(D dialog) {
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	static void wizards(Shell shell) throws Exception {
		XuiDataModel model = window();
		// The only view offered is the window's root W3C element.
		List views = Collections.singletonList(model.getRootElement().getOriginElement());
		List<String> relations = relations();
		String next = IDialogConstants.NEXT_LABEL, finish = IDialogConstants.FINISH_LABEL;

		SelectViewWizard grid = new SelectViewWizard(views, relations);
		SelectViewWizardDialog gridDialog = open(new SelectViewWizardDialog(shell, grid));
		press(gridDialog, next);
		selectAll(gridDialog);
		press(gridDialog, finish);
		equal(Window.OK, gridDialog.getReturnCode());
		equal(0, gridDialog.getReturnData());
		equal(relations, grid.getRelationSelects());

		GenerateTreeWizardDialog treeDialog = open(new GenerateTreeWizardDialog(shell, new GenerateTreeWizard(views, relations)));
		press(treeDialog, next);
		((Table) WorkbenchChecks.find(treeDialog.getCurrentPage().getControl(), Table.class, null)).select(2);
		press(treeDialog, finish);
		equal("fAmount", treeDialog.getTreeRelation());

		GenerateLayoutWizardDialog layoutDialog = open(new GenerateLayoutWizardDialog(shell, new GenerateLayoutWizard(views, relations)));
		press(layoutDialog, next);
		selectAll(layoutDialog);
		press(layoutDialog, next);
		press(layoutDialog, finish);
		// The column page is passed with Next without changes, so 2 is that page's default.
		equal(2, layoutDialog.getColumnSize());
		// Row 3 is fCreateTime: its five fields joined, ending with the default control type "0".
		equal("fCreateTime,fCreateTime,创建时间,DateTime,0", join(layoutDialog.getSelectedRelations().get(3)));

		MobileGenerateGridWizard mobileGrid = new MobileGenerateGridWizard(views, relations, false);
		MobileGenerateGridWizardDialog mobileGridDialog = open(new MobileGenerateGridWizardDialog(shell, mobileGrid));
		press(mobileGridDialog, next);
		selectAll(mobileGridDialog);
		Combo type = (Combo) WorkbenchChecks.find(mobileGridDialog.getCurrentPage().getControl(), Combo.class, null);
		type.select(1);
		type.notifyListeners(SWT.Selection, new Event());
		// The grid type is read before Finish closes the dialog.
		String gridType = mobileGrid.getGridType();
		press(mobileGridDialog, finish);
		equal("dtreeGrid", gridType);
		equal(relations, mobileGrid.getRelationSelects());

		MobileGenerateLayoutWizard mobileLayout = new MobileGenerateLayoutWizard(views, relations);
		MobileGenerateLayoutWizardDialog mobileLayoutDialog = open(new MobileGenerateLayoutWizardDialog(shell, mobileLayout));
		press(mobileLayoutDialog, next);
		selectAll(mobileLayoutDialog);
		press(mobileLayoutDialog, finish);
		equal("fNo,fNo,单号,String,input", join(mobileLayoutDialog.getSelectedRelations().get(0)));

		MobileAbsoluteLayoutWizardDialog absoluteDialog = open(new MobileAbsoluteLayoutWizardDialog(shell, new MobileAbsoluteLayoutWizard(views, relations)));
		press(absoluteDialog, next);
		selectAll(absoluteDialog);
		press(absoluteDialog, next);
		press(absoluteDialog, finish);
		// All four relations are selected and the default column count of 2 is kept.
		equal(4, absoluteDialog.getSelectedRelations().size());
		equal(2, absoluteDialog.getColumnSize());
	}

	/**
	 * A comma goes only between values, so an empty array gives "" and a single value gives
	 * itself.
	 */
	static String join(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values)
			sb.append(sb.length() > 0 ? "," : "").append(v);
		return sb.toString();
	}
}
