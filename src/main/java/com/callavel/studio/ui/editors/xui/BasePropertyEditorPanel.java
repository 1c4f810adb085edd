/*
 * Shows the properties of one selected designer element in a two-level tree table and places a
 * live editor control in the value column of each property row. setXuiElements fills the DataSet
 * from the element's property list, either grouping properties under group rows or nesting child
 * properties under their parent. It then sets the viewer input and calls initCellEditor, which
 * disposes the previous TreeEditors and builds new ones, with createCellEditor choosing each
 * control from the property's list and dialog configuration. getListItems builds name/value option
 * pairs from dynamic-data (a reflective method call or an XPath query over the owner's DOM) and
 * from static-data. editorList and currentElement are shared state: updatePropertyValue and
 * refreshPropertyEditor search editorList by property name, so they only reach editors that
 * initCellEditor has already built.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.editors.xui.propeditor.IPropertyCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyBtnCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyComboBtnCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyComboCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyMutiSelComboCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyTextCellEditor;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.ui.exjface.DatasetTableLabelProvider;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.XPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <p>Title: UI编辑器</p>
 * <p>Description: 基于xui的编辑器，实现xui视图界面属性的编辑。</p>
 *
 */
public class BasePropertyEditorPanel extends Composite   {

	/** 数据树  */
	DataSetTreeViewer treeViewer = null;
	/** 属性数据记录 */
	DataSet dataset = null;
	
	/** 属性编辑器编辑器列表 */ 
	List<TreeEditor> editorList = new ArrayList<TreeEditor>();

	/** 当前编辑的元素。*/
	IDesignerElement currentElement;
	
	/** table大小调整job，为什么要放在变量中？因为用户调整窗体时，会快速产生多个job，让job可以取消。*/
	List<Job> jobs = new ArrayList<Job>();

	/**
	 * 构造函数
	 *
	 * @param parent 父组件容器
	 * @param style 样式
	 */
	public BasePropertyEditorPanel(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new FillLayout());
		// 创建数据树
		treeViewer = new DataSetTreeViewer(this, SWT.BORDER);
		treeViewer.setDefineExpandLevel(2);
		// Column 0 is drawn in blue for properties that are both required and enabled; returning
		// null keeps the default colour.
		treeViewer.setLabelProvider(new DatasetTableLabelProvider(treeViewer){
			@Override
			public Color getForeground(Object element, int columnIndex) {
				if(columnIndex == 0 && element instanceof DataRecord){
					DataRecord record = (DataRecord)element;
					// The hidden propData column holds the PropertyItem; group rows store null
					// there, so the null check keeps them in the default colour.
					PropertyItem propertyItem = (PropertyItem)record.getValue("propData");
					if(propertyItem != null && propertyItem.isRequired() && propertyItem.isEnabled()){
						return getDisplay().getSystemColor(SWT.COLOR_BLUE);
					}
				}
				return null;
			}			
		});
		dataset = this.createDataset();
		treeViewer.setDataset(dataset);
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);
		// 添加鼠标监听，显示列描述信息
		treeViewer.getTree().addMouseMoveListener(new MouseMoveListener(){
			@Override
			public void mouseMove(MouseEvent e) {
				TreeItem item = (TreeItem)treeViewer.getTree().getItem(new Point(e.x, e.y));
				if(item != null){
					DataRecord record = (DataRecord)item.getData();
					PropertyItem propertyitem = (PropertyItem)record.getValue("propData");
					ViewerCell cell = treeViewer.getCell(new Point(e.x, e.y));
					// The tooltip is the display name, with the text on a second line only when
					// the two differ, e.g. display name "宽度" and text "控件宽度" give "宽度\n控件宽度".
					String toolTipText = "";
					if(propertyitem != null){
						String labelText =propertyitem.getDisplayName();
						labelText = (labelText == null)?"":labelText;
						toolTipText = labelText;
						if(propertyitem.getText()!= null && !propertyitem.getText().equals(labelText)){
							toolTipText = toolTipText+"\n"+propertyitem.getText();
						}
					}
					toolTipText = (toolTipText == null)?"":toolTipText;
					// A point inside a row but outside any column has no cell, and the tooltip is
					// then left as it was.
					if(cell == null){
						return;
					}else{
						// The tooltip is set on the whole tree control, so it always shows the row
						// under the pointer on the last move.
						cell.getControl().setToolTipText(toolTipText);
					}
				}			
			}			
		});
		// 设置列宽调整
		setupTreeColumns(treeViewer.getTree());
	}
	
	/**
	 * 初始化编辑器属性。类编辑器应该可以发布这个属性，进行以下控制。
	 * @param propEditorItem 属性节点对象
	 * @return true 属性能被编辑，false 属性不能被编辑。
	 */
	public boolean initPropEditorItemValidate(PropertyItem propEditorItem){
		// Hook for subclasses: when it returns false, setXuiElements leaves the property out of
		// the table entirely.
		return true;
	}
	
	/**
	 * 创建属性表
	 * 
	 * @return 属性表
	 */
	protected DataSet createDataset() {
		DataSet dataset = new DataSet();
		dataset.setDisplayStyle(1);
		// Column order matters because setXuiElements builds records from positional arrays {name,
		// value, text, PropertyItem}, matching propName, propValue, desc and propData; isGroup is
		// never filled by those arrays.
		DataColumn names = dataset.addColumn("propName", "属性名", "string");
		names.setTreeColumn(true);
		names.setLength(130);
		names.setSort(true);

		// This is column index 1, where initCellEditor places every editor and whose width the
		// resize listener in setupTreeColumns manages.
		DataColumn values = dataset.addColumn("propValue", "属性值", "string");
		values.setLength(300);
		DataColumn descriptions = dataset.addColumn("desc", "属性描述", "string");
		descriptions.setVisible(false);
		DataColumn properties = dataset.addColumn("propData", "属性对象", "string");
		properties.setVisible(false);
		DataColumn isGroup = dataset.addColumn("isGroup", "属性对象", "bool");
		isGroup.setVisible(false);
		return dataset;
	}
	
	/**
	 * 清除上次创建的编辑器
	 */
	public void clearLastEditorList(){
		
		// Unlike initCellEditor, this also empties the data and forgets the current element,
		// leaving the panel blank.
		List<TreeEditor> lastEditList = this.getEditorList();

		// 清空所有的控件
		this.clearDataSet();
		for(TreeEditor edit : lastEditList){
			IPropertyCellEditor cellEditor = (IPropertyCellEditor)edit.getEditor();
			if(cellEditor != null){
				// 释放属性占用
				cellEditor.getPropData().setCellEditor(null);
				edit.getEditor().dispose();
			}
			if(edit.getItem() != null){
				// Disposing the TreeEditor's item removes the tree row itself, not just the editor
				// control.
				edit.getItem().dispose();
			}
			// Unlinks the editor from its item and column before the TreeEditor is disposed.
			edit.setEditor(null, null, 1);
			//编辑器坐标要重置
			edit.dispose();
		}
		// The list is emptied only after the loop so that the iteration is not disturbed.
		lastEditList.clear();		
		this.setCurrentElement(null);
	}
	
	/**
	 * 外部调用更新属性
	 * @param propertyItemName 要更新的属性名
	 * @param value 值
	 */
	public void updatePropertyValue(String propertyItemName, String value){
		// Stops at the first editor whose property name matches; every non-matching child property
		// met before it triggers a refresh of its parent's editor, so a parent may be refreshed
		// several times.
		for(TreeEditor edit : editorList){
			IPropertyCellEditor cellEditor = (IPropertyCellEditor)edit.getEditor();
			PropertyItem item = cellEditor.getPropData();
			if(item.getName().equals(propertyItemName)){
				cellEditor.setValue(value);
				break;
			}else if(item.getParentProperty() != null){
				// 子属性，父亲属性如果有编辑框，则刷新
				refreshPropertyEditor(item.getParentProperty().getName());
			}else{
				continue;
			}
		}
	}

	/**
	 * 外部调用更新属性
	 * @param element 元素
	 * @param propertyItemName 要更新的属性名
	 * @param value 值
	 */
	public void updatePropertyValue(IDesignerElement element, String propertyItemName, String value){
		// Identity comparison: updates meant for any element other than the one on display are
		// ignored.
		if(this.currentElement == element){
			updatePropertyValue(propertyItemName, value);
		}
	}	

	/**
	 * 外部调用用来更新属性编辑器的内容。
	 * @param propertyName 要更新的属性名
	 */
	public void refreshPropertyEditor(String propertyName){
		// Acts on the first editor whose property name matches and ignores later ones.
		for(TreeEditor edit : editorList){
			IPropertyCellEditor cellEditor = (IPropertyCellEditor)edit.getEditor();
			PropertyItem item = cellEditor.getPropData();
			if(!item.getName().equals(propertyName)){
				continue;
			}
			
			// The options are reloaded only when the property belongs to the element on display;
			// getListItems recomputes dynamic options. The multi-select combo and the other
			// editors only get their value reset.
			if(item.getOwerElement() == currentElement){
				if(cellEditor instanceof PropertyComboCellEditor){
					((PropertyComboCellEditor)cellEditor).setItems(getListItems(item));
				}else if(cellEditor instanceof PropertyComboBtnCellEditor){
					((PropertyComboBtnCellEditor)cellEditor).setItems(getListItems(item));
				}
			}
			// The value is always read fresh from the owning element rather than taken from the
			// table.
			cellEditor.setValue(item.getOwerElement().getProperyValue(propertyName));
			
			break;
		}
	}
	
	/**
	 * 初始化单元格编辑器
	 */
	protected void initCellEditor() {
		Tree tree = treeViewer.getTree();
		// 根节点
		TreeItem[] rootItems = tree.getItems();

		// Same disposal as clearLastEditorList, but the records stay, because the new tree items
		// built from them are about to receive editors.
		for(TreeEditor edit : this.editorList){
			IPropertyCellEditor cellEditor = (IPropertyCellEditor)edit.getEditor();
			if(cellEditor != null){
				cellEditor.getPropData().setCellEditor(null);
				edit.getEditor().dispose();
			}
			if(edit.getItem() != null){
				edit.getItem().dispose();
			}				
			edit.setEditor(null, null, 1);
			edit.dispose();
		}
		this.editorList.clear();		
		try{
		// Only two levels get editors: root items and their direct children. Deeper items get
		// none.
		for (TreeItem item : rootItems) {
			DataRecord record = (DataRecord) item.getData();
			PropertyItem propEditorItemData = (PropertyItem) record
					.getValue("propData");
			// Group rows carry no PropertyItem and get no editor; their children still do.
			if (propEditorItemData != null) {
				this.getListItems(propEditorItemData);

				TreeEditor editor = new TreeEditor(tree);
				IPropertyCellEditor cellEditor = this
						.createCellEditor(propEditorItemData, tree, item);
				// 传递属性编辑器画布
				cellEditor.setEditorPanel(this);
				propEditorItemData.setCellEditor(cellEditor);
				// Makes the editor control stretch across the full width of the value column.
				editor.grabHorizontal = true;
				
				// 设置编辑器
				editor.setEditor((Control)cellEditor, item, 1);
				this.editorList.add(editor);
			}
			TreeItem[] itemChs = item.getItems();
			if (itemChs.length > 0) {
				for (TreeItem itemCh : itemChs) {
					PropertyItem chPropEditorItemData = (PropertyItem) ((DataRecord) itemCh
							.getData()).getValue("propData");
					TreeEditor editor1 = new TreeEditor(tree);
					IPropertyCellEditor cellEditor = this
							.createCellEditor(chPropEditorItemData, tree, itemCh);
					// 传递属性编辑器画布
					cellEditor.setEditorPanel(this);
					chPropEditorItemData.setCellEditor(cellEditor);
					editor1.grabHorizontal = true;
					
					// 设置编辑器
					editor1.setEditor((Control)cellEditor, itemCh, 1);
					this.editorList.add(editor1);
				}
			}
		}
		}catch (Exception ex) {
			LogUtil.error("xui设计器：初始化单元格编辑器出错。", ex);
		}
	}

	/**
	 * 创建编辑器
	 * @param item 节点属性对象
	 * @param parent 容器
	 * @param treeItem 节点控件
	 * @return 单元格编辑器
	 */
	public IPropertyCellEditor createCellEditor(PropertyItem item,
			Composite parent,TreeItem treeItem) {
		// Selection: list and dialog give a combo with a button; a list whose mutil-selection
		// attribute is "true" gives a multi-select combo; any other list gives a read-only combo;
		// a dialog alone gives a button editor that receives the tree item; neither gives a text
		// editor.
		boolean hasList = item.getListEditorConfig() != null;
		boolean hasDlg = item.getDlgEditorConfig() != null;
		IPropertyCellEditor cellEditor;
		if (hasList && hasDlg) {
			// 列表的编辑器，按钮弹出为对话框编辑器。
			cellEditor = new PropertyComboBtnCellEditor(parent, 0, getListItems(item));
		} else if (hasList) {
			Element listNode = item.getListEditorConfig();
			if("true".equals(listNode.attributeValue("mutil-selection"))){
				cellEditor = new PropertyMutiSelComboCellEditor(parent, 0, getListItems(item));
			}else{
				// 列表的编辑器，下拉只读选择框。
				cellEditor = new PropertyComboCellEditor(parent, 0, getListItems(item));
			}
		} else if (hasDlg) {
			// 对话框编辑器
			cellEditor = new PropertyBtnCellEditor(parent, 0, new String[0],treeItem);
		} else {
			// 默认的编辑器
			cellEditor = new PropertyTextCellEditor(parent, 0, new String[0]);
		}
		return cellEditor;
	}

	/**
	 * 清除表数据
	 */
	public void clearDataSet() {
		// Only the records are removed; the editor controls and editorList are not touched.
		dataset.removeAll();
	}
	
	/**
	 * 清除编辑器列表
	 */
	public void clearEdtitorList(){
		// The editors are only forgotten here, not disposed, so their controls stay on the tree.
		this.editorList.clear();
	}
	/**
	 * 返回数据树组件
	 * 
	 * @return TreeViewer
	 */
	public DataSetTreeViewer getTreeViewer() {
		return treeViewer;
	}
	
	public void refresh(){		
		this.treeViewer.refresh(true);
	}

	/**
	 * 返回属性表
	 * 
	 * @return DataSet
	 */
	public DataSet getDataset() {
		return dataset;
	}

	/**
	 * 设置属性表
	 * 
	 * @param dataset DataSet
	 */
	public void setDataset(DataSet dataset) {
		// Only the field is replaced; the tree viewer keeps the dataset it was given in the
		// constructor.
		this.dataset = dataset;
	}

	/**
	 * 返回单元格编辑器列表
	 * 
	 * @return TableEditor[]
	 */
	public List<TreeEditor> getEditorList() {
		return editorList;
	}

	/**
	 * 设置单元格编辑器列表
	 * 
	 * @param editorList 设置单元格编辑器列表
	 */
	public void setEditorList(List<TreeEditor> editorList) {
		// Replaces the list that updatePropertyValue, refreshPropertyEditor and initCellEditor
		// iterate.
		this.editorList = editorList;
	}

	/**
	 * 获取元素
	 * @return 当前元素
	 */
	public IDesignerElement getCurrentElement() {
		return currentElement;
	}

	/**
	 * 设置元素
	 * @param currentXuiElement 当前元素
	 */
	public void setCurrentElement(IDesignerElement currentXuiElement) {
		// updatePropertyValue and refreshPropertyEditor compare against this value by identity.
		this.currentElement = currentXuiElement;
	}

	/**
	 * 获取元素属性，把属性绑定到编辑器上显示。
	 * @param elementList 元素列表
	 * @see IDesignerElement#getPropertyList()
	 */
	@SuppressWarnings("unchecked")
	public void setXuiElements(List<?> elementList) {
		try {
			// Only a selection of exactly one element is shown; an empty, null or multiple
			// selection clears the panel.
			if (elementList == null || elementList.size() == 0 || elementList.size() > 1) {
				this.clearLastEditorList();
				return;
			}
			IDesignerElement currentElement = (IDesignerElement)elementList.get(elementList.size()-1);
			if(currentElement == this.getCurrentElement()){
			}
			this.setCurrentElement(currentElement);
			this.clearDataSet();
			List<PropertyItem> props =currentElement.getPropertyList();
			// One group row per group name, created when the first visible property of that group
			// is met, so groups appear in property-list order.
			Map<String,DataRecord> group = new HashMap<String,DataRecord>();
			// Display names are right-padded to 50 characters, so this string must hold at least
			// 50 spaces, the largest k, which occurs when the name is empty.
			String space = "                                                            ";
			for(PropertyItem item:props){
				if(!item.isVisible()){
					continue;
				}
				String groupName = item.getGroupName();
				if(!this.initPropEditorItemValidate(item)){
					continue;
				}
				DataRecord gr = null;
				if(groupName != null && !groupName.equals("")){
					gr = group.get(groupName);
					if(gr == null){
						// A group record has only its name; its propData is null, which the label
						// provider, the tooltip and initCellEditor rely on to skip it.
						gr = this.getDataset().addRecord(new Object[]{
								groupName,"",""
								,null
						});
						group.put(groupName, gr);
					}
				}
				String value = this.getCurrentElement().getProperyValue(item.getName());
				String displayName = item.getDisplayName();
				if(displayName == null || displayName.equals("")){
					displayName = item.getName();
				}
				int displayLength = 50;
				int length = displayName.length();
				// Example: "width" has length 5, so k is 45 and 45 spaces are appended; names of
				// 50 or more characters are left as they are.
				int k = displayLength-length;
				if(k>0){
					displayName += space.substring(0, k);
				}
				// Ungrouped properties become root rows with their child properties beneath them;
				// the child lists of grouped properties are not added.
				if(gr == null){
					DataRecord dr = this.getDataset().addRecord(new Object[]{
						displayName,value,item.getText()
						,item
					});
					List<PropertyItem> childs = item.getChildList();
					for(PropertyItem chItem:childs){
						String chValue = this.getCurrentElement().getProperyValue(chItem.getName());
						String chDisplayName = chItem.getDisplayName();
						if(chDisplayName == null || chDisplayName.equals("")){
							chDisplayName = chItem.getName();
						}
						int chLength = chDisplayName.length();
						int chk = displayLength - chLength;
						if(chk > 0){
							chDisplayName += space.substring(0, chk);
						}
						// The child record is created with dr as its parent, which places it on
						// the second tree level.
						new DataRecord(new Object[]{
								chDisplayName,chValue,chItem.getText()
								,chItem
							}, dr);
					}
				}else{
					new DataRecord(new Object[]{
						displayName,value,item.getText()
						,item
					}, gr);
				}
			}
			// Editors are attached to existing tree items, so the input must be set before
			// initCellEditor runs.
			this.getTreeViewer().setInput(this.getDataset().getData());
			this.initCellEditor();
		} catch (Exception ex) {
			LogUtil.error("xui设计器：初始化属性编辑器数据出错。elementList:" + elementList, ex);
		}
	}

	/**
	 * 获取当前的属性的列表，see HTML form的 select list
	 * @return 列表的选项，其中每一个数组是由{@link String}类型的名,值两项组成。
	 * @param item 当前的属性对象
	 */
	@SuppressWarnings("unchecked")
	protected List<String[]> getListItems(PropertyItem item){
		// Result order is: method results first, then XPath matches, then static entries; each
		// entry is a {name, value} pair.
		List<String[]> listItems = new ArrayList<String[]>();
		Element listNode = item.getListEditorConfig();
		if(listNode != null){
			// 动态取得。
			Element dynamicDataNode = (Element)listNode.selectSingleNode("dynamic-data");
			if(dynamicDataNode != null){
				String className = dynamicDataNode.attributeValue("class-name");
				String methodName = dynamicDataNode.attributeValue("method");
				if(className != null && methodName != null && !className.equals("") && !methodName.equals("")){
					Object result = null;
					String path = item.getOwnerElementBasePath();
					if(path != null && !path.equals("")){
						// With an owner base path the class is resolved through XuiDynJavaManager;
						// otherwise it is instantiated with its no-argument constructor. A result
						// is only used when it is a List.
						result = XuiDynJavaManager.executeMethod(item.getOwnerElementBasePath(), className, methodName, new Object[]{item});
					}else{
						try {
							result = XuiDynJavaManager.executeMethod(Class.forName(className).newInstance(), methodName, new Object[]{item});
						} catch (InstantiationException ex) {
							LogUtil.error("xui设计器：获取属性单元格下拉列表数据出错。", ex);
						} catch (IllegalAccessException ex) {
							LogUtil.error("xui设计器：获取属性单元格下拉列表数据出错。",ex);
						} catch (ClassNotFoundException ex) {
							LogUtil.error("xui设计器：获取属性单元格下拉列表数据出错。",ex);
						}
					}
					if(result instanceof List<?>){
						listItems.addAll((List<String[]>)result);
					}
				}
				IDesignerElement owerElement = item.getOwerElement();
				String xpathStr = dynamicDataNode.attributeValue("xpath");
				if(xpathStr != null && !xpathStr.equals("")){
					// The path is split at the last slash, e.g. "//item/@name" gives node path
					// "//item" and value key "@name". An XPath with no slash is ignored.
					int lastIndex = xpathStr.lastIndexOf("/");
					if(lastIndex != -1){
						// The search starts at the owner's DOM element; with search-start it
						// climbs the parent chain to the first element of that name, and stays at
						// the owner if none matches.
						org.w3c.dom.Element el = ((XuiElement)item.getOwerElement()).getOriginElement();
						String start = dynamicDataNode.attributeValue("search-start");
						if(start != null && !start.equals("")){
							//找到该元素，
							while(owerElement != null){
								if(start.equals(owerElement.getName())){
									el = owerElement.getOriginElement();
									break;
								}										
								owerElement = owerElement.getParentElement();
							}
						}
						String pathEl = xpathStr.substring(0, lastIndex);
						String valueKey = xpathStr.substring(lastIndex+1);
						List<Node> allSelectNodes = (List<Node>)XPathUtil.selectNodes(el, pathEl);
						for(int i=0;i<allSelectNodes.size();i++){
							Node selNode = allSelectNodes.get(i);
							if(selNode instanceof org.w3c.dom.Element){
								org.w3c.dom.Element subEl = (org.w3c.dom.Element)selNode;
								if(valueKey.startsWith("@")){
									String elValue = subEl.getAttribute(valueKey.substring(1));
									// DOM getAttribute returns an empty string for a missing
									// attribute, so such elements add an empty pair rather than
									// being skipped.
									if(elValue == null){
										continue;
									}
									String[] keyValue = new String[2];
									keyValue[0] = elValue;
									keyValue[1] = elValue;
									listItems.add(keyValue);
								}
							}else if(selNode instanceof Text){								
								Text text = (Text)selNode;
								if("text()".equals(valueKey)){
									String elValue = text.getNodeValue();
									String[] keyValue = new String[2];
									keyValue[0] = elValue;
									keyValue[1] = elValue;
									listItems.add(keyValue);
								}
							}
						}
					}
				}
			}
			String editorExtendData = item.getEditorExtendEata();
			// 静态定义的。
			Element staticDataNode = (Element)listNode.selectSingleNode("static-data");
			if(staticDataNode != null){
				String value = staticDataNode.attributeValue("value");
				// 替换扩展的数据
				if(editorExtendData != null && !editorExtendData.trim().equals("")){
					value = editorExtendData+","+value;
				}
				// 静态的可以用{comma}和{semicolon}，在名字或者值里面
				String[] items = value.split(",");
				for(String splitedItem:items){
					String danItem = splitedItem.replaceAll("\\{comma\\}", ",");
					String[] divSplitedItem = danItem.split(":");
					if(divSplitedItem.length == 2){
						listItems.add(new String[]{
								divSplitedItem[0].replace("{semicolon}", ":"),
								divSplitedItem[1].replace("{semicolon}", ":")
						});
					}else{
						// 不符合格式的当成值不做其他处理。
						String dsvItem = danItem.replaceAll("\\{semicolon\\}", ":");
						listItems.add(new String[]{
								dsvItem, dsvItem
						});						
					}
				}
			}
		}
		return listItems;
	}
	
	/**
	 * Table的列
	 * set weights on the table columns and resize the columns when the table is resized.
	 * 
	 * @see ColumnTableHolder
	 * @param tree 设置tree列的宽度
	 */
	private void setupTreeColumns(final Tree tree) {
		// Column 1 cannot be dragged; whenever column 0 is resized, column 1 takes the remaining
		// width, with a minimum of 50.
		final int padding = 4;
		final int column1 = 0;
		
		tree.getColumn(column1 + 1).setResizable(false);
		tree.addListener(SWT.Resize, new ColumnTableHolder(this, tree));
		tree.getColumn(column1).addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				Point size = tree.getSize();
				int width = tree.getColumn(0).getWidth();

				if (tree.getVerticalBar().isVisible()) {
					GC gc = new GC(tree);
					int fontHeight = gc.getFontMetrics().getHeight();
					gc.dispose();
					// Example: tree width 500, column 0 width 130, font height 12 gives
					// 500-130-(4+18+0) = 348 with a scrollbar, and 500-130-4 = 366 without one.
					width = size.x - width - (padding + 18 + fontHeight - 12);
				} else
					width = size.x - width - padding;
				if (width < 50)
					width = 50;
				tree.getColumn(column1 + 1).setWidth(width);
			}
		});
	}
		
	/**
	 * 释放创建的所有资源
	 */
	@Override
	public void dispose() {
		// Editor controls are not disposed one by one here; they are children of the tree and go
		// with super.dispose, which runs last after the references are dropped.
		this.treeViewer = null;
		if(this.dataset != null){
			this.dataset.dispose();
		}
		this.dataset = null;
		this.editorList.clear();
		this.currentElement = null;
		super.dispose();
	}	
	
}
