/*
 * Builds an SWT panel that edits one function element. The top group holds fixed-position fields
 * for its identifier, label, category, code module, code and type. The lower group holds a
 * parameter table backed by a DataSet. setCurrentFn loads a Fn into the widgets and rows with
 * DataSet events and the model's dirty notifications suspended, and clearData empties them the
 * same way; setDataModel must come before either, and setMainPanel before an identifier edit is
 * committed. Field and cell edits go through ModelValidateUtil and either reach the Fn or are put
 * back. Parameter add, remove and move actions update the DataSet rows and the Fn's children
 * together, then reselect rows and recompute which toolbar items are enabled.
 */
package com.callavel.studio.ui.editors.fn;

import com.callavel.design.model.element.Fn;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Parameter;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.action.ActionParamValueEditorManager;
import com.callavel.studio.ui.editors.ontology.ExtAttrEditorDialog;
import com.callavel.studio.ui.editors.ontology.ModelValidateUtil;
import com.callavel.studio.ui.editors.ontology.OntologyMultyLanguageEditorDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.datasource.StaticListDataSource;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

import swing2swt.layout.BorderLayout;

/**
 * 函数定义及其参数的编辑面板
 * 
 */
public class FnDetailPanel extends Composite {
	private Text nameText;// 名称
	private Text codeModelText;// 代码模块
	private Text identifierText;// 标识
	private Text categoryText;// 类别
	
	private Table paramTable;
	/**
	 * Each row holds the columns name, type and a hidden mElement with the Parameter element.
	 * moveRecord uses one index for both this DataSet and the Fn's child list, so their orders
	 * must match.
	 */
	private DataSet paramDataSet;
	private DataSetTableViewer paramViewer;
	
	private FnDataModel dataModel;
	/**
	 * It is null between clearData and the next setCurrentFn with a non-null Fn. The selector
	 * button, the multi-language button and the context menu check for null and do nothing in that
	 * case.
	 */
	private Fn currentFn; // 当前编辑的元素；
	private FnMainPanel mainPanel;
	private ToolItem addItem; // 增加参数；

	private ToolItem removeItem;// 删除参数；

	
	private ToolItem moveUpItem;// 上移参数；
	private ToolItem moveDownItem;// 下移参数；
	
	private MenuItem addMenuItem; // 增加参数右键菜单
	private boolean menuEnabled;
	
	private Button multiLangButton; //名称多语言设置按钮
	private Button extAttrButton; // 扩展属性按钮
	private Button selectModelButton; // 模块选择按钮
	
	/**
	 * Value items feed the parameter type cell editor. dbDataTypeSource supplies the labels shown
	 * in typeCombo.
	 */
	private StaticListDataSource dbDataTypeExtSource;
	private Text codeText;
	private Combo typeCombo;
	private StaticListDataSource dbDataTypeSource;
	
	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	
	/**
	 * Both sources are read by the constructor, when it fills typeCombo and builds the parameter
	 * columns, so this must run first.
	 */
	private void initDataSources() {
		dbDataTypeExtSource = new StaticListDataSource();
		dbDataTypeExtSource.setDsName("dbDataTypeExt");

		dbDataTypeSource = new StaticListDataSource();
		dbDataTypeSource.setDsName("dbDataType");

	}

	/**
	 * Converts 4 dialog units to pixels using the parent's font. x is the horizontal gap and y the
	 * vertical gap between the fixed-position controls of the basic group.
	 */
	public Point getVHPixels(Composite parent) {
		GC gc = new GC(parent);
		FontMetrics fm = gc.getFontMetrics();
		int vpix = Dialog.convertVerticalDLUsToPixels(fm, 4);
		int wpix = Dialog.convertHorizontalDLUsToPixels(fm, 4);
		return new Point(wpix, vpix);
	}

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public FnDetailPanel(Composite parent, int style) {
		super(parent, style);
		
		initDataSources();
		// The panel is a one-column grid. The basic group places its children with absolute
		// setBounds, while the parameter group uses a border layout.
		setLayout(new GridLayout(1, false));
		
		Group group = new Group(this, SWT.NONE);
		group.setText("基本信息");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Point vhPixels = getVHPixels(this);
		
		// Row i of the basic group sits at basicY + i*(text height + vertical gap). With a text
		// height of 21 and a gap of 7, row 3 (code module) is at 23 + 3*28 = 107.
		int basicX = 10;
		int basicY = 23;
		int labelW = 75;
		int editW = 275;
		Label nameLabel = new Label(group, SWT.NONE);
		Point labelSize = nameLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		nameLabel.setBounds(basicX, basicY, labelW, labelSize.y);
		nameLabel.setText("名称");

		nameText = new Text(group, SWT.BORDER);
		Point textSize = nameText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Centres each label against the taller text box. A text height of 21 and a label height
		// of 15 give (21-15)/2 = 3, so the text box starts 3 px above the label; integer division
		// drops any half pixel.
		int offset = (textSize.y - labelSize.y)/2;
		addTextListeners(nameText);
		nameText.setBounds(basicX + labelW+vhPixels.x, basicY - offset, editW, textSize.y);

		Label categoryLabel = new Label(group, SWT.NONE);
		categoryLabel.setBounds(basicX, basicY + textSize.y+vhPixels.y, labelW, labelSize.y);
		categoryLabel.setText("类别");
		
		categoryText = new Text(group, SWT.BORDER);
		addTextListeners(categoryText);
		categoryText.setBounds(basicX + labelW+vhPixels.x, basicY + textSize.y+vhPixels.y - offset, editW, textSize.y);
		
		multiLangButton = new Button(group, SWT.NONE);
		Point btnSize = multiLangButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int btnOffset = (btnSize.y - labelSize.y)/2;
		// The button column starts right of the edit column, at 10+75+275 plus three horizontal
		// gaps. The ext-attr button is 100 px further on, which leaves 10 px after the 90 px
		// button.
		multiLangButton.setBounds(basicX + labelW + editW+3*vhPixels.x, basicY - btnOffset, 90, btnSize.y);
		multiLangButton.setText("多语言设置...");

		extAttrButton = new Button(group, SWT.NONE);
		extAttrButton.setBounds(basicX + labelW + editW+3*vhPixels.x + 100, basicY - btnOffset, 90, btnSize.y);
		extAttrButton.setText("扩展属性...");		
		extAttrButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				// Reads the Fn from the data model rather than currentFn; setCurrentFn sets both
				// to the same element.
				Fn fn = dataModel.getCurrentFn();
				ExtAttrEditorDialog dlg = new ExtAttrEditorDialog(getShell(), fn);
				dlg.open();
			}			
		});			
		
		Label identifierLabel = new Label(group, SWT.NONE);
		identifierLabel.setBounds(basicX, basicY + 2*(textSize.y+vhPixels.y), labelW, labelSize.y);
		identifierLabel.setText("标识(*)");
		
		identifierText = new Text(group, SWT.BORDER);
		identifierText.setBounds(basicX + labelW+vhPixels.x, basicY + 2*(textSize.y+vhPixels.y) - offset, editW, textSize.y);
		addTextListeners(identifierText);
		
		multiLangButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent paramSelectionEvent) {
			}

			@Override
			public void widgetSelected(SelectionEvent paramSelectionEvent) {
				if(currentFn!=null){
					editOtherLanguage();
					// Once editOtherLanguage returns, the Fn's local label is read back into
					// nameText, shown as "" when it is null.
					nameText.setText(currentFn.getLocalLabelText() == null ? "" : currentFn.getLocalLabelText());
				}
			}
			
		});
		
		Label codeModelLabel = new Label(group, SWT.NONE);
		codeModelLabel.setBounds(basicX, basicY + 3*(textSize.y+vhPixels.y), labelW, labelSize.y);
		codeModelLabel.setText("代码模块(*)");
		
		codeModelText = new Text(group, SWT.BORDER);
		// The code module cannot be typed; only the selector button below changes it.
		// commitTextEdit has no branch for this field, so its focus and Enter commits change
		// nothing.
		codeModelText.setEditable(false);
		codeModelText.setBounds(basicX + labelW+vhPixels.x, basicY + 3*(textSize.y+vhPixels.y) - offset, editW, textSize.y);
		addTextListeners(codeModelText);

		selectModelButton = new Button(group, SWT.NONE);
		selectModelButton.setBounds(basicX + labelW+editW+3*vhPixels.x, basicY + 3*(textSize.y+vhPixels.y) - btnOffset, 60, btnSize.y);
		selectModelButton.setText("选择...");
		
		selectModelButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				if(currentFn==null)
					return;

				String modelName = (String)ActionParamValueEditorManager.openModelSelectorDlg();
				// A null result, or the name already shown, leaves both the Fn and the field
				// unchanged.
				if (modelName!=null && !modelName.equals(codeModelText.getText())) {
					currentFn.setCodeModel(modelName);
					codeModelText.setText(modelName);
				}
			}			
		});
		
		Label codeLabel = new Label(group, SWT.NONE);
		codeLabel.setBounds(basicX, basicY + 4*(textSize.y+vhPixels.y), labelW, labelSize.y);
		codeLabel.setText("代码(*)");
        
		codeText = new Text(group, SWT.BORDER);
		codeText.setBounds(basicX + labelW + vhPixels.x, basicY + 4*(textSize.y+vhPixels.y) - offset, editW, textSize.y);
		addTextListeners(codeText);
		
		Label typeLabel = new Label(group, SWT.NONE);
		typeLabel.setBounds(basicX, basicY + 5*(textSize.y+vhPixels.y), labelW, labelSize.y);
		typeLabel.setText("类型(*)");
		
		typeCombo = new Combo(group, SWT.BORDER);
		typeCombo.setBounds(basicX + labelW+vhPixels.x, basicY +5*(textSize.y+vhPixels.y) - offset, editW, textSize.y);
		// The Fn receives whatever text the combo shows, including text typed by hand, not a
		// separate value.
		typeCombo.setItems(dbDataTypeSource.getLabelItemsAsArray());
		
		typeCombo.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				String newValue = typeCombo.getText();
				// Focus loss and selection both commit the type. The equality test makes the
				// second of the two a no-op when the first already stored the value. When
				// validation fails and the old type is null, this handler leaves the rejected text
				// showing.
				if(!newValue.equals(currentFn.getType())){
					if (ModelValidateUtil.validateElementAttribute(dataModel, currentFn, "type", newValue, getShell())) {
						currentFn.setType(newValue);
					} else {
						if (currentFn.getType() != null)
							typeCombo.setText(currentFn.getType());
					}
				}
			}
		});
		
		typeCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				String newValue = typeCombo.getText();
				if(!newValue.equals(currentFn.getType())){
					if (ModelValidateUtil.validateElementAttribute(dataModel, currentFn, "type", newValue, getShell())) {
						currentFn.setType(newValue);
					} else {
						// 还原之前的值
						typeCombo.setText(currentFn.getType() != null ? currentFn.getType() : "");
					}
				}
			}
		});
		
		Group group_1 = new Group(this, SWT.NONE);
		group_1.setLayout(new BorderLayout(0, 0));
		group_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group_1.setText("参数列表");

		ToolBar toolBar = new ToolBar(group_1, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(BorderLayout.NORTH);

		addItem = new ToolItem(toolBar, SWT.PUSH);
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addParam();
			}
		});
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.setText("添加");

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeParam();
			}
		});
		removeItem.setText("删除");
		removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));

		
		moveUpItem = new ToolItem(toolBar, SWT.PUSH);
		moveUpItem.setText("上移");
		moveUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
		moveUpItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveRecord(true);
			}
		});
		
		moveDownItem = new ToolItem(toolBar, SWT.PUSH);
		moveDownItem.setText("下移");
		moveDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
		moveDownItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveRecord(false);
			}
		});
		
		
		// MULTI lets the move and remove actions work on several rows at once.
		paramViewer = new DataSetTableViewer(group_1, SWT.BORDER
				| SWT.MULTI | SWT.FULL_SELECTION);
		paramViewer.getTable().setHeaderVisible(true);
		paramViewer.getTable().setLinesVisible(true);
		paramViewer.getTable().setLayoutData(BorderLayout.CENTER);
		initParamDataSet();
		paramViewer.setDataSet(paramDataSet);
		paramTable = paramViewer.getTable();
		
		paramTable.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			// The context menu is rebuilt on every press from the current table selection. Remove
			// and jump-to-source appear only when the first selected item carries data.
			public void mouseDown(MouseEvent e) {
				TableItem item[] = paramTable.getSelection();
				TableItem selectionItem = null;
				Object selectionItemData = null;
				if (item != null && item.length > 0) {
					selectionItem = item[0];
					selectionItemData = selectionItem.getData();
				}
				Menu newMenu = createContextMenu(selectionItemData, null, true,
						selectionItem);
				// createContextMenu returns null when no Fn is loaded, and the table's previous
				// menu is then kept.
				if (newMenu != null)
					paramTable.setMenu(newMenu);

			}

			public void mouseUp(MouseEvent e) {
			}
		});

		paramTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// This listener only ever turns remove on. It is turned off again by
				// disableParamButtons or enableButton(false).
				if (paramTable.getSelection().length != 0) {
					removeItem.setEnabled(true);
				}
				upDownButtonEnabled();
			}
		});
	}
	
	/**
	 * Treats the first entry of the selection indices as the top of the selection and the last
	 * entry as the bottom. With 5 rows, a selection {0,2} disables up and enables down, and {3,4}
	 * enables up and disables down. No rows or no selection disables both.
	 */
	protected void upDownButtonEnabled() {
		int cont    = paramTable.getItems().length;
		int indices[] = paramTable.getSelectionIndices();
		if(cont==0 || indices.length==0){
			moveUpItem.setEnabled(false);
			moveDownItem.setEnabled(false);
			return ;
		}
		
		if(indices[0]==0){
			moveUpItem.setEnabled(false);
		}else{
			moveUpItem.setEnabled(true);
		}

		if(indices[indices.length-1]>=cont-1){
			moveDownItem.setEnabled(false);
		}else{
			moveDownItem.setEnabled(true);
		}
	}

	public void setMainPanel(FnMainPanel tableMainPanel) {
		this.mainPanel = tableMainPanel;
	}

	
	/**
	 * When hasContextMenu is true, a new menu is created, on oldMenu if one is given or else on
	 * the table; when false, items are added to oldMenu itself. The add item is always present.
	 * Remove, a separator and jump-to-source are added only when oo is non-null. addMenuItem is
	 * overwritten by every call.
	 */
	private Menu createContextMenu(Object oo, Menu oldMenu, boolean hasContextMenu, Item selectionItem) {
		Menu result = null;
		
		if (currentFn == null)
			return result;
		
		Menu menu = hasContextMenu ? oldMenu != null ? new Menu(oldMenu) : new Menu(paramTable): oldMenu;
		
		addMenuItem = new MenuItem(menu, SWT.NONE);
		addMenuItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addMenuItem.setText("添加");
		addMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addParam();
			}
		});
		if (oo != null) {
			MenuItem column_item = new MenuItem(menu, SWT.NONE);
			column_item.setImage(ImageManager.getIconByFileName("remove.gif"));
			column_item.setText("删除");
			column_item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					removeParam();
				}
			});
			
			new MenuItem(menu, SWT.SEPARATOR);
			
			MenuItem jumpToSource = new MenuItem(menu, SWT.NONE);
			jumpToSource.setImage(ImageManager.getIconByFileName("element.gif"));
			jumpToSource.setText("跳转到源码");
			jumpToSource.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FnDetailPanel.this.jumpToSource();
				}
			});
			jumpToSource.setEnabled(oo != null);
		}
		result = menu;
		return result;
	}
	
	/**
	 * Uses only the first selected row. The row's mElement carries its owning node as
	 * "ownerElement" user data, read as an IndexedRegion. The event fired to the data model
	 * carries that node's start offset.
	 */
	private void jumpToSource() {
		TableItem[] items=paramTable.getSelection();
		if(items.length<1)
			return;
		DataRecord record=(DataRecord) items[0].getData();
		IMElement elemenet=(IMElement) record.getValue("mElement");
		IndexedRegion node=(IndexedRegion) elemenet.getUserData("ownerElement");
		dataModel.fireEvent(new DataModelChangedEvent(this, node.getStartOffset(), 6));
	}
	
	/**
	 * Each selected record moves one step: it is removed at its index and reinserted one position
	 * over, in both the DataSet and the Fn's child list. The data model is then told to place the
	 * element before the one now at the target position. Up runs through the selection first to
	 * last and down runs last to first, so each record moves past a row that is not yet moved.
	 */
	private void moveRecord(boolean up) {
		List<DataRecord> records = paramDataSet.getSelectedRecord();

		List<Integer> indexes=new ArrayList<Integer>();
		if(up){
			for (int i=0,size=records.size();i<size;i++) {
				DataRecord record=records.get(i);
				List<DataRecord> datas = paramDataSet.getData();
				int index = paramDataSet.indexOfRecord(record);
				// If any selected record is already at the top, or cannot be found, the method
				// returns at once and skips the refresh and reselection below.
				if(index == -1 || (index==0 && up))
					return;
				paramDataSet.removeRecord(index);
				IMElement mElement=(IMElement) currentFn.getAllChild().remove(index);
				
				// With rows A, B, C and C moving up, index is 2 and nextIndex is 1. The next
				// element is B, the insert gives A, C, B, and moveElement(C, B) places C before B.
				int nextIndex = index -1;
				IMElement nextElement=null;
				if(nextIndex <= datas.size()-1){
					nextElement=(IMElement) datas.get(nextIndex).getValue("mElement");
				}
				
				paramDataSet.addRecord(nextIndex, record);
				currentFn.getAllChild().add(nextIndex, mElement);
				dataModel.moveElement((IMElement)record.getValue("mElement"), nextElement);
				indexes.add(nextIndex);
			}
		}else{
			for (int i=records.size()-1;i>=0;i--) {
				DataRecord record=records.get(i);
				List<DataRecord> datas = paramDataSet.getData();
				int index = paramDataSet.indexOfRecord(record);
				// A record already on the last row ends the whole move here, the same way the top
				// case does for up.
				if(index == -1 || (index==datas.size()-1 && !up))
					return;
				paramDataSet.removeRecord(index);
				IMElement mElement=(IMElement) currentFn.getAllChild().remove(index);
				
				int nextIndex = index +1;
				IMElement nextElement=null;
				if(nextIndex <= datas.size()-1){
					nextElement=(IMElement) datas.get(nextIndex).getValue("mElement");
				}
				
				paramDataSet.addRecord(nextIndex, record);
				currentFn.getAllChild().add(nextIndex, mElement);
				dataModel.moveElement((IMElement)record.getValue("mElement"), nextElement);
				indexes.add(nextIndex);
			}
		}
		paramViewer.refresh();
		paramViewer.getTable().setFocus();
		// Clears the old selection, then selects every new position so the moved rows stay
		// selected.
		paramViewer.setSelection(null);
		for (Integer indexInt : indexes) {
			paramViewer.getTable().select(indexInt);
		}
		
		upDownButtonEnabled();
	}
	/**
	 * Each selected record is matched by identity in the DataSet. Only a row whose mElement is
	 * non-null is removed, from both the Fn and the DataSet. index keeps the position of the first
	 * row removed.
	 */
	private void removeParam() {
		List<DataRecord> records = paramDataSet.getSelectedRecord();
		int index = -1;
		for (DataRecord paramRecord : records) {
			int i = -1;
			while (++i < paramDataSet.getData().size()) {
				if (paramDataSet.getData().get(i) == paramRecord && paramRecord.getValue("mElement") != null) {
					currentFn.removeChild((IMElement)paramRecord.getValue("mElement"));
					paramDataSet.remove(paramRecord);
					if(index==-1)
						index = i;
					break;
				}
			}
		}
		paramViewer.refresh();
		if (paramDataSet.getData().size() == 0) {
			disableParamButtons(false);
		} else {
			if(index!=-1){
				// Selects the row that now occupies the first removed position, clamped to the
				// last row. With 4 rows and the last one removed, index 3 becomes 2.
				if(index>paramDataSet.getData().size()-1)
					index = paramDataSet.getData().size()-1;
				paramViewer.getTable().select(index);
				List<DataRecord> newSelRecord=new ArrayList<DataRecord>();
				newSelRecord.add((DataRecord) paramDataSet.getData().get(index));
				paramDataSet.setSelectedRecord(newSelRecord);
			}
		}		
		upDownButtonEnabled();
	}

	private void addParam() {
		if (dataModel.getCurrentFn() == null)
			return;
		// The data model creates the child Parameter with an empty name and type "String". The new
		// row refers to that element through mElement.
		Parameter param=dataModel.addFnChild("","String");

		DataRecord newRecord = paramDataSet.addRecord(new Object[] {param.getName(), param.getType(), param});

		paramViewer.refresh();
		paramViewer.setSelection(null);
		// The new record was appended, so the table's last item is the new parameter. Table and
		// DataSet selection are both set to it, so remove and move act on it.
		paramViewer.getTable().select(paramTable.getItemCount() - 1);
		List<DataRecord> newSelRecord=new ArrayList<DataRecord>();
		newSelRecord.add(newRecord);
		paramDataSet.setSelectedRecord(newSelRecord);
		removeItem.setEnabled(true);
		upDownButtonEnabled();
	}

	/**
	 * Commits on focus loss or on Enter from either the main or keypad key. Enter followed by
	 * focus loss commits twice; the equality checks in commitTextEdit turn the second commit into
	 * a no-op.
	 */
	private void addTextListeners(final Text text) {
		text.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				commitTextEdit(((Text) e.getSource()));
			}
		});
		text.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					commitTextEdit((Text) (e.getSource()));
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});
	}

	public void editOtherLanguage(){
		// Works on the label list of the data model's current Fn. On OK, that Fn and the edited
		// list are handed to updateIMElementLabel, and the parameter viewer is refreshed.
		OntologyMultyLanguageEditorDialog editor = new OntologyMultyLanguageEditorDialog(StudioPlugin2.getShell(),
				getDataModel().getCurrentFn().getLabelList()){

			@Override
			public void okAction(List<com.callavel.design.model.element.Label> labelList) {
				updateIMElementLabel(FnDetailPanel.this.getDataModel().getCurrentFn(), labelList);
				paramViewer.refresh();
			}
			
		};
		editor.open();
	}
	
	/**
	 * Chooses a branch by comparing widget identity with four fields. Identifier, code and
	 * category are checked with ModelValidateUtil under the attribute names "name", "code" and
	 * "category", and on rejection the text box shows the stored value again. A name edit skips
	 * validation.
	 */
	private void commitTextEdit(Text text) {
		String newValue = text.getText();
		
		if (text == identifierText) {
			if (!newValue.equals(currentFn.getName())) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, currentFn, "name", newValue, getShell())) {
					currentFn.setName(newValue);
				} else {
					text.setText(currentFn.getName());
				}
				
				// The main panel's table is refreshed whenever the identifier text differed, even
				// when the change was rejected.
				mainPanel.getTableViewer().refresh();
			}
		} else if (text == nameText) {
			if (!newValue.equals(currentFn.getLocalLabelText())) {
				com.callavel.design.model.element.Label label = currentFn.getLocalLabel();
				// A Fn without a local label gets a new Label child. Its language comes from
				// Locale.getDefault().toString(), for example "en_US".
				if (label == null) {
					label = new com.callavel.design.model.element.Label();
					currentFn.addChild(label);
					label.setLang(Locale.getDefault().toString());
					label.setText(newValue);
				} else {
					label.setText(newValue);
				}
			}
		} else if (text == codeText) {
			if (!newValue.equals(currentFn.getCode())) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, currentFn, "code", newValue, getShell())) {
					currentFn.setCode(newValue);
				} else {
					if (currentFn.getCode() != null)
						text.setText(currentFn.getCode());
				}
			}
		} else if (text == categoryText) {
			if (!newValue.equals(currentFn.getCategory())) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, currentFn, "category", newValue, getShell())) {
					currentFn.setCategory(newValue);
				} else {
					text.setText(currentFn.getCategory() != null ? currentFn.getCategory() : "");
				}
			}
		}
	}

	private void initParamDataSet() {
		// The name column uses a text cell editor with length 150. The type column uses a
		// combo-dialog editor, and mElement is hidden.
		paramDataSet = new DataSet(true);
		paramDataSet.addColumn("name", "名称(*)", "string").setLength(150).setEditor("TextCellEditor");
		IComboDialogCellEditor editor=new IComboDialogCellEditor() {

			@Override
			public List<String[]> getItems(int h) {
				List<String[]> ret = new ArrayList<String[]>();
				for (Object key : dbDataTypeExtSource.getValueItems()) {
					ret.add(new String[] { key.toString(), key.toString() });
				}
				return ret;
			}

			@Override
			public int getType(int h) {
				return 0;
			}

			@Override
			public void openDialog(int h) {
			}

			@Override
			public boolean isEditable(int h) {
				return false;
			}			
		};
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("editor", editor);
		paramDataSet.addColumn("type", "类型(*)", "string").setEditor("ComboDialogCellEditor").setDsParams(params);
		paramDataSet.addColumn("mElement", "mElement").setVisible(false);
		
		// For event type 2, the row's element is validated with the column name as the attribute
		// name. On success the value is written through setProperty; otherwise the old value is
		// put back into the record with false as the last argument. A null old or new value
		// becomes "".
		paramDataSet.addDataSetChangedListener(new DataSetChangedListener() {

			@Override
			public void dataSetChanged(DataSetChangedEvent event) {
				// 2: 单元格的值被修改
				if (event.getEventType() == 2) {
					String oldValue = event.getOldValue() == null ? "" : event.getOldValue() + "";
					DataRecord record = event.getDatarecord();
					Object newValue = event.getNewValue() == null ? "" : event.getNewValue();

					IMElement element = (IMElement) record.getValue("mElement");
					String fieldName = event.getFieldName();
					
					if (ModelValidateUtil.validateElementAttribute(dataModel, element, fieldName, newValue, getShell())) {
						element.setProperty(fieldName, newValue);
					} else {
						record.setValue(fieldName, oldValue, false);
					}
				}
			}
		});
	}

	public DataSet getDataSet() {
		return paramDataSet;
	}

	/**
	 * currentFn is nulled first so the handlers that check it do nothing. The finally block
	 * resumes events and dirty notifications and disables the controls, even if a reset step
	 * throws.
	 */
	public void clearData() {
		currentFn = null;
		paramDataSet.suspendEvent();
		dataModel.suspendDirtyChanged();
		
		try {
			nameText.setText("");
			identifierText.setText("");
			codeModelText.setText("");
			codeText.setText("");
			categoryText.setText("");
			typeCombo.setText("");
			paramDataSet.removeAll();
			paramViewer.refresh();
		} finally {
			paramDataSet.resumeEvents();
			dataModel.resumeDirtyChanged();
			enableButton(false);
		}
		
	}

	public void setCurrentFn(Fn currentElement) {
		if (currentElement == null) {
			clearData();
			return;
		}
		
		// Events are suspended before the old rows are touched. Nulling mElement and removing the
		// rows therefore reach neither the DataSet listener nor the dirty state.
		paramDataSet.suspendEvent();
		dataModel.suspendDirtyChanged();
		
		List<DataRecord> listRecord=paramDataSet.getData();
		// Old records drop their element references before removeAll, so they no longer point at
		// the previous Fn's parameters.
		for (DataRecord r : listRecord) {
			r.setValue("mElement", null);
		}
		paramDataSet.removeAll();
		
		this.currentFn = currentElement;
		dataModel.setCurrentFn(currentElement);
		try {
			identifierText.setText(currentElement.getName());
			nameText.setText(currentElement.getLocalLabelText() == null ? ""
					: currentElement.getLocalLabelText());
			codeModelText.setText(currentElement.getCodeModel() != null ? currentElement
					.getCodeModel() : "");
			codeText.setText(currentElement.getCode() != null ? currentElement
					.getCode() : "");
			typeCombo.setText(currentElement.getType() != null ? currentElement
					.getType() : "");
			categoryText.setText(currentElement.getCategory() != null ? currentElement
					.getCategory() : "");
			
			List<Parameter> parameters = currentElement.getParameterList();
			boolean find=false;
			for (Parameter p : parameters) {
				paramDataSet.addRecord(new Object[] { p.getName(), p.getType(), p});
			}

			paramViewer.refresh();
			// Remove and the move items stay off after loading until a row is selected.
			disableParamButtons(find);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			paramDataSet.resumeEvents();
			dataModel.resumeDirtyChanged();
			enableButton(true);
		}
	}

	/**
	 * Disables remove, move-up and move-down whatever the argument.
	 */
	private void disableParamButtons(boolean toggle) {
		removeItem.setEnabled(false);
		moveUpItem.setEnabled(false);
		moveDownItem.setEnabled(false);
	}

	public FnDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(FnDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * Enabling leaves remove and the move items as they are, so they wait for a selection.
	 * Disabling turns them off as well.
	 */
	public void enableButton(boolean enable) {
		nameText.setEnabled(enable);
		categoryText.setEnabled(enable);
		multiLangButton.setEnabled(enable);
		extAttrButton.setEnabled(enable);
		identifierText.setEnabled(enable);
		codeModelText.setEnabled(enable);
		codeText.setEnabled(enable);
		typeCombo.setEnabled(enable);
		selectModelButton.setEnabled(enable);
		addItem.setEnabled(enable);
		if(enable)
			return;
		removeItem.setEnabled(enable);
		moveUpItem.setEnabled(enable);
		moveDownItem.setEnabled(enable);
	}
	
	/**
	 * Returns an empty model document whose root declares a default and a prefixed namespace. The
	 * text is turned into bytes with String.getBytes(), which uses the platform default charset.
	 */
	public InputStream openProcedureContentStream() throws CoreException {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<model xmlns=\"http://www.callavel.com/model\" xmlns:m=\"http://www.callavel.com/model\">\n");
		buffer.append("</model>");

		return new ByteArrayInputStream(buffer.toString().getBytes());
	}
	
	/**
	 * Builds a Java source file with five wildcard imports and an empty public class named
	 * className, which is not checked. For "Foo" the text ends with the last import, a blank line,
	 * "public class Foo {", a blank line and "}".
	 */
	public InputStream openJavaContentStream(String className) throws CoreException {
		String lineS = "\n";

		StringBuffer contents = new StringBuffer();
		contents.append("import java.math.*;");
		contents.append(lineS);
		contents.append("import java.sql.*;");
		contents.append(lineS);
		contents.append("import java.util.*;");
		contents.append(lineS);
		contents.append("import org.dom4j.*;");
		contents.append(lineS);
		contents.append("import com.callavel.system.data.*;");
		
		contents.append(lineS + lineS + "public class " + className + " {");
		contents.append(lineS + lineS);
		contents.append("}");

		return new ByteArrayInputStream(contents.toString().getBytes());
	}
}
