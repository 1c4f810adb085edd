/*
 * Embeds an Excel workbook through OLE as the design surface of a report editor. It maps sheet
 * cells to property elements and builds a palette of data sources and their fields. The first
 * non-empty call to setXuiElements builds one property element per cell type, finds the workbook
 * next to the report file named by the element's src attribute, and calls initExcelOle and
 * startDirtyPolling. A selection listener on the sheet places any pending palette item into the
 * selected cell and then loads that cell's properties into the property editor. Cell properties
 * live as "name:value" lines in cell comments: sheet-level ones in A1, row-level ones in column A
 * and column-level ones in row 1. Data-model change events write edited values back into those
 * comments, and doSave stores the workbook and then re-saves it to the report path.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.db.util.ConnectionUtil;
import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Private;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.ui.editors.util.ole.ExcelApplication;
import com.callavel.studio.ui.editors.util.ole.ExcelCell;
import com.callavel.studio.ui.editors.util.ole.ExcelSheet;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiDataModelChangedEvent;
import com.callavel.studio.ui.editors.xui.XuiDataModelChangedListener;
import com.callavel.studio.ui.editors.xui.XuiEditorPart;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.report.ReportDataFeild;
import com.callavel.studio.ui.editors.xui.report.ReportDataSource;
import com.callavel.studio.ui.editors.xui.report.ReportDataSourceHelper;
import com.callavel.studio.ui.editors.xui.report.ReportFunDialog;
import com.callavel.studio.ui.editors.xui.report.ReportFunDialogPage;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.w3c.dom.Element;

public class ReportDesignPanel extends Composite implements IDesignPanel {
	/**
	 * Maps each data xid added to the palette to its field names; createPalette fills it, and the
	 * function dialog and ReportFunDialogPage read it.
	 */
	private HashMap<String, List<String>> fieldMap = new HashMap<String, List<String>>();
	private XuiElement parentElement;
	private XuiEditorPart editorPart;
	private OleFrame oleFrame;
	private OleClientSite oleClientSite;
	private OleControlSite oleControlSite;
	/**
	 * A palette item chosen but not yet placed; the next selection change writes it into the
	 * selected cell and clears it.
	 */
	private String pendingPaletteItem;
	private String src;
	/**
	 * Holds the file resolved from src; initExcelOle derives the workbook path from it, and doSave
	 * writes the report back to it.
	 */
	private File xmlFile;
	private String excelPath;
	private ExcelApplication excelApplication;
	private ExcelSheet excelSheet;

	private List<XuiElement> currentElements;
	/**
	 * One element list per key returned by getCellType, built once in setXuiElements; the
	 * selection listener hands the matching list to the property editor.
	 */
	private Map<String, List<XuiElement>> cellTypeElements;

	OleAutomation oleAutomation;

	/**
	 * The last selected cell, set by the selection listener; it stays null until the first
	 * selection, and the data-model listener checks it before writing back most properties.
	 */
	private ExcelCell activeCell;

	private DataSet dataSet;
	File excelFile;

	/**
	 * 相关生命周期
	 */
	private IPartListener partListener = new IPartListener() {
		public void partActivated(IWorkbenchPart part) {
			activateClient(part);
		}

		public void partBroughtToTop(IWorkbenchPart part) {
		}

		public void partClosed(IWorkbenchPart part) {
		}

		public void partOpened(IWorkbenchPart part) {
		}

		public void partDeactivated(IWorkbenchPart part) {
			deactivateClient(part, false);
		}
	};

	private boolean oleActivated = false;

	/**
	 * Makes sure OLEIVERB_SHOW is sent only once per activation; deactivateClient clears it so the
	 * next activation shows the client again.
	 */
	private boolean verbDone = false;

	/**
	 * Reacts only to the parent editor part, and marks the client active even when oleActivate
	 * returns early because of its own page and panel checks.
	 */
	public void activateClient(IWorkbenchPart part) {
		if (part == editorPart.getParentEditorPart()) {
			oleActivate();
			oleActivated = true;
		}
	}

	/**
	 * With force set, the client is deactivated even when it is not marked active; the in-place
	 * client is deactivated only if the site exists.
	 */
	public void deactivateClient(IWorkbenchPart part, boolean force) {
		if (part == editorPart.getParentEditorPart()) {
			if (oleActivated || force) {
				if (oleClientSite != null) {
					oleClientSite.deactivateInPlaceClient();
				}
				oleActivated = false;
				verbDone = false;
			}
		}
	}

	/**
	 * Shows the client in place only when this panel is the editor's current design panel, the
	 * parent editor's active page index is 1, the site exists and the frame is not disposed.
	 */
	public void oleActivate() {
		if (editorPart.getCurrentDesignPanel() == this) {
			if (editorPart.getParentEditorPart().getActivePage() == 1) {
				if (oleClientSite != null) {
					if (oleFrame != null && !oleFrame.isDisposed()) {
						if (!verbDone) {
							oleClientSite.doVerb(OLE.OLEIVERB_SHOW);
							verbDone = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates only the frame; the OLE sites are created later, when setXuiElements receives its
	 * first element list.
	 */
	public ReportDesignPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		oleFrame = new OleFrame(this, SWT.CLIP_CHILDREN);
		oleFrame.setBackground(JFaceColors.getBannerBackground(oleFrame.getDisplay()));

	}

	/**
	 * Needs xmlFile and editorPart set first. For "/p/rep.xml" it tries "/p/rep.xlsx", and if that
	 * file is missing it uses "/p/rep.xls"; replace changes every ".xml" in the path, not only the
	 * extension.
	 */
	private void initExcelOle() {
		if (oleFrame == null || oleFrame.isDisposed())
			return;

		try {

			String xmlFilePath = xmlFile.getAbsolutePath();
			excelFile = new File(xmlFilePath.replace(".xml", ".xlsx"));
			if (!excelFile.exists())
				excelFile = new File(xmlFilePath.replace(".xml", ".xls"));
			oleClientSite = new OleClientSite(oleFrame, SWT.NONE, excelFile);
			// A second site built from the "Excel.Sheet" ProgID is given to the sheet wrapper,
			// apart from the client site that holds the file.
			oleControlSite = new OleControlSite(oleFrame, SWT.NONE, "Excel.Sheet");
			oleAutomation = new OleAutomation(oleClientSite);
			excelApplication = new ExcelApplication(oleAutomation);
			excelSheet = excelApplication.getSheet(1);
			excelSheet.setControlSite(oleControlSite);
			excelSheet.setDisplayFormulas(true);

			// The change listener only prints the event arguments to standard output.
			excelSheet.addChangeListener(new OleListener() {
				public void handleEvent(OleEvent event) {
					System.out.println(event.arguments);
				}
			});

			// Runs on every selection: it first places a pending palette item, then reloads the
			// property editor from the selected cell's type and comments.
			excelSheet.addSelectionChange(new OleListener() {
				public void handleEvent(OleEvent event) {
					ExcelCell activeCell = excelSheet.getActiveCell();
					ReportDesignPanel.this.activeCell = activeCell;
					if (pendingPaletteItem != null && !pendingPaletteItem.equals("")) {

						Map<String, String> paletteParams = new HashMap<String, String>();
						paletteParams.put("componentName", pendingPaletteItem);
						DataRecord record = dataSet.findRecord("name", pendingPaletteItem, true);
						DataRecord parent = null;
						String objectName = null;
						// Function items open ReportFunDialog with the current cell text and the
						// field list of the item's parent data record. The choice array starts
						// with a placeholder, so fields [a, b] become [placeholder, a, b].
						if (pendingPaletteItem.indexOf("select()") >= 0 || pendingPaletteItem.indexOf("selecth()") >= 0 || pendingPaletteItem.indexOf("group()") >= 0 || pendingPaletteItem.indexOf("grouph()") >= 0) {
							String funType = activeCell.getValue();
							// The parent record is the data catalog whose name is the xid; the
							// fieldMap lookup depends on createPalette having stored that xid.
							parent = record.getParent();
							objectName = parent.getString("name");
							List<String> feilds = (ArrayList<String>) (fieldMap.get(objectName));
							String[] feilds_tmp = new String[feilds.size() + 1];
							feilds_tmp[0] = "---请选择---";
							int count = 1;
							for (String s : feilds) {
								feilds_tmp[count++] = s;
							}
							ReportFunDialog dialog = new ReportFunDialog(ReportDesignPanel.this.getShell(), objectName, pendingPaletteItem, funType, feilds_tmp, activeCell);
							dialog.open();

						} else if (pendingPaletteItem.equals("#image") || pendingPaletteItem.equals("#object")) {
							activeCell.setValue(pendingPaletteItem);
						} else {
							parent = record.getParent();
							objectName = parent.getString("name");
							// A field item is prefixed with its catalog name unless it already
							// starts with it. For example, "amount" under catalog "orders" becomes
							// "orders.amount", while "orders.amount" is written unchanged.
							if (pendingPaletteItem.startsWith(objectName)) {
								activeCell.setValue(pendingPaletteItem);
							} else {
								activeCell.setValue(objectName + "." + pendingPaletteItem);
							}
						}

						// Cleared so that later selections only show properties and do not place
						// the item again.
						pendingPaletteItem = null;
					}

					// For example, "orders.amount" maps to reportCellField; cellTypeElements must
					// already have been built by setXuiElements.
					String type = getCellType(activeCell);
					List<XuiElement> elements = cellTypeElements.get(type);
					// Cells holding functions expose the cell and the field map to
					// ReportFunDialogPage through its static fields.
					if (type.equals("reportCellSelect") || type.equals("reportCellSelecth") || type.equals("reportCellGroup") || type.equals("reportCellGrouph")) {
						ReportFunDialogPage.activeCell = activeCell;
						ReportFunDialogPage.mapingMap = fieldMap;
					}
					editorPart.getPropertyEditor().setXuiElements(elements);

					// Each comment line is split at its first colon, and lines with no colon or a
					// leading colon are skipped. Comments of zero or one character are ignored.
					// For example, "align:left\nformat:0.00" gives {align: left, format: 0.00}.
					Map<String, String> cellproperty = new HashMap<String, String>();
					String comment = activeCell.getComment();
					if (comment.length() > 1) {
						String comments[] = comment.split("\\n");

						for (String s : comments) {
							int p = s.indexOf(":");
							if (p > 0) {
								cellproperty.put(s.substring(0, p), s.substring(p + 1, s.length()));
							}
						}
					}

					// These nine layout keys are overwritten with values read from their own
					// cells, so a sheet-, row- or column-level value replaces a same-named line in
					// this cell's comment.
					cellproperty.put("auto-width", getRealProperty(activeCell, "auto-width"));
					cellproperty.put("auto-height", getRealProperty(activeCell, "auto-height"));
					cellproperty.put("override-print", getRealProperty(activeCell, "override-print"));
					cellproperty.put("v-visible", getRealProperty(activeCell, "v-visible"));
					cellproperty.put("h-visible", getRealProperty(activeCell, "h-visible"));
					cellproperty.put("table-header", getRealProperty(activeCell, "table-header"));
					cellproperty.put("table-footer", getRealProperty(activeCell, "table-footer"));
					cellproperty.put("page-break", getRealProperty(activeCell, "page-break"));
					cellproperty.put("keep-together", getRealProperty(activeCell, "keep-together"));
					// Only the first element of the type's list is used.
					List<PropertyItem> propertyItems = elements.get(0).getPropertyList();

					for (PropertyItem item : propertyItems) {
						String itemName = item.getRealPropName();
						// The style property is disabled for every cell type.
						if (itemName.equals("style")) {
							item.setEnabled(false);
						}
						// A property missing from the map is shown as an empty string, while the
						// data model below gets the map's value, which is null for a missing key.
						if (cellproperty.containsKey(itemName)) {
							editorPart.getPropertyEditor().updatePropertyValue(elements.get(0), item.getName(), cellproperty.get(itemName));
						} else {
							editorPart.getPropertyEditor().updatePropertyValue(elements.get(0), item.getName(), "");
						}

						XuiElement xuiEle = (XuiElement) item.getOwerElement();
						xuiEle.getXuiDataModel().setPropertyValue(xuiEle, itemName, cellproperty.get(itemName));
					}
				}
			});

			// The client is marked active right after creation, so the part listener's
			// deactivation works on it.
			oleActivate();
			oleActivated = true;
		} catch (SWTException e) {
			LogUtil.error("xui报表设计器：excel ole创建出错。", e);
			return;
		}

		// Reached only on success; an SWT exception logs and returns before this.
		oleClientSite.setBackground(JFaceColors.getBannerBackground(oleFrame.getDisplay()));
	}

	/**
	 * Runs once at once and then reschedules itself every 1000 ms on the display thread. It stops
	 * when the site is null or disposed, and it only ever sets the editor dirty, never clears it.
	 */
	private void startDirtyPolling() {
		final Runnable runnable = new Runnable() {
			public void run() {
				if (oleClientSite == null || oleClientSite.isDisposed()) return;
				if (oleClientSite.isDirty()) {
					editorPart.setDirty(true);
				}
				oleClientSite.getDisplay().timerExec(1000, this);
			}
		};
		runnable.run();
	}

	/**
	 * Only the first call has any effect: it stores the editor and registers the data-model
	 * listener and the part listener on the site's page.
	 */
	public void setEditorPart(XuiEditorPart editorPart) {
		if (this.editorPart == null) {
			this.editorPart = editorPart;
			this.editorPart.getDataModel().addXuiDataChangedListener(new XuiDataModelChangedListener() {
				public void xuiDataModelChanged(XuiDataModelChangedEvent event) {
					if (!ReportDesignPanel.this.isVisible())
						return;
					// Only events of type 2 are written back, and only while the panel is visible.
					// The xid property is skipped. The sheet-level keys can be written with no
					// active cell because they go to A1, but every other key needs one.
					if (event.getEventType() == 2) {
						String propName = event.getPropData().getRealPropName();
						if (!"xid".equals(propName) && (activeCell != null || propName.matches("auto-width|auto-height|override-print"))) {
							ExcelCell cell = getCellByProperty(activeCell, propName);
							setValueByComment(cell, propName, event.getPropValue());
						}
					}
				}
			});
			editorPart.getSite().getPage().addPartListener(partListener);
		}
	}

	/**
	 * Replaces the line for propName, matched case-insensitively, or appends a new line. For
	 * example, on "a:1\nb:2", setting b to 3 gives "a:1\nb:3" and setting c to 4 gives
	 * "a:1\nb:2\nc:4". A comment of zero or one character is replaced by "c:4".
	 */
	public void setValueByComment(ExcelCell cell, String propName, String value) {
		if (excelSheet == null || cell == null)
			return;
		String newComment = "";
		String comment = cell.getComment();
		String[] comments = comment.split("\\n");
		if (comment.length() > 1) {
			for (String temp : comments) {
				int index = temp.indexOf(":");
				if (index > 0) {
					String stmp = temp.substring(0, index);
					if (stmp.equalsIgnoreCase(propName)) {
						// String.replace changes every occurrence of the matched line text in the
						// comment.
						newComment = comment.replace(temp, stmp + ":" + value);
						if (cell != null)
							cell.setComment(newComment);
						return;
					}
				}
			}
			newComment = comment + "\n" + propName + ":" + value;
		} else {
			newComment = propName + ":" + value;
		}

		if (cell != null)
			cell.setComment(newComment);
	}

	/**
	 * Selecting a range fires the sheet's selection listener, which places the stored item. For
	 * column "B", row 3 and row size 2, the range is "B3" to "B5". With no active cell, the item
	 * waits for the user's next selection.
	 */
	public void setSelectPalleteItem(String item) {

		if (item != null && activeCell != null) {
			String startCol = activeCell.getColumnIndexShow();
			int startRowIndex = activeCell.getRowIndex();
			int rowSize = activeCell.getRowSize();
			ExcelCell tmpCell = excelSheet.getRangeByIndex(startCol + startRowIndex, startCol + (startRowIndex + rowSize));
			oleFrame.forceFocus();
			tmpCell.select();
		}
		// Set after the select call, so the item is still stored for the next selection change.
		pendingPaletteItem = item;

	}

	/**
	 * Moves the current workbook to a ".tmp" file and saves the site to the original path. On
	 * success it deletes the temporary file and re-saves through automation to the report file,
	 * deleting any existing report first.
	 */
	public void doSave() {
		File oldFile = new File(excelFile.getAbsolutePath());
		final File tmpFile = new File(oldFile.getAbsolutePath() + ".tmp");
		oldFile.renameTo(tmpFile);

		int pid[] = {0};
		if (oleClientSite.save(oldFile, true)) {
			tmpFile.delete();
			// The dispatch id is looked up by the name "Saveas" and invoked with the target path
			// and a format code.
			pid = oleAutomation.getIDsOfNames(new String[]{"Saveas"});
			if (pid != null) {
				int id = pid[0];
				File toFile = new File(xmlFile.getAbsolutePath());

				Variant filePathVar = new Variant(toFile.getAbsolutePath());
				Variant xlFormatVar = new Variant(46); //默认XML格式
				if (toFile.exists())
					toFile.delete();
				oleAutomation.invoke(id, new Variant[]{filePathVar, xlFormatVar});
			}
		}
		// If save returned false, the temporary file still exists and this rename puts the
		// previous workbook back; after a successful save, the temporary file is already gone.
		tmpFile.renameTo(oldFile);
	}

	/**
	 * Removes the part listener from the parent editor's page, then disposes the control site and
	 * the frame before the composite itself; the client site is a child of the frame.
	 */
	public void dispose() {
		if (editorPart.getParentEditorPart() != null) {
			IWorkbenchPartSite site = editorPart.getParentEditorPart().getSite();
			if (site != null && site.getPage() != null)
				site.getPage().removePartListener(partListener);
		}
		if (oleControlSite != null)
			oleControlSite.dispose();
		oleFrame.dispose();
		super.dispose();
	}

	/**
	 * The first call must pass a non-empty list: it creates nine cell-type elements under the
	 * first element while the tree model's isInit flag is forced true, then restores the flag's
	 * previous value.
	 */
	public void setXuiElements(List<XuiElement> elements) {
		if (cellTypeElements == null) {
			boolean isInit = editorPart.getXuiTreePanel().getDataModel().isInit;
			editorPart.getXuiTreePanel().getDataModel().isInit = true;
			cellTypeElements = new HashMap<String, List<XuiElement>>();
			List<XuiElement> selectCellElementList = new ArrayList<XuiElement>();
			selectCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellSelect", elements.get(0), null));
			cellTypeElements.put("reportCellSelect", selectCellElementList);

			List<XuiElement> selecthCellElementList = new ArrayList<XuiElement>();
			selecthCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellSelecth", elements.get(0), null));
			cellTypeElements.put("reportCellSelecth", selecthCellElementList);

			List<XuiElement> groupCellElementList = new ArrayList<XuiElement>();
			groupCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellGroup", elements.get(0), null));
			cellTypeElements.put("reportCellGroup", groupCellElementList);

			List<XuiElement> grouphCellElementList = new ArrayList<XuiElement>();
			grouphCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellGrouph", elements.get(0), null));
			cellTypeElements.put("reportCellGrouph", grouphCellElementList);

			List<XuiElement> ExpCellElementList = new ArrayList<XuiElement>();
			ExpCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellExp", elements.get(0), null));
			cellTypeElements.put("reportCellExp", ExpCellElementList);

			List<XuiElement> fieldCellElementList = new ArrayList<XuiElement>();
			fieldCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellField", elements.get(0), null));
			cellTypeElements.put("reportCellField", fieldCellElementList);

			List<XuiElement> normalCellElementList = new ArrayList<XuiElement>();
			normalCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellNormal", elements.get(0), null));
			cellTypeElements.put("reportCellNormal", normalCellElementList);

			List<XuiElement> imageCellElementList = new ArrayList<XuiElement>();
			imageCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellImage", elements.get(0), null));
			cellTypeElements.put("reportCellImage", imageCellElementList);

			List<XuiElement> objectCellElementList = new ArrayList<XuiElement>();
			objectCellElementList.add(elements.get(0).getXuiDataModel().addElement("reportCellObject", elements.get(0), null));
			cellTypeElements.put("reportCellObject", objectCellElementList);

			editorPart.getXuiTreePanel().getDataModel().isInit = isInit;
		}

		this.currentElements = elements;
		if (elements != null) {
			if (elements.size() > 0) {
				XuiElement element = elements.get(0);
				// The first call with elements resolves src against the model file's directory, so
				// "/a/b/page.w" with src "rep.xml" gives "/a/b/rep.xml". If that file does not
				// exist, it asks the data model's parent window for the file.
				if (oleClientSite == null) {
					parentElement = element.getParentElement();
					Element origElement = element.getOriginElement();
					src = origElement.getAttribute("src");
					String filePath = editorPart.getDataModel().getFilePath();
					filePath.substring(0, filePath.lastIndexOf("/"));
					excelPath = filePath.substring(0, filePath.lastIndexOf("/")) + "/" + src;
					xmlFile = new File(excelPath);
					if (!xmlFile.exists()) {
						xmlFile = editorPart.getDataModel().getExcelFileFromParentWindow(src);
					}
					initExcelOle();
					//轮询判断是否需要存盘
					startDirtyPolling();
					if (!oleClientSite.isFocusControl()) {
						oleClientSite.forceFocus();
					}
				} else if (excelSheet != null) {
					if (!oleClientSite.isFocusControl()) {
						oleClientSite.forceFocus();
					}
					String id = element.getDisplayName();
					ExcelCell cell = excelSheet.getCellByValue("#c{" + id + "}");
					if (cell != null) {
						cell.select();
					}
				}
			}
		}
	}

	/**
	 * Builds the palette: a component catalog holding the image and object markers, then one
	 * catalog per data xid with four function items and one item per field. Fields are recorded in
	 * fieldMap for the function dialog.
	 */
	public void createPalette(DataSet dataSet) {
		String dirIcon = "icons/xui_icons/folder.gif";//$NON-NLS-1$
		String elementIcon = "icons/xui_icons/element.gif";//$NON-NLS-1$
		try {
			DataRecord parentRecord = dataSet.addRecord(new Object[]{"组件", "datasource:component", dirIcon, "catalog"});//$NON-NLS-1$ //$NON-NLS-2$
			parentRecord.setUserData("reportDir", "true");
			new DataRecord(new Object[]{"#image", "#image", elementIcon, null}, parentRecord);
			new DataRecord(new Object[]{"#object", "#object", elementIcon, null}, parentRecord);

			String dataIds = "";
			XuiElement reportElement = parentElement.getChildByAttr("div", null, "component", "$UI/system/components/callavel/report/report");
			if (reportElement != null) {
				dataIds = reportElement.getOriginElement().getAttribute("data-list");
			}
			String model = parentElement.getXuiDataModel().getModuleName();
			List<XuiElement> allData = parentElement.getXuiDataModel().getRootElement().getAllChildrenByComponentType("data");
			// With no data-list attribute, the xids of all data components are joined with commas,
			// for example "d1,d2".
			if (dataIds.equals("")) {
				for (int i = 0; i < allData.size(); i++) {

					String tmp = allData.get(i).getProperyValue("xid");
					dataIds = dataIds + tmp + ",";
				}
				if (!dataIds.equals("")) {
					dataIds = dataIds.substring(0, dataIds.length() - 1);
				}
			}

			// Every data component is matched against the id list. The field source depends on its
			// component path: bizData, data, or reportData with a source child.
			for (int i = 0; i < allData.size(); i++) {
				XuiElement ele = allData.get(i);
				String xid = ele.getProperyValue("xid");
				String component = ele.getProperyValue("component");
				String[] dataIds1 = dataIds.split(",");
				for (String id : dataIds1) {
					if (id.equals(xid)) {
						DataRecord childRecord = dataSet.addRecord(new Object[]{xid, xid, dirIcon, "catalog"});
						childRecord.setUserData("reportDir", "true");

						List<String> allfields = new ArrayList<String>();
						fieldMap.put(xid, allfields);
						//增加组织函数
						new DataRecord(new Object[]{xid + ".select()", xid + ".select()", elementIcon, null}, childRecord);
						new DataRecord(new Object[]{xid + ".selecth()", xid + ".selecth()", elementIcon, null}, childRecord);
						new DataRecord(new Object[]{xid + ".group()", xid + ".group()", elementIcon, null}, childRecord);
						new DataRecord(new Object[]{xid + ".grouph()", xid + ".grouph()", elementIcon, null}, childRecord);

						ReportDataSource rds = new ReportDataSource();
						if (component.indexOf("/data/bizData") != -1) {
							rds = ReportDataSourceHelper.analyseBIZData(ele, id);
						} else if (component.indexOf("/data/data") != -1) {
							rds = ReportDataSourceHelper.analyseCommonData(ele, id);
						} else if (component.indexOf("/reportData/reportData") != -1) {

							XuiElement source = ele.getChildByTagName("source");
							if (source != null) {
								XuiElement ksql = source.getChildByTagName("KSQL");
								XuiElement sql = source.getChildByTagName("SQL");
								XuiElement sourceAction = source.getChildByTagName("action");
								String statement = "";
								// Explicit columns give field names directly. A ksqlaction then
								// reads the ksql and dataModel parameters from the private,
								// protected, permission and public lists in that order, so a later
								// list overrides an earlier one.
								if (sourceAction != null) {
									Element origElement = sourceAction.getOriginElement();
									String action = origElement.getAttribute("name");
									String actionType = origElement.getAttribute("type");
									String columns = origElement.getAttribute("columns");
									//有定义columns
									if (columns != null && !"".equals(columns)) {
										List<ReportDataFeild> feilds = new ArrayList<ReportDataFeild>();
										String[] temp = columns.split(",");
										for (String item : temp) {
											ReportDataFeild rdf = new ReportDataFeild();
											rdf.setLabel(item);
											rdf.setName(item);
											feilds.add(rdf);
										}
										rds.setFeildList(feilds);
									}
									if (action != null && !"".equals(action) && "ksqlaction".equals(actionType)) {
										Model bizModel = ModelParser.parseModel(StudioConfig.getBIZPath(), model);
										Action act = bizModel.findAction(action);

										List<Private> privateList = act.getPrivateList();
										List<Protected> protectedList = act.getProtectedList();
										List<Permission> permissionList = act.getPermissionList();
										List<Public> publicList = act.getPublicList();
										String dataModel = "";
										for (Private ping : privateList) {
											String name = ping.getName();
											if ("ksql".equals(name)) {
												statement = ping.getValue();
											} else if ("dataModel".equals(name)) {
												dataModel = ping.getValue();
											}
										}

										for (Protected ping : protectedList) {
											String name = ping.getName();
											if ("ksql".equals(name)) {
												statement = ping.getValue();
											} else if ("dataModel".equals(name)) {
												dataModel = ping.getValue();
											}
										}

										for (Permission ping : permissionList) {
											String name = ping.getName();
											if ("ksql".equals(name)) {
												statement = ping.getValue();
											} else if ("dataModel".equals(name)) {
												dataModel = ping.getValue();
											}
										}

										for (Public ping : publicList) {
											String name = ping.getName();
											if ("ksql".equals(name)) {
												statement = ping.getValue();
											} else if ("dataModel".equals(name)) {
												dataModel = ping.getValue();
											}
										}
										if (dataModel == null || dataModel.equals("")) {
											dataModel = model;
										}
										// The business model is parsed again only when the action
										// names a different data model.
										if (!model.equals(dataModel)) {
											bizModel = ModelParser.parseModel(StudioConfig.getBIZPath(), dataModel);
										}
										if (statement != null && !statement.equals("")) {
											rds = ReportDataSourceHelper.analyseKSQL(statement, id, bizModel);
										}
									}
								}
								// KSQL and then SQL children are handled after the action, and
								// each replaces the data source built before it whenever it
								// produces one.
								if (ksql != null) {
									statement = W3cDocumentHelper.getText(ksql.getOriginElement());
									if (statement != null && !statement.equals("")) {
										String dataModel = ksql.getOriginElement().getAttribute("data-model");
										if (dataModel == null || dataModel.equals("")) {
											dataModel = model;
										}
										Model bizModel = ModelParser.parseModel(StudioConfig.getBIZPath(), dataModel);
										rds = ReportDataSourceHelper.analyseKSQL(statement, id, bizModel);
									}
								}
								if (sql != null) {
									String dataModel = sql.getOriginElement().getAttribute("data-model");
									if (dataModel == null || dataModel.equals("")) {
										dataModel = model;
									}
									Model bizModel = ModelParser.parseModel(StudioConfig.getBIZPath(), dataModel);
									DatasourceModel dsModel = new DatasourceModel();
									if (bizModel.getDataSource() != null) {
										String dataSrc = bizModel.getDataSource().getText();
										String dbName = dataSrc.substring(14, dataSrc.length());
										String dbType = dsModel.getDsTypeByDsName(dbName);
										if (dbType != null) {
											// The templateRef of the data source's template is the
											// type string passed to getDbSpecificSql.
											String templateRef = dsModel.getDatasourceTemplateByDsType(dbType).attributeValue("templateRef");
											String sqlStatement = getDbSpecificSql(ele, templateRef);
											if (!sqlStatement.equals("")) {
												// Wrapping the query this way gives its columns with
												// no rows. For example, "select id from t" becomes
												// "SELECT * FROM (select id from t) a WHERE 1=0 ".
												statement = "SELECT * FROM (" + sqlStatement + ") a WHERE 1=0 ";
												Connection conn;
												try {
													conn = ConnectionUtil.getConnectionByDsName(dbName);
													rds = ReportDataSourceHelper.analyseSQL(conn, statement, xid);
													conn.close();
												} catch (Exception e) {
													LogUtil.error("报表设计器：数据库连接出错。dataId：" + xid + " ,dsName：" + dbName + " ,sql：" + statement, e);
												}
											}
										} else {
											LogUtil.warn("数据源：" + dbName + "类型为空。");
										}
									}
								}
							}
						}
						// Each field becomes a palette item whose second value is "xid.field", and
						// its name is added to the list stored in fieldMap.
						List<ReportDataFeild> allFields = rds.getFeildList();
						for (ReportDataFeild field : allFields) {
							String name = field.getName();
							new DataRecord(new Object[]{name, id + "." + name, elementIcon, null}, childRecord);
							allfields.add(name);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception stops the remaining palette building, but the records already added
			// stay, and the data set is still stored below.
			LogUtil.error("报表设计器：初始化报表工具箱出错。", e);
		}
		this.dataSet = dataSet;
	}

	/**
	 * Starts from the DEFAULT child's text and replaces it with the ORACLE, MSSQL, DB2 or SYBASE
	 * child's text when dbType matches case-insensitively and that text is non-empty. Other types
	 * get DEFAULT or "". The source and SQL children must exist.
	 */
	private String getDbSpecificSql(XuiElement ele, String dbType) {
		String sql = "";
		XuiElement sqlElement = ele.getChildByTagName("source").getChildByTagName("SQL");
		XuiElement defaultEle = sqlElement.getChildByTagName("DEFAULT");
		if (defaultEle != null) {
			sql = W3cDocumentHelper.getText(defaultEle.getOriginElement());
		}
		if (dbType.equalsIgnoreCase("ORACLE")) {
			XuiElement oracleElement = sqlElement.getChildByTagName("ORACLE");
			if (oracleElement != null) {
				String statement = W3cDocumentHelper.getText(oracleElement.getOriginElement());
				if (statement != null && !statement.equals("")) {
					sql = statement;
				}
			}
		} else if (dbType.equalsIgnoreCase("MSSQL")) {
			XuiElement mssqlElement = sqlElement.getChildByTagName("MSSQL");
			if (mssqlElement != null) {
				String statement = W3cDocumentHelper.getText(mssqlElement.getOriginElement());
				if (statement != null && !statement.equals("")) {
					sql = statement;
				}
			}
		} else if (dbType.equalsIgnoreCase("DB2")) {
			XuiElement db2Element = sqlElement.getChildByTagName("DB2");
			if (db2Element != null) {
				String statement = W3cDocumentHelper.getText(db2Element.getOriginElement());
				if (statement != null && !statement.equals("")) {
					sql = statement;
				}
			}
		} else if (dbType.equalsIgnoreCase("SYBASE")) {
			XuiElement sybaseElement = sqlElement.getChildByTagName("SYBASE");
			if (sybaseElement != null) {
				String statement = W3cDocumentHelper.getText(sybaseElement.getOriginElement());
				if (statement != null && !statement.equals("")) {
					sql = statement;
				}
			}
		}
		return sql;
	}

	public List<XuiElement> getCurrentElements() {
		return currentElements;
	}

	/**
	 * Order matters: function checks come before the general dot check, and each test needs the
	 * match after position 0. So "orders.select(x)" is a select cell, "=a.b" is a field cell and
	 * "=sum(a1)" is an expression.
	 */
	public String getCellType(ExcelCell cell) {
		String type = cell.getValue().trim().toLowerCase();
		if (type.indexOf(".select(") > 0 || type.indexOf(".selectv(") > 0) {
			return "reportCellSelect";
		} else if (type.indexOf(".selecth(") > 0) {
			return "reportCellSelecth";
		} else if (type.indexOf(".group(") > 0 || type.indexOf(".groupv(") > 0) {
			return "reportCellGroup";
		} else if (type.indexOf(".grouph(") > 0) {
			return "reportCellGrouph";
		} else if (type.indexOf(".") > 0) {
			return "reportCellField";
		} else if (type.indexOf("=") == 0) {
			return "reportCellExp";
		} else if (type.equals("#image")) {
			return "reportCellImage";
		} else if (type.equals("#object")) {
			return "reportCellObject";
		} else {
			return "reportCellNormal";
		}
	}

	/**
	 * Sheet-level keys live in A1, row-level keys in column A of the active row, and h-visible in
	 * row 1 of the active column. For an active cell C7, v-visible maps to A7 and h-visible to C1.
	 * Row and column come from the activeCell field, not the parameter.
	 */
	public ExcelCell getCellByProperty(ExcelCell activeCell, String itemName) {
		if (itemName.matches("auto-width|auto-height|override-print")) {
			return excelSheet.getCellByIndex("A1");
		} else if (itemName.matches("v-visible|table-header|table-footer|page-break|keep-together")) {
			int index = this.activeCell.getRowIndex();
			return excelSheet.getCellByIndex("A" + index);
		} else if (itemName.matches("h-visible")) {
			String index = this.activeCell.getColumnIndexShow();
			return excelSheet.getCellByIndex(index + "1");
		} else {
			return activeCell;
		}
	}

	/**
	 * Resolves which cell holds the property first, so layout keys are read from their shared
	 * cells.
	 */
	public String getRealProperty(ExcelCell activeCell, String itemName) {
		ExcelCell cell = getCellByProperty(activeCell, itemName);
		return getProperty(cell, itemName);
	}

	/**
	 * Returns the value from the first line whose key matches exactly, case-sensitively, or "" if
	 * none does.
	 */
	public String getProperty(ExcelCell activeCell, String itemName) {
		String comment = activeCell.getComment();
		if (comment.length() > 1) {
			String comments[] = comment.split("\\n");
			for (String s : comments) {
				int p = s.indexOf(":");
				if (p > 0) {
					String prop = s.substring(0, p);
					if (prop.equals(itemName))
						return s.substring(p + 1, s.length());
				}
			}
		}
		return "";
	}

	public String getSrc() {
		return src;
	}
}
