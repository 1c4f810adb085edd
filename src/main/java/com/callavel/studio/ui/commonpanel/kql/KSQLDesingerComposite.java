/*
 * Lets a user design a KSQL query visually in an SWT tab folder with Select, Where, Order and
 * (optionally) Group tabs, each backed by its own DataSet shown in a table or tree viewer. The
 * constructor builds every widget, then wires listeners, then calls loadModel to create and bind
 * the datasets, so the viewers must exist before any dataset is assigned. Adding a concept to the
 * From table copies that concept's tree from conceptDataSet into the where, optional-relation and
 * group-relation datasets under its alias, and renaming or removing it rewrites or drops those
 * copies together with dependent select, order and group rows. setKSQL fills all tabs from an
 * existing KSQL object after clearing them, and getKSQL rebuilds a fresh KSQL from the current
 * rows, recording only the first validation message in errInfo.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.design.model.Model;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.commonpanel.kql.model.FromConcept;
import com.callavel.studio.ui.commonpanel.kql.model.FromJoin;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.ui.commonpanel.kql.model.Order;
import com.callavel.studio.ui.commonpanel.kql.model.SelectColumn;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.exjface.CommonDlgOpenAction;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;
import com.callavel.studio.util.SWTUtil;
import com.callavel.studio.util.StudioConfig;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import swing2swt.layout.BorderLayout;

public class KSQLDesingerComposite extends Composite {

	/**
	 * Concept trees built from the current model by loadModel; used as the lookup source for
	 * display labels and as the template copied into the per-alias where, optional and group
	 * datasets.
	 */
	private DataSet conceptDataSet;
	private KSQL ksqlResult;
	private Model model;
	private Model funModel;
	private TabFolder tabFolder;

	private DataSet selectDataSet;
	private DataSetTableViewer selectViewer;
	private Table selectTable;
	
	private DataSet fromDataSet;
	private DataSetTableViewer fromViewer;
	private Table fromTable;
	
	/**
	 * Holds one copied concept record per From alias; the Where expression editor offers these,
	 * and the relation-add paths look here to decide whether a concept is already in From.
	 */
	private DataSet whereDataSet;
	private KSQLExpressionComposite whereComposite;

	/**
	 * Per-alias concept trees for the Order tab's relation tree; the having dialog and the "choose
	 * from added concepts" dialog also build their choices from copies of these records.
	 */
	private DataSet optionalDataSet;
	private DataSetTreeViewer optionalRelationViewer;
	private Tree optionalRelationTree;

	private DataSet orderDataSet;
	private DataSetTableViewer orderViewer;
	private Table orderTable;
	
	/**
	 * Per-alias concept trees shown in the Group tab's relation tree; kept in step with From by
	 * addConceptToGroup and removeConceptFromGroup.
	 */
	private DataSet groupRelationDataSet;
	private DataSetTreeViewer groupRelationViewer;
	private Tree groupRelationTree;
	
	private DataSet groupDataSet;
	private DataSetTableViewer groupViewer;	
	private Table groupTable;
	
	private StyledText havingText;

	/**
	 * Copied from the loaded KSQL in setKSQL and written back unchanged by getKSQL; no widget here
	 * edits it, and clear resets it to null.
	 */
	private int[] limit;
	/**
	 * Set to true while onFromChanged rewrites select rows after a From alias rename, so that
	 * onSelectChanged ignores those programmatic edits instead of validating them as user input.
	 */
	private boolean suppressEvents;
	/**
	 * A second concept dataset built from the same model as conceptDataSet; it is only handed to
	 * the custom column edit dialog.
	 */
	private DataSet sourceConceptDataSet;
	/**
	 * Holds the first validation message produced by getKSQL; setErrInfo never overwrites a
	 * non-null value.
	 */
	private String errInfo;
	/**
	 * Created once in the constructor and reused by both Select tab add buttons; each use sets a
	 * fresh concept dataset on it before opening.
	 */
	private KSQLSelectRelationDialog selectRelationDialog;

	private Button distinctButton;

	/*
	 * 控件
	 */
	private ToolItem selectUpItem;
	private ToolItem selectDownItem;
	private ToolItem selectDeleteItem;
	
	private ToolItem fromUpItem;
	private ToolItem fromDownItem;
	private ToolItem fromDeleteItem;

	private ToolItem orderSortItem;
	private ToolItem orderUpItem;
	private ToolItem orderDownItem;
	private ToolItem orderDeleteItem;
	
	private ToolItem groupUpItem;
	private ToolItem groupDownItem;
	private ToolItem groupDeleteItem;

	public KSQLDesingerComposite(Composite parent, int style, Model model, Model funModel) {
		this(parent, style, model, funModel, true);
	}

	/**
	 * When containGroupTab is false the Group widgets and datasets are still built but never
	 * attached to a tab item, so getKSQL still reads the group rows and having text.
	 */
	public KSQLDesingerComposite(Composite parent, int style, Model model, Model funModel, boolean containGroupTab) {
		super(parent, style);
		this.model = model;
		this.funModel = funModel;
		setLayout(new FillLayout());
		
		TabFolder tabFolder_1 = new TabFolder(this, SWT.NONE);
		this.tabFolder = tabFolder_1;

		// select
		{
			TabItem tabItem_1 = new TabItem(tabFolder_1, SWT.NONE);
			tabItem_1.setText("Select");

			Composite composite = new Composite(tabFolder_1, SWT.NONE);
			composite.setLayout(new GridLayout());
			tabItem_1.setControl(composite);

			// Created before the select table so that both relation-add toolbar handlers can share
			// the same dialog instance.
			selectRelationDialog = new KSQLSelectRelationDialog(getShell());
			
			SashForm sashForm_1 = new SashForm(composite, SWT.VERTICAL);
			sashForm_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

			{

				Group group_2 = new Group(sashForm_1, SWT.NONE);
				group_2.setLayout(new BorderLayout(0, 0));

				selectViewer = new DataSetTableViewer(group_2, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
				selectTable = selectViewer.getTable();
				selectTable.setHeaderVisible(true);
				selectTable.setLinesVisible(true);

				Composite composite_1 = new Composite(group_2, SWT.NONE);
				GridLayout layout = new GridLayout();
				layout.numColumns = 2;
				layout.marginHeight = 2;
				layout.horizontalSpacing = 2;
				composite_1.setLayout(layout);
				composite_1.setLayoutData("North");

				ToolBar toolBar_2 = new ToolBar(composite_1, SWT.RIGHT | SWT.FLAT);
				toolBar_2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

				ToolItem addRelation = new ToolItem(toolBar_2, SWT.PUSH);
				// Opens a dialog over every concept in the model; relations picked there are added
				// to Select and any missing concept is added to From.
				addRelation.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						showAddRelationDialog();
					}
				});
				addRelation.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/add.gif"));
				addRelation.setText("添加关系");

				ToolItem addSlectedItem = new ToolItem(toolBar_2, SWT.PUSH);
				// Opens the same relation dialog, but limited to concepts already present in the
				// From table.
				addSlectedItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						showAddFromAddedConceptsDialog();
					}
				});
				addSlectedItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/add.gif"));
				addSlectedItem.setText("从添加的概念中选择关系");

				ToolItem addItem_1 = new ToolItem(toolBar_2, SWT.PUSH);
				addItem_1.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addCustomField();
					}
				});
				addItem_1.setWidth(90);
				addItem_1.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/add.gif"));
				addItem_1.setText("添加自定义字段");

				selectUpItem = new ToolItem(toolBar_2, SWT.PUSH);
				selectUpItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveUp(selectViewer);
					}
				});
				selectUpItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_up.gif"));
				selectUpItem.setText("上移");

				selectDownItem = new ToolItem(toolBar_2, SWT.PUSH);
				selectDownItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveDown(selectViewer);
					}
				});
				selectDownItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_down.gif"));
				selectDownItem.setText("下移");

				selectDeleteItem = new ToolItem(toolBar_2, SWT.PUSH);
				selectDeleteItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeSelectedFields();
					}
				});
				selectDeleteItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/remove.gif"));
				selectDeleteItem.setText("删除");

				ToolItem item_1 = new ToolItem(toolBar_2, SWT.PUSH);
				item_1.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						clear();
					}
				});
				item_1.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/image/delete.png"));
				item_1.setText("清空");

				this.distinctButton = new Button(composite_1, SWT.CHECK);
				this.distinctButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				this.distinctButton.setText("Distinct");

			}

			{
				Group group = new Group(sashForm_1, SWT.NONE);
				group.setLayout(new BorderLayout(0, 0));
				group.setText("From");

				fromViewer = new DataSetTableViewer(group, SWT.BORDER | SWT.FULL_SELECTION);
				this.fromTable = fromViewer.getTable();
				this.fromTable.setLinesVisible(true);
				this.fromTable.setHeaderVisible(true);

				ToolBar toolBar_21 = new ToolBar(group, SWT.RIGHT | SWT.FLAT);
				toolBar_21.setLayoutData("North");

				ToolItem toolItem = new ToolItem(toolBar_21, SWT.PUSH);
				toolItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addConceptHandler();
					}
				});
				toolItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/add.gif"));
				toolItem.setText("添加概念");

				ToolItem item_12 = new ToolItem(toolBar_21, SWT.PUSH);
				item_12.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addConceptSubSelectHander();
					}
				});
				item_12.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/add.gif"));
				item_12.setText("添加子查询");

				fromUpItem = new ToolItem(toolBar_21, SWT.PUSH);
				fromUpItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveUp(fromViewer);
					}
				});
				fromUpItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_up.gif"));
				fromUpItem.setText("上移");

				fromDownItem = new ToolItem(toolBar_21, SWT.PUSH);
				fromDownItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveDown(fromViewer);
					}
				});
				fromDownItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_down.gif"));
				fromDownItem.setText("下移");

				fromDeleteItem = new ToolItem(toolBar_21, SWT.PUSH);
				fromDeleteItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						deleteConceptHandler();
					}
				});
				fromDeleteItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/remove.gif"));
				fromDeleteItem.setText("删除");
			}
			// Splits the Select tab vertically, giving the field table roughly twice the height of
			// the From table.
			sashForm_1.setWeights(new int[] { 250, 120 });

		}

		// where
		{
			TabItem tabItem = new TabItem(tabFolder_1, SWT.NONE);
			tabItem.setText("Where");

			Composite composite_1 = new Composite(tabFolder_1, SWT.NONE);
			composite_1.setLayout(new GridLayout());
			tabItem.setControl(composite_1);

			// The override returns the text unchanged, so relation text inserted into the Where
			// expression is used exactly as produced.
			whereComposite = new KSQLExpressionComposite(composite_1, SWT.NONE, this.model, funModel) {
				@Override
				protected String addRelation(String text) {
					return text;
				}
			};
			whereComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}

		// order
		{
			TabItem tabItem_1 = new TabItem(tabFolder_1, SWT.NONE);
			tabItem_1.setText("Order");

			Composite composite = new Composite(tabFolder_1, SWT.NONE);
			composite.setLayout(new GridLayout());
			tabItem_1.setControl(composite);

			SashForm sashForm = new SashForm(composite, SWT.NONE);
			sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

			{
				Group group = new Group(sashForm, SWT.NONE);
				group.setLayout(new FillLayout(SWT.VERTICAL));
				group.setText("可选关系（双击添加）");

				Composite composite_1 = new Composite(group, SWT.NONE);
				composite_1.setLayout(new GridLayout());

				Composite composite_2 = new Composite(composite_1, SWT.NONE);
				composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				GridLayout gridLayout_1 = new GridLayout();
				gridLayout_1.marginWidth = 0;
				gridLayout_1.horizontalSpacing = 0;
				gridLayout_1.marginHeight = 0;
				composite_2.setLayout(gridLayout_1);

				// Filtering only narrows what the optional-relation tree shows; optionalDataSet
				// keeps all its records.
				new TextFilterComposite(composite_2, SWT.NONE, true) {
					@Override
					public void doFilter(String text) {
						optionalRelationViewer.filter(text);
					}

				}.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				
				optionalRelationViewer = new DataSetTreeViewer(composite_1, SWT.BORDER);
				// Shows the relation tree without table columns; double-clicking a relation node
				// there adds an Order row through setupListeners.
				optionalRelationViewer.setOnlyDisplayTree(true);
				
				optionalRelationTree = optionalRelationViewer.getTree();
				optionalRelationTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			}

			{
				Composite composite_1 = new Composite(sashForm, SWT.NONE);
				composite_1.setLayout(new BorderLayout(0, 0));

				Group group_2 = new Group(composite_1, SWT.NONE);
				group_2.setLayout(new FillLayout());
				group_2.setText("Order by（双击升/降序）");

				Composite composite_3 = new Composite(group_2, SWT.NONE);
				composite_3.setLayout(new GridLayout());

				Composite composite_4 = new Composite(composite_3, SWT.NONE);
				GridLayout gridLayout_2 = new GridLayout();
				gridLayout_2.marginWidth = 0;
				gridLayout_2.marginHeight = 0;
				gridLayout_2.horizontalSpacing = 0;
				composite_4.setLayout(gridLayout_2);

				ToolBar toolBar_1 = new ToolBar(composite_4, SWT.RIGHT | SWT.FLAT);
				toolBar_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

				orderSortItem = new ToolItem(toolBar_1, SWT.PUSH);
				orderSortItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						toggleOrderDirection();
					}
				});
				orderSortItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/sort-ascend.gif"));
				orderSortItem.setText("升/降序");

				orderUpItem = new ToolItem(toolBar_1, SWT.PUSH);
				orderUpItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveUp(orderViewer);
					}
				});
				orderUpItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_up.gif"));
				orderUpItem.setText("上移");

				orderDownItem = new ToolItem(toolBar_1, SWT.PUSH);
				orderDownItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveDown(orderViewer);
					}
				});
				orderDownItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_down.gif"));
				orderDownItem.setText("下移");

				orderDeleteItem = new ToolItem(toolBar_1, SWT.PUSH);
				orderDeleteItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Deletes every selected order record, then disables the sort and move
						// items because no row stays selected after the refresh.
						for (DataRecord record : orderDataSet.getSelectedRecord()) {
							orderDataSet.deleteRecord(record);
						}
						orderViewer.refresh();
						SWTUtil.setEnabled(false, orderSortItem, orderUpItem, orderDownItem, orderDeleteItem);
					}
				});
				orderDeleteItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/remove.gif"));
				orderDeleteItem.setText("删除");

				ToolItem item_3 = new ToolItem(toolBar_1, SWT.PUSH);
				item_3.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						orderDataSet.removeAll();
						orderViewer.refresh();
						SWTUtil.setEnabled(false, orderSortItem, orderUpItem, orderDownItem, orderDeleteItem);
					}
				});
				item_3.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/image/delete.png"));
				item_3.setText("清空");

				orderViewer = new DataSetTableViewer(composite_3, SWT.BORDER | SWT.FULL_SELECTION);
				this.orderTable = orderViewer.getTable();
				this.orderTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				this.orderTable.setHeaderVisible(true);

			}

			sashForm.setWeights(new int[] { 194, 308 });

		}

		// group
		{
			Composite composite = new Composite(tabFolder_1, SWT.NONE);
			composite.setLayout(new GridLayout());
			
			// Only the tab item is conditional; the composite is parented to the tab folder either
			// way.
			if(containGroupTab){
				TabItem tabItem = new TabItem(tabFolder_1, SWT.NONE);
				tabItem.setText("Group");
				tabItem.setControl(composite);
			}

			SashForm sashForm_1 = new SashForm(composite, SWT.NONE);
			sashForm_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

			
			{
				Group group = new Group(sashForm_1, SWT.NONE);
				group.setLayout(new FillLayout());
				group.setText("可选关系（双击添加）");

				Composite composite_1 = new Composite(group, SWT.NONE);
				composite_1.setLayout(new GridLayout());

				Composite composite_2 = new Composite(composite_1, SWT.NONE);
				composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				GridLayout gridLayout_1 = new GridLayout();
				gridLayout_1.horizontalSpacing = 0;
				gridLayout_1.marginWidth = 0;
				gridLayout_1.marginHeight = 0;
				composite_2.setLayout(gridLayout_1);

				new TextFilterComposite(composite_2, SWT.NONE, true) {
					@Override
					public void doFilter(String text) {
						groupRelationViewer.filter(text);
					}

				}.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
				
				groupRelationViewer = new DataSetTreeViewer(composite_1, SWT.BORDER);
				groupRelationViewer.setOnlyDisplayTree(true);
				groupRelationTree = groupRelationViewer.getTree();
				groupRelationTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			}


			{
				Composite composite_1 = new Composite(sashForm_1, SWT.NONE);
				composite_1.setLayout(new BorderLayout(0, 0));

				SashForm sashForm_2 = new SashForm(composite_1, SWT.VERTICAL);
				Group group_2 = new Group(sashForm_2, SWT.NONE);
				group_2.setLayout(new FillLayout());
				group_2.setText("Group by");
				group_2.setLayoutData("Center");

				Composite composite_3 = new Composite(group_2, SWT.NONE);
				composite_3.setLayout(new GridLayout());

				Composite composite_4 = new Composite(composite_3, SWT.NONE);
				composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				GridLayout gridLayout_2 = new GridLayout();
				gridLayout_2.marginWidth = 0;
				gridLayout_2.marginHeight = 0;
				gridLayout_2.horizontalSpacing = 0;
				composite_4.setLayout(gridLayout_2);

				ToolBar toolBar_1 = new ToolBar(composite_4, SWT.RIGHT | SWT.FLAT);

				groupUpItem = new ToolItem(toolBar_1, SWT.PUSH);
				groupUpItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveUp(groupViewer);
					}
				});
				groupUpItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_up.gif"));
				groupUpItem.setText("上移");

				groupDownItem = new ToolItem(toolBar_1, SWT.PUSH);
				groupDownItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						moveDown(groupViewer);
					}
				});
				groupDownItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/move_down.gif"));
				groupDownItem.setText("下移");

				groupDeleteItem = new ToolItem(toolBar_1, SWT.PUSH);
				groupDeleteItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						for (DataRecord record : groupDataSet.getSelectedRecord()) {
							groupDataSet.deleteRecord(record);
						}
						groupViewer.refresh();
						SWTUtil.setEnabled(false, groupUpItem, groupDownItem, groupDeleteItem);
					}
				});
				groupDeleteItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/remove.gif"));
				groupDeleteItem.setText("删除");

				ToolItem item_6 = new ToolItem(toolBar_1, SWT.PUSH);
				item_6.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Clearing Group also empties the having text, since getKSQL only emits
						// having when at least one group row exists.
						havingText.setText("");
						groupDataSet.removeAll();
						groupViewer.refresh();
						SWTUtil.setEnabled(false, groupUpItem, groupDownItem, groupDeleteItem);
					}
				});
				item_6.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/image/delete.png"));
				item_6.setText("清空");

				groupViewer = new DataSetTableViewer(composite_3, SWT.BORDER | SWT.FULL_SELECTION);
				this.groupTable = groupViewer.getTable();
				this.groupTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				this.groupTable.setHeaderVisible(true);

				Group group = new Group(sashForm_2, SWT.NONE);
				GridLayout gridLayout = new GridLayout();
				gridLayout.marginWidth = 4;
				group.setLayout(gridLayout);
				group.setText("Having");
				group.setLayoutData("South");
				sashForm_2.setWeights(new int[] { 241, 115 });

				ToolBar toolBar_11 = new ToolBar(group, SWT.FLAT);
				toolBar_11.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

				ToolItem item_71 = new ToolItem(toolBar_11, SWT.PUSH);
				item_71.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						showHavingDialog();
					}
				});
				item_71.setText("详细编辑...");

				this.havingText = new StyledText(group, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
				this.havingText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				this.havingText.setFont(SWTResourceManager.getFont("Arial", 10, SWT.NORMAL));

				// Re-runs syntax highlighting on every edit of the having text.
				this.havingText.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						KSQLUtils.highLight(havingText, 0, 0);
					}
				});

			}

			sashForm_1.setWeights(new int[] { 194, 308 });

		}

		// Order matters: listeners reference viewers built above, loadModel creates the datasets
		// and binds them to those viewers, and updateButtonStates then disables every move and
		// delete item because nothing is selected yet.
		setupListeners();
		loadModel(this.model);
		updateButtonStates();

	}

	/**
	 * Appends a From row of type custom with a generated alias such as "customSub" plus a counter
	 * and an empty name; the custom type makes its name cell open the sub-query dialog. No where,
	 * optional or group copies are made for it. The new last row is selected in code and the
	 * buttons are enabled explicitly, because selecting programmatically does not fire the table's
	 * selection listener.
	 */
	protected void addConceptSubSelectHander() {
		fromTable.forceFocus();
		fromDataSet.addRecord(new Object[] { "customSub" + KSQLUtils.getCountNumber(), "", "【子查询】", "", "", "custom" });
		fromTable.deselectAll();
		fromTable.select(fromTable.getItemCount() - 1);
		SWTUtil.setEnabled(true, fromUpItem, fromDownItem, fromDeleteItem);
	}

	/**
	 * Acts only on the first selected From row. A concept row is removed through removeConcept,
	 * which also drops its where, optional and group copies, and then every select row whose
	 * concept column equals the row's alias is removed. Any other row, such as a sub-query, is
	 * simply deleted from fromDataSet.
	 */
	protected void deleteConceptHandler() {
		TableItem[] selection = fromTable.getSelection();
		if(selection.length==0)
			return;
		
		DataRecord selectRecord = (DataRecord) selection[0].getData();
		String alias = selectRecord.getString("alias");
		if(selectRecord.getString("type").equals("concept")){
			removeConcept(alias);
			List<DataRecord> data = selectDataSet.getData();
			int selectIndex = selectTable.getSelectionIndex();
			// Iterates backwards so that removing row i does not shift the indexes still to be
			// visited; if the removed row was the selected one, the Select move and delete items
			// are disabled.
			for (int i = data.size() - 1; i >= 0; i--) {
				DataRecord item = (DataRecord) data.get(i);
				if (alias.equals(item.getString("concept"))) {
					data.remove(i);
					if (selectIndex == i) {
						SWTUtil.setEnabled(false, selectUpItem, selectDownItem, selectDeleteItem);
					}
				}
			}

			selectViewer.refresh();
		}else
			fromDataSet.deleteRecord(selectRecord);
		
		SWTUtil.setEnabled(false, fromUpItem, fromDownItem, fromDeleteItem);
		
	}

	/**
	 * Lists only concepts built from the model and takes the name of the first selection;
	 * addConcept appends, so the last From row is the new one and is selected.
	 */
	protected void addConceptHandler() {
		CommonSelectorDialog dlg = new CommonSelectorDialog(getShell(), false, "添加概念");
		DataSet data = KSQLUtils.createSelectConceptDataSet();
		KSQLUtils.buildOnlyConceptDataSet(data, this.model);
		dlg.setDataSet(data);
		if (dlg.open() == Dialog.OK && dlg.getSelections().size() > 0) {
			String concept = ((DataRecord) dlg.getSelections().get(0)).getString("name");
			addConcept(concept);
			fromTable.deselectAll();
			fromTable.select(fromTable.getItemCount() - 1);
			SWTUtil.setEnabled(true, fromUpItem, fromDownItem, fromDeleteItem);
		}
	}

	/**
	 * The dialog's concept list comes from copies of optionalDataSet, so it offers only concepts
	 * already in From and names them by their aliases. Cancelling leaves the having text
	 * unchanged.
	 */
	protected void showHavingDialog() {
		// 用户手动添加的concept
		DataSet conceptSet = KSQLUtils.createConceptDataSet();
		conceptSet.getDataColumn("text").setLength(300);
		for (DataRecord r : optionalDataSet.getData())
			KSQLUtils.copyDataRecord(r, null, conceptSet, true);

		KSQLHavingDialog dlg = new KSQLHavingDialog(getShell(), conceptSet, havingText.getText(), model, funModel) {
			@Override
			protected String addRelationToText(String text) {
				return text;
			}

		};
		if (dlg.open() == Dialog.OK)
			havingText.setText(dlg.getHaving());
	}

	/**
	 * Clears every tab first, so passing null leaves the designer empty. Then it rebuilds Select
	 * rows, From rows with their where, optional and group copies, the Where text, Order rows,
	 * Group rows and having, and keeps the limit.
	 */
	public void setKSQL(KSQL ksql) {
		clear();
		if (ksql == null)
			return;

		distinctButton.setSelection(ksql.isDistinct());
		
		ksql.getConceptAliasMap();
		
		// Select设置
		for (SelectColumn v : ksql.getSelectColumnList()) {
			String name = v.getName();
			String srcName = name;
			String type = v.getType();
			
			// A name containing "*" in a non-custom column gets the alias "*": for example, "c.*"
			// of type relation yields alias "*", while a custom column keeps its own alias.
			String alias = name.indexOf("*") != -1 && !type.equals("custom") ? "*" : v.getAlias();

			// Splits "alias.property" on the dot: "c.name" gives ["c","name"]. The prefix is
			// resolved to its concept name, and concept becomes that name plus ".name", which is
			// used for the second label lookup.
			String[] conceptProperty = name.split("\\.");
			
			String propertyAlias = conceptProperty[0];
			name = ksql.getConceptNamebyAlias(propertyAlias);
			String concept = name;
			if (conceptProperty.length == 2)
				concept += "." + conceptProperty[1];
			
			String label;
			if (type.equals("custom")) {
				label = "【自定义字段】";
			} else {
				label = KSQLUtils.getRelationLabel(this.conceptDataSet, name);
				if (srcName.indexOf("*") != -1) {
					label += ".*";
				} else if (conceptProperty.length == 2) {
					label += "." + KSQLUtils.getRelationLabel(this.conceptDataSet, concept);
				}
			}
			// auto create alias
			if (type.equals("relation") && (alias == null || alias.equals("")))
				alias = conceptProperty.length == 1 ? conceptProperty[0] : conceptProperty[1];

			// The original name text is stored unchanged, and the concept column receives the
			// alias prefix rather than the concept name.
			selectDataSet.addRecord(new Object[] { alias, srcName, label, type, propertyAlias });
		}
		selectViewer.refresh();
		
		// 设置From Join
		if (ksql.getFromConcept() != null) {
			FromConcept concept = ksql.getFromConcept();
			String srcName = concept.getName();
			String conceptAlias = concept.getAlias();

			String label = KSQLUtils.getRelationLabel(this.conceptDataSet, srcName);

			// 设置From
			fromDataSet.addRecord(new Object[] { conceptAlias, srcName, label, "", "", "concept" });

			// 设置Where
			addConceptToWhere(srcName, conceptAlias);
			// 设置可定义关系
			addConceptToOptional(srcName, conceptAlias);
			// 设置Group元素
			addConceptToGroup(srcName, conceptAlias);
		} else {
			// 设置From
			List<FromJoin> fromJoinList = ksql.getFromJoinList();
			// The first join also contributes its left concept as the first From row; every join
			// then adds its right side, so joins (A,B) and (B,C) produce rows A, B, C.
			for (int i = 0; i < fromJoinList.size(); i++) {
				FromJoin joinModel = (FromJoin) fromJoinList.get(i);
				if (i == 0) {
					FromConcept concept = joinModel.getLeftConcept();
					String srcName = concept.getName();
					String conceptAlias = concept.getAlias();
					String label = KSQLUtils.getRelationLabel(this.conceptDataSet, srcName);

					// 从左边的概念开始设置From
					fromDataSet.addRecord(new Object[] { conceptAlias, srcName, label, "", "", "concept" });

					addConceptToWhere(srcName, conceptAlias);
					addConceptToOptional(srcName, conceptAlias);
					addConceptToGroup(srcName, conceptAlias);
				}

				FromConcept rightConcept = joinModel.getRightConcept();
				String srcName = rightConcept.getName();
				String name = srcName;
				String conceptAlias = rightConcept.getAlias();
				String label = "";
				String type = "concept";
				// A right side that is a select expression is shown as a sub-query row of type
				// custom with the placeholder label instead of a concept label.
				if (KSQLUtils.isSelectExpress(srcName, true)) {
					label = "【子查询】";
					type = "custom";
				} else {
					label = KSQLUtils.getRelationLabel(this.conceptDataSet, srcName);
				}
				// The join's optional flag is stored as the text of the boolean, so "true" or
				// "false" goes into the optional cell.
				String isOptional = joinModel.isOptional() + "";
				String on = joinModel.getOn();

				fromDataSet.addRecord(new Object[] { conceptAlias, name, label, isOptional, on, type });

				addConceptToWhere(srcName, conceptAlias);
				addConceptToOptional(srcName, conceptAlias);
				addConceptToGroup(srcName, conceptAlias);
			}
		}
		// Expanded once after every concept tree has been copied in, rather than after each
		// addition.
		optionalRelationViewer.expandAll();
		groupRelationViewer.expandAll();
		// 设置Where
		{
			// A null where string leaves the expression empty, as clear() left it.
			String where = ksql.getWhereString(true);
			if (where != null)
				whereComposite.setExpressionText(where);
		}

		// 设置Order
		List<Order> orderList = ksql.getOrderList();
		for (Order order : orderList) {
			String srcName = order.getName();
			String name = srcName;

			String[] conceptProperty = name.split("\\.");
			
			String propertyAlias = conceptProperty[0];
			name = ksql.getConceptNamebyAlias(propertyAlias);
			String concept = name;
			if (conceptProperty.length == 2)
				concept += "." + conceptProperty[1];

			// The variable named type here holds the display label that goes into the order row's
			// label column.
			String type = KSQLUtils.getRelationLabel(this.conceptDataSet, name);
			if (srcName.indexOf("*") != -1) {
				type += ".*";
			} else if (conceptProperty.length == 2) {
				type += "." + KSQLUtils.getRelationLabel(this.conceptDataSet, concept);
			}

			// The sort is lowercased, and any value other than "desc" is treated as ascending:
			// "DESC" gives desc, while "ASC" or any other text gives asc with the ascending icon.
			String sort = order.getType().toLowerCase();
			String sortLable = sort.equals("desc") ? "降序" : "升序";
			String imageName = sort.equals("desc") ? "sort-descend.gif" : "sort-ascend.gif";

			// Values follow the order dataset's column order; the last value, the alias prefix,
			// goes into the concept column that removeConceptFromOptional matches on.
			orderDataSet.addRecord(new Object[] { sortLable, srcName, type, sort, imageName, propertyAlias });
		}

		// 设置Group
		List<com.callavel.studio.ui.commonpanel.kql.model.Group> groupList = ksql.getGroupList();
		for (com.callavel.studio.ui.commonpanel.kql.model.Group g : groupList) {
			String srcName = g.getName();
			String name = srcName;
			String[] conceptProperty = name.split("\\.");
			String conceptName = ksql.getConceptNamebyAlias(conceptProperty[0]);
			String concept = conceptName;
			if (conceptProperty.length == 2)
				concept += "." + conceptProperty[1];

			String label = KSQLUtils.getRelationLabel(this.conceptDataSet, conceptName);
			if (srcName.indexOf("*") != -1) {
				label += ".*";
			} else if (conceptProperty.length == 2) {

				label += "." + KSQLUtils.getRelationLabel(this.conceptDataSet, concept);
			}

			// Values follow the group dataset's columns: name, label and concept, where concept
			// receives the resolved concept name.
			groupDataSet.addRecord(new Object[] { srcName, label, conceptName });
		}
		String having = ksql.getHaving();
		if (having != null)
			havingText.setText(having);

		limit = ksql.getLimit();
	}

	

	/**
	 * Double-clicking the optional tree adds an Order row, double-clicking the order table toggles
	 * its direction, and double-clicking the group tree adds a Group row. Table selection
	 * listeners re-enable the matching toolbar items that updateButtonStates and the delete
	 * handlers disable.
	 */
	private void setupListeners() {
		optionalRelationViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				addOrderField();
			}
		});

		orderViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				toggleOrderDirection();
			}
		});

		groupRelationViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				addGroupField();
			}
		});

		selectTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SWTUtil.setEnabled(true, selectUpItem, selectDownItem, selectDeleteItem);
			}
		});
		
		fromTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SWTUtil.setEnabled(true, fromUpItem, fromDownItem, fromDeleteItem);
			}
		});

		orderTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SWTUtil.setEnabled(true, orderSortItem, orderUpItem, orderDownItem, orderDeleteItem);
			}
		});

		groupTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SWTUtil.setEnabled(true, groupUpItem, groupDownItem, groupDeleteItem);
			}
		});
	}

	/**
	 * Parses the named model from the configured business path and reloads it; loadModel replaces
	 * every dataset, so all rows entered so far are discarded.
	 */
	public void setModel(String modelName) {
		loadModel(ModelManager.parseModel(StudioConfig.getBIZPath(), modelName));
	}

	/**
	 * Dialogs opened afterwards receive the new funModel because they read the field, and the
	 * Where editor is given it directly.
	 */
	public void setFunModel(String funModelName) {
		this.funModel = ModelManager.parseModel(StudioConfig.getBIZPath(), funModelName);
		whereComposite.setFunModel(this.funModel);
	}

	/**
	 * Builds two independent concept datasets from the model, then creates a fresh dataset for
	 * each tab and binds it to its viewer. The cell editors made in createSelectDataSet and
	 * createFromDataSet read the selectDataSet and fromDataSet fields at call time, so they follow
	 * these replacements.
	 */
	private void loadModel(Model model) {
		this.model = model;

		this.conceptDataSet = KSQLUtils.createConceptDataSet();
		KSQLUtils.buildConceptDataSet(this.conceptDataSet, this.model, false, null);
		
		this.sourceConceptDataSet = KSQLUtils.createConceptDataSet();
		KSQLUtils.buildConceptDataSet(this.sourceConceptDataSet, this.model, false, null);

		selectDataSet = createSelectDataSet();
		selectViewer.setDataSet(selectDataSet);
		selectViewer.refresh();

		fromDataSet = createFromDataSet();
		fromViewer.setDataSet(fromDataSet);
		fromViewer.refresh();
		
		whereDataSet = KSQLUtils.createConceptDataSet();
		// Sets the width of the text column for the Where tab's concept list.
		whereDataSet.getDataColumn("text").setLength(330);
		whereComposite.setDataSet(whereDataSet);


		optionalDataSet = KSQLUtils.createConceptDataSet();
		optionalRelationViewer.setDataset(optionalDataSet);
		optionalRelationViewer.refresh();

		orderDataSet = createOrderDataSet();
		orderViewer.setDataSet(orderDataSet);
		orderViewer.refresh();

		groupRelationDataSet = KSQLUtils.createConceptDataSet();
		groupRelationViewer.setDataset(groupRelationDataSet);
		groupRelationViewer.refresh();

		groupDataSet = createGroupDataSet();
		groupViewer.setDataSet(groupDataSet);
		groupViewer.refresh();

	}
	
	/**
	 * True only when Select and From have no rows and the Where text is blank; order, group and
	 * having are not checked.
	 */
	public boolean isEmpty(){
		return selectDataSet.getData().size()==0 && fromDataSet.getData().size()==0 && whereComposite.getExpressionText().trim().equals("");
	}

	/**
	 * Builds a new KSQL on every call and resets errInfo first. With showTip false no checks run;
	 * with showTip true only the first failed check is kept, and the KSQL is still returned either
	 * way, so callers must read getErrInfo to know whether it is complete.
	 */
	public KSQL getKSQL(boolean showTip) {
		this.errInfo = null;
		this.ksqlResult = new KSQL();
		this.ksqlResult.setDistinct(distinctButton.getSelection());

		// select select_list
		{
			List<DataRecord> selectList = selectDataSet.getData();

			if (selectList.size() == 0 && showTip) {
				setErrInfo("“Select”页签没有查询的关系");
			}

			for (DataRecord data : selectList) {
				SelectColumn column = new SelectColumn();

				String concept = data.getString("name").trim();
				String alias = data.getString("alias").trim();
				String type = data.getString("type");

				if (concept.equals("") && showTip) {
					setErrInfo("“Select”页签关系标识为空");
				}
				if (alias.equals("") && showTip) {
					setErrInfo("“Select”页签关系别名为空");
				}

				column.setAlias(alias);
				column.setName(concept);
				column.setType(type);
				this.ksqlResult.addSelectColumn(column);
			}
		}

		// select from_join
		{
			List<DataRecord> fromJoinList = fromDataSet.getData();

			// With no rows and showTip false, control falls into the join branch, whose loop runs
			// zero times, leaving neither a from concept nor joins.
			if (fromJoinList.size() == 0 && showTip) {
				setErrInfo("“Select”页签没有查询的概念");
			} else if (fromJoinList.size() == 1) {// from一个概念，无需join

				DataRecord rightConcept = (DataRecord) fromJoinList.get(0);

				FromConcept leftConcept = new FromConcept();
				String alias = rightConcept.getString("alias").trim();

				if (rightConcept.getString("name").trim().equals("") && showTip) {
					setErrInfo("“Select”页签概念名或子查询为空");
				}

				if (alias.trim().equals("") && showTip) {
					setErrInfo("“Select”页签概念别名为空");
				}

				leftConcept.setAlias(alias);
				leftConcept.setName(rightConcept.getString("name"));

				ksqlResult.setFromConcept(leftConcept);

			} else {
				// Pairs each row with the one before it: rows A, B, C give joins (A,B) and (B,C),
				// each taking on and optional from its right row, so the first row's on and
				// optional cells are never read.
				for (int i = 1; i < fromJoinList.size(); i++) {

					DataRecord leftConcept = (DataRecord) fromJoinList.get(i - 1);
					DataRecord rightConcept = (DataRecord) fromJoinList.get(i);

					String leftAlias = leftConcept.getString("alias").trim();
					String rightAlias = rightConcept.getString("alias").trim();

					String leftName = leftConcept.getString("name").trim();
					String rightName = rightConcept.getString("name").trim();

					String on = rightConcept.getString("on").trim();

					if (rightName.equals("") && showTip) {
						setErrInfo("“Select”页签概念名或子查询为空");
					}

					if ((leftAlias.equals("") || rightAlias.equals("")) && showTip) {
						setErrInfo("“Select”页签概念别名为空");
					}

					if (on.equals("") && showTip) {
						setErrInfo("“Select”页签需要配置JOIN ON");
					}

					FromJoin joinModel = new FromJoin();
					
					FromConcept leftConceptModel = new FromConcept();
					leftConceptModel.setName(leftName);
					leftConceptModel.setAlias(leftAlias);

					FromConcept rightConceptModel = new FromConcept();
					rightConceptModel.setName(rightName);
					rightConceptModel.setAlias(rightAlias);

					joinModel.setLeftConcept(leftConceptModel);
					joinModel.setRightConcept(rightConceptModel);
					joinModel.setOn(on);
					joinModel.setOptional(rightConcept.getBoolean("optional"));
					ksqlResult.addFromJoin(joinModel);
				}

			}
		}

		// where
		{
			String where = whereComposite.getExpressionText().trim();
			ksqlResult.setWhere(where);
		}

		// order_by
		{
			List<DataRecord> orderList = orderDataSet.getData();
			for (DataRecord data : orderList) {
				Order order = new Order();
				order.setName(data.getString("name"));
				order.setType(data.getString("sort"));
				ksqlResult.addOrder(order);
			}

		}

		// group_by
		{
			List<DataRecord> groupList = groupDataSet.getData();

			for (DataRecord data : groupList) {
				com.callavel.studio.ui.commonpanel.kql.model.Group group = new com.callavel.studio.ui.commonpanel.kql.model.Group();
				group.setName(data.getString("name"));
				ksqlResult.addGroup(group);
			}

			// Having is only emitted alongside at least one group row; otherwise the having text
			// is ignored.
			if (groupList.size() > 0) {
				String having = havingText.getText().trim();
				ksqlResult.setHaving(having);
			}

		}

		// limit
		{
			ksqlResult.setLimit(limit);
		}

		return ksqlResult;
	}

	private DataSet createSelectDataSet() {
		// Only custom rows get a dialog editor for the name cell, which opens
		// showColumnEditDialog; relation rows report type 3 and are not editable, and getItems
		// supplies no combo entries.
		final IComboDialogCellEditor selectConceptEditor = new IComboDialogCellEditor() {
			@Override
			public void openDialog(final int row) {
				showColumnEditDialog(row);
			}

			@Override
			public boolean isEditable(final int row) {
				if(((DataRecord) selectDataSet.getData().get(row)).getString("type").equals("custom"))
					return true;
				return false;
			}

			@Override
			public int getType(final int row) {
				// 2: dialog editor, 3: no editor
				return selectDataSet.getDataRecord(row).getString("type").equals("custom") ? 2 : 3;
			}

			@Override
			public List<String[]> getItems(int row) {
				return null;
			}
		};

		Map<String, Object> selectConceptParams = new HashMap<String, Object>();
		selectConceptParams.put("editor", selectConceptEditor);

		DataSet selectDataSet = new DataSet();
		// Column order here fixes the position of values in every addRecord array for this
		// dataset: alias, name, label, type, concept.
		selectDataSet.addColumn("alias", "别名(*)", "string").setLength(150).setEditable(true).setEditor("TextCellEditor");
		selectDataSet.addColumn("name", "关系/自定义字段(*)", "string").setLength(295).setEditable(true).setEditor("ComboDialogCellEditor").setDsParams(selectConceptParams);
		selectDataSet.addColumn("label", "名字", "string").setLength(150);

		selectDataSet.addColumn("type", "type", "string").setVisible(false);
		selectDataSet.addColumn("concept", "concept","string").setVisible(false);
		
		selectDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent event) {
				onSelectChanged(event);
			}
		});
		return selectDataSet;
	}

	/**
	 * Strips fully enclosing parentheses repeatedly before editing: "((a+b))" becomes "a+b", while
	 * "(a)+(b)" is left as is because isEnclosed rejects it. An empty result from the dialog is
	 * replaced by a quoted placeholder text.
	 */
	protected void showColumnEditDialog(int row) {
		DataRecord selectConcept = (DataRecord) selectDataSet.getData().get(row);
		String concept = selectConcept.getString("name").trim();
		while(isEnclosed(concept))
			concept = concept.substring(1, concept.length()-1).trim();
		KSQLColumnEditDialog dlg = new KSQLColumnEditDialog(getShell(), model, funModel, concept, sourceConceptDataSet);
		if(dlg.open()==Dialog.OK){
			String content = dlg.getColumnText().trim();
			if(content.equals(""))
				content = "'自定义字段'";
			if(!content.startsWith("(") || content.endsWith(")"))
				content = "("+content+")";
			selectConcept.setValue("name", content, true);
			selectViewer.refresh();
		}
	}

	/**
	 * Returns true only when the first "(" closes at the last character. The depth counter rises
	 * on "(" and falls on ")", and any return to zero before the end means separate groups: "(a)"
	 * is true, "(a)(b)" returns false at index 2, and "((a)" ends at depth 1, so it is false.
	 */
	private boolean isEnclosed(String text) {
		if (!text.startsWith("(") || !text.endsWith(")"))
			return false;
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')') {
				depth--;
				if (depth == 0 && i < text.length() - 1)
					return false;
			}
		}
		return depth == 0;
	}

	/**
	 * Builds the full model concept tree, passing selectDataSet to the builder, and applies the
	 * choice with applyRelationSelectionWithConcepts, so concepts not yet in From are added as
	 * well.
	 */
	private void showAddRelationDialog() {
		DataSet conceptSet = KSQLUtils.createConceptDataSet();
		conceptSet.getDataColumn("text").setLength(350);
		KSQLUtils.buildConceptDataSet(conceptSet, model, true, selectDataSet);
		selectRelationDialog.setConceptDataSet(conceptSet);
		if (selectRelationDialog.open() == Dialog.OK) {
			applyRelationSelectionWithConcepts();
			// 选中最后选择的
			selectTable.deselectAll();
			selectTable.select(selectTable.getItemCount() - 1);
			SWTUtil.setEnabled(true, selectUpItem, selectDownItem, selectDeleteItem);
		}
	}

	/**
	 * Offers only concepts already in From by copying optionalDataSet, whose trees are named by
	 * alias, and applies the choice with applyRelationSelection.
	 */
	private void showAddFromAddedConceptsDialog() {
		// 用户手动添加的concept
		DataSet conceptSet = KSQLUtils.createConceptDataSet();
		conceptSet.getDataColumn("text").setLength(350);
		for (DataRecord r : optionalDataSet.getData())
			KSQLUtils.copyDataRecord(r, null, conceptSet, true);
		selectRelationDialog.setConceptDataSet(conceptSet);
		if (selectRelationDialog.open() == Dialog.OK) {
			applyRelationSelection();
			// 选中最后选择的
			selectTable.deselectAll();
			selectTable.select(selectTable.getItemCount() - 1);
			SWTUtil.setEnabled(true, selectUpItem, selectDownItem, selectDeleteItem);
		}
	}
	
	/**
	 * A chosen concept contributes each child except "*" entries; a chosen relation or "*" node
	 * contributes itself. Keys of the form "concept.relation" are deduplicated only within this
	 * call, and the added children are detached from the dialog's tree, so a relation picked both
	 * directly and under its concept is added once whichever comes first.
	 */
	private void applyRelationSelection() {
		List<DataRecord> selectedRecords = selectRelationDialog.getSelection();
		Set<String> addedSet = new HashSet<String>();
		for (DataRecord record : selectedRecords) {
			String type = record.getString("type");

			if (type.equals("concept")) {
				List<DataRecord> childList = record.getChildList();
				for (DataRecord child : childList) {
					if (child.getString("type").equals("*"))
						continue;
					String name = record.getString("name") + "." + child.getString("name");
					if (!addedSet.contains(name)) {
						addRelationRecord(child);
						addedSet.add(name);
					}
				}
				for (int i = childList.size() - 1; i >= 0; i--)
					if (!((DataRecord) childList.get(i)).getString("type").equals("*"))
						childList.remove(i);

				// Looked up by alias in whereDataSet, matching the alias-named trees this dialog
				// was given; the concept is added to From only when no where record has that
				// alias.
				DataRecord concept = KSQLUtils.getConceptByAlias(this.whereDataSet, record.getString("name"));
				if(concept==null)
					addConcept(record.getString("name"));
			} else if (type.equals("relation") || type.equals("*")) {
				String name = record.getParent().getString("name") + "." + record.getString("name");
				if (!addedSet.contains(name)) {
					addRelationRecord(record);
					addedSet.add(name);
					record.getParent().removeChild(record);
				} 
			}
		}
		selectViewer.refresh();
		optionalRelationViewer.expandAll();
		groupRelationViewer.expandAll();
	}

	private DataSet createFromDataSet() {
		Map<String, Object> joinParams = new HashMap<String, Object>();
		// The On cell's dialog editor runs runJoinDialog and receives its result, which is null
		// when the dialog is cancelled or opened on the first row.
		joinParams.put("action", new CommonDlgOpenAction() {
			@Override
			public Object run() {
				return runJoinDialog();
			}
		});
		
		// Mirrors the select editor: only custom (sub-query) From rows get a dialog editor on the
		// name cell, and that dialog is showSubQueryDialog.
		final IComboDialogCellEditor editor = new IComboDialogCellEditor() {
			@Override
			public void openDialog(final int row) {
				showSubQueryDialog(row);
			}

			@Override
			public boolean isEditable(final int row) {
				if(((DataRecord) fromDataSet.getData().get(row)).getString("type").equals("custom"))
					return true;
				return false;
			}

			@Override
			public int getType(final int row) {
				// 2: dialog editor, 3: no editor
				return ((DataRecord) fromDataSet.getData().get(row)).getString("type").equals("custom") ? 2 : 3;
			}

			@Override
			public List<String[]> getItems(int row) {
				return null;
			}
		};
		
		Map<String, Object> subQueryParams = new HashMap<String, Object>();
		subQueryParams.put("editor", editor);

		DataSet fromDataSet = new DataSet();
		// Column order fixes the addRecord arrays used throughout: alias, name, label, optional,
		// on, type.
		fromDataSet.addColumn("alias", "别名(*)", "string").setLength(100).setEditor("TextCellEditor");
		fromDataSet.addColumn("name", "概念标识/子查询(*)", "string").setLength(150).setEditor("ComboDialogCellEditor").setDsParams(subQueryParams);
		fromDataSet.addColumn("label", "名字", "string").setLength(100);
		fromDataSet.addColumn("optional", "Optional Join", "string").setLength(95).setDataSource("boolValue").setEditor("ComboboxEditor");
		fromDataSet.addColumn("on", "On", "string").setLength(150).setEditor("DialogEditor").setDsParams(joinParams);
		fromDataSet.addColumn("type", "type", "").setVisible(false);
		
		fromDataSet.addDataSetChangedListener(new DataSetChangedListener() {

			public void dataSetChanged(DataSetChangedEvent event) {
				onFromChanged(event);
			}
		});

		return fromDataSet;
	}
	
	/**
	 * Only value updates are handled. An alias rename is rejected and reverted when it is blank,
	 * fails nameCheck or duplicates another From alias; otherwise the old alias is rewritten in
	 * select rows, the optional and group trees, order and group rows, the where record and text,
	 * the having text and every row's on text.
	 */
	private void onFromChanged(DataSetChangedEvent event) {
		// 2: a record value was updated
		if (event.getEventType() == 2) {
			String fieldName = event.getFieldName();
			DataRecord datarecord = event.getDatarecord();

			if (fieldName.equals("alias")) {
				String currentAlias = event.getNewValue().toString().trim();
				String oldAlias = event.getOldValue().toString().trim();

				if (currentAlias.equals(oldAlias))
					return;

				if (currentAlias.trim().equals("")) {
					MessageDialog.openWarning(getShell(), "提示", "概念别名不能为空！");
					datarecord.setValue("alias", oldAlias, false);
					return;
				}

				if (!KSQLUtils.nameCheck(currentAlias)) {
					MessageDialog.openWarning(getShell(), "提示", "别名“" + currentAlias + "”不合法！");
					datarecord.setValue("alias", oldAlias, false);
					return;
				}

				List<DataRecord> conceptList = fromDataSet.getData();
				for (DataRecord record : conceptList) {
					if (datarecord != record && currentAlias.equals(record.getString("alias"))) {
						MessageDialog.openWarning(getShell(), "提示", "概念别名“" + currentAlias + "”已经存在！");
						datarecord.setValue("alias", oldAlias, false);
						return;
					}
				}

				// update selectdataset
				List<DataRecord> selectList = selectDataSet.getData();
				// Each rewrite is a prefix match on the part before the first dot: renaming c to d
				// turns "c.name" into "d.name" and a bare "c" into "d", while "cx.name" is left
				// alone.
				suppressEvents = true;
				for (DataRecord record : selectList) {
					String type = record.getString("type");
					if ("relation".equals(type)) {
						String[] splits = record.getString("name").split("\\.");
						String alias = splits[0];
						if (alias.equals(oldAlias)) {
							record.setValue("concept", currentAlias);
							record.setValue("name", splits.length == 1 ? currentAlias : currentAlias + "." + splits[1]);
						}
					}
				}
				suppressEvents = false;

				// update optional dataset (sub-queries have no entry there)
				DataRecord relationDefRecord = KSQLUtils.getConcept(optionalDataSet, oldAlias);
				if (relationDefRecord != null) {
					relationDefRecord.setValue("text", relationDefRecord.getValue("text").toString().replace("[" + oldAlias + "]", "[" + currentAlias + "]"));
					relationDefRecord.setValue("name", relationDefRecord.getValue("name").toString().replace(oldAlias, currentAlias));
					// The first child holds the concept itself under its alias, as
					// addConceptToOptional set it, so it is renamed together with the parent.
					DataRecord child = (DataRecord) relationDefRecord.getChildList().get(0);
					child.setValue("name", currentAlias);
				}

				optionalRelationViewer.refresh();

				// update order dataset
				List<DataRecord> orderList = orderDataSet.getData();
				for (DataRecord record : orderList) {
					String propertyName = record.getString("name");
					String[] splits = propertyName.split("\\.");
					String alias = splits[0];
					if (alias.equals(oldAlias)) {
						record.setValue("concept", currentAlias);
						record.setValue("name", splits.length == 1 ? currentAlias : currentAlias + "." + splits[1]);
					}
				}
				
				orderViewer.refresh();
				
				// update group relation
				DataRecord groupDefRecord = KSQLUtils.getConcept(groupRelationDataSet, oldAlias);
				if (groupDefRecord != null) {
					groupDefRecord.setValue("text", groupDefRecord.getValue("text").toString().replace("[" + oldAlias + "]", "[" + currentAlias + "]"));
					groupDefRecord.setValue("name", groupDefRecord.getValue("name").toString().replace(oldAlias, currentAlias));
					DataRecord child1 = (DataRecord) groupDefRecord.getChildList().get(0);
					child1.setValue("name", currentAlias);
				}
				groupRelationViewer.refresh();

				// update group
				List<DataRecord> groupList = groupDataSet.getData();
				for (DataRecord record : groupList) {
					String propertyName = record.getString("name");
					String[] splits = propertyName.split("\\.");
					String alias = splits[0];
					if (alias.equals(oldAlias)) {
						record.setValue("concept", currentAlias);
						record.setValue("name", splits.length == 1 ? currentAlias : currentAlias + "." + splits[1]);
					}
				}
				groupViewer.refresh();

				// update where dataset
				DataRecord whereDefRecord = KSQLUtils.getConceptByAlias(whereDataSet, oldAlias);
				if (whereDefRecord != null) {
					whereDefRecord.setValue("alias", currentAlias);
					whereDefRecord.setValue("text", whereDefRecord.getValue("text").toString().replace("[" + oldAlias + "]", "[" + currentAlias + "]"));
				}

				// update where text
				whereComposite.refreshDataSet();
				// Where, having and each on text are rewritten through replaceConceptAlias, and
				// the on cells are set without passing true, unlike the user edits that reach this
				// handler.
				String where = whereComposite.getExpressionText();
				where = KSQLUtils.replaceConceptAlias(where, oldAlias, currentAlias);
				whereComposite.setExpressionText(where);

				// update having
				String having = havingText.getText();
				having = KSQLUtils.replaceConceptAlias(having, oldAlias, currentAlias);
				havingText.setText(having);

				// update from on
				for (DataRecord d : fromDataSet.getData()) {
					String on = d.getString("on");
					on = KSQLUtils.replaceConceptAlias(on, oldAlias, currentAlias);
					d.setValue("on", on, false);
				}
				fromViewer.refresh();

			} else if (fieldName.equals("name")) {
				String currentName = event.getNewValue().toString().trim();
				String oldName = event.getOldValue().toString().trim();
				// Only sub-query rows may change their name; a concept row is reverted to its old
				// name, and a sub-query may not become blank.
				if(!datarecord.getString("type").equals("custom")){
					MessageDialog.openWarning(getShell(), "提示", oldName + " 是概念，不能改变。\n只能改变子查询。");
					datarecord.setValue("name", oldName, false);
					return;
				}else{
					if(currentName.equals("")){
						MessageDialog.openWarning(getShell(), "提示", "子查询不能为空。");
						datarecord.setValue("name", oldName, false);
						return;
					}
				}
			}

		}
	}

	/**
	 * Ignored while suppressEvents is set during a From alias rename. When the select table
	 * becomes empty, every toolbar item on all tabs is disabled. For value updates, the variables
	 * named currentAlias and oldAlias hold the new and old values of whichever field changed, not
	 * just aliases.
	 */
	private void onSelectChanged(DataSetChangedEvent event) {
		if (suppressEvents)
			return;

		// 如果是删除了字段就需要更新目前的orderButton等按钮状态
		if (selectDataSet.getData().size() == 0)
			updateButtonStates();

		// 2: a record value was updated
		if (event.getEventType() == 2) {
			String fieldName = event.getFieldName();
			DataRecord datarecord = event.getDatarecord();
			String currentAlias = event.getNewValue().toString().trim();
			String oldAlias = event.getOldValue().toString().trim();

			if (currentAlias.equals(oldAlias))
				return;
			
			if ("alias".equals(fieldName)) {
				// A "*" row must keep "*" as its alias; any other value is reverted to "*".
				if (oldAlias.equals("*")) {
					MessageDialog.openWarning(getShell(), "提示", "* 不用设置别名！");
					datarecord.setValue("alias", "*", false);
					return;
				}

				if (currentAlias.equals("")) {
					MessageDialog.openWarning(getShell(), "提示", "字段别名不能为空！");
					datarecord.setValue("alias", oldAlias, false);
					return;
				}

				if (!KSQLUtils.nameCheck(currentAlias)) {
					MessageDialog.openWarning(getShell(), "提示", "别名“" + currentAlias + "”不合法！");
					datarecord.setValue("alias", oldAlias, false);
					return;
				}

				// Aliases must be unique among select rows; comparing by reference skips the row
				// being edited.
				List<DataRecord> selectList = selectDataSet.getData();
				for (DataRecord record : selectList) {
					if (datarecord != record && currentAlias.equals(record.getString("alias"))) {
						MessageDialog.openWarning(getShell(), "提示", "字段别名“" + currentAlias + "”已经存在！");
						datarecord.setValue("alias", oldAlias, false);
						return;
					}
				}

			} else if (fieldName.equals("name")) {
				// Relation rows keep their name, so only custom fields can be retyped, and a
				// custom field may not be emptied.
				if(datarecord.getString("type").equals("relation")){
					MessageDialog.openWarning(getShell(), "提示", oldAlias + " 是关系字段，不能改变。\n只能改变自定义字段。");
					datarecord.setValue("name", oldAlias, false);
					return;
				}else{
					if(currentAlias.equals("")){
						MessageDialog.openWarning(getShell(), "提示", "字段不能为空！");
						datarecord.setValue("name", oldAlias, false);
						return;
					}
				}
			}
		}
	}

	/**
	 * Handles record removal (type 3): when no group row is left, the having text is cleared.
	 */
	private void onGroupChanged(DataSetChangedEvent event) {
		// 3: a record was removed
		if (event.getEventType() == 3) {
			// 如果删除完了所有groupby，需要清空having
			if (groupDataSet.getData().size() == 0)
				havingText.setText("");
		}
	}

	/**
	 * 弹出子查询对话框
	 */
	private void showSubQueryDialog(int row) {
		DataRecord fromRecord = fromDataSet.getDataRecord(row);
		String old = fromRecord.getString("name");
		while(old.startsWith("(") && old.endsWith(")"))
			old = old.substring(1, old.length()-1).trim();
		// Opens a nested designer dialog on the stripped sub-query text; on OK the new query
		// string is wrapped in parentheses and written back with the notify flag set.
		KSQLMainDialog dialog = new KSQLMainDialog(getShell(), model, funModel, old) {
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText("子查询");
			}
		};
		if (dialog.open() == Dialog.OK){
			fromRecord.setValue("name", "(" + dialog.getKSQL().getString(false) + ")", true);
			fromViewer.refresh();
		}
	}
	
	/**
	 * Refuses the first row, which has nothing to join to. Otherwise it offers only the From rows
	 * up to and including the selected one, renamed to their aliases, so ON can reference only
	 * that row and earlier ones.
	 */
	private String runJoinDialog() {
		int selectSeq = fromTable.getSelectionIndex();
		
		if (fromTable.getSelectionIndex() == 0) {
			KSQLUtils.showWarring("第一个概念后面无需配置ON！");
			return null;
		}

		DataSet conceptSet = KSQLUtils.createConceptDataSet();

		for (int index = 0; index <= selectSeq; index++) {
			DataRecord fromRecord = fromDataSet.getDataRecord(index);
			String name = fromRecord.getString("name");
			// Rows whose name is not a model concept, such as sub-queries, are skipped. For each
			// match, bracketed concept names in the text are rewritten to the alias: "[Customer]"
			// becomes "[c]".
			DataRecord sourceRecord = KSQLUtils.getConcept(conceptDataSet, name);
			if (sourceRecord != null) {
				DataRecord dataRecord = KSQLUtils.copyDataRecord(sourceRecord, null, conceptSet, true);
				String alias = fromRecord.getString("alias");
				dataRecord.setValue("alias", alias);
				dataRecord.setValue("text", dataRecord.getValue("text").toString().replace("[" + name + "]", "[" + alias + "]"));
			}
		}

		String orginal = ((DataRecord) this.fromDataSet.getSelectedRecord().get(0)).getString("on");
		KSQLJoinDialog joinDialog = new KSQLJoinDialog(getShell(), conceptSet, orginal, model, funModel) {
			@Override
			protected String addRelationToText(String text) {
				return text;
			}
		};
		joinDialog.open();
		if (joinDialog.getReturnCode() == Window.OK) {
			// Line breaks become spaces so the ON text fits one cell: "a = b\nand c" becomes "a =
			// b and c".
			return joinDialog.getOn().trim().replaceAll("\n", " ");
		}else
			return null;
	}

	private DataSet createOrderDataSet() {
		DataSet orderDataSet = new DataSet();
		// Columns are ordered sortlabel, name, label, sort, image, concept to match addOrderField
		// and setKSQL; the image column holds the icon file name switched by toggleOrderDirection.
		orderDataSet.setFireDataChangedEvent(false);
		orderDataSet.addColumn("sortlabel", "升/降序", "string").setLength(65);
		orderDataSet.addColumn("name", "排序的关系", "string").setLength(180);
		orderDataSet.addColumn("label", "名字", "string").setLength(125);
		orderDataSet.addColumn("sort", "sort", "string").setVisible(false);
		orderDataSet.addColumn("image", "image", "image").setVisible(false);
		orderDataSet.addColumn("concept", "concept", "string").setVisible(false);
		return orderDataSet;
	}

	/**
	 * Columns are ordered name, label, concept to match addGroupField and setKSQL; removing rows
	 * can clear the having text through onGroupChanged.
	 */
	private DataSet createGroupDataSet() {
		DataSet groupDataSet = new DataSet();
		groupDataSet.setFireDataChangedEvent(false);
		groupDataSet.addColumn("name", "标识", "string").setLength(190);
		groupDataSet.addColumn("label", "名字", "string").setLength(130);
		groupDataSet.addColumn("concept", "concept", "string").setVisible(false);
		groupDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent event) {
				onGroupChanged(event);
			}
		});
		return groupDataSet;
	}

	/**
	 * Empties every dataset, the Where expression and the having text, resets limit, and disables
	 * all move and delete items. The model, the datasets' identities and the distinct checkbox are
	 * kept; setKSQL sets the checkbox itself.
	 */
	public void clear() {
		selectDataSet.removeAll();
		fromDataSet.removeAll();
		selectViewer.refresh();
		fromViewer.refresh();

		whereComposite.clear();

		optionalDataSet.removeAll();
		optionalRelationViewer.refresh();

		orderDataSet.removeAll();
		orderViewer.refresh();

		groupRelationDataSet.removeAll();
		groupRelationViewer.refresh();

		groupDataSet.removeAll();
		groupViewer.refresh();

		havingText.setText("");
		limit = null;

		updateButtonStates();
	}

	/**
	 * Disables every move, delete and sort item; they are re-enabled only by a table selection or
	 * by the add handlers that select a new row.
	 */
	private void updateButtonStates() {
		SWTUtil.setEnabled(false, selectUpItem, selectDownItem, selectDeleteItem, fromUpItem, fromDownItem, fromDeleteItem);
		SWTUtil.setEnabled(false, orderSortItem, orderUpItem, orderDownItem, orderDeleteItem);
		SWTUtil.setEnabled(false, groupUpItem, groupDownItem, groupDeleteItem);
	}

	/**
	 * Works like applyRelationSelection, but it looks concepts up in whereDataSet by name rather
	 * than alias, and also adds the parent concept of a directly chosen relation to From when it
	 * is missing.
	 */
	private void applyRelationSelectionWithConcepts() {
		List<DataRecord> selectedRecords = selectRelationDialog.getSelection();
		Set<String> addedSet = new HashSet<String>();
		for (DataRecord record : selectedRecords) {
			String type = record.getString("type");

			if (type.equals("concept")) {
				List<DataRecord> childList = record.getChildList();
				for (DataRecord child : childList) {
					if (child.getString("type").equals("*"))
						continue;
					String name = record.getString("name") + "." + child.getString("name");
					if (!addedSet.contains(name)) {
						addRelationRecord(child);
						addedSet.add(name);
					}
				}
				for (int i = childList.size() - 1; i >= 0; i--)
					if (!((DataRecord) childList.get(i)).getString("type").equals("*"))
						childList.remove(i);

				DataRecord concept = KSQLUtils.getConcept(this.whereDataSet, record.getString("name"));
				if(concept==null)
					addConcept(record.getString("name"));
			} else if (type.equals("relation") || type.equals("*")) {
				String cName = record.getParent().getString("name");
				String pName = record.getString("name");
				String name = cName + "." + pName;
				if (!addedSet.contains(name)) {
					addRelationRecord(record);
					addedSet.add(name);
					record.getParent().removeChild(record);
				} 
				
				DataRecord concept = KSQLUtils.getConcept(this.whereDataSet, record.getParent().getString("name"));
				if(concept==null)
					addConcept(record.getParent().getString("name"));
			}
		}
		selectViewer.refresh();
		optionalRelationViewer.expandAll();
		groupRelationViewer.expandAll();
	}

	/**
	 * Builds a select row from a relation node whose parent is its concept. The concept's From
	 * alias prefixes the name: with From alias "c", relation "name" under "Customer" gives name
	 * "c.name" and label "concept label.relation label". A node named like its concept stands for
	 * the concept itself and gives just "c". The concept column stores the concept name.
	 */
	private void addRelationRecord(DataRecord record) {
		String concept = record.getParent().getString("name");
		String conceptAlias = resolveAlias(concept);
		String relation = record.getString("name");
		String name = "";
		if(concept.equals(relation))
			name = conceptAlias;
		else
			name = conceptAlias + "." + relation;
		String alias = relation;
		alias = uniqueAlias(alias);
		String label = record.getParent().getString("label");
		if(!concept.equals(relation))
			label = label + "." + record.getString("label");
		selectDataSet.addRecord(new Object[] { alias, name, label, "relation", concept});
	}

	/**
	 * Counts existing aliases that merely start with the given one and appends that count: with
	 * "name" and "name1" present, "name" becomes "name2"; with only "nameX" present it becomes
	 * "name1". "*" and empty aliases are returned unchanged.
	 */
	private String uniqueAlias(String alias) {
		if (alias.equals("*") || alias.equals(""))
			return alias;

		int count = 0;
		List<DataRecord> dataList = selectDataSet.getData();
		for (DataRecord data : dataList) {
			if (data.getString("alias").startsWith(alias))
				++count;
		}
		if (count > 0)
			alias += count;
		return alias;
	}

	/**
	 * Removes each selected row. For a non-custom row, when no remaining select row shares its
	 * concept value, that value is passed to removeConcept, which looks it up as a From alias. The
	 * From buttons are disabled first if the selected From row is that concept.
	 */
	private void removeSelectedFields() {
		TableItem[] selection = selectTable.getSelection();
		for (TableItem item : selection) {
			DataRecord record = (DataRecord) item.getData();
			selectDataSet.remove(record);
			if(!record.getString("type").equals("custom")){
				String conceptName = record.getString("concept");
				boolean remove = true;
				for(DataRecord item1 : selectDataSet.getData()){
					if(item1.getString("concept").equals(conceptName)){
						remove = false;
						break;
					}
				}
				if(remove){
					int selectIndex = fromTable.getSelectionIndex();
					if (selectIndex != -1 && fromDataSet.getData().size() > selectIndex)
						if (fromDataSet.getData().get(selectIndex) == KSQLUtils.getConcept(fromDataSet, conceptName))
							SWTUtil.setEnabled(false, fromUpItem, fromDownItem, fromDeleteItem);
					
					removeConcept(conceptName);
				}
			}
		}

		selectViewer.refresh();
		optionalRelationViewer.refresh();

		SWTUtil.setEnabled(false, selectUpItem, selectDownItem, selectDeleteItem);
	}

	/**
	 * Appends a custom row with a generated alias such as "custom" plus a counter, an empty name
	 * to be filled through the column dialog, and the custom-field label; it is then selected and
	 * its buttons enabled.
	 */
	private void addCustomField() {
		selectTable.forceFocus();
		selectDataSet.addRecord(new Object[] { "custom" + KSQLUtils.getCountNumber(), "", "【自定义字段】", "custom" });
		selectTable.deselectAll();
		selectTable.select(selectTable.getItemCount() - 1);
		SWTUtil.setEnabled(true, selectUpItem, selectDownItem, selectDeleteItem);
	}

	/**
	 * Uses the first selected row and swaps it with the one above it by removing and reinserting
	 * it in the dataset's list; a top row or an empty selection leaves the list unchanged.
	 */
	private void moveUp(DataSetTableViewer viewer) {
		int selectIndex = viewer.getTable().getSelectionIndex();
		DataSet dataSet = viewer.getDataSet();
		List<DataRecord> dataList = dataSet.getData();
		if (selectIndex == -1)
			return;
		DataRecord record = (DataRecord) dataList.get(selectIndex);

		List<DataRecord> list = dataSet.getData();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == record) {
				if (i - 1 >= 0) {
					list.remove(i);
					list.add(i - 1, record);
				}
				break;
			}
		}
		viewer.refresh();
	}

	/**
	 * The mirror of moveUp: the first selected row moves one place down, and the last row stays
	 * where it is.
	 */
	private void moveDown(DataSetTableViewer viewer) {
		int selectIndex = viewer.getTable().getSelectionIndex();
		DataSet dataSet = viewer.getDataSet();
		List<DataRecord> dataList = dataSet.getData();
		if (selectIndex == -1)
			return;
		DataRecord record = (DataRecord) dataList.get(selectIndex);

		List<DataRecord> list = dataSet.getData();

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == record) {
				if (i + 1 < list.size()) {
					list.remove(i);
					list.add(i + 1, record);
				}
				break;
			}
		}
		viewer.refresh();
	}

	/**
	 * Acts on the first selected row only; "asc" becomes "desc" and any other value becomes "asc",
	 * with the label and icon name updated to match.
	 */
	private void toggleOrderDirection() {
		List<DataRecord> selectedRecord = orderDataSet.getSelectedRecord();
		if (selectedRecord.size() > 0) {
			DataRecord record = (DataRecord) selectedRecord.get(0);
			String oldSort = record.getString("sort");
			String newSort = oldSort.equals("asc") ? "desc" : "asc";
			record.setValue("sort", newSort);
			if (newSort.equals("asc")) {
				record.setValue("sortlabel", "升序");
				record.setValue("image", "sort-ascend.gif");
			} else {
				record.setValue("sortlabel", "降序");
				record.setValue("image", "sort-descend.gif");
			}

			orderViewer.refresh();
		}
	}

	/**
	 * Only relation nodes are added; concept and "*" nodes are ignored. The parent name in
	 * optionalDataSet is already the alias, so a node "amount" under "c" gives "c.amount", and a
	 * self node gives just "c". A name already in Order ends the whole method.
	 */
	private void addOrderField() {
		TreeItem[] selection = optionalRelationTree.getSelection();
		for (TreeItem item : selection) {
			DataRecord record = (DataRecord) item.getData();

			if (record.getString("type").equals("relation")) {
				String cName = record.getParent().getString("name");
				String pName = record.getString("name");
				
				String alias = "";
				String name = "";
				if(cName.equals(pName))
					name = cName;
				else
					name = cName + "." + pName;
				String label = record.getParent().getString("label");
				if(!cName.equals(pName))
					label = label + "." + record.getString("label");

				List<DataRecord> orderList = orderDataSet.getData();
				for (DataRecord order : orderList) {
					if (order.getString("name").equals(name))
						return;
				}
				orderDataSet.addRecord(new Object[] { "升序", name, label, "asc", "sort-ascend.gif", cName });
			}
		}
	}

	/**
	 * Works like addOrderField but fills Group rows, storing the alias in the concept column that
	 * removeConceptFromGroup matches on.
	 */
	private void addGroupField() {
		TreeItem[] selection = groupRelationTree.getSelection();
		for (TreeItem item : selection) {
			DataRecord record = (DataRecord) item.getData();
			if (record.getString("type").equals("relation")) {
				String cName = record.getParent().getString("name");
				String pName = record.getString("name");
				
				String alias = "";
				String name = "";
				if(cName.equals(pName))
					name = cName;
				else
					name = cName + "." + pName;
				String label = record.getParent().getString("label");
				if(!cName.equals(pName))
					label = label + "." + record.getString("label");

				List<DataRecord> groupList = groupDataSet.getData();
				for (DataRecord group : groupList) {
					if (group.getString("name").equals(name))
						return;
				}
				groupDataSet.addRecord(new Object[] { name, label, cName });
			}
		}
	}

	/**
	 * The alias is the concept name, or that name plus "_" and a counter when the concept is
	 * already in From, so adding "Customer" twice yields "Customer" and then "Customer_" followed
	 * by the counter. The new row is then copied into the where, optional and group datasets.
	 */
	private void addConcept(String concept) {
		DataRecord record = KSQLUtils.getConcept(conceptDataSet, concept);
		String conceptAlias = concept;
		List<DataRecord> list = KSQLUtils.getConceptList(fromDataSet, concept);
		if (list.size() > 0)
			conceptAlias += "_" + KSQLUtils.getCountNumber();
		fromDataSet.addRecord(new Object[] { conceptAlias, concept, record.getString("label"), "", "", "concept" });

		addConceptToWhere(concept, conceptAlias);
		addConceptToOptional(concept, conceptAlias);
		addConceptToGroup(concept, conceptAlias);
	}

	/**
	 * Looks the row up by alias; if found, it removes the From row and the where, optional and
	 * group copies made for that alias, along with dependent order and group rows.
	 */
	private void removeConcept(String conceptAlias) {
		DataRecord record = KSQLUtils.getConceptByAlias(fromDataSet, conceptAlias);
		if (record != null) {
			fromDataSet.deleteRecord(record);
			String name = record.getString("name");
			removeConceptFromWhere(name, conceptAlias);
			removeConceptFromOptional(name, conceptAlias);
			removeConceptFromGroup(name, conceptAlias);
		}
	}

	/**
	 * Copies the model concept into whereDataSet, sets its alias and rewrites "[Concept]" to
	 * "[alias]" in the text. When no copy results, a warning is shown that the concept is missing
	 * from the data model.
	 */
	private void addConceptToWhere(String concept, String newAlias) {
		DataRecord source = KSQLUtils.getConcept(conceptDataSet, concept);
		DataRecord record = KSQLUtils.copyDataRecord(source, null, whereDataSet, true);
		if (record != null) {
			record.setValue("alias", newAlias);
			record.setValue("text", record.getValue("text").toString().replace("[" + concept + "]", "[" + newAlias + "]"));
			whereComposite.refreshDataSet();
		}else
			MessageDialog.openWarning(getShell(), "警告", "ksql中的本体\""+concept+"\"在定义的dataModel中不存在，这会导致运行时错误。");
	}

	/**
	 * Finds the where copy by alias, so removing one of two aliases of the same concept leaves the
	 * other in place.
	 */
	private void removeConceptFromWhere(String concept, String newAlias) {
		DataRecord record = KSQLUtils.getConceptByAlias(whereDataSet, newAlias);
		if (record != null) {
			whereDataSet.remove(record);
			whereComposite.refreshDataSet();
		}
	}

	/**
	 * The copy is renamed from the concept name to the alias in its text, its name and its first
	 * child, so the tree and the order rows built from it use the alias.
	 */
	private void addConceptToOptional(String concept, String newAlias) {
		DataRecord source = KSQLUtils.getConcept(conceptDataSet, concept);
		DataRecord record = KSQLUtils.copyDataRecord(source, null, optionalDataSet, true);
		if (record != null) {
			record.setValue("text", record.getValue("text").toString().replace("[" + concept + "]", "[" + newAlias + "]"));
			record.setValue("name", record.getValue("name").toString().replace(concept, newAlias));
			DataRecord child = (DataRecord) record.getChildList().get(0);
			child.setValue("name", newAlias);
			optionalRelationViewer.refresh();
		}
	}

	/**
	 * Besides the tree copy, it drops every order row whose concept column equals the alias,
	 * iterating backwards so that removals do not skip rows; if the selected row is dropped, the
	 * Order items are disabled.
	 */
	private void removeConceptFromOptional(String concept, String newAlias) {
		DataRecord record = KSQLUtils.getConcept(optionalDataSet, newAlias);
		if (record != null) {
			optionalDataSet.remove(record);
			optionalRelationViewer.refresh();

			List<DataRecord> orderList = orderDataSet.getData();
			int selectIndex = orderTable.getSelectionIndex();
			for (int i = orderList.size() - 1; i >= 0; i--) {
				DataRecord order = (DataRecord) orderList.get(i);
				if (order.getString("concept").equals(newAlias)) {
					orderList.remove(i);
					if (selectIndex == i) {
						SWTUtil.setEnabled(false, orderSortItem, orderUpItem, orderDownItem, orderDeleteItem);
					}
				}
			}

			orderViewer.refresh();
		}
	}

	/**
	 * Same renaming as addConceptToOptional, applied to the Group tab's relation tree.
	 */
	private void addConceptToGroup(String concept, String newAlias) {
		DataRecord source = KSQLUtils.getConcept(conceptDataSet, concept);
		DataRecord record = KSQLUtils.copyDataRecord(source, null, groupRelationDataSet, true);
		if (record != null) {
			record.setValue("text", record.getValue("text").toString().replace("[" + concept + "]", "[" + newAlias + "]"));
			record.setValue("name", record.getValue("name").toString().replace(concept, newAlias));
			DataRecord child = (DataRecord) record.getChildList().get(0);
			child.setValue("name", newAlias);

			groupRelationViewer.refresh();
		}
	}

	/**
	 * Drops the alias's tree copy and its group rows, then clears the having text once no group
	 * rows remain, matching onGroupChanged.
	 */
	private void removeConceptFromGroup(String concept, String newAlias) {
		DataRecord record = KSQLUtils.getConcept(groupRelationDataSet, newAlias);
		if (record != null) {
			groupRelationDataSet.remove(record);
			groupRelationViewer.refresh();

			int selectIndex = groupTable.getSelectionIndex();
			List<DataRecord> groupList = groupDataSet.getData();
			for (int i = groupList.size() - 1; i >= 0; i--) {
				DataRecord group = (DataRecord) groupList.get(i);
				if (group.getString("concept").equals(newAlias)) {
					groupList.remove(i);
					if (selectIndex == i) {
						SWTUtil.setEnabled(false, groupUpItem, groupDownItem, groupDeleteItem);
					}
				}
			}

			groupViewer.refresh();
			if (groupList.size() == 0)
				havingText.setText("");

		}
	}

	/**
	 * Returns the alias of the From row found for the concept name, or the concept name itself
	 * when the concept is not in From.
	 */
	private String resolveAlias(String concept) {
		DataRecord record = KSQLUtils.getConcept(fromDataSet, concept);
		return record == null ? concept : record.getString("alias");
	}

	/**
	 * Tab indexes follow construction order: Select 0, Where 1, Order 2, and Group 3 when it is
	 * present.
	 */
	public void setTabActive(int index) {
		tabFolder.setSelection(index);
	}

	public String getErrInfo() {
		return errInfo;
	}

	/**
	 * Keeps only the first message; getKSQL resets errInfo to null before validating, so each call
	 * reports its own earliest problem.
	 */
	public void setErrInfo(String errInfo) {
		if(this.errInfo==null)
			this.errInfo = errInfo;
	}
}
