/*
 * Shows a concept's actions, or all actions of an `ActionDataModel`, as a one-column table, and
 * lets the user add, rename, delete and jump to the source of actions through a context menu. The
 * owner must call `setParentPanel`, `setDetailPanel` and `setDataModel` before `setConcept` or
 * `loadData`, because `loadData` uses all three. `loadData` decides which actions are the table
 * input and selects the first row. Selection changes go through `refreshActionPropPanel`, which
 * pushes the chosen action into the data model, the detail panel and the main panel's delete
 * button. Adding with a concept set creates up to three preset actions (query, save, create) built
 * by `createDefaultActions`.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Private;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.ontology.ModelReBuildDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

import swing2swt.layout.BorderLayout;

public class ActionConceptTreePanel extends Composite {
	
	private ActionMainPanel mainPanel;
	private ActionDetailPanel detailPanel;
	/**
	 * Cleared on every `loadData`; `setData` only swaps the action list of groups already in it
	 * whose name is "action".
	 */
	private List<ActionGroup2> fullActionList = new ArrayList<ActionGroup2>();
	/**
	 * Snapshot of the data model's action list from the last `loadData`; `findActionsForConcept`
	 * filters it.
	 */
	private List<Action> loadedActions = new ArrayList<Action>();
	private Table table;
	private TableViewer tableViewer;
	private Concept concept;
	private boolean menuEnabled = true;
	/**
	 * Next number tried when naming a concept-less new action; it only grows, so names are not
	 * reused after deletion.
	 */
	int newActionCounter = 0;
	
	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public ActionConceptTreePanel(Composite parent, int style) {
		super(parent, style);
		
		setLayout(new BorderLayout(0, 0));
		tableViewer = new TableViewer(this, 68352);
		table = tableViewer.getTable();
		table.setLayoutData("Center");
		
		tableViewer.setLabelProvider(new ActionLabelProvider());
		tableViewer.setContentProvider(new ActionContentProvider());
		table.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}

			// The menu is rebuilt on every press, so its items reflect the row selected at that
			// moment: rename and delete appear only when the first selected row holds an `Action`.
			public void mouseDown(MouseEvent e) {
				TableItem[] selectedItems = table.getSelection();
				TableItem item = null;
				Action action = null;
				if (selectedItems != null && selectedItems.length > 0) {
					item = selectedItems[0];
					Object data = item.getData();
					if (data instanceof Action) {
						action = (Action) data;
					}
				}
				Menu oldMenu = table.getMenu();
				Menu menu = createMenu(action, null, true, item);
				if (menu != null) {
					table.setMenu(menu);
					// The previous menu is disposed only after the new one is installed, and never
					// when it is the same object, so the table is not left holding a disposed
					// menu.
					if (oldMenu != null && oldMenu != menu && !oldMenu.isDisposed()) {
						oldMenu.dispose();
					}
				}
			}
		});
		
		table.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				refreshActionPropPanel();
			}
		});
	}
	/**
	 * With `addSubMenu` true a fresh menu is made on the table or under `parentMenu`; with false,
	 * items are appended to `parentMenu` itself. When the menu is disabled the menu is still
	 * created but gets no items, so right-click shows an empty menu.
	 */
	private Menu createMenu(final Object model, Menu parentMenu,
			boolean addSubMenu, Item item) {
		Menu menu = null;
		if (addSubMenu) {
			if (parentMenu == null)
				menu = new Menu(table);
			else
				menu = new Menu(parentMenu);
		} else {
			menu = parentMenu;
		}
		if (isMenuEnabled()) {
			// 添加动作
			{
				MenuItem menuItem = new MenuItem(menu, SWT.NONE);
				menuItem.setImage(ImageManager.getIconByFileName("add.gif"));
				menuItem.setText("添加动作");
				menuItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						addAction();
					}
				});
			}
			
			// `model` is the selected action or null; with null only the add item is offered.
			if (model != null) {
				// 动作重构
				{
					MenuItem modelNameRebuild = new MenuItem(menu, SWT.NONE);
					modelNameRebuild.setImage(ImageManager.getIconByFileName("rebuild.gif"));
					modelNameRebuild.setText("命名重构");
					modelNameRebuild.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
						     // The dialog gets the action's current name, its owner model name and
						     // the main panel. A return code of 0 is the JFace OK code; only then
						     // is a change event of type 7 fired, on this panel's data model for
						     // an action file, otherwise on the main panel's own data model.
						     String ownerModelName = getDataModel2().getOwnerModelName();
						    ModelReBuildDialog dialog = new ModelReBuildDialog(getShell(),"动作",((Action) model).getName(),ownerModelName,mainPanel);
						    if(dialog.open() == 0){
						    	if(mainPanel.isActionFile()){
						    		getDataModel2().fireEvent(new DataModelChangedEvent(this, 7));
						    	}else{
						    		mainPanel.getMainPanel().getDataModel().fireEvent(new DataModelChangedEvent(this, 7));	
							    }
						    }
						}
					});
				}
				
				// 删除动作
				{
					MenuItem menuItem = new MenuItem(menu, SWT.NONE);
					menuItem.setImage(ImageManager.getIconByFileName("remove.gif"));
					menuItem.setText("删除动作");
					menuItem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							deleteAction();
						}
					});
				}
				// 跳转到源代码
				if (this.mainPanel.isActionFile()) {
					new MenuItem(menu, SWT.SEPARATOR);
					MenuItem menuItem = new MenuItem(menu, SWT.NONE);
					menuItem.setImage(ImageManager.getIconByFileName("element.gif"));
					menuItem.setText("跳转到源码");
					menuItem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							jumpToSource();
						}
					});
					menuItem.setEnabled(model != null);
				}
			}
		}
		return menu;
	}
	
	/**
	 * Uses the first selected row, which must hold an `Action`, or the cast fails.
	 */
	private void jumpToSource() {
		if (mainPanel.isActionFile()) {
			TableItem[] selection = table.getSelection();
			if (selection.length < 1) {
				return;
			}
			Action action = (Action) selection[0].getData();
			// Requires the action to carry an "ownerElement" user-data entry that is an
			// `IndexedRegion`; its start offset is the position sent with event type 6.
			IndexedRegion ownerNode = (IndexedRegion) action.getUserData("ownerElement");
			int position = ownerNode.getStartOffset();
			
			dataModel.fireEvent(new DataModelChangedEvent(ActionConceptTreePanel.this, position, 6));
		}
	}
	
	/**
	 * The list is stored by reference, so later changes to `actions` show up in the group without
	 * another call.
	 */
	public void setData(List<Action> actions) {
		for (ActionGroup2 _group : getFullActionList()) {
			if (_group.getName2().equals("action")) {
				// 引用赋值，不复制列表
				_group.setActions(actions);
			}
		}
		tableViewer.refresh();
	}
	
	/**
	 * Reads the viewer's first selected element. For an `Action` it enables the detail buttons and
	 * makes it current in the data model, the detail panel and the delete button; otherwise the
	 * detail buttons are disabled and the current action cleared. The delete button is not touched
	 * in that case.
	 */
	public void refreshActionPropPanel() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		if (selection == null) {
			return;
		}
		Object element = selection.getFirstElement();
		if (element instanceof Action) {
			Action action = (Action) element;
			detailPanel.enableButton(true);
			ActionDataModel actionDataModel = getDataModel2();
			actionDataModel.setCurrentAction(action);
			detailPanel.setCurrentAction(action);
			mainPanel.setDelButtonState(true);
		} else {
			detailPanel.enableButton(false);
			// The data model may not be set yet, so it is checked here before use.
			if (getDataModel2() != null) {
				getDataModel2().setCurrentAction(null);
			}
		}
		tableViewer.refresh();
	}
	
	/**
	 * Capitalises the concept name and appends numbers until none of "query", "save" or "create" +
	 * name + "Action" exists. For concept "order" with "queryOrderAction" taken: "Order" →
	 * "Order1"; if "saveOrder1Action" is taken too → "Order12", since `i` is appended to the last
	 * candidate, not to the base. An empty concept name makes `substring(0, 1)` throw.
	 */
	private String suggestActionName() {
		String concept2 = concept.getName();
		String baseName = concept2.substring(0, 1).toUpperCase() + concept2.substring(1);
		boolean duplicate;
		String newName = baseName;
		int i = 1;
		do {
			duplicate = false;
			for (Action _action : dataModel.getActionList()) {
				String actionName = _action.getName();
				String suffix = newName + "Action";
				if (actionName.equals("query" + suffix) ||
						actionName.equals("save" + suffix) ||
						actionName.equals("create" + suffix)) {
					duplicate = true;
				}
			}
			if (duplicate) {
				newName = newName + i;
				i++;
			}
		} while(duplicate);
		return newName;
	}
	
	/**
	 * Two paths: with a concept, a dialog collects up to three names and preset actions are
	 * created; without one, a single blank action gets a unique generated name. Either way the
	 * last table row is then selected.
	 */
	public void addAction() {
		if (concept != null) {
			NewCommonActionDialog newActionDialog = new NewCommonActionDialog(getShell(),this);
			newActionDialog.setActionName(suggestActionName());
			// Cancelling the dialog returns before anything is created or selected.
			if (newActionDialog.open() != Dialog.OK) {
				return;
			}
			
			createDefaultActions(newActionDialog.getQuryActionName(), 
					newActionDialog.getSaveActionName(), newActionDialog.getCreateActionName());
			
			// load 方法会重新根据 concept选中其中一个
			loadData();
		} else {
			// Post-increment tries the current counter first, then pre-increment skips ahead.
			// Counter 0 with "newAction_0" taken: "newAction_0", counter 1, then "newAction_2",
			// counter 2, so "newAction_1" is not tried.
			String actionName = "newAction_" + (newActionCounter++);
			while (getDataModel2().findActionByName(actionName) != null) {
				actionName = "newAction_" + (++newActionCounter);
			}
			
			getDataModel2().addAction(actionName, false, false, "", "");
			// Refreshes the action groups with the model's list; the table input itself is not
			// replaced here.
			setData(getDataModel2().getActionList());
		}
		
		// Selection is cleared first so the programmatic selection of the last row counts as a
		// change. The last row is treated as the newest action, and that selection replaces the
		// first-row one made by `loadData`.
		tableViewer.setSelection(null);
		TableItem[] items = table.getItems();
		if (items != null && items.length > 0) {
			TableItem lastItem = items[items.length - 1];
			table.forceFocus();
			table.setSelection(lastItem);
			refreshActionPropPanel();
		}
	}
	
	/**
	 * Deletes every selected row holding an `Action`, then clears the detail panel and reloads, so
	 * the first remaining row becomes current.
	 */
	public void deleteAction() {
		// 可能选中的是 group 而不是action
		for (TableItem item : table.getSelection()) {
			if (item.getData() instanceof Action) {
				Action action = (Action) item.getData();
				getDataModel2().deleteAction(action);
			}
		}
		detailPanel.clearData();
		loadData();
		refreshActionPropPanel();
	}
	
	/**
	 * Only rows currently in the table are deleted, so with a concept set only that concept's
	 * actions go, not the whole model.
	 */
	public void deleteAllAction() {
		// 可能选中的是 group 而不是action
		for (TableItem item : table.getItems()) {
			if (item.getData() instanceof Action) {
				Action action = (Action) item.getData();
				getDataModel2().deleteAction(action);
			}
		}
		loadData();
	}
	
	/**
	 * An empty name skips that action, so the dialog can produce one, two or three actions. Each
	 * goes straight into the data model through `addChild`; the table is not refreshed here, so
	 * callers reload afterwards.
	 */
	private void createDefaultActions(String queryActionName, String saveActionName,
			String createActionName) {
		String concept2 = concept.getName();
		// Derives the data model path from the concept's owner model name, e.g. "app/ontology/x"
		// becomes "app/data/x". This local shadows the `dataModel` field, which is why the field
		// is reached as `this.dataModel` below.
		String dataModel = concept.getOwnerModelName().replace("/ontology", "/data");
		
		// 首先创建查询动作
		if (!CommonUtil.isEmpty(queryActionName)) {
			Action action = new Action();
			action.setProcedure(ActionConstant.BIZ_QUERY_PROCEDURE);
			action.setName(queryActionName);
			
			Private concept2Property = new Private();
			concept2Property.setName(ActionConstant.CONCEPT);
			concept2Property.setType("String");
			concept2Property.setValue(concept2);
			action.addChild(concept2Property);
			
			Private selectProperty = new Private();
			selectProperty.setName(ActionConstant.SELECT);
			selectProperty.setType("String");
			// For concept "Order" the select value is "Order.*" and the from value is "Order
			// Order", the concept used as its own alias.
			selectProperty.setValue(concept2 + ".*");
			action.addChild(selectProperty);
			
			Private fromProperty = new Private();
			fromProperty.setName(ActionConstant.FROM);
			fromProperty.setType("String");
			fromProperty.setValue(concept2 + " " + concept2);
			action.addChild(fromProperty);
			
			Private aggregateProperty = new Private();
			aggregateProperty.setName(ActionConstant.AGGREGATE);
			aggregateProperty.setType("String");
			action.addChild(aggregateProperty);
			
			Private dataModelProperty = new Private();
			dataModelProperty.setName(ActionConstant.DATA_MODEL);
			dataModelProperty.setType("String");
			dataModelProperty.setValue(dataModel);
			action.addChild(dataModelProperty);
			
			Private fnModelProperty = new Private();
			fnModelProperty.setName(ActionConstant.FN_MODEL);
			fnModelProperty.setType("String");
			action.addChild(fnModelProperty);
			
			Protected conditionProperty = new Protected();
			conditionProperty.setName(ActionConstant.CONDITION);
			conditionProperty.setType("String");
			conditionProperty.setValue("");
			action.addChild(conditionProperty);
			
			Permission rangeProperty = new Permission();
			rangeProperty.setName(ActionConstant.RANGE);
			rangeProperty.setType(ActionConstant.TYPE_LIST);
			action.addChild(rangeProperty);
			
			Public distinctProperty = new Public();
			distinctProperty.setName(ActionConstant.DISTINCT);
			distinctProperty.setType("Boolean");
			distinctProperty.setValue("false");
			action.addChild(distinctProperty);
			
			Public idColumnProperty = new Public();
			idColumnProperty.setName(ActionConstant.ID_COLUMN);
			idColumnProperty.setType("String");
			// The id column defaults to the concept name itself.
			idColumnProperty.setValue(concept2);
			action.addChild(idColumnProperty);
			
			Public filterProperty = new Public();
			filterProperty.setName("filter");
			filterProperty.setType("String");
			action.addChild(filterProperty);
			
			Public limitProperty = new Public();
			limitProperty.setName("limit");
			limitProperty.setType("Integer");
			action.addChild(limitProperty);
			
			Public offsetProperty = new Public();
			offsetProperty.setName("offset");
			offsetProperty.setType("Integer");
			action.addChild(offsetProperty);
			
			Public columnsProperty = new Public();
			columnsProperty.setName(ActionConstant.COLUMNS);
			columnsProperty.setType("String");
			action.addChild(columnsProperty);
			
			Public orderByProperty = new Public();
			orderByProperty.setName(ActionConstant.ORDERBY);
			orderByProperty.setType("String");
			action.addChild(orderByProperty);
			
			Public aggregateColumnsProperty = new Public();
			aggregateColumnsProperty.setName(ActionConstant.AGGREGATE_COLUMNS);
			aggregateColumnsProperty.setType("String");
			action.addChild(aggregateColumnsProperty);
			
			Public variablesProperty = new Public();
			variablesProperty.setName("variables");
			variablesProperty.setType("Map");
			action.addChild(variablesProperty);
			
			this.dataModel.addChild(action);
		}
		
		// 创建保存动作
		if (!CommonUtil.isEmpty(saveActionName)) {
			Action action = new Action();
			action.setName(saveActionName);
			action.setProcedure(ActionConstant.BIZ_SAVE_PROCEDURE);
			
			Private concept2Property = new Private();
			concept2Property.setName(ActionConstant.CONCEPT);
			concept2Property.setType("String");
			concept2Property.setValue(concept2);
			action.addChild(concept2Property);
			
			Private dataModelProperty = new Private();
			dataModelProperty.setName(ActionConstant.DATA_MODEL);
			dataModelProperty.setType("String");
			dataModelProperty.setValue(dataModel);
			action.addChild(dataModelProperty);
			
			Private fnModelProperty = new Private();
			fnModelProperty.setName(ActionConstant.FN_MODEL);
			fnModelProperty.setType("String");
			action.addChild(fnModelProperty);
			
			Permission insertRangeProperty = new Permission();
			insertRangeProperty.setName("insertRange");
			insertRangeProperty.setType(ActionConstant.TYPE_LIST);
			action.addChild(insertRangeProperty);
			
			Permission deleteRangeProperty = new Permission();
			deleteRangeProperty.setName("deleteRange");
			deleteRangeProperty.setType(ActionConstant.TYPE_LIST);
			action.addChild(deleteRangeProperty);
			
			Permission updateRangeProperty = new Permission();
			updateRangeProperty.setName("updateRange");
			updateRangeProperty.setType(ActionConstant.TYPE_LIST);
			action.addChild(updateRangeProperty);
			
			Protected readOnlyProperty = new Protected();
			readOnlyProperty.setName("readOnly");
			readOnlyProperty.setType("String");
			action.addChild(readOnlyProperty);
			
			Protected notNullProperty = new Protected();
			notNullProperty.setName("notNull");
			notNullProperty.setType("String");
			action.addChild(notNullProperty);
			
			Public table = new Public();
			table.setName("table");
			table.setType("Table");
			table.setRequired(true);
			action.addChild(table);
			
			this.dataModel.addChild(action);
		}
		
		// 创建创建动作
		if (!CommonUtil.isEmpty(createActionName)) {
			Action action = new Action();
			action.setName(createActionName);
			action.setProcedure(ActionConstant.BIZ_CREATE_PROCEDURE);
			
			Private concept2Property = new Private();
			concept2Property.setName(ActionConstant.CONCEPT);
			concept2Property.setType("String");
			concept2Property.setValue(concept2);
			action.addChild(concept2Property);
			
			Private fnModelProperty = new Private();
			fnModelProperty.setName(ActionConstant.FN_MODEL);
			fnModelProperty.setType("String");
			action.addChild(fnModelProperty);
			
			Public table = new Public();
			table.setName("table");
			table.setType("Table");
			table.setRequired(true);
			action.addChild(table);
			
			Public defaultValuesProperty = new Public();
			defaultValuesProperty.setName("defaultValues");
			defaultValuesProperty.setType("Map");
			action.addChild(defaultValuesProperty);
			
			this.dataModel.addChild(action);
		}
	}
	
	public List<ActionGroup2> getFullActionList() {
		return fullActionList;
	}

	/**
	 * Setting a concept, or null to show every action, reloads the table at once.
	 */
	public void setConcept(Concept concept) {
		this.concept = concept;
		loadData();
	}
	
	/**
	 * Matches an action when its child named "concept" has a value equal to the concept name;
	 * actions without that child are skipped.
	 */
	private List<Action> findActionsForConcept() {
		String conceptName = concept.getName();
		List<Action> result = new ArrayList<Action>();
		for (Action action : loadedActions) {
			IMElement conceptElem = action.findChildByProperty("name", "concept");
			if (conceptElem != null && conceptName.equals(conceptElem.getProperty("value"))) {
				result.add(action);
			}
		}
		return result;
	}

	/**
	 * Rebuilds the table input from the data model, selects the first row and makes it the current
	 * action everywhere. With no rows, the delete button is disabled and the current action
	 * cleared.
	 */
	public void loadData() {
		detailPanel.cleanText();
		fullActionList.clear();
		// With no data model yet the table gets an empty list instead of failing.
		loadedActions = getDataModel2() == null ? new ArrayList<Action>() : getDataModel2().getActionList();
		// 设置概念之后，只显示和选中概念所属的动作
		if (concept != null) {
			tableViewer.setSelection(null);
			tableViewer.setInput(findActionsForConcept());
		} else {
			tableViewer.setInput(loadedActions);
		}
		
		// Reaching the non-empty branch means the input came from a data model, so
		// `getDataModel2()` is non-null there without a check.
		TableItem[] items = table.getItems();
		if (items.length > 0) {
			table.setSelection(items[0]);
			Action action = (Action) items[0].getData();
			// The first action is tagged with the concept it was loaded under, or null when every
			// action is shown.
			action.setUserData("currentConcept", this.concept);
			getDataModel2().setCurrentAction(action);
			table.forceFocus();
			mainPanel.setDelButtonState(true);
			detailPanel.setCurrentAction(action);
		} else {
			mainPanel.setDelButtonState(false);
			detailPanel.setCurrentAction(null);
			if (getDataModel2() != null) {
				getDataModel2().setCurrentAction(null);
			}
		}
		// Re-reads the viewer selection so the detail panel state matches the row chosen above.
		refreshActionPropPanel();
	}
	
	public void setParentPanel(ActionMainPanel mainPanel) {
		this.mainPanel = mainPanel;
	}

	public ActionDetailPanel getDetailPanel() {
		return detailPanel;
	}

	public void setDetailPanel(ActionDetailPanel detailPanel) {
		this.detailPanel = detailPanel;
		this.detailPanel.getDataSet().addDataSetChangedListener(
				new DataSetChangedListener() {
					public void dataSetChanged(DataSetChangedEvent event) {
						if (event.getEventType() == 2 && "name".equals(event.getFieldName())) {
						}
					}
				});
	}
	
	/**
	 * Any `List` input becomes an array of its elements; any other input, including null, shows an
	 * empty table.
	 */
	class ActionContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List<?>) {
				return ((List<?>) inputElement).toArray();
			}
			return new Object[]{};
		}

		@Override
		public void dispose() {
			
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}
		
	}
	
	/**
	 * Only column 0 is drawn: an action icon plus the action name, and an empty string when the
	 * name is null or the row is not an `Action`.
	 */
	class ActionLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof Action) {
				if (columnIndex == 0) {
					return ImageManager.getIconByFileName("action.gif");
				}
				return null;
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			String result = "";
			if (element instanceof Action) {
				if (columnIndex == 0) {
					Action action = (Action) element;
					if (action.getName() != null)
						result = action.getName();
				}
			}
			return result;
		}
	}
	
	ActionDataModel getDataModel2() {
		return dataModel;
	}
	void setDataModel(ActionDataModel dataModel) {
		this.dataModel = dataModel;
	}
	
	/**
	 * 上下文菜单是否生效,默认生效
	 */
	public boolean isMenuEnabled() {
		return menuEnabled;
	}
	public void setMenuEnabled(boolean menuEnabled) {
		// 决定右键菜单是否显示
		this.menuEnabled = menuEnabled;
	}
	/**
	 * Shared by most methods; must be set through `setDataModel` before any add, delete or jump
	 * call, as those dereference it without checks.
	 */
	public ActionDataModel dataModel;
	
	public Concept getCurrentConcept() {
		return concept;
	}
	
	// 动作分组
	class ActionGroup2 {
		/**
		 * Matched against "action" in `setData`; a group whose name is null would make that
		 * comparison throw.
		 */
		String name;
		List<Action> actions;
		public void setActions(List<Action> actions) {
			this.actions = actions;
		}
		public String getName2() {
			return name;
		}
	}
}
