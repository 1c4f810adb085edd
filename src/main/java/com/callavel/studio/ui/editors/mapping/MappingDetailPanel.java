/*
 * Edits how one concept is mapped onto database tables. A vertical split holds the concept's
 * tables on top and, below, tabs for the current table's field mappings, primary-key fields and
 * indexes. Each grid is a DataSetTableViewer over its own DataSet. Toolbar buttons and context
 * menus call add, remove and move methods that change both that DataSet and the MappingDataModel.
 * DataSet change listeners push cell edits into the model after validation and roll the cell back
 * when it is rejected. setCurrentConcept must run first: it resolves the model, finds the
 * concept's Mapping or shows a placeholder owner row, and loadTables and showTable fill the lower
 * tabs; ensureMapping creates the Mapping on the first edit.
 */
package com.callavel.studio.ui.editors.mapping;

import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.Discriminator;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Index;
import com.callavel.design.model.element.Key;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Store;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.ontology.ModelValidateUtil;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;
import com.callavel.studio.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

import swing2swt.layout.BorderLayout;

/**
 * 表映射 Panel
 */
public class MappingDetailPanel extends Composite {
	// 表映射 Selector
	private DataSetTableViewer tableViewer;
	/**
	 * Widget of tableViewer; its selection index decides whether removeTableItem is enabled, and
	 * rows after the first are the only ones the remove button accepts.
	 */
	private Table tableTable;
	/**
	 * Records are built positionally as tableTypeDesc, tableType (hidden), tableName, discrField,
	 * discrValue, storeType, so addRecord calls here must keep that column order.
	 */
	private DataSet tableDataSet;
	private ToolItem addTableItem;
	private ToolItem removeTableItem;

	// 字段映射 Selector
	private DataSetTableViewer fieldViewer;
	private Table fieldTable;
	/**
	 * Records are built positionally as field, relation, type, mElement, where the hidden mElement
	 * holds the FieldMapping that the row edits.
	 */
	private DataSet fieldDataSet;
	private ToolItem addFieldItem;
	private ToolItem removeFieldItem;
	private ToolItem moveFieldUpItem;
	private ToolItem moveFieldDownItem;

	// 主键 Selector
	private DataSetTableViewer keyViewer;
	private Table keyTable;
	/**
	 * Records are field, type, mElement; mElement holds the table's Key for user-defined keys and
	 * null for rows derived from the concept's own keys.
	 */
	private DataSet keyDataSet;
	private ToolItem addKeyItem;
	private ToolItem removeKeyItem;
	private ToolItem moveKeyUpItem;
	private ToolItem moveKeyDownItem;

	// 索引 Selector
	private DataSetTableViewer indexViewer;
	private Table indexTable;
	/**
	 * Records are name, fields (comma-separated field names), type, mElement, where mElement holds
	 * the model Index that the row mirrors.
	 */
	private DataSet indexDataSet;
	private ToolItem addIndexItem;
	private ToolItem removeIndexItem;
	private ToolItem moveIndexUpItem;
	private ToolItem moveIndexDownItem;

	// 是否存储到数据库
	private Button storeCheckbox;

	// 当前的概念
	private Concept currentConcept;

	// 当前的概念映射
	private Mapping currentMapping;

	// 映射模型
	private MappingDataModel dataModel;

	// 是否是映射文件
	private boolean mappingFile = false;

	// 是否可以编辑
	private boolean editable = true;

	/**
	 * When true, the context menus add a jump-to-source item, and loadTables asks for confirmation
	 * before removing a table key that the concept's keys override.
	 */
	public boolean isMappingFile() {
		return mappingFile;
	}

	public void setMappingFile(boolean mappingFile) {
		this.mappingFile = mappingFile;
	}

	/**
	 * Optional owning panel; ensureMapping marks the concept as locally defined there and
	 * refreshes its table once the first Mapping is created.
	 */
	private MappingMainPanel mainPanel;

	// 主键由概念定义，不能在此编辑
	boolean keyLocked;

	/**
	 * Builds the widget tree first, then creates the DataSets, binds them to the viewers and
	 * attaches listeners; initDataSets must run before setDataSet and addListeners because both
	 * read the DataSet fields it assigns.
	 */
	public MappingDetailPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());

		SashForm sashForm = new SashForm(this, SWT.VERTICAL);

		Composite compositeLeft = new Composite(sashForm, SWT.NONE);
		GridLayout gl_compositeLeft = new GridLayout(1, false);
		gl_compositeLeft.marginHeight = 0;
		gl_compositeLeft.marginWidth = 0;
		compositeLeft.setLayout(gl_compositeLeft);

		// Ticking the box adds a Store entry keyed by the concept name; unticking deletes it, so
		// the box state mirrors dataModel.getStore(name) as set in setCurrentConcept.
		storeCheckbox = new Button(compositeLeft, SWT.CHECK);
		storeCheckbox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean sel = storeCheckbox.getSelection();
				// Before any concept is shown the click changes nothing in the model; once a
				// concept is set, dataModel is already assigned through initDataModel or
				// setDataModel.
				if (currentConcept != null) {
					if (sel)
						dataModel.addStore(currentConcept.getName());
					else
						dataModel.deleteStore(currentConcept.getName());
				}
			}
		});
		storeCheckbox.setText("是否存到数据库");

		// Upper pane: the concept's tables with a toolbar for adding relation tables and removing
		// the selected table.
		Group tableGrp = new Group(compositeLeft, SWT.NONE);
		tableGrp.setLayout(new GridLayout(1, false));
		tableGrp.setText("表映射");
		tableGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tableGrp.setLayout(new BorderLayout(0, 0));

		ToolBar toolBar = new ToolBar(tableGrp, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(BorderLayout.NORTH);

		addTableItem = new ToolItem(toolBar, SWT.PUSH);
		addTableItem.setText("添加关系表");
		addTableItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addTableItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The toolbar adds only relation tables; passing a null name makes addTable
				// generate one from the concept name plus a counter.
				addTable("relation-table", null);
			}
		});

		removeTableItem = new ToolItem(toolBar, SWT.PUSH);
		removeTableItem.setText("删除表");
		removeTableItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeTableItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeTable();
			}
		});

		tableViewer = new DataSetTableViewer(tableGrp, SWT.BORDER | SWT.FULL_SELECTION);

		tableTable = tableViewer.getTable();
		tableTable.setLinesVisible(true);
		tableTable.setHeaderVisible(true);
		tableTable.setLayoutData(BorderLayout.CENTER);

		// The context menu is rebuilt on each mouse down from the current selection, so the remove
		// and jump items appear only when a row is selected; the new menu replaces the old one.
		tableTable.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				TableItem[] items = tableTable.getSelection();
				TableItem ti = null;
				Object data = null;
				if (items != null && items.length > 0) {
					ti = items[0];
					data = ti.getData();
				}
				// Passing create true with a null parent makes the menu method build a fresh Menu
				// instead of appending to an existing one.
				Menu menu = createTableMenu(data, null, true, ti);
				if (menu != null)
					tableTable.setMenu(menu);
			}
		});

		// 对右边面板
		Composite compositeRight = new Composite(sashForm, SWT.NONE);
		// Lower pane: a tab folder with the field, key and index grids of whichever table is
		// current in the data model.
		GridLayout gl_compositeRight = new GridLayout(1, false);
		gl_compositeRight.marginHeight = 0;
		compositeRight.setLayout(gl_compositeRight);

		Group DBGrp = new Group(compositeRight, SWT.NONE);
		DBGrp.setLayout(new BorderLayout(0, 0));
		DBGrp.setText("字段映射");
		DBGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// All three tabs show data for the same current table, reloaded together by showTable.
		TabFolder tabFolder = new TabFolder(DBGrp, SWT.TOP);
		tabFolder.setLayoutData(BorderLayout.CENTER);

		Composite fieldComposite = new Composite(tabFolder, SWT.NONE);
		fieldComposite.setLayout(new BorderLayout(0, 0));
		TabItem ti0 = new TabItem(tabFolder, SWT.NONE);
		ti0.setText("字段");
		ti0.setControl(fieldComposite);

		ToolBar fieldToolBar = new ToolBar(fieldComposite, SWT.FLAT | SWT.RIGHT);
		fieldToolBar.setLayoutData(BorderLayout.NORTH);

		addFieldItem = new ToolItem(fieldToolBar, SWT.PUSH);
		addFieldItem.setText("添加字段映射");
		addFieldItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addFieldItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addFieldMapping();
			}
		});

		removeFieldItem = new ToolItem(fieldToolBar, SWT.PUSH);
		removeFieldItem.setText("删除字段映射");
		removeFieldItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeFieldItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeFieldMapping();
			}
		});

		moveFieldUpItem = new ToolItem(fieldToolBar, SWT.PUSH);
		moveFieldUpItem.setText("上移");
		moveFieldUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
		moveFieldUpItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveFieldMapping(true);
			}
		});

		moveFieldDownItem = new ToolItem(fieldToolBar, SWT.PUSH);
		moveFieldDownItem.setText("下移");
		moveFieldDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
		moveFieldDownItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveFieldMapping(false);
			}
		});

		// Only the field grid allows multi-selection, which is why removeFieldMapping and
		// moveFieldMapping loop over every selected record while the key and index handlers use
		// just the first.
		fieldViewer = new DataSetTableViewer(fieldComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		fieldTable = fieldViewer.getTable();
		fieldTable.setLinesVisible(true);
		fieldTable.setHeaderVisible(true);
		fieldTable.setLayoutData(BorderLayout.CENTER);

		fieldTable.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				TableItem[] items = fieldTable.getSelection();
				TableItem ti = null;
				Object data = null;
				if (items != null && items.length > 0) {
					ti = items[0];
					data = ti.getData();
				}
				Menu menu = createFieldMenu(data, null, true, ti);
				if (menu != null)
					fieldTable.setMenu(menu);
			}
		});

		Composite keyComposite = new Composite(tabFolder, SWT.NONE);
		keyComposite.setLayout(new BorderLayout(0, 0));
		TabItem ti1 = new TabItem(tabFolder, SWT.NONE);

		ti1.setText("主键");
		ti1.setControl(keyComposite);

		ToolBar keyToolBar = new ToolBar(keyComposite, SWT.FLAT | SWT.RIGHT);
		keyToolBar.setLayoutData(BorderLayout.NORTH);

		addKeyItem = new ToolItem(keyToolBar, SWT.PUSH);
		addKeyItem.setText("添加主键");
		addKeyItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addKeyItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addKeyField();
			}
		});

		removeKeyItem = new ToolItem(keyToolBar, SWT.PUSH);
		removeKeyItem.setText("删除主键");
		removeKeyItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeKeyItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeKeyField();
			}
		});

		moveKeyUpItem = new ToolItem(keyToolBar, SWT.PUSH);
		moveKeyUpItem.setText("上移");
		moveKeyUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
		moveKeyUpItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveKeyField(true);
			}
		});

		moveKeyDownItem = new ToolItem(keyToolBar, SWT.PUSH);
		moveKeyDownItem.setText("下移");
		moveKeyDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
		moveKeyDownItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveKeyField(false);
			}
		});

		// Single-selection grid; removeKeyField, moveKeyField and the key move buttons work on one
		// selected row.
		keyViewer = new DataSetTableViewer(keyComposite, SWT.BORDER | SWT.FULL_SELECTION);

		keyTable = keyViewer.getTable();
		keyTable.setLinesVisible(true);
		keyTable.setHeaderVisible(true);
		keyTable.setLayoutData(BorderLayout.CENTER);

		keyTable.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				TableItem[] items = keyTable.getSelection();
				TableItem ti = null;
				Object data = null;
				if (items != null && items.length > 0) {
					ti = items[0];
					data = ti.getData();
				}
				Menu menu = createKeyMenu(data, null, true, ti);
				if (menu != null)
					keyTable.setMenu(menu);
			}
		});

		Composite compIndex = new Composite(tabFolder, SWT.NONE);
		compIndex.setLayout(new BorderLayout(0, 0));
		TabItem ti2 = new TabItem(tabFolder, SWT.NONE);
		ti2.setText("索引");
		ti2.setControl(compIndex);

		ToolBar indexToolBar = new ToolBar(compIndex, SWT.FLAT | SWT.RIGHT);
		indexToolBar.setLayoutData(BorderLayout.NORTH);

		addIndexItem = new ToolItem(indexToolBar, SWT.PUSH);
		addIndexItem.setText("添加索引");
		addIndexItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addIndexItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addIndex();
			}
		});

		removeIndexItem = new ToolItem(indexToolBar, SWT.PUSH);
		removeIndexItem.setText("删除索引");
		removeIndexItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeIndexItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeIndex();
			}
		});

		moveIndexUpItem = new ToolItem(indexToolBar, SWT.PUSH);
		moveIndexUpItem.setText("上移");
		moveIndexUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
		moveIndexUpItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveIndex(true);
			}
		});

		moveIndexDownItem = new ToolItem(indexToolBar, SWT.PUSH);
		moveIndexDownItem.setText("下移");
		moveIndexDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
		moveIndexDownItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveIndex(false);
			}
		});

		indexViewer = new DataSetTableViewer(compIndex, SWT.BORDER | SWT.FULL_SELECTION);

		indexTable = indexViewer.getTable();
		indexTable.setLinesVisible(true);
		indexTable.setHeaderVisible(true);
		indexTable.setLayoutData(BorderLayout.CENTER);

		indexTable.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				TableItem[] items = indexTable.getSelection();
				TableItem ti = null;
				Object data = null;
				if (items != null && items.length > 0) {
					ti = items[0];
					data = ti.getData();
				}
				Menu menu = createIndexMenu(data, null, true, ti);
				if (menu != null)
					indexTable.setMenu(menu);
			}
		});

		// DataSets must exist before the viewers are bound and before addListeners reaches the
		// Table widgets' selection.
		initDataSets();
		tableViewer.setDataSet(tableDataSet);
		fieldViewer.setDataSet(fieldDataSet);
		keyViewer.setDataSet(keyDataSet);
		indexViewer.setDataSet(indexDataSet);

		addListeners();
		// Gives the upper pane two fifths and the lower pane three fifths of the height.
		sashForm.setWeights(new int[] { 2, 3 });
	}

	/**
	 * Selecting a table row reloads the lower tabs for that table; selecting in each lower grid
	 * updates that grid's remove and move buttons.
	 */
	private void addListeners() {
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection iss = (StructuredSelection) event.getSelection();
				DataRecord selTable = (DataRecord) iss.getFirstElement();
				if (selTable == null)
					return;
				// Rows are matched to model tables by name, so the tableName cell must equal the
				// model table's name for the lower tabs to show it.
				selectTable(selTable.getString("tableName"));
			}
		});

		tableTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Removal is enabled only when the selected row is past the first one; index 0 or
				// no selection (-1) disables it.
				if (tableTable.getSelection().length >= 0 && tableTable.getSelectionIndex() > 0) {
					removeTableItem.setEnabled(true);
				} else {
					removeTableItem.setEnabled(false);
				}
			}
		});

		fieldTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// This handler only enables removal; it is disabled again by updateFieldButtons or
				// after removeFieldMapping empties the grid.
				if (fieldTable.getSelection().length != 0)
					removeFieldItem.setEnabled(true);
				updateFieldMoveButtons();
			}
		});

		keyTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int count = keyTable.getItemCount();
				// Removal needs at least two key rows, so this button cannot leave the key empty;
				// removeKeyField repeats the same check.
				if (keyTable.getSelection().length != 0 && count > 1)
					removeKeyItem.setEnabled(true);
				updateKeyMoveButtons();

			}
		});

		indexTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (indexTable.getSelection().length != 0)
					removeIndexItem.setEnabled(true);
				updateIndexMoveButtons();
			}
		});
	}

	/**
	 * A model set here is kept, because initDataModel builds one only when dataModel is still
	 * null.
	 */
	public void setDataModel(MappingDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * With create false the items are appended to the given parent menu instead of a new one; when
	 * editable is false no items are added and an empty menu is returned.
	 */
	private Menu createTableMenu(Object data, Menu parent, boolean create, Item item) {
		Menu menu = null;
		MenuItem mi = null;
		if (create) {
			if (parent == null)
				menu = new Menu(fieldTable);
			else
				menu = new Menu(parent);
		} else {
			menu = parent;
		}
		// The editable flag is set by enabledButton, so read-only mode leaves the menu empty.
		if (editable) {
			mi = new MenuItem(menu, SWT.NONE);
			mi.setImage(ImageManager.getIconByFileName("add.gif"));
			mi.setText("添加关系表");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					addTable("relation-table", null);
				}
			});
			// Remove and jump items need a selected row; without one only the add item is offered.
			if (data != null) {
				mi = new MenuItem(menu, SWT.NONE);
				mi.setImage(ImageManager.getIconByFileName("remove.gif"));
				mi.setText("删除表");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						removeTable();
					}
				});
				// Jump-to-source is offered only for mapping files, since gotoSource reads source
				// regions stored on the model elements.
				if (isMappingFile()) {
					new MenuItem(menu, SWT.SEPARATOR);
					mi = new MenuItem(menu, SWT.NONE);
					mi.setImage(ImageManager.getIconByFileName("element.gif"));
					mi.setText("跳转到源码");
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							gotoSource("table");
						}
					});
				}
			}
		}
		return menu;
	}

	/**
	 * Same build-or-append pattern as createTableMenu, here for the field grid; the jump item
	 * passes "field" so gotoSource looks up the selected field mapping.
	 */
	private Menu createFieldMenu(Object data, Menu parent, boolean create, Item item) {
		Menu menu = null;
		MenuItem mi = null;
		if (create) {
			if (parent == null)
				menu = new Menu(fieldTable);
			else
				menu = new Menu(parent);
		} else {
			menu = parent;
		}
		if (editable) {
			mi = new MenuItem(menu, SWT.NONE);
			mi.setImage(ImageManager.getIconByFileName("add.gif"));
			mi.setText("添加关系映射");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					addFieldMapping();
				}
			});
			if (data != null) {
				mi = new MenuItem(menu, SWT.NONE);
				mi.setImage(ImageManager.getIconByFileName("remove.gif"));
				mi.setText("删除关系映射");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						removeFieldMapping();
					}
				});
			}
			// The jump item is added only when a row is selected and the panel shows a mapping
			// file.
			if (data != null && isMappingFile()) {
				new MenuItem(menu, SWT.SEPARATOR);
				mi = new MenuItem(menu, SWT.NONE);
				mi.setImage(ImageManager.getIconByFileName("element.gif"));
				mi.setText("跳转到源码");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						gotoSource("field");
					}
				});
			}
		}
		return menu;
	}

	/**
	 * Same pattern for the index grid; gotoSource("index") resolves the selected index by its
	 * name.
	 */
	private Menu createIndexMenu(Object data, Menu parent, boolean create, Item item) {
		Menu menu = null;
		MenuItem mi = null;
		if (create) {
			if (parent == null)
				menu = new Menu(indexTable);
			else
				menu = new Menu(parent);
		} else {
			menu = parent;
		}
		if (editable) {
			mi = new MenuItem(menu, SWT.NONE);
			mi.setImage(ImageManager.getIconByFileName("add.gif"));
			mi.setText("添加索引");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					addIndex();
				}
			});
			if (data != null) {
				mi = new MenuItem(menu, SWT.NONE);
				mi.setImage(ImageManager.getIconByFileName("remove.gif"));
				mi.setText("删除索引");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						removeIndex();
					}
				});
			}
			if (data != null && isMappingFile()) {
				new MenuItem(menu, SWT.SEPARATOR);
				mi = new MenuItem(menu, SWT.NONE);
				mi.setImage(ImageManager.getIconByFileName("element.gif"));
				mi.setText("跳转到源码");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						gotoSource("index");
					}
				});
			}
		}
		return menu;
	}

	/**
	 * Same pattern for the key grid; gotoSource("key") jumps to the table's Key element rather
	 * than to a single field.
	 */
	private Menu createKeyMenu(Object data, Menu parent, boolean create, Item item) {
		Menu menu = null;
		MenuItem mi = null;
		if (create) {
			if (parent == null)
				menu = new Menu(keyTable);
			else
				menu = new Menu(parent);
		} else {
			menu = parent;
		}
		if (editable) {
			mi = new MenuItem(menu, SWT.NONE);
			mi.setImage(ImageManager.getIconByFileName("add.gif"));
			mi.setText("添加主键");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					addKeyField();
				}
			});
			if (data != null) {
				mi = new MenuItem(menu, SWT.NONE);
				mi.setImage(ImageManager.getIconByFileName("remove.gif"));
				mi.setText("删除主键");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						removeKeyField();
					}
				});
			}
			if (data != null && isMappingFile()) {
				new MenuItem(menu, SWT.SEPARATOR);
				mi = new MenuItem(menu, SWT.NONE);
				mi.setImage(ImageManager.getIconByFileName("element.gif"));
				mi.setText("跳转到源码");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						gotoSource("key");
					}
				});
			}
		}
		return menu;
	}

	/**
	 * Finds the mapping of the given concept and removes the Key of its first owner table that has
	 * one, then reloads the key tab if a concept is shown; it returns quietly when no model is
	 * set.
	 */
	public void removeTableKeyByConcept(String concept) {
		// 根据概念得到对应的表也删除主键
		if (getDataModel() == null)
			return;
		// Scans every mapping because mappings are matched by concept name, not looked up
		// directly.
		List<Mapping> mappingList = getDataModel().getMappingList();
		for (Mapping mapping : mappingList) {
			if (mapping.getConcept().equals(concept)) {
				List<com.callavel.design.model.element.Table> tableList = mapping.getTableList();
				for (com.callavel.design.model.element.Table table : tableList) {
					if (!"owner-table".equals(table.getType()))
						continue;
					// 删除数据表主键
					if (table.getKey() != null) {
						table.removeChild(table.getKey());
						if (getCurrentConcept() != null)
							loadKeyFields();
						// Stops after the first owner table whose key was removed.
						return;
					}
				}
			}
		}
	}

	/**
	 * Each entry is {concept, oldRelation, newRelation}; every field mapping in every table of
	 * that concept's mapping whose relation equals oldRelation is switched to newRelation.
	 */
	public void updateMappingFieldsRelation(List<String[]> relationChangedList) {
		if (getDataModel() == null)
			return;
		List<Mapping> mappingList = getDataModel().getMappingList();
		boolean updated = false;
		for (Mapping mapping : mappingList) {
			for (String[] args : relationChangedList) {
				// The break after a match means each mapping applies at most one entry from the
				// list per call.
				if (args[0].equals(mapping.getConcept())) {
					List<com.callavel.design.model.element.Table> tableList = mapping.getTableList();
					for (com.callavel.design.model.element.Table table : tableList) {
						List<FieldMapping> fieldList = table.getFieldMappingList();
						for (FieldMapping fm : fieldList) {
							if (fm.getRelation().equals(args[1])) {
								fm.setRelation(args[2]);
							}
						}
					}
					break;
				}
			}
		}
		if (updated)
			loadKeyFields();
	}

	/**
	 * Gives the first owner table of the named concept's mapping a default key of field fID and
	 * type String, if it has no key, then reloads the key tab when a concept is shown.
	 */
	public void addTableKeyByConcept(String concept) {
		// 根据概念得到对应的表也添加主键
		List<Mapping> mappingList = getDataModel().getMappingList();
		for (Mapping mapping : mappingList) {
			if (mapping.getConcept().equals(concept)) {
				List<com.callavel.design.model.element.Table> tableList = mapping.getTableList();
				for (com.callavel.design.model.element.Table table : tableList) {
					if (!"owner-table".equals(table.getType()))
						continue;
					// 添加数据表主键
					if (table.getKey() == null) {
						dataModel.addKey(table, "fID", "String");
						if (getCurrentConcept() != null)
							loadKeyFields();
						return;
					}
				}
			}
		}
	}

	/**
	 * Renames the concept reference on the first mapping that uses the old name and renames its
	 * Store entry, so the mapping and the store checkbox keep following the concept.
	 */
	public void updateConceptName(String oldName, String newName) {
		List<Mapping> mappingList = dataModel.getMappingList();
		for (Mapping mapping : mappingList) {
			if (oldName.equals(mapping.getConcept())) {
				mapping.setConcept(newName);
				break;
			}
		}
		// Stores are keyed by concept name, so without this rename the checkbox would read as
		// unticked for the renamed concept.
		Store s = dataModel.getStore(oldName);
		if (s != null)
			s.setName(newName);
	}

	/**
	 * Builds the data set for CommonSelectorDialog: a selection column followed by name and type,
	 * so records are added as {selected, name, type}.
	 */
	private DataSet createSelectorDataSet() {
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		DSUtil.createColumn(ds, "name", "字段", "string", true, true, 150);
		DSUtil.createColumn(ds, "type", "数据类型", "string", true, true, 150);
		return ds;
	}

	/**
	 * Returns the current table's field names plus the concept's relations that no field mapping
	 * uses yet; for fields [a (relation x)] and relations x, y the result is [a, y].
	 */
	private List<String> getFieldNames() {
		List<String> result = new ArrayList<String>();
		Set<String> exist = new HashSet<String>();
		List<FieldMapping> fieldMappingList = dataModel.getCurrentTable().getFieldMappingList();
		for (FieldMapping fm : fieldMappingList) {
			result.add(fm.getField());
			// Relations already mapped are remembered so they are not listed a second time under
			// their relation name.
			exist.add(fm.getRelation());
		}

		if (currentConcept != null) {
			List<HasRelation> hasRelationList = currentConcept.getHasRelationList();
			for (HasRelation r : hasRelationList) {
				if (!exist.contains(r.getRelation()))
					result.add(r.getRelation());
			}
		}
		return result;
	}

	/**
	 * Builds fresh FieldMapping objects listing every field the current table has or could have,
	 * for the index field dialogs; the table's own list is only read.
	 */
	private List<FieldMapping> buildFieldMappings() {
		List<FieldMapping> result = new ArrayList<FieldMapping>();
		Mapping mapping = dataModel.getCurrentMapping();
		FieldMapping fm = null;
		Set<String> exist = new HashSet<String>();
		List<FieldMapping> fieldMappingList = dataModel.getCurrentTable().getFieldMappingList();
		for (FieldMapping f : fieldMappingList) {
			fm = new FieldMapping();
			fm.setField(f.getField());
			fm.setRelation(f.getRelation());
			String dataType = f.getType();
			// A missing stored type falls back to the data type of the concept relation with the
			// same name.
			if (dataType == null || dataType.trim().equals("")) {
				HasRelation hr = currentConcept.getHasRelation(f.getRelation());
				if (hr != null)
					dataType = hr.getRelationAdapter().getDataType();
			}
			// Only base types are kept; a relation whose type is not a base type is listed as
			// String.
			if (ModelUtil.isBaseType(dataType)) {
				fm.setType(dataType);
			} else {
				fm.setType("String");
			}
			fm.setOwnerMDocument(f.getOwnerMDocument());
			fm.setParentMElement(dataModel.getCurrentTable());
			result.add(fm);
			exist.add(f.getRelation());
		}

		// Relations with no field mapping yet are offered under a field name equal to the relation
		// name, so they can be chosen for an index before they are mapped.
		if (currentConcept != null) {
			List<HasRelation> hasRelationList = currentConcept.getHasRelationList();
			for (HasRelation r : hasRelationList) {
				if (!exist.contains(r.getRelation())) {
					fm = new FieldMapping();
					fm.setField(r.getRelation());
					fm.setRelation(r.getRelation());
					fm.setParentMElement(dataModel.getCurrentTable());
					String dataType = r.getRelationAdapter().getDataType();
					if (ModelUtil.isBaseType(dataType)) {
						fm.setType(dataType);
					} else {
						fm.setType("String");
					}
					fm.setOwnerMDocument(mapping.getOwnerMDocument());
					result.add(fm);
				}
			}
		}

		return result;
	}

	/**
	 * Defines the columns of all four DataSets and attaches the change listeners that turn grid
	 * edits into model updates.
	 */
	private void initDataSets() {
		tableDataSet = new DataSet(true);
		tableDataSet.addColumn("tableTypeDesc", "表类型(*)", "string");
		tableDataSet.addColumn("tableType", "tableType", "string").setVisible(false);

		// The table name is edited in place with a text editor; applyTableChange validates the new
		// name and renames the model table.
		tableDataSet.addColumn("tableName", "表名(*)", "string").setLength(100).setEditor("TextCellEditor");

		IComboDialogCellEditor editor = new IComboDialogCellEditor() {
			public List<String[]> getItems(int row) {
				List<String[]> items = new ArrayList<String[]>();
				return items;
			}

			public int getType(int row) {
				return 3;
			}

			public void openDialog(int row) {

			}

			public boolean isEditable(int row) {
				// 主表概念中有主键则其它表的表名不能编辑（不能改为主表）
				boolean editable = CommonUtil.isEmpty(currentConcept.getKeys());
				return editable;
			}
		};
		@SuppressWarnings("rawtypes")
		Map editorParams = new HashMap();
		editorParams.put("editor", editor);
		tableDataSet.addColumn("discrField", "鉴别列", "string").setLength(100).setEditor("TextCellEditor");
		tableDataSet.addColumn("discrValue", "鉴别值", "string").setLength(100).setEditor("TextCellEditor");
		tableDataSet.addColumn("storeType", "存储类型(*)", "string").setLength(100).setDataSource("storeType").setEditor("ComboboxEditor");

		fieldDataSet = new DataSet(true);
		fieldDataSet.addColumn("field", "字段名(*)", "string").setLength(150).setEditor("TextCellEditor");
		fieldDataSet.addColumn("relation", "关系标识(*)", "string");
		fieldDataSet.addColumn("type", "数据类型(*)", "string").setDataSource("dbDataType").setEditor("ComboboxEditor");
		fieldDataSet.addColumn("mElement", "mElement").setVisible(false);

		keyDataSet = new DataSet(true);
		keyDataSet.addColumn("field", "字段名(*)", "string").setLength(150).setEditor("TextCellEditor");
		keyDataSet.addColumn("type", "数据类型(*)", "string").setDataSource("dbDataType").setEditor("ComboboxEditor");
		keyDataSet.addColumn("mElement", "mElement").setVisible(false);

		indexDataSet = new DataSet(true);
		indexDataSet.addColumn("name", "名称(*)", "string").setLength(150).setEditor("TextCellEditor");
		// Picks the fields of an index through a checkbox dialog instead of free text.
		IComboDialogCellEditor indexFieldsEditor = new IComboDialogCellEditor() {

			@Override
			public List<String[]> getItems(int row) {
				return new ArrayList<String[]>();
			}

			@Override
			public int getType(int row) {
				return 2;
			}

			@Override
			public void openDialog(int row) {
				// A row of -1 means no row is selected, so there is nothing to edit.
				if (row == -1)
					return;
				DataRecord r = indexDataSet.getData().get(row);
				IMElement element = (IMElement) r.getValue("mElement");
				String _fields = (String) element.getProperty("fields");
				_fields = _fields == null ? "" : _fields;
				// The stored comma list is split so that matching fields start ticked in the
				// dialog; a null list becomes an empty string first.
				String[] selected = _fields.split(",");
				List<String> contains = new ArrayList<String>();
				for (int i = 0; i < selected.length; i++) {
					contains.add(selected[i]);
				}
				// The dialog lists buildFieldMappings, so both mapped fields and still unmapped
				// relations can be chosen.
				CommonSelectorDialog d = new CommonSelectorDialog(getShell(), true, false, "添加表字段");
				DataSet ds = createSelectorDataSet();
				List<FieldMapping> fList = buildFieldMappings();
				for (int i = 0; i < fList.size(); i++) {
					FieldMapping f = fList.get(i);
					boolean sel = contains.contains(f.getField());
					ds.addRecord(new Object[] { sel, f.getField(), f.getType() });
				}
				d.setDataSet(ds);
				if (d.open() == Window.OK) {
					List<DataRecord> records = d.getSelections();
					// Ticked names are joined with commas; ticking a and b gives "a,b", written to
					// both the Index element and the grid row.
					StringBuffer _buff = new StringBuffer();
					for (int i = 0; i < records.size(); i++) {
						_buff.append(records.get(i).getString("name"));
						if (i < records.size() - 1)
							_buff.append(",");
					}
					String name = _buff.toString();
					element.setProperty("fields", name);
					r.setValue("fields", name);
					indexViewer.refresh();
				}
			}

			@Override
			public boolean isEditable(int row) {
				return false;
			}
		};
		@SuppressWarnings("rawtypes")
		Map indexFieldsEditorParams = new HashMap();
		indexFieldsEditorParams.put("editor", indexFieldsEditor);
		indexDataSet.addColumn("fields", "字段名(*)", "string").setLength(150);

		// Offers NORMAL and UNIQUE as value and label pairs for the index type cell; it is
		// attached to the type column through the params map below.
		IComboDialogCellEditor indexTypeEditor = new IComboDialogCellEditor() {

			@Override
			public List<String[]> getItems(int row) {
				List<String[]> items = new ArrayList<String[]>();
				items.add(new String[] { "NORMAL", "NORMAL" });
				items.add(new String[] { "UNIQUE", "UNIQUE" });
				return items;
			}

			@Override
			public int getType(int row) {
				return 0;
			}

			@Override
			public void openDialog(int row) {

			}

			@Override
			public boolean isEditable(int row) {
				return false;
			}
		};
		@SuppressWarnings("rawtypes")
		Map indexTypeEditorParams = new HashMap();
		indexTypeEditorParams.put("editor", indexTypeEditor);
		// The editor object reaches the column through the "editor" key of this params map.
		indexDataSet.addColumn("type", "类型(*)", "string").setEditor("ComboDialogCellEditor").setDsParams(indexTypeEditorParams);
		indexDataSet.addColumn("mElement", "mElement").setVisible(false);

		// Only cell edits are forwarded; applyTableChange receives the column name and the new and
		// old values as strings.
		tableDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent evt) {
				// 2: 单元格被编辑
				if (evt.getEventType() == 2) {
					String fieldName = evt.getFieldName();
					// Null values become empty strings, so clearing a cell reaches
					// applyTableChange as "".
					String newValue = evt.getNewValue() == null ? "" : evt.getNewValue() + "";
					String oldValue = evt.getOldValue() == null ? "" : evt.getOldValue() + "";
					applyTableChange(fieldName, newValue, oldValue);
				}
			}
		});

		// Applies edits of the field grid to the current table; an edit the model rejects is
		// written back to the cell with its old value.
		fieldDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent evt) {
				if (evt.getEventType() == 2) {
					DataRecord r = evt.getDatarecord();
					final String fieldName = evt.getFieldName() == null ? "" : evt.getFieldName();
					final String newValue = evt.getNewValue() == null ? "" : evt.getNewValue() + "";
					// The edited row's model element is found by its relation, which is the link
					// between a grid row and its FieldMapping.
					final FieldMapping lastF = dataModel.getCurrentTable().getFieldMappingByRelation(r.getString("relation"));
					// In an owner table that has a discriminator, a field may not take the
					// discriminator column's name; the cell reverts to its old value.
					if (fieldName.equals("field") && dataModel.getCurrentTable().getType().equals("owner-table")
							&& dataModel.getCurrentTable().getDiscriminator() != null && newValue.equals(dataModel.getCurrentTable().getDiscriminator().getField())) {
						MessageDialog.openError(getShell(), "提示", "存在鉴别列 [" + newValue + "]，不能设置为字段名！");
						r.setValue(fieldName, evt.getOldValue(), false);
						return;
					}

					// A field rename is applied only if validation passes and no other field
					// mapping has the new name; otherwise the cell reverts.
					if (fieldName.equals("field") && ModelValidateUtil.validateElementAttribute(dataModel, lastF, fieldName, newValue, getShell())) {
						// Duplicate field names are refused so that getFieldMappingByField and
						// index field lists stay unambiguous.
						if (dataModel.getCurrentTable().getFieldMappingByField(newValue) != null) {
							MessageDialog.openInformation(getShell(), "提示", "field 重复。");
							r.setValue(fieldName, evt.getOldValue(), false);
						} else {
							// The model update is keyed by the old field name, since the row
							// already shows the new one.
							final String $oldValue = evt.getOldValue() + "";
							dataModel.updateFieldMappingProperty($oldValue, fieldName, newValue);
							List<Index> indexList = dataModel.getCurrentTable().getIndexList();
							boolean indexChanged = false;
							for (Index index : indexList) {
								String indexFields = index.getFields();
								if (CommonUtil.isEmpty(indexFields))
									continue;
								// Each index listing the renamed field is rewritten; an index on
								// "a,b" with a renamed to c becomes "c,b".
								String[] fieldIndexs = indexFields.split(",");
								StringBuffer fiBuff = new StringBuffer();
								boolean find = false;
								for (String fi : fieldIndexs) {
									if ($oldValue.equals(fi)) {
										find = true;
										fiBuff.append(newValue).append(",");
									} else {
										fiBuff.append(fi).append(",");
									}
								}
								if (find) {
									indexChanged = true;
									String indexFieldString = fiBuff.toString();
									// Drops the trailing comma the loop added after the last name.
									index.setFields(indexFieldString.substring(0, indexFieldString.length() - 1));
								}
							}
							if (indexChanged)
								loadIndexes();
							// Key rows can show field names of mapped key relations, so the key
							// tab is reloaded after a rename.
							loadKeyFields();
						}
					} else if (fieldName.equals("type")) {
						// A type change is keyed by the row's current field name and may alter key
						// types shown in the key tab, hence the reload.
						dataModel.updateFieldMappingProperty(r.getString("field"), fieldName, newValue);
						loadKeyFields();
					} else {
						// A failed field validation and an edit of any other column, such as
						// relation, both put the old value back.
						r.setValue(fieldName, evt.getOldValue(), false);
					}
				} else if (evt.getEventType() == 3) {
					loadKeyFields();// 当删除 field 后重新加载
				}
			}
		});

		// Applies edits of the key grid to the Key of the current table, which stores names and
		// types as parallel comma-separated strings.
		keyDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent evt) {
				if (evt.getEventType() == 2) {
					DataRecord r = evt.getDatarecord();
					final String fieldName = evt.getFieldName() == null ? "" : evt.getFieldName();
					// 只能编辑用户定义的主键
					if (isKeyLocked()) {
						// Keys defined by the concept are read-only here; isKeyLocked already
						// showed the message.
						r.setValue(fieldName, evt.getOldValue(), false);
						return;
					}
					final String newValue = evt.getNewValue() == null ? "" : evt.getNewValue() + "";
					// Editing before any Mapping exists creates it from the selected table row
					// first.
					if (currentMapping == null) {
						DataRecord tr = tableDataSet.getSelectedRecord().get(0);
						ensureMapping(tr);
					}

					// Validation runs against the table's Key element and the edited attribute
					// name.
					if (!ModelValidateUtil.validateElementAttribute(dataModel, dataModel.getCurrentTable().getKey(), fieldName, newValue, getShell())) {
						r.setValue(fieldName, evt.getOldValue(), false);
						return;
					}

					String oldField = null;
					// A new field name may not equal any name in the list from
					// buildNewFieldMappings(true) of the current table.
					if ("field".equals(fieldName)) {
						List<FieldMapping> fmlist = dataModel.getCurrentTable().buildNewFieldMappings(true);
						for (FieldMapping f : fmlist) {
							if (f.getField().equals(newValue)) {
								MessageDialog.openInformation(getShell(), "提示", "存在字段名！");
								r.setValue(fieldName, evt.getOldValue(), false);
								return;
							}
						}
						// For a rename the entry to change is found by the old cell value; for a
						// type edit, by the row's field name.
						oldField = evt.getOldValue().toString();
					} else {
						oldField = r.getString("field");
					}

					// A null element means the row was not built from a Key, and the else branch
					// below writes the table's key directly.
					Key key = (Key) r.getValue("mElement");
					if (key != null) {
						List<String[]> fields = parseKeyFields(key);
						StringBuffer fieldsBuff = new StringBuffer();
						StringBuffer typesBuff = new StringBuffer();
						int count = 0;
						// Rebuilds both strings entry by entry; any entry whose name already
						// equals the new value ends the edit with a message and a rollback.
						for (int i = 0, len = fields.size(); i < len; i++) {
							if (newValue.equals(fields.get(i)[0])) {
								count++;
								if (count > 0) {
									MessageDialog.openInformation(getShell(), "提示", "key 重复。");
									r.setValue(fieldName, evt.getOldValue(), false);
									return;
								}
							}

							// The matching entry takes the new name and keeps its type for a
							// rename, or keeps its name and takes the new type for a type edit;
							// fields "a,b" with types "String,Integer" and b renamed to c give
							// "a,c" and "String,Integer".
							if (oldField.equals(fields.get(i)[0]) && "field".equals(fieldName)) {
								fieldsBuff.append(newValue).append(",");
								typesBuff.append(((String[]) fields.get(i))[1]).append(",");
							}
							else if (oldField.equals(fields.get(i)[0]) && "type".equals(fieldName)) {
								fieldsBuff.append(((String[]) fields.get(i))[0]).append(",");
								typesBuff.append(newValue).append(",");
							}
							else {
								fieldsBuff.append(fields.get(i)[0]).append(",");
								typesBuff.append(fields.get(i)[1]).append(",");
							}

						}
						String fieldsString = fieldsBuff.toString(), typeString = typesBuff.toString();
						// Strips the trailing comma; an empty buffer stays empty.
						key.setField(fieldsString.substring(0, fieldsString.length() == 0 ? 0 : fieldsString.length() - 1));
						key.setType(typeString.substring(0, typeString.length() == 0 ? 0 : typeString.length() - 1));
					} else {
						key = dataModel.getCurrentTable().getKey();
						if ("type".equals(fieldName)) {
							key.setField("fID");
							key.setType(evt.getNewValue().toString());
						} else if ("field".equals(fieldName)) {
							key.setField(evt.getNewValue().toString());
							key.setType("String");
						}
					}

					// Reloading rebuilds the rows from the updated Key so the grid and the model
					// agree.
					loadKeyFields();
				}
			}
		});

		// Applies index grid edits to the matching Index element or puts the old value back when
		// validation fails.
		indexDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent evt) {
				if (evt.getEventType() == 2) {
					DataRecord r = evt.getDatarecord();
					final String fieldName = evt.getFieldName() == null ? "" : evt.getFieldName();
					final String newValue = evt.getNewValue() == null ? "" : evt.getNewValue() + "";
					Index indexMapping = null;
					// Indexes are found by name; for a name edit the old name is used, because the
					// row already holds the new one.
					if (!"name".equals(fieldName)) {
						indexMapping = dataModel.getCurrentTable().getIndexMappingByName(r.getString("name"));
					} else {
						String oldName = evt.getOldValue().toString();
						indexMapping = dataModel.getCurrentTable().getIndexMappingByName(oldName);
					}
					// setProperty takes the grid column name as the model attribute name, so the
					// column names must match the Index attributes.
					if (ModelValidateUtil.validateElementAttribute(dataModel, indexMapping, fieldName, newValue, getShell()))
						indexMapping.setProperty(fieldName, newValue);
					else
						r.setValue(fieldName, evt.getOldValue(), false);
				}
			}
		});
	}

	/**
	 * Selecting a row before any Mapping exists yields a null table, and showTable then shows the
	 * concept's default key.
	 */
	private void selectTable(String tableName) {
		com.callavel.design.model.element.Table table = null;
		if (currentMapping != null) {
			table = currentMapping.getTableByTable(tableName);
		}
		dataModel.setCurrentTable(table);
		showTable(table);
	}

	/**
	 * Adds a table row and a model table of the given type; a null name is generated from the
	 * concept name, e.g. with Order1 taken the new name is Order2.
	 */
	private void addTable(String type, String name) {
		int idx = 1;
		// The generated name is checked against the mapping's children only when a Mapping exists,
		// since otherwise there is nothing to clash with.
		if (name == null) {
			name = currentConcept.getName() + (idx++);
			while (currentMapping != null && currentMapping.findChildByProperty("name", name) != null) {
				name = currentConcept.getName() + (idx++);
			}
		}
		// The row gets only type description, type and name; the discriminator and store columns
		// start empty.
		DataRecord tr = tableDataSet.addRecord(new Object[] { getTableTypeDesc(type), type, name });
		if (currentMapping == null) {
			// The first row is the owner row, so a new Mapping is built from it rather than from
			// the table being added.
			ensureMapping(tableDataSet.getDataRecord(0));
		}

		addTableFromRecord(tr);
		tableViewer.refresh();
	}

	/**
	 * Maps a table type to its display label; any type other than owner-table or relation-table
	 * gets the extension-table label.
	 */
	private String getTableTypeDesc(String type) {
		String desc = "";
		if (type.equals("owner-table")) {
			desc = "主表";
		} else if (type.equals("relation-table")) {
			desc = "关系表";
		} else
			desc = "扩展表";
		return desc;
	}

	/**
	 * Asks for fields, then adds an index named after the table and fields with type NORMAL; a
	 * Mapping is created first if there is none.
	 */
	private void addIndex() {
		if (currentMapping == null) {
			ensureMapping(tableDataSet.getSelectedRecord().get(0));
		}
		CommonSelectorDialog d = new CommonSelectorDialog(getShell(), true, false, "添加表字段");
		DataSet ds = createSelectorDataSet();
		List<FieldMapping> fList = buildFieldMappings();
		for (int i = 0; i < fList.size(); i++) {
			FieldMapping f = fList.get(i);
			ds.addRecord(new Object[] { false, f.getField(), f.getType() });
		}
		d.setDataSet(ds);
		if (d.open() == Window.OK) {
			List<DataRecord> records = d.getSelections();
			if (records.size() == 0)
				return;

			// Table T with fields a and b gives the name IDX_T_a_b and the field list "a,b".
			String name = "IDX_" + dataModel.getCurrentTable().getName();
			String uniqueString = "NORMAL";
			StringBuffer _buff = new StringBuffer();
			for (int i = 0, len = records.size(); i < len; i++) {
				DataRecord r = records.get(i);
				_buff.append(r.getString("name"));
				name += "_" + r.getString("name");
				if (i < len - 1)
					_buff.append(",");
			}
			String _indexs = _buff.toString();
			// An index with exactly the same field string is not added again; order matters, so
			// "a,b" and "b,a" are different indexes.
			for (DataRecord r : indexDataSet.getData()) {
				if (r.getString("fields").equals(_indexs))
					return;
			}
			// Names over 30 characters are replaced with IDX_ plus the name's hash, with a minus
			// sign turned into an underscore, e.g. a hash of -42 gives IDX__42.
			if (name.length() > 30)
				name = "IDX_" + ("" + name.hashCode()).replace("-", "_");

			// The new model Index is stored in the hidden column so later edits and moves can
			// reach it.
			DataRecord r = indexDataSet.addRecord(new Object[] { name, _indexs, uniqueString });
			IMElement element = dataModel.addIndexMapping(name, _indexs, uniqueString);
			r.setValue("mElement", element, false);
			indexViewer.refresh();
			updateIndexButtons();

		}
	}

	/**
	 * Lets the user pick concept relations and adds a field mapping for each to the current table,
	 * creating the Mapping first if needed.
	 */
	private void addFieldMapping() {
		if (currentMapping == null) {
			ensureMapping(tableDataSet.getSelectedRecord().get(0));
		}

		// The dialog lists the concept's relations; each selection supplies alias and data-type.
		CommonSelectorDialog d = new CommonSelectorDialog(getShell(), true, false, "选择关系");
		ModelDataSourceManager.getHasRelationDataSet(currentConcept);
		d.setDataSet(ModelDataSourceManager.getHasRelationDataSet(currentConcept));
		if (d.open() == Window.OK) {
			com.callavel.design.model.element.Table table = dataModel.getCurrentTable();

			// Has no effect once currentMapping is set.
			ensureMapping(tableDataSet.getDataRecord(0));
			List<DataRecord> records = d.getSelections();
			for (DataRecord r : records) {
				String relation = r.getString("alias");
				String field = r.getString("alias");
				int idx = 1;
				String orignName = field;
				// A taken field name gets a numeric suffix: with name already used, the new field
				// is name_1, then name_2.
				while (table.findChildByProperty("field", field) != null) {
					field = orignName + "_" + (idx++);
				}
				String type = r.getString("data-type");
				FieldMapping fm = null;

				// Base-type fields are stored with an empty type, so their type is later read from
				// the relation; the grid row still shows the dialog's type.
				if (ModelUtil.isBaseType(type))
					fm = dataModel.addFieldMapping(relation, field, "");
				else {
					// A relation pointing to another concept takes the key type of that concept's
					// owner table, or String when no such key type is set.
					Mapping rm = dataModel.getOwnerModel().findMapping(type);
					if (rm != null && rm.getOwnerTable() != null && rm.getOwnerTable().getKey() != null && rm.getOwnerTable().getKey().getType() != null
							&& !rm.getOwnerTable().getKey().getType().equals(""))
						type = rm.getOwnerTable().getKey().getType();
					else
						type = "String";
					fm = dataModel.addFieldMapping(relation, field, type);

				}

				// The new FieldMapping goes into the hidden column so removal and moves can reach
				// it.
				fieldDataSet.addRecord(new Object[] { field, relation, type, fm });

			}
		}
		fieldViewer.refresh();
		updateFieldMoveButtons();
	}

	/**
	 * Splits a Key into {field, type} pairs; fields "a,b" with types "Integer" give [a, Integer]
	 * and [b, String], since missing types default to String.
	 */
	private List<String[]> parseKeyFields(Key key) {
		List<String[]> fields = new ArrayList<String[]>();
		String _fields = key.getField();
		_fields = _fields == null ? "" : _fields;
		String[] fieldArrays = _fields.split(",");
		String _types = key.getType();
		_types = _types == null ? "" : _types;
		String[] typeArrays = _types.split(",");
		// The field list sets the count, so extra types beyond the last field are ignored.
		for (int i = 0, len = fieldArrays.length; i < len; i++) {
			String type = "String";
			if (typeArrays.length - 1 >= i)
				type = typeArrays[i];
			fields.add(new String[] { fieldArrays[i], type });
		}
		return fields;
	}

	/**
	 * Shows the read-only message as a side effect, so each caller that gets true has already
	 * informed the user.
	 */
	private boolean isKeyLocked() {
		if (keyLocked) {
			MessageDialog.openInformation(getShell(), "提示", "概念[" + currentConcept.getName() + "]已设置主键关系,不能编辑主键！");
			return true;
		}
		return false;
	}

	/**
	 * Appends a new key column keyFieldN of type String, using the first N from 1 not taken, then
	 * selects the new last row.
	 */
	private void addKeyField() {
		// 只能编辑用户定义的主键
		if (isKeyLocked()) {
			return;
		}

		if (currentMapping == null) {
			ensureMapping(tableDataSet.getSelectedRecord().get(0));
		}

		Key key = dataModel.getCurrentTable().getKey();
		String field = "keyField";
		int idx = 1;
		String newName = field + (idx);
		final String defaultType = "String";

		// The names already in the key decide N: with keyField1 present the new name is keyField2.
		List<String[]> fields = parseKeyFields(key);
		boolean sameField = true;
		// Each clash bumps N and restarts the scan from the first entry, so the final name matches
		// no entry.
		STOP: while (sameField) {
			for (String[] _field : fields) {
				if (((String) _field[0]).equals(newName)) {
					newName = field + (++idx);
					continue STOP;
				} else
					continue;
			}
			sameField = false;
		}

		// Appends with a comma unless the string is empty; fields "fID" become "fID,keyField1" and
		// types "String" become "String,String".
		key.setField((CommonUtil.isEmpty(key.getField()) ? "" : key.getField() + ",") + newName);
		key.setType((CommonUtil.isEmpty(key.getType()) ? "" : key.getType() + ",") + defaultType);
		loadKeyFields();
		int count = keyDataSet.getData().size();
		keyTable.select(count - 1);
		List<DataRecord> sel = new ArrayList<DataRecord>();
		sel.add(keyDataSet.getData().get(count - 1));
		keyDataSet.setSelectedRecord(sel);
		updateKeyButtons();
		updateKeyMoveButtons();
	}

	/**
	 * Removes the selected key column from both comma strings, keeping at least one column, and
	 * reselects the same position or the new last row.
	 */
	private void removeKeyField() {
		if (isKeyLocked()) {
			return;
		}
		List<DataRecord> records = keyDataSet.getSelectedRecord();
		if (records.size() == 0)
			return;

		// 用户定义的主键最少要保留一个
		if (keyDataSet.getData().size() <= 1)
			return;

		DataRecord tr = records.get(0);
		// The position is taken before reloading so the selection can stay in place afterwards.
		int idx = keyDataSet.indexOfRecord(tr);
		String fieldName = tr.getString("field");

		Key key = dataModel.getCurrentTable().getKey();
		List<String[]> fields = parseKeyFields(key);
		StringBuffer fieldsBuff = new StringBuffer();
		StringBuffer typesBuff = new StringBuffer();
		// Every entry with the removed name is dropped, and its type goes with it.
		for (int i = 0, len = fields.size(); i < len; i++) {
			if (!fieldName.equals(fields.get(i)[0])) {
				fieldsBuff.append(fields.get(i)[0]).append(",");
				typesBuff.append(fields.get(i)[1]).append(",");
			}
		}

		String fieldsString = fieldsBuff.toString(), typeString = typesBuff.toString();
		key.setField(fieldsString.substring(0, fieldsString.length() == 0 ? 0 : fieldsString.length() - 1));
		key.setType(typeString.substring(0, typeString.length() == 0 ? 0 : typeString.length() - 1));
		loadKeyFields();
		int count = keyDataSet.getData().size();
		// Removing row 2 of 3 leaves 2 rows, so the selection moves to row 1.
		idx = idx > count - 1 ? count - 1 : idx;
		keyTable.select(idx);
		List<DataRecord> sel = new ArrayList<DataRecord>();
		sel.add(keyDataSet.getData().get(idx));
		keyDataSet.setSelectedRecord(sel);
		updateKeyButtons();
		updateKeyMoveButtons();
	}

	/**
	 * Deletes each selected field mapping from the model and the grid, reselects near the first
	 * removed position, then removes deleted field names from the table's indexes.
	 */
	private void removeFieldMapping() {
		List<DataRecord> records = fieldDataSet.getSelectedRecord();
		if (records.size() == 0)
			return;

		int delStartIdx = -1;

		List<String> delFields = new ArrayList<String>();
		// Each selected record is located by identity in the grid, and the model FieldMapping is
		// found by its field name.
		for (DataRecord tr : records) {
			String fieldName = tr.getString("field");
			int idx = -1;
			for (int i = 0; i < fieldDataSet.getData().size(); i++) {
				DataRecord r = (DataRecord) fieldDataSet.getData().get(i);
				if (tr == r) {
					com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
					if (table != null) {
						FieldMapping fm = (FieldMapping) table.findChildByProperty("field", fieldName);
						if (fm == null)
							return;
						dataModel.deleteFieldMapping(fm);
						fieldDataSet.deleteRecord(tr);
					}
					// Only the first removed position is remembered; it becomes the new selection,
					// clamped to the last remaining row.
					if (delStartIdx == -1)
						delStartIdx = i;
					delFields.add(fieldName);
					idx = i;
					break;
				}
			}
		}

		fieldViewer.refresh();
		// The remove button stays enabled while rows remain and is disabled when the grid is
		// empty.
		if (fieldDataSet.getData().size() > 0) {
			if (delStartIdx != -1) {
				if (delStartIdx > fieldDataSet.getData().size() - 1)
					delStartIdx = fieldDataSet.getData().size() - 1;
				List<DataRecord> sel = new ArrayList<DataRecord>();
				sel.add(fieldDataSet.getData().get(delStartIdx));
				fieldDataSet.setSelectedRecord(sel);
				fieldTable.select(delStartIdx);
			}
			removeFieldItem.setEnabled(true);
		} else {
			removeFieldItem.setEnabled(false);
		}
		updateFieldMoveButtons();

		// Index cleanup runs after the deletions, so getFieldNames reflects only the fields and
		// relations that remain.
		List<Index> indexList = dataModel.getCurrentTable().getIndexList();

		List<String> existFields = getFieldNames();
		boolean indexChanged = false;
		for (int i = 0; i < indexList.size(); i++) {
			Index index = indexList.get(i);
			String indexFields = index.getFields();
			if (CommonUtil.isEmpty(indexFields))
				continue;
			String[] fieldIndexs = indexFields.split(",");
			StringBuffer fiBuff = new StringBuffer();
			boolean find = false;
			// The deleted names are filtered out of the index's list; find records whether the
			// index used any of them.
			for (String fi : fieldIndexs) {
				if (!delFields.contains(fi))
					fiBuff.append(fi).append(",");
				else
					find = true;
			}
			// A name is dropped from the index only when it no longer exists as a field or
			// unmapped relation; index "a,b" with a deleted becomes "b".
			if (find) {
				for (int j = 0; j < delFields.size(); j++) {
					if (!existFields.contains(delFields.get(j))) {
						indexChanged = true;
						String indexFieldString = fiBuff.toString();
						if (indexFieldString.endsWith(","))
							indexFieldString = indexFieldString.substring(0, indexFieldString.length() - 1);
						// An index left with no fields is removed from its parent instead of
						// keeping an empty list.
						if (indexFieldString.length() == 0)
							index.getParentMElement().removeChild(index);
						else
							index.setFields(indexFieldString);
					}
				}
			}
		}
		if (indexChanged)
			loadIndexes();
	}

	/**
	 * Deletes the first selected index from the model and the grid, then reselects the same
	 * position clamped to the last row.
	 */
	private void removeIndex() {
		List<DataRecord> records = indexDataSet.getSelectedRecord();
		if (records.size() == 0)
			return;

		int delStartIdx = -1;
		DataRecord tr = records.get(0);
		// The record is located by identity to learn its position for reselection.
		for (int i = 0; i < indexDataSet.getData().size(); i++) {
			DataRecord r = (DataRecord) indexDataSet.getData().get(i);
			if (tr == r) {
				com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
				if (table != null) {
					Index index = table.getIndexMappingByName(tr.getString("name"));
					if (index == null)
						return;
					dataModel.deleteIndexMapping(index);
					indexDataSet.remove(tr);
				}
				delStartIdx = i;
				break;
			}
		}
		indexViewer.refresh();
		// After removal the remove button follows whether any rows remain.
		if (indexDataSet.getData().size() > 0) {
			if (delStartIdx != -1) {
				if (delStartIdx > indexDataSet.getData().size() - 1)
					delStartIdx = indexDataSet.getData().size() - 1;
				List<DataRecord> sel = new ArrayList<DataRecord>();
				sel.add(indexDataSet.getData().get(delStartIdx));
				indexDataSet.setSelectedRecord(sel);
				indexTable.select(delStartIdx);
			}
			removeIndexItem.setEnabled(true);
		} else {
			removeIndexItem.setEnabled(false);
		}
		updateIndexMoveButtons();

	}

	/**
	 * Removes the selected tables except the owner table, clears the field grid, then selects the
	 * first row and shows its table.
	 */
	private void removeTable() {
		if (currentMapping == null)
			return;
		List<DataRecord> records = tableDataSet.getSelectedRecord();
		for (DataRecord tr : records) {
			// Owner-table rows are skipped, so the owner table can only go away with its mapping.
			if (!"owner-table".equals(tr.getValue("tableType"))) {
				com.callavel.design.model.element.Table table = currentMapping.getTableByTable(tr.getString("tableName"));
				if (table != null)
					dataModel.deleteTable(table);
				tableDataSet.remove(tr);
				fieldDataSet.removeAll();
			}
		}
		tableViewer.refresh();
		fieldViewer.refresh();
		// Reselecting the first row and showing its table keeps the lower tabs consistent with the
		// table list.
		tableTable.select(0);
		String firstName = tableDataSet.getString(0, "tableName");
		com.callavel.design.model.element.Table table = currentMapping.getTableByTable(firstName);
		showTable(table);
	}

	/**
	 * Creates the concept's Mapping from the given row's type and name with the default key fID of
	 * type String, and makes it and its owner table current; later calls do nothing.
	 */
	private void ensureMapping(DataRecord tr) {
		if (currentMapping == null) {
			// The Mapping is stored in the model at once, so the concept becomes mapped from its
			// first edit on.
			currentMapping = dataModel.addMapping(currentConcept.getName(), tr.getString("tableType"), tr.getString("tableName"), "fID", "String");
			dataModel.setCurrentMapping(currentMapping);
			dataModel.setCurrentTable(currentMapping.getOwnerTable());
			if (mainPanel != null) {
				mainPanel.setConceptLocalDefined(currentConcept, true);
				mainPanel.getTableViewer().refresh();
			}
		}
	}

	/**
	 * Adds a model table of the row's type and name with the key fID of type String; a
	 * discriminator is added only when both discriminator cells are filled.
	 */
	private com.callavel.design.model.element.Table addTableFromRecord(DataRecord tr) {
		com.callavel.design.model.element.Table table = dataModel.addTable(tr.getString("tableType"));
		table.setName(tr.getString("tableName"));
		table.getKey().setField("fID");
		table.getKey().setType("String");

		// Rows made by addTable have empty discriminator cells, so these are set later through
		// applyTableChange.
		String discrField = tr.getString("discrField");
		String discrValue = tr.getString("discrValue");
		if (!CommonUtil.isEmpty(discrField) && !CommonUtil.isEmpty(discrValue)) {
			dataModel.addDiscriminator(table, discrField, discrValue);
		}
		return table;
	}

	/**
	 * Routes a table-row cell edit to the model by column name; failed validations write the old
	 * value back to the cell.
	 */
	private void applyTableChange(String fieldName, String newValue, String oldValue) {
		// An edit that leaves the value unchanged is ignored.
		if (newValue.equals(oldValue))
			return;
		// The edited row is taken as the first selected table row, so edits assume that row is
		// still selected.
		DataRecord tr = tableDataSet.getSelectedRecord().get(0);
		String oldTableName = tr.getString("tableName");
		if (currentMapping == null) {
			ensureMapping(tr);
		}
		// For a rename, the model table is found by the old name, which the row no longer holds.
		if (fieldName.equals("tableName")) {
			String tableType = tr.getString("tableType");
			if ("owner-table".equals(tableType)) {
				currentMapping.getTableByTable(oldValue);
			}

			// The new name must pass validation before updateTableName is called.
			com.callavel.design.model.element.Table table = currentMapping.getTableByTable(oldValue);
			if (table != null) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, table, "name", newValue, getShell()))
					dataModel.updateTableName(table, newValue);
				else
					tr.setValue("tableName", oldValue, false);
			}
		} else if (fieldName.equals("storeType")) {
			// The other columns find the model table through the row's current tableName, which a
			// store-type edit does not change.
			com.callavel.design.model.element.Table table = currentMapping.getTableByTable(oldTableName);
			if (table != null) {
				dataModel.updateStoreType(table, newValue);
			}
		} else if (fieldName.equals("key")) {
			com.callavel.design.model.element.Table table = currentMapping.getTableByTable(oldTableName);
			if (table != null) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, table.getKey(), "field", newValue, getShell()))
					dataModel.updateKey(table, "field", newValue);
				else
					tr.setValue("key", oldValue, false);

			}
		} else if (fieldName.equals("dataType")) {
			com.callavel.design.model.element.Table table = currentMapping.getTableByTable(oldTableName);
			if (table != null) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, table.getKey(), "type", newValue, getShell()))
					dataModel.updateKey(table, "type", newValue);
				else
					tr.setValue("dataType", oldValue, false);
			}
		} else if (fieldName.equals("discrField")) {
			// A discriminator column is allowed only on the owner table; for other tables the cell
			// is cleared and a message shown.
			com.callavel.design.model.element.Table table = currentMapping.getTableByTable(oldTableName);
			if (!table.getType().equals("owner-table")) {
				tr.setValue("discrField", "", false);
				MessageDialog.openInformation(getShell(), "提示", "[扩展表] 和 [关系表] 不可以设置 [鉴别列] ！");
				return;
			}
			if (table != null) {
				Discriminator discriminator = table.getDiscriminator();
				// Clearing the column removes the discriminator and its value cell.
				if (newValue == null || newValue.equals("")) {
					if (discriminator != null) {
						table.removeChild(discriminator);
						tr.setValue("discrValue", "", false);
					}
				} else {
					// A new discriminator column may not reuse an existing field name, and must
					// pass validation before it replaces the old one.
					if (discriminator != null) {
						if (table.findChildByProperty("field", newValue) != null) {
							MessageDialog.openError(getShell(), "提示", "存在字段名 [" + newValue + "]，不能设置为鉴别列！");
							tr.setValue("discrField", oldValue, false);
						} else if (ModelValidateUtil.validateElementAttribute(dataModel, discriminator, "field", newValue, getShell())) {
							dataModel.updateDiscriminator(discriminator, "field", newValue);
						} else
							tr.setValue("discrField", oldValue, false);
					} else {
						// Without a discriminator, one is created with this column and an empty
						// value.
						dataModel.addDiscriminator(table, newValue, "");
					}
				}
			}
		} else if (fieldName.equals("discrValue")) {
			// Discriminator values follow the same owner-table rule as the discriminator column.
			com.callavel.design.model.element.Table table = currentMapping.getTableByTable(oldTableName);
			if (!table.getType().equals("owner-table")) {
				tr.setValue("discrValue", "", false);
				MessageDialog.openInformation(getShell(), "提示", "[扩展表] 和 [关系表] 不可以设置 [鉴别列] ！");
				return;
			}
			if (table != null) {
				Discriminator discriminator = table.getDiscriminator();
				// An empty value still updates an existing discriminator after validation rather
				// than removing it.
				if (newValue == null || newValue.equals("")) {
					if (discriminator != null) {
						if (ModelValidateUtil.validateElementAttribute(dataModel, discriminator, "value", newValue, getShell()))
							dataModel.updateDiscriminator(discriminator, "value", newValue);
						else
							tr.setValue("discrValue", oldValue, false);
					}
				} else {
					if (discriminator != null) {
						if (ModelValidateUtil.validateElementAttribute(dataModel, discriminator, "value", newValue, getShell()))
							dataModel.updateDiscriminator(discriminator, "value", newValue);
						else
							tr.setValue("discrValue", oldValue, false);
					} else {
						// A value cannot be set before a discriminator column exists; the cell is
						// cleared.
						MessageDialog.openError(getShell(), "提示", "请先设置鉴别列!");
						tr.setValue("discrValue", "", false);
					}
				}
			}
		}

	}

	/**
	 * Finds the model element behind the selected row of the given grid, reads the start offset of
	 * its source region from user data "ownerElement", and fires event 6 with that offset.
	 */
	public void gotoSource(String selectPart) {
		if (selectPart == null)
			return;
		IndexedRegion region = null;
		int offset = 0;
		// Without a Mapping the offset stays 0.
		if (currentMapping != null) {
			if ("mapping".equals(selectPart)) {
				region = (IndexedRegion) currentMapping.getUserData("ownerElement");
				offset = region.getStartOffset();
			}
			// Every part except a bare mapping lookup needs a selected table row, since fields,
			// keys and indexes are children of that table.
			TableItem[] tableItems = tableTable.getSelection();
			if (tableItems.length < 1)
				return;
			DataRecord tr = (DataRecord) tableItems[0].getData();
			// The table element is found by name among the mapping's children.
			BaseMElement e = (BaseMElement) currentMapping.findChildByProperty("name", tr.getValue("tableName").toString());
			if ("table".equals(selectPart)) {
				region = (IndexedRegion) e.getUserData("ownerElement");
				offset = region.getStartOffset();
			} else if ("field".equals(selectPart)) {
				TableItem[] fiedlItems = fieldTable.getSelection();
				if (fiedlItems.length < 1)
					return;
				tr = (DataRecord) fiedlItems[0].getData();
				e = (BaseMElement) e.findChildByProperty("field", tr.getValue("field").toString());
				region = (IndexedRegion) e.getUserData("ownerElement");
				offset = region.getStartOffset();
			} else if ("key".equals(selectPart)) {
				TableItem[] fiedlItems = keyTable.getSelection();
				if (fiedlItems.length < 1)
					return;
				// The key is read from the table element itself, not from the selected key row.
				com.callavel.design.model.element.Table table = (com.callavel.design.model.element.Table) (Object) e;
				Key key = table.getKey();
				if (key == null)
					return;
				region = (IndexedRegion) key.getUserData("ownerElement");
				offset = region.getStartOffset();
			} else if ("index".equals(selectPart)) {
				TableItem[] indexItems = indexTable.getSelection();
				if (indexItems.length < 1)
					return;
				tr = (DataRecord) indexItems[0].getData();
				e = (BaseMElement) e.findChildByProperty("name", tr.getValue("name").toString());
				region = (IndexedRegion) e.getUserData("ownerElement");
				offset = region.getStartOffset();
			}
		}
		// 6: 跳转到源码
		dataModel.fireEvent(new DataModelChangedEvent(this, offset, 6));
	}

	/**
	 * Builds the model once from the concept's file path; a model set earlier through setDataModel
	 * or a previous call is kept.
	 */
	public void initDataModel(String conceptOntologyFilePath) {
		if (dataModel == null) {
			File f = new File(conceptOntologyFilePath);
			// The mapping file lives in a data folder beside the concept file's parent folder:
			// /p/onto/sub/a.ontology.m gives /p/onto/data/a.mapping.m, with backslashes turned
			// into slashes.
			String pStr = f.getParentFile().getParent().replace("\\", "/");
			String mFile = f.getName();
			mFile = mFile.replace("ontology.m", "mapping.m");
			String mappingFilePath = pStr + "/data/" + mFile;
			dataModel = new MappingDataModel(mappingFilePath, ModelManager.isInExtSpace(mappingFilePath));
		}
	}

	/**
	 * Shows a concept: finds its Mapping and loads its tables, or shows a placeholder owner row
	 * named after the concept until the first edit creates the Mapping.
	 */
	public void setCurrentConcept(Concept concept) {
		// Old rows are cleared before events are suspended.
		tableDataSet.removeAll();
		tableDataSet.suspendEvent();
		try {
			currentConcept = concept;
			// The concept's own file locates the mapping model on first use.
			initDataModel(concept.getOwnerFile());
			// Dirty notifications are suspended while loading; the finally block resumes both them
			// and the table DataSet events even if loading throws.
			dataModel.suspendDirtyChanged();
			if (dataModel.getStore(concept.getName()) != null)
				storeCheckbox.setSelection(true);
			else
				storeCheckbox.setSelection(false);
			// Mappings are looked up by concept name.
			currentMapping = dataModel.findMappingByName(concept.getName());
			if (currentMapping != null) {
				tableViewer.setSelection(null);
				dataModel.setCurrentMapping(currentMapping);
				loadTables();
			} else {
				dataModel.setCurrentMapping(null);
				// The placeholder row exists only in the grid; no model Mapping is created until
				// ensureMapping runs on an edit.
				DataRecord tr = tableDataSet.addRecord(new Object[] { getTableTypeDesc("owner-table"), "owner-table", concept.getName(), "", "" });
				List<DataRecord> sel = new ArrayList<DataRecord>();
				sel.add(tr);
				tableDataSet.setSelectedRecord(sel);
				tableViewer.refresh();
				loadTables();
			}
		} finally {
			dataModel.resumeDirtyChanged();
			tableDataSet.resumeEvents();
		}
	}

	/**
	 * Empties all four grids and forgets the concept and Mapping; the data model itself is kept.
	 */
	public void cleanData() {
		tableDataSet.removeAll();
		fieldDataSet.removeAll();
		keyDataSet.removeAll();
		indexDataSet.removeAll();
		tableViewer.refresh();
		fieldViewer.refresh();
		keyViewer.refresh();
		indexViewer.refresh();

		// 清除table的选择状态
		tableViewer.setSelection(null);
		tableViewer.getTable().select(0);

		// With currentMapping null, the next edit would go through ensureMapping again.
		currentMapping = null;
		currentConcept = null;
	}

	/**
	 * Fills the table grid from the current Mapping and shows its first table, reconciling each
	 * table's Key with the concept's keys on the way.
	 */
	private void loadTables() {
		if (currentMapping == null) {
			showTable((com.callavel.design.model.element.Table) null);
			dataModel.setCurrentTable(null);
		} else {
			List<com.callavel.design.model.element.Table> tables = currentMapping.getTableList();
			// A Mapping with no tables gets an owner table named after the concept before the rows
			// are built.
			if (tables.size() == 0) {
				dataModel.addTable("owner-table").setName(currentConcept.getName());
				tables = currentMapping.getTableList();
			}
			for (com.callavel.design.model.element.Table table : tables) {
				DataRecord r = null;
				String discrFieldValue = "";
				String discrValueValue = "";
				boolean _keyLocked = false;
				// An owner table of a concept that declares keys is locked: its stored Key is
				// redundant with the concept's keys.
				if (!CommonUtil.isEmpty(currentConcept.getKeys()) && "owner-table".equals(table.getType()))
					_keyLocked = true;
				Key key = table.getKey();
				if (key != null) {
					if (_keyLocked) {
						boolean _delete = false;
						// In a mapping file the user confirms removing the stored key; elsewhere
						// it is removed without asking.
						if (mappingFile) {
							_delete = MessageDialog.openConfirm(getShell(), "确认", "概念[" + currentMapping.getConcept() + "]已设置关系映射，是否删除表[" + table.getName() + "]的主键？");
						} else {
							_delete = true;
						}
						if (_delete)
							table.removeChild(key);
					}
				} else {
					// An unlocked table without a key gets fID of type String, so each unlocked
					// table has a key to edit.
					if (!_keyLocked) {
						key = new Key();
						key.setField("fID");
						key.setType("String");
						table.addChild(key);
					}
				}
				Discriminator discriminator = table.getDiscriminator();
				if (discriminator != null) {
					String discrField = discriminator.getField();
					discrFieldValue = (discrField == null ? "" : discrField);
					String discrValue = discriminator.getValue();
					discrValueValue = (discrValue == null ? "" : discrValue);
				}

				// Rows follow the tableDataSet column order, ending with the table's store type.
				r = tableDataSet.addRecord(new Object[] { getTableTypeDesc(table.getType()), table.getType(), table.getName(), discrFieldValue, discrValueValue,
						table.getStoreType() });
			}
			// The first row's table becomes current and fills the lower tabs.
			String firstName = tableDataSet.getString(0, "tableName");
			com.callavel.design.model.element.Table table = currentMapping.getTableByTable(firstName);
			dataModel.setCurrentTable(table);
			showTable(table);
		}
		tableViewer.refresh();
		tableTable.select(0);
	}

	/**
	 * Rebuilds the field grid from the current table; with no current table the grid stays empty.
	 */
	private void loadFieldMappings() {
		fieldDataSet.removeAll();
		com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
		if (table != null) {
			List<FieldMapping> fieldMappingList = table.getFieldMappingList();
			for (FieldMapping fm : fieldMappingList) {
				String relation = fm.getRelation();
				String field = fm.getField() == null ? "" : fm.getField();
				String type = fm.getType();
				// The shown type falls back first to the relation's data type and then to String.
				if (type == null || "".equals(type)) {
					HasRelation hr = currentConcept.getHasRelation(relation);
					if (hr != null)
						type = hr.getRelationAdapter().getDataType();
				}
				// The FieldMapping goes into the hidden column for removal and moves.
				fieldDataSet.addRecord(new Object[] { field, relation, type == null || "".equals(type) ? "String" : type, fm });
			}
		}
		fieldViewer.refresh();
		updateFieldButtons();
	}

	/**
	 * Rebuilds the key grid and sets keyLocked; keys declared by the concept are shown read-only,
	 * otherwise the table's Key is parsed, creating fID of type String if it is missing.
	 */
	private void loadKeyFields() {
		keyDataSet.removeAll();
		com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
		if (table == null) {
			// Without a table, the concept's keys are shown if it has any, else a single fID row
			// as the default the Mapping will get.
			if (!CommonUtil.isEmpty(currentConcept.getKeys())) {
				String[] keys = currentConcept.getKeys().split(":");
				for (String key : keys) {
					keyDataSet.addRecord(new Object[] { key, "String", null });
				}
				keyViewer.refresh();
				updateKeyButtons();
				keyLocked = true;
			} else {
				// This unlocked default row has no Key element behind it.
				keyDataSet.addRecord(new Object[] { "fID", "String", null });
				keyLocked = false;
			}
		} else {
			// An owner table of a concept with keys shows one row per concept key, separated by
			// colons, e.g. "id:code" gives two rows.
			if (table.getType().equals("owner-table") && !CommonUtil.isEmpty(currentConcept.getKeys())) {
				String[] keys = currentConcept.getKeys().split(":");
				for (String key : keys) {
					HasRelation r = currentConcept.getHasRelation(key);
					String keyType = "String";
					if (r != null && r.getRelationAdapter() != null && r.getRelationAdapter().getDataType() != null) {
						keyType = r.getRelationAdapter().getDataType();
					}
					List<com.callavel.design.model.element.Table> tableList = currentMapping.getTableList();
					for (com.callavel.design.model.element.Table t : tableList) {
						// A key relation mapped in any table is shown under its field name and
						// type; relation id mapped to field ID_COL of type Integer gives the row
						// ID_COL, Integer.
						FieldMapping fm = t.getFieldMappingByRelation(key);
						if (fm != null) {
							key = fm.getField();
							keyType = fm.getType();
							if (keyType == null || keyType.equals(""))
								keyType = "String";
							break;
						}
					}

					keyDataSet.addRecord(new Object[] { key, keyType, null });
				}
				keyViewer.refresh();
				updateKeyButtons();
				keyLocked = true;
				// Returns early because the refresh and button update were already done for the
				// locked case.
				return;
			}
			keyLocked = false;

			// A table without a Key gets one here, so loading the tab also changes the model.
			Key key = table.getKey();
			if (key == null) {
				key = new Key();
				key.setField("fID");
				key.setType("String");
				table.addChild(key);
			}
			// Each {field, type} pair becomes a row carrying the shared Key.
			List<String[]> fields = parseKeyFields(key);
			for (String[] field : fields) {
				keyDataSet.addRecord(new Object[] { field[0], field[1], key });
			}

		}
		keyViewer.refresh();
		updateKeyButtons();
	}

	/**
	 * Rebuilds the index grid from the current table's index list, keeping each Index in the
	 * hidden column.
	 */
	private void loadIndexes() {
		indexDataSet.removeAll();
		com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
		if (table != null) {
			List<Index> indexList = table.getIndexList();
			for (Index index : indexList) {
				String name = index.getName();
				String fields = index.getFields();
				String type = index.getType();
				indexDataSet.addRecord(new Object[] { name, fields, type, index });
			}
		}
		indexViewer.refresh();
		updateIndexButtons();
	}

	public MappingDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Switches the panel between editable and read-only: add buttons, the store checkbox and the
	 * menu flag follow the argument, then the remove and move buttons are recomputed from the
	 * current selections.
	 */
	public void enabledButton(boolean enabled0) {
		addTableItem.setEnabled(enabled0);
		removeTableItem.setEnabled(enabled0);
		addFieldItem.setEnabled(enabled0);
		addIndexItem.setEnabled(enabled0);
		addKeyItem.setEnabled(enabled0);
		storeCheckbox.setEnabled(enabled0);
		// The flag is read when each context menu is built, so a change applies from the next
		// right click.
		editable = enabled0;
		updateFieldButtons();
		updateIndexButtons();
		updateKeyButtons();
		updateTableButtons();
	}

	public void setMainPanel(MappingMainPanel mainPanel) {
		this.mainPanel = mainPanel;
	}

	/**
	 * The first table row cannot be removed with the button; any later selected row can.
	 */
	private void updateTableButtons() {
		if (tableTable.getSelection().length > 0 && tableTable.getSelectionIndex() > 0) {
			removeTableItem.setEnabled(true);
		} else {
			removeTableItem.setEnabled(false);
		}
	}

	private void updateFieldButtons() {
		if (fieldTable.getSelection().length > 0) {
			removeFieldItem.setEnabled(true);
		} else {
			removeFieldItem.setEnabled(false);
		}
		updateFieldMoveButtons();
	}

	/**
	 * Key removal needs a selection and at least two rows.
	 */
	private void updateKeyButtons() {
		int count = keyTable.getItemCount();
		if (keyTable.getSelection().length > 0 && count > 1) {
			removeKeyItem.setEnabled(true);
		} else {
			removeKeyItem.setEnabled(false);
		}
		updateKeyMoveButtons();
	}

	private void updateIndexButtons() {
		if (indexTable.getSelection().length > 0) {
			removeIndexItem.setEnabled(true);
		} else {
			removeIndexItem.setEnabled(false);
		}
		updateIndexMoveButtons();
	}

	/**
	 * Moves each selected field row one step up or down in the grid, in the table's field mapping
	 * list and in the model element order; nothing more moves once a row is already at the edge.
	 */
	private void moveFieldMapping(boolean up) {
		com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
		if (table == null)
			return;

		List<DataRecord> selections = fieldDataSet.getSelectedRecord();
		int nIdx = -1;

		List<Integer> idxs = new ArrayList<Integer>();

		// Up processes the selections first to last, down last to first; [a,b,c] with b and c
		// moved up becomes [b,c,a].
		if (up) {
			for (int i = 0, len = selections.size(); i < len; i++) {
				DataRecord r = selections.get(i);
				List<DataRecord> _records = fieldDataSet.getData();

				int idx = fieldDataSet.indexOfRecord(r);

				if (idx == -1)
					return;

				if (idx == 0 && up)
					return;

				// The grid row and the model list entry are removed at the same index, so both
				// lists must hold the same order.
				fieldDataSet.removeRecord(idx);

				FieldMapping fm = (FieldMapping) table.getFieldMappingList().remove(idx);

				nIdx = idx - 1;
				IMElement after = null;
				if (nIdx <= _records.size() - 1) {
					after = (IMElement) ((DataRecord) _records.get(nIdx)).getValue("mElement");
				}
				fieldDataSet.addRecord(nIdx, r);

				table.getFieldMappingList().add(nIdx, fm);

				dataModel.moveElement((IMElement) r.getValue("mElement"), after);

				idxs.add(nIdx);
			}
		} else {
			// Moving down with the last row selected returns before any row moves.
			for (int i = selections.size() - 1; i >= 0; i--) {
				DataRecord r = selections.get(i);

				List<DataRecord> _records = fieldDataSet.getData();

				int idx = fieldDataSet.indexOfRecord(r);

				if (idx == -1)
					return;

				if (idx == _records.size() - 1 && !up)
					return;

				fieldDataSet.removeRecord(idx);

				FieldMapping fm = (FieldMapping) table.getFieldMappingList().remove(idx);

				nIdx = idx + 1;
				IMElement after = null;
				if (nIdx <= _records.size() - 1) {
					after = (IMElement) ((DataRecord) _records.get(nIdx)).getValue("mElement");
				}

				fieldDataSet.addRecord(nIdx, r);

				table.getFieldMappingList().add(nIdx, fm);

				dataModel.moveElement((IMElement) r.getValue("mElement"), after);

				idxs.add(nIdx);
			}
		}

		// Moved rows are reselected at their new positions so repeated clicks keep moving the same
		// rows.
		fieldViewer.refresh();
		fieldViewer.getTable().setFocus();
		fieldViewer.setSelection(null);
		for (int i = 0; i < idxs.size(); i++) {
			fieldViewer.getTable().select(idxs.get(i).intValue());
		}
		updateFieldMoveButtons();
	}

	/**
	 * Moves the first selected index one step in the grid and the table's index list, then
	 * reorders the model element.
	 */
	private void moveIndex(boolean up) {
		com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
		if (table == null)
			return;

		DataRecord record = indexDataSet.getFirstSelectedRecord();
		int selection = -1;

		List<DataRecord> records = indexDataSet.getData();
		int idx = indexDataSet.indexOfRecord(record);

		if (idx == -1)
			return;

		if (idx == 0 && up)
			return;

		if (idx == records.size() - 1 && !up)
			return;

		indexDataSet.removeRecord(idx);
		Index index = (Index) table.getIndexList().remove(idx);

		// The target position is one above or below; the edge checks above keep it inside the
		// list.
		selection = up ? idx - 1 : idx + 1;
		IMElement after = null;
		if (selection <= records.size() - 1) {
			after = (IMElement) ((DataRecord) records.get(selection)).getValue("mElement");
		}

		indexDataSet.addRecord(selection, record);
		table.getIndexList().add(selection, index);

		indexViewer.refresh();
		indexViewer.getTable().setFocus();
		indexViewer.setSelection(null);
		indexViewer.getTable().select(selection);

		updateIndexMoveButtons();
		dataModel.moveElement((IMElement) record.getValue("mElement"), after);
	}

	/**
	 * Makes the table current and reloads the field, key and index tabs; selecting, loading and
	 * removing tables all go through here.
	 */
	private void showTable(com.callavel.design.model.element.Table table) {
		dataModel.setCurrentTable(table);
		updateTableButtons();
		loadFieldMappings();
		loadKeyFields();
		loadIndexes();
	}

	/**
	 * Reorders key columns inside the comma strings; fields "a,b,c" with b moved up give "b,a,c",
	 * and types follow their fields.
	 */
	private void moveKeyField(boolean up) {
		com.callavel.design.model.element.Table table = dataModel.getCurrentTable();
		if (table == null)
			return;

		// 只能编辑用户定义的主键
		if (isKeyLocked()) {
			return;
		}

		DataRecord tr = keyDataSet.getFirstSelectedRecord();
		String mi = tr.getString("field");
		String field = mi;
		Key key = dataModel.getCurrentTable().getKey();
		// The selected row's position is found by name in the parsed key.
		List<String[]> fields = parseKeyFields(key);
		int idx = 0;
		for (int i = 0, len = fields.size(); i < len; i++) {
			if (((String[]) fields.get(i))[0].equals(field)) {
				idx = i;
				break;
			}
		}

		// The move buttons are disabled at the ends by updateKeyMoveButtons, which keeps idx - 1
		// and idx + 1 inside the list.
		if (up) {
			fields.add(idx - 1, fields.remove(idx));
		} else {
			fields.add(idx + 1, fields.remove(idx));
		}

		StringBuffer fieldsBuff = new StringBuffer();
		StringBuffer typesBuff = new StringBuffer();
		for (int i = 0, len = fields.size(); i < len; i++) {
			fieldsBuff.append(fields.get(i)[0]).append(",");
			typesBuff.append(fields.get(i)[1]).append(",");
		}
		String fieldsString = fieldsBuff.toString(), typeString = typesBuff.toString();
		key.setField(fieldsString.substring(0, fieldsString.length() == 0 ? 0 : fieldsString.length() - 1));
		key.setType(typeString.substring(0, typeString.length() == 0 ? 0 : typeString.length() - 1));
		loadKeyFields();

		// After reloading, the moved column is selected in both the widget and the DataSet.
		int selected = up ? idx - 1 : idx + 1;
		keyTable.select(selected);
		List<DataRecord> sel = new ArrayList<DataRecord>();
		sel.add(keyDataSet.getData().get(selected));
		keyDataSet.setSelectedRecord(sel);

		updateKeyButtons();
		updateKeyMoveButtons();
	}

	/**
	 * Uses the first and last selected rows: with 3 rows and rows 0 and 2 selected, both buttons
	 * are disabled.
	 */
	private void updateFieldMoveButtons() {
		int count = fieldTable.getItems().length;
		int[] indices = fieldTable.getSelectionIndices();
		if (count == 0 || indices.length == 0) {
			this.moveFieldUpItem.setEnabled(false);
			this.moveFieldDownItem.setEnabled(false);
			return;
		}
		if (indices[0] == 0)
			this.moveFieldUpItem.setEnabled(false);
		else
			this.moveFieldUpItem.setEnabled(true);
		// Down is allowed only if the last selected row is above the final row.
		if (indices[indices.length - 1] >= count - 1)
			this.moveFieldDownItem.setEnabled(false);
		else
			this.moveFieldDownItem.setEnabled(true);
	}

	/**
	 * Single-selection version: up is disabled on row 0, down on the last row, both with no
	 * selection.
	 */
	private void updateKeyMoveButtons() {
		int count = this.keyTable.getItems().length;
		int index = this.keyTable.getSelectionIndex();
		if (count == 0 || index == -1) {
			this.moveKeyUpItem.setEnabled(false);
			this.moveKeyDownItem.setEnabled(false);
			return;
		}
		if (index == 0)
			this.moveKeyUpItem.setEnabled(false);
		else
			this.moveKeyUpItem.setEnabled(true);
		if (index >= count - 1)
			this.moveKeyDownItem.setEnabled(false);
		else
			this.moveKeyDownItem.setEnabled(true);
	}

	/**
	 * Same rules as the key move buttons, applied to the index grid.
	 */
	private void updateIndexMoveButtons() {
		int count = this.indexTable.getItems().length;
		int index = this.indexTable.getSelectionIndex();
		if (count == 0 || index == -1) {
			this.moveIndexUpItem.setEnabled(false);
			this.moveIndexDownItem.setEnabled(false);
			return;
		}
		if (index == 0)
			this.moveIndexUpItem.setEnabled(false);
		else
			this.moveIndexUpItem.setEnabled(true);
		if (index >= count - 1)
			this.moveIndexDownItem.setEnabled(false);
		else
			this.moveIndexDownItem.setEnabled(true);
	}

	/**
	 * Null until setCurrentConcept runs and again after cleanData.
	 */
	public Concept getCurrentConcept() {
		return currentConcept;
	}

}
