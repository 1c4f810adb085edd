/*
 * Shows the concepts of a mapping document in a table and edits the selected one in a detail panel
 * beside it. setDocument takes the SSE DOM model behind the editor text and hands it to the data
 * model. It parses the ontology file if one exists, then refreshConcepts rebuilds the table rows.
 * Adding and removing rows changes both the table's input list and the data model's mapping and
 * store entries. The table-generation button schedules a UI job to fetch table info, waits on it
 * behind a progress dialog, then opens the creation wizard. setDataModel and setOntologyFilepath
 * must run before setDocument, and setMappingFilepath before any table generation.
 */
package com.callavel.studio.ui.editors.mapping;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Store;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.createphysicaltable.DbTableInfoManager;
import com.callavel.studio.createphysicaltable.wizard.CreateTableWizardDialog;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.editors.ontology.ExtAttrEditorDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;
import com.swtdesigner.ResourceManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;

import swing2swt.layout.BorderLayout;

public class MappingMainPanel extends Composite {

	/**
	 * Read by setDocument through new File(...), so it must be set before that call or a
	 * NullPointerException follows.
	 */
	private String ontologyFilepath;
	/**
	 * Read by getCurrentModuleName and by the table-info job; both assume it lies under the BIZ
	 * path.
	 */
	private String mappingFilepath;
	private MappingDetailPanel detailPanel;
	/**
	 * Used by setDocument, every menu and toolbar action, and refreshConcepts; it has to be
	 * injected via setDataModel before any of them runs.
	 */
	private MappingDataModel dataModel;
	/**
	 * Set true in the UI job's finally block; the polling loop in waitForDbTableInfo stops once it
	 * sees it.
	 */
	private boolean dbInfoLoaded = false;
	/**
	 * Written by the polling loop from the progress monitor; createTables skips the wizard when it
	 * is true.
	 */
	private boolean cancelled = false;
	/**
	 * Result of the table-info job; stays null when the job fails, which also keeps the wizard
	 * from opening.
	 */
	private String dbTableInfo;
	private MappingEditorPart editorPart;
	private boolean mappingFile;
	/**
	 * Parsed from ontologyFilepath in setDocument when that file exists; its concepts are appended
	 * after the mapped and stored ones.
	 */
	MDocument ontologyDocument;
	private Table table;
	private TableViewer tableViewer;

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public boolean isMappingFile() {
		return mappingFile;
	}

	public void setMappingFile(boolean mappingFile) {
		this.mappingFile = mappingFile;
	}

	/**
	 * Widgets are created under parent rather than under this composite: a toolbar in the north,
	 * and a sash in the center with the concept table on the left and the detail panel on the
	 * right.
	 */
	public MappingMainPanel(final Composite parent, int style) {
		super(parent, style);
		Composite allComp = new Composite(parent, style);
		allComp.setLayout(new BorderLayout(0, 0));

		createToolbar(allComp, style);

		SashForm sashForm = new SashForm(allComp, style);
		sashForm.setLayoutData(BorderLayout.CENTER);

		Composite composite = new Composite(sashForm, style);
		composite.setLayout(new FillLayout());

		tableViewer = new TableViewer(composite, SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		tableViewer.setLabelProvider(new ConceptLabelProvider());
		tableViewer.setContentProvider(new ConceptContentProvider());
		table = tableViewer.getTable();
		table.setLayoutData(BorderLayout.CENTER);
		// 设置选择listener
		table.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Only a Concept selection reaches the detail panel; any other element type is
			// ignored.
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer
						.getSelection();
				if (sel == null) {
					return;
				}
				Object selected = sel.getFirstElement();
				if (selected instanceof Concept) {
					Concept concept = (Concept) selected;
					detailPanel.setCurrentConcept(concept);
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				TableItem[] selItem = ((Table) table).getSelection();
				Item item = null;
				Object itemData = null;
				if (selItem != null && selItem.length > 0) {
					item = selItem[0];
					itemData = item.getData();
				}
				Menu popupMenu = buildContextMenu(itemData, null, true,
						(TableItem) item);
				if (popupMenu != null) {
					table.setMenu(popupMenu);
				}
			}

		});

		detailPanel = new MappingDetailPanel(sashForm, 0);
		detailPanel.setMainPanel(this);
		detailPanel.setMappingFile(true);
		sashForm.setWeights(new int[] { 299, 291 });
		// Only these later weights take effect: the table gets 150 of 750 parts of the width, and
		// the detail panel gets 600.
		sashForm.setWeights(new int[] { 150, 600 }); // 对左右挤压，系数越大，size越小

	}

	/**
	 * With clearExisting true, a fresh menu is made on the table, or under parentMenu when one is
	 * given; with false, items are appended to parentMenu. The add entry is always present, while
	 * delete, a separator and go-to-source appear only when a row's data was passed in.
	 */
	private Menu buildContextMenu(Object selItem, Menu parentMenu,
			boolean clearExisting, Item item) {
		Menu popupMenu;
		if (clearExisting) {
			if (parentMenu == null) {
				popupMenu = new Menu(table);
			} else {
				popupMenu = new Menu(parentMenu);
			}
		} else {
			popupMenu = parentMenu;
		}
		MenuItem addMenu = new MenuItem(popupMenu, SWT.NONE);
		addMenu.setImage(ImageManager.getIconByFileName("add.gif"));
		addMenu.setText("添加");
		addMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addConcept();
			}

		});
		if (selItem != null) {
			MenuItem deleteMenu = new MenuItem(popupMenu, SWT.NONE);
			deleteMenu.setImage(ImageManager.getIconByFileName("remove.gif"));
			deleteMenu.setText("删除");
			deleteMenu.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					removeConcept();
				}
			});
			new MenuItem(popupMenu, SWT.SEPARATOR);

			MenuItem gotoSource = new MenuItem(popupMenu, SWT.NONE);
			gotoSource.setImage(ImageManager.getIconByFileName("element.gif"));
			gotoSource.setText("跳转到源码");
			gotoSource.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					detailPanel.gotoSource("mapping");
				}

			});
		}
		return popupMenu;
	}

	/**
	 * This constructor also stores editorPart, which saveFileContent needs; the two-argument
	 * constructor leaves it null.
	 */
	public MappingMainPanel(Composite parent, MappingEditorPart editorPart,
			int style) {
		this(parent, style);
		this.editorPart = editorPart;
	}

	protected void createToolbar(Composite parent, int style) {
		final ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(BorderLayout.NORTH);

		ToolItem newItem = new ToolItem(toolBar, SWT.PUSH);
		newItem.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/add.gif"));
		newItem.setText("添加");
		newItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				addConcept();
			}
		});

		ToolItem deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/remove.gif"));
		deleteItem.setText("删除");
		deleteItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				removeConcept();
			}
		});

		ToolItem createTableItem = new ToolItem(toolBar, SWT.PUSH);
		createTableItem.setText("生成数据库表");
		createTableItem.setImage(ImageManager.getIconByFileName("table.png"));
		createTableItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The handler turns known failures into hints: a refused ConnectException suggests
				// the built-in server is not running, and a naming "is not bound in this Context"
				// message suggests the server's data source differs from the chosen one.
				try {
					createTables();
				} catch (Exception e) {
					LogUtil.debug("Mapping设计器：" + e.getMessage());
					if (e instanceof ConnectException) {
						if (e.getMessage().contains("Connection refused")) {
							MessageDialog.openInformation(getShell(), "提示",
									"内置服器可能没有启动!");
						} else {
							MessageDialog.openInformation(getShell(), "提示", e
									.getMessage());
						}
					} else if (e.getMessage().contains("is not bound in this Context")) {
						MessageDialog.openInformation(getShell(), "提示", "内置服务器使用的数据源和当前指定的数据源可能不一致!");									
					} else {
						MessageDialog.openInformation(getShell(), "提示", e
								.getMessage());
					}
				}
			};
		});

		// 扩展属性
		ToolItem extattrItem = new ToolItem(toolBar, 8);// SWT.PUSH
		extattrItem.setText("扩展属性...");
		extattrItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Nothing opens until the data model has a current mapping.
				if (dataModel.getCurrentMapping() != null) {
					new ExtAttrEditorDialog(MappingMainPanel.this.getShell(),
							dataModel.getCurrentMapping()).open();
				}
			}
		});

	}

	/**
	 * The flags and the previous result are reset first, so an earlier run's table info is never
	 * reused. The job is scheduled, and the progress dialog then holds this call until the job
	 * finishes or the user cancels. The wizard opens only when info arrived, and it receives an
	 * empty parameter map.
	 */
	private void createTables() throws Exception {
		dbInfoLoaded = false;
		dbTableInfo = null;
		loadDbTableInfo();
		waitForDbTableInfo();

		if (!cancelled && dbTableInfo != null) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			CreateTableWizardDialog.show(getShell(), dbTableInfo, parameters);
		}

	}

	/**
	 * Strips the BIZ path prefix and the file name. For example, with BIZ path "/ws/BIZ" (7
	 * characters) and file "/ws/BIZ/sales/order/x.mapping", it returns substring(7, lastSlash),
	 * which is "/sales/order". Only the file path has its backslashes normalized, so the prefix is
	 * cut purely by length.
	 */
	public String getCurrentModuleName() {
		String biz = StudioConfig.getBIZPath();
		String filePath = mappingFilepath;
		filePath = filePath.replace("\\", "/");
		int index = filePath.lastIndexOf("/");
		return filePath.substring(biz.length(), index);
	}

	private void loadDbTableInfo() {
		// A UIJob runs on the UI thread, so its result is handed back through fields instead of a
		// return value. The finally block marks loading done even after an error, so the waiting
		// loop always ends; the status is OK either way, and the error is shown in a dialog.
		final UIJob build = new UIJob("buildXmlForDatabaseInfo") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					String bizPath = StudioConfig.getBIZPath();
					DbTableInfoManager manager = new DbTableInfoManager(
							mappingFilepath, bizPath);
					dbTableInfo = manager.getDbTableInfo();
				} catch (Exception e) {				
					LogUtil.error("Mapping设计器：获取本体定义失败!\n"
							+ e.getClass().getName() + "\n" + e.getMessage(), e);
					e.printStackTrace();
					MessageDialog.openError(StudioPlugin2.getShell(), "错误",
							"获取本体定义失败!\n" + e.getClass().getName() + "\n"
									+ e.getMessage());
				} finally {
					dbInfoLoaded = true;
				}
				return Status.OK_STATUS;
			}
		};
		build.schedule();
	}

	/**
	 * The dialog is run with fork and cancel enabled: the polling runnable sleeps in 500 ms steps
	 * on a worker thread. Meanwhile the dialog keeps the UI event loop turning, which lets the
	 * scheduled UIJob actually execute on the UI thread. The loop exits either when dbInfoLoaded
	 * turns true or when the user cancels.
	 */
	private void waitForDbTableInfo() {
		Shell tempShell = new Shell(getShell(), SWT.DIALOG_TRIM);
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(tempShell);
		dialog.setBlockOnOpen(false);
		try {
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在获取表信息.....", IProgressMonitor.UNKNOWN);
					try {
						while (!dbInfoLoaded) {
							cancelled = monitor.isCanceled();
							if (cancelled) {
								break;
							}
							Thread.sleep(500);
						}
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Rows are built in three passes, and a name set prevents duplicates across them. First come
	 * concepts with a mapping, marked local; then concepts with only a store, marked non-local;
	 * then ontology concepts not yet listed, also non-local. For example, mappings [A], stores [A,
	 * B] and ontology [B, C] give the rows A(true), B(false), C(false).
	 */
	void refreshConcepts(MappingDataModel dataModel) {
		detailPanel.cleanData();
		List<Concept> concepts = new ArrayList<Concept>();
		Set<String> names = new HashSet<String>();
		List<Mapping> mappings = dataModel.getMappingList();
		List<Store> stores = dataModel.getStoreList();
		// The owner model is parsed only when there is a mapping or a store to resolve; names the
		// model cannot find are skipped.
		if (mappings.size() > 0 || stores.size() > 0) {
			Model model = ModelParser.parseModel(StudioConfig.getBIZPath(),
					dataModel.getOwnerModelName());
			for (Mapping mapping : mappings) {
				Concept c = model.findConcept(mapping.getConcept());
				if (c != null) {
					setConceptLocalDefined(c, true);
					concepts.add(c);
					names.add(mapping.getConcept());
				}
			}
			for (Store store : stores) {
				if (names.contains(store.getName())) { // 一个已经映射过，就不需要再添加了（mapping文件内部的一致性检查）
					continue;
				}
				Concept c = model.findConcept(store.getName());
				if (c != null) {
					setConceptLocalDefined(c, false);
					concepts.add(c);
					names.add(store.getName());
				}
			}
		}
		if (ontologyDocument != null) {
			for (Concept c : (List<Concept>) (List) ontologyDocument.getConceptList()) {
				if (!names.contains(c.getName())) { // 一个已经映射过，就不需要再添加了
					setConceptLocalDefined(c, false);
					concepts.add(c);
				}
			}
		}
		// This list becomes the viewer input that addConcept and removeConcept later change in
		// place.
		tableViewer.setInput(concepts);
		// After a rebuild, the first row is selected and shown in the detail panel, so the panel
		// is never left cleared while rows exist.
		TableItem[] items = table.getItems();
		if (items.length > 0) {
			Concept c = (Concept) items[0].getData();
			tableViewer.getTable().setSelection(items[0]);
			detailPanel.setCurrentConcept(c);
		}
	}

	public void saveFileContent() {
		// Requires the editorPart from the three-argument constructor; it is passed a null
		// progress monitor.
		editorPart.doSave(null);
	}

	/**
	 * Only an already loaded SSE model is used, and only when it is a DOM model; otherwise nothing
	 * is refreshed. The read reference is released in finally, so it stays balanced even if
	 * parsing or refreshing throws.
	 */
	public void setDocument(IDocument document) {
		IStructuredModel textModel = null;
		try {
			textModel = StructuredModelManager.getModelManager()
					.getExistingModelForRead(document);
			if (textModel != null) {
				if (textModel instanceof IDOMModel) {
					IDOMModel domModel = (IDOMModel) textModel;
					IDOMDocument dom = domModel.getDocument();
					dataModel.setXmlDocument(dom);
					detailPanel.setDataModel(dataModel);
					if (new File(ontologyFilepath).exists()) {
						ontologyDocument = ModelParser
								.parseFile(ontologyFilepath);
					}
					refreshConcepts(dataModel);
				}
			}
		} finally {
			if (textModel != null) {
				textModel.releaseFromRead();
			}
		}
	}

	public String getOntologyFilepath() {
		return ontologyFilepath;
	}

	public void setOntologyFilepath(String ontologyFilepath) {
		this.ontologyFilepath = ontologyFilepath;
	}

	public String getMappingFilepath() {
		return mappingFilepath;
	}

	public void setMappingFilepath(String mappingFilepath) {
		this.mappingFilepath = mappingFilepath;
	}

	/**
	 * Stored as the string "true" or "false", because the label provider reads it back with
	 * equals; every path that puts a concept into the table sets it first.
	 */
	public void setConceptLocalDefined(Concept concept, boolean value) {
		concept.setUserData("localDefined", value + "");
	}

	class ConceptContentProvider implements IStructuredContentProvider {

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		/**
		 * Any input that is not a List yields an empty table.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List<?>) {
				List<?> input = (List<?>) inputElement;
				return input.toArray();
			}

			return new Object[0];
		}

	}

	class ConceptLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof Concept && 0 == columnIndex) {
				String localDefined = (String) ((Concept) element)
						.getUserData("localDefined");
				if (localDefined.equals("true")) {
					return ImageManager.getIconByFileName("concept.gif");
				} else {
					return ImageManager.getIconByFileName("concept.gif");
				}
			}
			return null;
		}

		/**
		 * Column 0 reads "label[name]", with the label taken in the default locale; for a concept
		 * named Order with the label "Order label" it shows "Order label[Order]", and with no
		 * label it shows "[Order]".
		 */
		public String getColumnText(Object element, int columnIndex) {
			String ret = "";
			Concept concept = (Concept) element;

			if (element instanceof Concept) {
				if (0 == columnIndex) {
					String label = concept.getLabelTextByLang(Locale
							.getDefault().toString());
					ret = (label == null ? "" : label) + "["
							+ concept.getName() + "]";

				}
			}
			return ret;
		}
	}

	/**
	 * The selector dialog offers the owner model's concepts, with the data set reduced using the
	 * names already in the table. Each confirmed record's "owner" value is a Concept: it is marked
	 * local, appended to the input list, and given both a mapping and a store entry in the data
	 * model.
	 */
	private void addConcept() {
		CommonSelectorDialog dialog = new CommonSelectorDialog(getShell(), true, false,"选择概念");
		DataSet dataSet = ModelDataSourceManager
				.getConceptDataSet(getDataModel().getOwnerModelName());
		List<Concept> inputs = (List<Concept>) tableViewer.getInput();
		// Before any document has been loaded the viewer has no input, so a new list is created
		// and installed by setInput below.
		if (inputs == null) {
			inputs = new ArrayList<Concept>();
		}
		List<String> names = new ArrayList<String>();
		for (Concept c : inputs) {
			names.add(c.getName());
		}
		dataSet.removeByCondition("name", null, names);
		dialog.setDataSet(dataSet);
		int ret = dialog.open();
		if (ret == Window.OK) {
			List<DataRecord> records = dialog.getSelections();
			for (DataRecord record : records) {
				Concept concept = (Concept) record.getValue("owner");
				setConceptLocalDefined(concept, true);
				inputs.add(concept);
				getDataModel().addMapping(concept.getName());
				getDataModel().addStore(concept.getName());
			}
			tableViewer.setInput(inputs);
		}
	}

	/**
	 * For each selected row, the mapping with that name and the first store with that name are
	 * removed from the data model. The row leaves the list only if one of them existed, so a
	 * concept known only from the ontology stays in the table. Either removal marks the model
	 * dirty and clears the detail panel.
	 */
	private void removeConcept() {
		TableItem[] items = table.getSelection();
		Concept concept = null;
		if (items != null && items.length > 0) {
			List<Concept> inputs = (List<Concept>) tableViewer.getInput();
			for (TableItem item : items) {
				concept = (Concept) item.getData();
				if (concept != null) {
					String name = concept.getName();
					Mapping mapping = getDataModel().findMappingByName(name);
					if (mapping != null) {
						getDataModel().removeChild(mapping);
						inputs.remove(concept);
						getDataModel().setDirty(true);
						detailPanel.cleanData();
					}
					List<Store> stores = getDataModel().getStoreList();
					Store tmp = null;
					for (Store store : stores) {
						if (store.getName().equals(name)) {
							tmp = store;
							break;
						}
					}
					if (tmp != null) {
						getDataModel().removeChild(tmp);
						inputs.remove(concept);
						detailPanel.cleanData();
						getDataModel().setDirty(true);
					}
				}

			}
			// The input list was changed in place, so a refresh is enough to update the rows.
			tableViewer.refresh();
		}
	}

	public MappingDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(MappingDataModel dataModel) {
		this.dataModel = dataModel;
	}

}
