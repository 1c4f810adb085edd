/*
 * Shows the item children of the element supplied by WidgetConfigComposite as rows of an editable
 * table, and keeps the table and the XML DOM in step. Each row is a DataRecord whose hidden
 * ownerElement column holds its item element. Toolbar buttons and a context menu add, remove and
 * reorder items by changing the DOM and the DataSet together and then refreshing the viewer. Plain
 * cell edits reach the DOM through a DataSetChangedListener, while the process, activity and more
 * columns open dialogs that write attributes directly. loadData fills the table, and updateButtons
 * recomputes which toolbar actions apply after selection or structural changes.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.Element;

import swing2swt.layout.BorderLayout;

public class WidgetDetailPanel extends Composite {
	private WidgetConfigComposite configComposite;
	private DataSetTableViewer dataSetViewer;
	private Table table;
	/**
	 * Created inside initColumns, so it is null until the constructor has called that method; the
	 * viewer shows this same instance.
	 */
	private DataSet dataSet;
	private ToolItem addItem;
	private ToolItem removeItem;
	private ToolItem moveUpItem;
	private ToolItem moveDownItem;

	private boolean menuEnabled;

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	/**
	 * Create the composite
	 */
	public WidgetDetailPanel(Composite parent, int style, WidgetConfigComposite configComposite) {
		super(parent, style);
		this.configComposite = configComposite;
		// One column holding a single group that fills the panel; a zero marginHeight removes the
		// top and bottom padding.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight=0;
		setLayout(gridLayout);
		Group group_1 = new Group(this, SWT.NONE);
		// The group uses the swing2swt BorderLayout, so its children take string layout data: the
		// toolbar goes to North and the table to Center.
		group_1.setLayout(new BorderLayout(0, 0));
		group_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group_1.setText("菜单列表");

		ToolBar toolBar = new ToolBar(group_1, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData("North");

		addItem = new ToolItem(toolBar, SWT.PUSH);
		addItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addItem();
			}
		});
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.setText("添加");

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelectedItem();
			}
		});
		removeItem.setText("删除");
		removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));

		moveUpItem = new ToolItem(toolBar, SWT.PUSH);
		moveUpItem.setText("上移");
		moveUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
		moveUpItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveSelectedItem(true);
			}
		});

		moveDownItem = new ToolItem(toolBar, SWT.PUSH);
		moveDownItem.setText("下移");
		moveDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
		moveDownItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveSelectedItem(false);
			}
		});

		dataSetViewer = new DataSetTableViewer(group_1, SWT.BORDER | SWT.FULL_SELECTION);
		dataSetViewer.getTable().setHeaderVisible(true);
		dataSetViewer.getTable().setLinesVisible(true);
		dataSetViewer.getTable().setLayoutData("Center");

		// initColumns creates the dataSet field, so it must run before setDataSet below, or the
		// viewer would receive null.
		initColumns();
		dataSetViewer.setDataSet(dataSet);
		table = dataSetViewer.getTable();
		
		// Each mouse press builds a fresh context menu from the row selected at that moment. With
		// no selection, record stays null and only the add entry is offered.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				DataRecord record = null;
				TableItem tableItem = null;
				TableItem[] selectionItems = table.getSelection();
				if (selectionItems != null && selectionItems.length > 0) {
					tableItem = selectionItems[0];
					record = (DataRecord) tableItem.getData();
				}
				Menu menu = createContextMenu(record, null, true, tableItem);
				if (menu != null) {
					table.setMenu(menu);
				}
			}
		});
		
		// Keeps the enabled state of remove, move up and move down in line with the current
		// selection.
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				updateButtons();
			}
		});
	}

		private void removeSelectedItem() {
		// Without a current element there is no parent to detach the item from, so nothing is
		// done.
		if (configComposite.getCurrentElement() == null) {
			return;
		}
		TableItem[] tables = table.getSelection();
		if (tables != null && tables.length > 0) {
			int selectedIndex;
			TableItem tableItem = tables[0];
			DataRecord record = (DataRecord) tableItem.getData();
			// The index is read before removal so the selection can stay at the same position
			// afterwards.
			selectedIndex = dataSet.indexOfRecord(record);
			// The record leaves the data set and its item element leaves the DOM; both steps are
			// needed to keep table rows and document children aligned.
			dataSet.remove(record);
			Element element = (Element) record.getValue("ownerElement");
			configComposite.getCurrentElement().removeChild(element);
			dataSetViewer.refresh();
			tables = table.getItems();
			if (tables.length > 0) {
				// Example: removing row 2 of 3 leaves 2 rows, so min(2, 1) selects the new last
				// row; removing row 0 selects the row that moved up into position 0.
				int i = Math.min(selectedIndex, tables.length - 1);
				table.setSelection(tables[i]);
			}
			updateButtons();
		}

	}

	private void addItem() {
		if (configComposite.getCurrentElement() == null) {
			return;
		}
		// The element is appended to the DOM before its record is built, so both the document and
		// the data set end with the new item and its position matches in each.
		Element element = configComposite.getDocument().createElement("item");
		element.setAttribute("id", "item_" + System.currentTimeMillis());
		configComposite.getCurrentElement().appendChild(element);
		dataSet.addRecord(this.createRecord(element));
		dataSetViewer.refresh();

		TableItem[] tableItems = table.getItems();
		// The new row is found by comparing ownerElement by reference. The viewer selection is
		// cleared first so that only the new row ends up selected.
		for (TableItem item : tableItems) {
			DataRecord record = (DataRecord) item.getData();
			Element tmpElement = (Element) record.getValue("ownerElement");
			if (tmpElement == element) {
				dataSetViewer.setSelection(null);
				table.setSelection(item);
			}
		}
		updateButtons();
	}

	private void initColumns() {

		// Columns must be added in the same order as the values in the array from createRecord,
		// because rows are built from that array: id, title, height, type, thumbnail, refresh,
		// url, process, activity, params, more and the hidden ownerElement, twelve in all.
		dataSet = new DataSet();

		// Field names double as XML attribute names, because the change listener at the end of
		// this method writes an edited value to the attribute named by its field.
		dataSet.addColumn("id", "编号", "string").setLength(80).setEditor("TextCellEditor").setVisible(false);
		dataSet.addColumn("title", "标题", "string").setLength(80).setEditor("TextCellEditor");
		dataSet.addColumn("height", "高度", "string").setLength(80).setEditor("TextCellEditor");

		IComboDialogCellEditor widgetTypeCellEditor;
		Map dsParams;
		// getItems supplies three code and label pairs as the choices for this column; openDialog
		// does nothing here.
		widgetTypeCellEditor = new IComboDialogCellEditor() {
			@Override
			public int getType(int rowIndex) {
				return 0;
			}

			@Override
			public void openDialog(int rowIndex) {

			}

			@Override
			public boolean isEditable(int rowIndex) {
				return false;
			}

			@Override
			public List<String[]> getItems(int rowIndex) {
				List<String[]> list = new ArrayList<String[]>();
				list.add(new String[] { "func", "功能" });
				list.add(new String[] { "link", "连接" });
				list.add(new String[] { "part", "代码段" });
				return list;
			}
		};
		dsParams = new HashMap();
		dsParams.put("editor", widgetTypeCellEditor);
		dataSet.addColumn("type", "类型", "string").setLength(50).setEditor("ComboDialogCellEditor").setDsParams(dsParams);

		dataSet.addColumn("thumbnail", "缩略图", "string").setLength(80).setEditor("TextCellEditor");

		// 刷新
		IComboDialogCellEditor refreshEditor = new IComboDialogCellEditor() {
			@Override
			public int getType(int rowIndex) {
				return 0;
			}

			@Override
			public void openDialog(int rowIndex) {

			}

			@Override
			public boolean isEditable(int rowIndex) {
				return false;
			}

			@Override
			public List<String[]> getItems(int rowIndex) {
				List<String[]> list = new ArrayList<String[]>();
				list.add(new String[] { "true", "是" });
				list.add(new String[] { "false", "否" });
				return list;
			}
		};

		HashMap refreshParams = new HashMap();
		refreshParams.put("editor", refreshEditor);
		dataSet.addColumn("refresh", "刷新", "string").setLength(50).setEditor("ComboDialogCellEditor").setDsParams(refreshParams);

		dataSet.addColumn("url", "内容路径", "string").setLength(200).setEditor("TextCellEditor");

		IComboDialogCellEditor processcellEditor = new IComboDialogCellEditor() {
			@Override
			public int getType(int rowIndex) {
				return 2;
			}

			@Override
			public void openDialog(int rowIndex) {
				// The row index goes straight into dataSet.getData(), so the table's row order
				// must match the data set's list order, which moveSelectedItem keeps.
				DataRecord record = (DataRecord) dataSet.getData().get(rowIndex);
				WidgetSelectProcessDialog dlg = new WidgetSelectProcessDialog(StudioPlugin2.getShell(), false, true, "编辑流程");

				// Appending an empty string turns the stored value into text before it is handed
				// to the dialog as the current choice.
				dlg.setResult(record.getValue("process") + "");
				dlg.setDataSet(ModelDataSourceManager.getProcessTreeDataSet());
				if (dlg.open() == IDialogConstants.OK_ID) {
					String result = dlg.getResult();
					// Only a changed result is written, to both the record and the ownerElement's
					// process attribute, then the viewer is refreshed to redraw the cell.
					if (!result.equals(record.getValue("process"))) {
						record.setValue("process", result);
						Element element = (Element) record.getValue("ownerElement");
						element.setAttribute("process", result);
						dataSetViewer.refresh();
					}
				}
			}

			@Override
			public boolean isEditable(int rowIndex) {
				return false;
			}

			@Override
			public List<String[]> getItems(int rowIndex) {
				return new ArrayList<String[]>();
			}
		};
		HashMap processParams = new HashMap();
		processParams.put("editor", processcellEditor);
		dataSet.addColumn("process", "流程", "string").setLength(200).setEditor("ComboDialogCellEditor").setDsParams(processParams);

		IComboDialogCellEditor activitycellEditor = new IComboDialogCellEditor() {
			public int getType(int rowIndex) {
				return 2;
			}

			public void openDialog(int rowIndex) {
				DataRecord record = (DataRecord) dataSet.getData().get(rowIndex);
				// The chosen process value is read as a path whose last segment names the process.
				// For example, sales/order gives the directory BIZPath plus sales and the name
				// order.
				String activityPath = record.getValue("process") + "";

				WidgetSelectProcessDialog dlg = new WidgetSelectProcessDialog(StudioPlugin2.getShell(), false, false, "编辑活动");
				dlg.setResult(record.getValue("activity") + "");

				// //////////////////////////获取所选流程中的所有活动

				DataSet activityDataSet = new DataSet();
				// This data set feeds the dialog with one row per activity: its searchable name
				// and its local label.
				activityDataSet.setDisplayStyle(1);
				activityDataSet.addColumn("name", "活动", "string").setLength(300).setSearchField(true);
				activityDataSet.addColumn("label", "名称", "string").setLength(100);

				// A value without a slash, or a directory that does not exist, adds no rows, so
				// the dialog opens with an empty list.
				if (activityPath.contains("/")) {

					final String basePath = StudioConfig.getBIZPath() + activityPath.substring(0, activityPath.lastIndexOf("/"));
					String name = activityPath.substring(activityPath.lastIndexOf("/") + 1, activityPath.length());

					File baseFile = new File(basePath);
					if (baseFile.exists()) {
						for (File file : baseFile.listFiles()) {
							// 寻找以 process.m 结尾的文件
							if (file.isFile() && file.getName().endsWith("process.m")) {
								Iterator iterator = ModelParser.parseFile(file.getAbsolutePath()).getProcessList().iterator();
								// only the first process of the first model that has one is examined
								if (iterator.hasNext()) {
									com.callavel.design.model.element.Process process = (com.callavel.design.model.element.Process) iterator.next();
									if (process.getName().equals(name)) {
										// Static activities are listed first, then business
										// activities. The double cast turns the raw lists into
										// typed ones.
										for (StaticActivity activity : (List<StaticActivity>) (List) process.getStaticActivityList()) {
											activityDataSet.addRecord(new Object[] { activity.getName(), activity.getLocalLabelText() });

										}
										for (BusinessActivity activity : (List<BusinessActivity>) (List) process.getBusinessActivityList()) {
											activityDataSet.addRecord(new Object[] { activity.getName(), activity.getLocalLabelText() });

										}
									}
									// The break ends the directory scan after the first model that
									// has a process, whether or not its name matched.
									break;
								}
							}
						}
					}
				}

				// //////////////////////////获取所选流程中的所有活动

				dlg.setDataSet(activityDataSet);
				if (dlg.open() == IDialogConstants.OK_ID) {
					String result = dlg.getResult();

					// As with the process column, only a changed result is copied into the record
					// and the activity attribute.
					if (!result.equals(record.getValue("activity"))) {
						record.setValue("activity", result);

						Element element = (Element) record.getValue("ownerElement");
						element.setAttribute("activity", result);

						dataSetViewer.refresh();
					}
				}
			}

			public boolean isEditable(int rowIndex) {
				return false;
			}

			public List<String[]> getItems(int rowIndex) {
				return new ArrayList<String[]>();
			}
		};
		HashMap activityParams = new HashMap();
		activityParams.put("editor", activitycellEditor);
		dataSet.addColumn("activity", "活动", "string").setLength(100).setEditor("ComboDialogCellEditor").setDsParams(activityParams);

		dataSet.addColumn("params", "参数", "string").setLength(80).setEditor("TextCellEditor");

		IComboDialogCellEditor moreCellEditor = new IComboDialogCellEditor() {
			@Override
			public int getType(int rowIndex) {
				return 2;
			}

			@Override
			public void openDialog(int rowIndex) {

				// The row's item element is the parent of the more element. Only its first more
				// child is edited if there are several.
				DataRecord dataRecord = dataSet.getDataRecord(rowIndex);
				Element parentElement = (Element) dataRecord.getValue("ownerElement");
				Element element = null;
				List<Element> listChild = W3cDocumentHelper.getChildXmlElementList(parentElement, "more");
				if (listChild != null && listChild.size() > 0) {
					element = listChild.get(0);
				}
				WidgetEditMoreElementDlg dlg = new WidgetEditMoreElementDlg(getShell(), element);
				int ret = dlg.open();
				// Cancel leaves both the DOM and the record untouched.
				if (ret == Dialog.CANCEL) {
					return;
				}
				Map map = dlg.getResMap();
				// A non-null map creates or updates the more child. A null map from an accepted
				// dialog removes any existing one and clears the cell's marker.
				if (map != null) {
					String title = (String) map.get("title");
					String url = (String) map.get("url");
					String process = (String) map.get("process");
					String activity = (String) map.get("activity");
					String params = (String) map.get("params");
					String refresh = (String) map.get("refresh");

					// A new element always gets title, url, process and activity, while params and
					// refresh are set only when not empty. The more cell then shows "..." as a
					// marker.
					if (element == null) {// 新建
						Element moreElement = configComposite.getDocument().createElement("more");
						parentElement.appendChild(moreElement);
						moreElement.setAttribute("title", title);
						moreElement.setAttribute("url", url);
						moreElement.setAttribute("process", process);
						moreElement.setAttribute("activity", activity);
						if (!params.equals("")) {
							moreElement.setAttribute("params", params);
						}
						if (!"".equals(refresh)) {
							moreElement.setAttribute("refresh", refresh);
						}
						dataRecord.setValue("more", "...");

					} else {
						// An existing element is updated attribute by attribute, and only values
						// that differ from the current ones are written.
						if (!title.equals(element.getAttribute("title"))) {
							element.setAttribute("title", title);
						}
						if (!url.equals(element.getAttribute("url"))) {
							element.setAttribute("url", url);
						}
						if (!process.equals(element.getAttribute("process"))) {
							element.setAttribute("process", process);
						}
						if (!activity.equals(element.getAttribute("activity"))) {
							element.setAttribute("activity", activity);
						}
						if (!params.equals(element.getAttribute("params"))) {
							element.setAttribute("params", params);
						}
						if (!refresh.equals(element.getAttribute("refresh"))) {
							element.setAttribute("refresh", refresh);
						}

					}
				} else {// map==null
					if (element != null) {
						parentElement.removeChild(element);
						dataRecord.setValue("more", "");

					}
				}
				dataSetViewer.refresh();
			}

			@Override
			public boolean isEditable(int rowIndex) {
				return false;
			}

			@Override
			public List<String[]> getItems(int rowIndex) {
				return new ArrayList<String[]>();
			}
		};

		HashMap moreParams = new HashMap();
		moreParams.put("editor", moreCellEditor);
		dataSet.addColumn("more", "更多", "string").setLength(50).setEditor("ComboDialogCellEditor").setDsParams(moreParams);

		// Holds the DOM element itself and stays hidden; each action on a row reaches its element
		// through this column.
		dataSet.addColumn("ownerElement").setVisible(false);
		dataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent event) {
				// Only events of type 2 are handled. The more field is skipped because its cell
				// holds the "..." marker rather than an attribute value.
				if (event.getEventType() == 2) {
					String fieldName = event.getFieldName();
					if (fieldName.equals("more")) {
						return;
					}
					Element element = (Element) event.getDatarecord().getValue("ownerElement");
					String value = (String) event.getNewValue();
					if (event.equals(element.getAttribute(fieldName))) {
						return;
					}
					// The value is written to the attribute named after the field, so renaming a
					// column changes which attribute it edits.
					element.setAttribute(fieldName, value);
				}
			}
		});
	}

	private Object[] createRecord(Element element) {
		String id = element.getAttribute("id");
		String title = element.getAttribute("title");
		String height = element.getAttribute("height");
		String type = element.getAttribute("type");
		String thumbnail = element.getAttribute("thumbnail");
		String refresh = element.getAttribute("refresh");
		String url = element.getAttribute("url");
		String process = element.getAttribute("process");
		String activity = element.getAttribute("activity");
		String params = element.getAttribute("params");

		// The more column holds "..." when the item has a more child and an empty string
		// otherwise, matching what the more editor writes.
		List<Element> listChild = W3cDocumentHelper.getChildXmlElementList(element, "more");
		String more = "";
		if (listChild != null && listChild.size() > 0) {
			more = "...";
		}

		// Null attributes become empty strings. The element itself goes last, into the hidden
		// ownerElement column.
		return new Object[] { id == null ? "" : id, title == null ? "" : title, height == null ? "" : height, type == null ? "" : type,
				thumbnail == null ? "" : thumbnail, refresh == null ? "" : refresh, url == null ? "" : url, process == null ? "" : process,
				activity == null ? "" : activity, params == null ? "" : params, more, element };

	}

	private void clearRecords() {
		dataSet.removeAll();
	}

	public void loadData() {
		// Every row is rebuilt from the item children of the current element; with no current
		// element the table is left empty.
		clearRecords();
		Element wizElement = configComposite.getCurrentElement();
		if (wizElement != null) {
			List<Element> listItem = W3cDocumentHelper.getChildXmlElementList(wizElement, "item");
			for (Element element : listItem) {
				dataSet.addRecord(this.createRecord(element));
			}
		}
		dataSetViewer.refresh();
		TableItem[] tables = table.getItems();
		// The first row is selected so the toolbar starts with the right buttons enabled for it.
		if (tables.length > 0) {
			table.setSelection(tables[0]);
		}
		updateButtons();
	}

	private Menu createContextMenu(Object context, Menu parentMenu, boolean supportCNS, TableItem item) {
		Menu menu;
		Object contextOfMenu = null;

		// With supportCNS the entries go into a new menu, either a pop-up on the table or one
		// attached to parentMenu; otherwise they are appended to parentMenu itself.
		if (supportCNS) {
			if (parentMenu == null)
				menu = new Menu(this.table);
			else
				menu = new Menu(parentMenu);
		} else
			menu = parentMenu;

		MenuItem menuItemAppend = new MenuItem(menu, SWT.NONE);
		menuItemAppend.setImage(ImageManager.getIconByFileName("add.gif"));
		menuItemAppend.setText("增加");
		menuItemAppend.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addItem();
			}
		});

		// Remove and go-to-source need a row, so they are added only when a context record is
		// given.
		if (context != null) {
			MenuItem menuItemRemove = new MenuItem(menu, SWT.NONE);
			menuItemRemove.setImage(ImageManager.getIconByFileName("remove.gif"));
			menuItemRemove.setText("删除");
			menuItemRemove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					removeSelectedItem();
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);

			MenuItem menuItemSource = new MenuItem(menu, SWT.NONE);
			menuItemSource.setImage(ImageManager.getIconByFileName("element.gif"));
			menuItemSource.setText("跳转源码");
			menuItemSource.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					gotoSource();
				}
			});
		}

		return menu;
	}

	private void gotoSource() {
		TableItem[] tables = table.getSelection();
		if (tables.length < 1) {
			return;
		}
		DataRecord record = (DataRecord) tables[0].getData();
		Element element = (Element) record.getValue("ownerElement");
		// The element is cast to IndexedRegion, the WST structured model interface, to get its
		// start offset in the source text, which the editor part then jumps to.
		final int firstChartOffset = ((IndexedRegion)element).getStartOffset();
		if (configComposite.editorPart != null) {
			configComposite.editorPart.gotoSource(firstChartOffset);
		}
	}

	private void moveSelectedItem(boolean isMoveUp) {
		TableItem[] selectItems = table.getSelection();
		if (selectItems == null || selectItems.length == 0) {
			return;
		}
		DataRecord record = (DataRecord) selectItems[0].getData();
		Element currentElment = (Element) record.getValue("ownerElement");
		// Position is taken among the item children of the element's parent. This matches the data
		// set order because loadData and addItem build rows in that same order.
		Element wizardElment = (Element) currentElment.getParentNode();
		List<Element> listChild = W3cDocumentHelper.getChildXmlElementList(wizardElment, "item");
		int index = listChild.indexOf(currentElment);
		Element exchangeElment;
		if (isMoveUp) {
			if (index > 0) {
				exchangeElment = listChild.get(index - 1);
				// Moving up detaches the current element and reinserts it before the previous
				// item, then moves the record from index to index - 1. Example: with A, B, C and B
				// selected, index 1 becomes 0, giving B, A, C.
				wizardElment.insertBefore(wizardElment.removeChild(currentElment), exchangeElment);
				List<DataRecord> allRecord = dataSet.getData();
				allRecord.remove(index);
				allRecord.add(index - 1, record);
				dataSetViewer.refresh();
			}
		} else {
			if (index < listChild.size() - 1) {
				exchangeElment = listChild.get(index + 1);
				// Moving down detaches the next item and reinserts it before the current one,
				// which has the same effect. With A, B, C and B selected, this gives A, C, B, and
				// the record moves to index 2.
				wizardElment.insertBefore(wizardElment.removeChild(exchangeElment), currentElment);
				List<DataRecord> allRecord = dataSet.getData();
				allRecord.remove(index);
				allRecord.add(index + 1, record);
				dataSetViewer.refresh();
			}
		}
		updateButtons();
	}

	private void updateButtons() {
		TableItem[] selectItems = table.getSelection();
		if (selectItems == null || selectItems.length == 0) {
			removeItem.setEnabled(false);
			moveUpItem.setEnabled(false);
			moveDownItem.setEnabled(false);
		} else {
			removeItem.setEnabled(true);
			DataRecord record = (DataRecord) selectItems[0].getData();
			Element currentElment = (Element) record.getValue("ownerElement");
			Element wizardElment = (Element) currentElment.getParentNode();
			List<Element> listChild = W3cDocumentHelper.getChildXmlElementList(wizardElment, "item");
			int index = listChild.indexOf(currentElment);
			// Example: with three items, index 0 disables move up, index 2 disables move down and
			// index 1 enables both; a single item disables both.
			if (index <= 0) {
				moveUpItem.setEnabled(false);
			} else {
				moveUpItem.setEnabled(true);
			}
			if (index >= listChild.size() - 1) {
				moveDownItem.setEnabled(false);
			} else {
				moveDownItem.setEnabled(true);
			}
		}
	}

}
