/*
 * Connects JFace cell editing to DataRecord rows. canModify asks the record's dataset column
 * whether it is editable. getValue turns the stored value into what the column's editor works
 * with: a Boolean, a combo index, a comma-separated index string or display text. modify turns the
 * editor's result back into a stored value and sets it on the record. Boolean edits also reach
 * every descendant record through handleSelectedData, and a tree viewer, when given, is refreshed
 * after each edit.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Private;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.TreeDataHandler;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Widget;
import org.w3c.dom.Element;

/**
 * DataSet表格编辑器
 */
public class DataSetTableCellModifier implements ICellModifier {
	/**
	 * Set only by the tree constructor; when non-null, modify refreshes the edited record in it.
	 */
	private TreeViewer treeViewer;
	/**
	 * Set only by the table constructor; its selected row index picks the item list for
	 * combo-dialog edits.
	 */
	private TableViewer tableViewer;

	/**
	 * The DataSet argument is not kept; columns are always looked up through each record's own
	 * dataset.
	 */
	public DataSetTableCellModifier(DataSet dataSet, TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public DataSetTableCellModifier(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}

	public boolean canModify(Object element, String property) {
		DataRecord dataRecord = (DataRecord) element;
		// The property name doubles as the column name within the record's dataset.
		DataColumn dataColumn = dataRecord.getDataset().getDataColumn(property);
		return dataColumn.isEditable();
	}
	
	public Object getValue(Object element, String property) {
		DataRecord dataRecord = (DataRecord) element;
		DataSet dataSet = dataRecord.getDataset();
		// Records on the dataset which record is being edited before its value is handed to the
		// editor.
		dataSet.setCurrentModifyRecord(dataRecord);
		DataColumn dataColumn = dataSet.getDataColumn(property);
		
		//boolean类型
		if(dataColumn.isBoolType()){
			return dataRecord.getBoolean(property);
		}
		
		String editor = dataColumn.getEditor();		
		Object value = dataRecord.getValue(property);

		
			
		if ("ComboboxEditor".equals(editor)) {
			Map dsParams = dataRecord.getDataset().getDataColumn(property).getDsParams();
			// Combo editors work with an item index, so the stored value is turned into its
			// position in the column's list data source.
			return XuiHelper.getListDataSource(dataColumn.getDataSource(), dsParams).getValueIdx(String.valueOf(value));
		}
		else if("MutiSelComboBoxCellEditor".equals(editor)){
			// The result starts with "-1" and each value found in the list appends ",index"; with
			// "a" at 0 and "c" at 2, stored "a,c" yields "-1,0,2". Values not in the list are
			// skipped, and null yields just "-1".
			String[] tempValArr = value == null ? new String[0] : value.toString().split(",");
			Map dsParams = dataRecord.getDataset().getDataColumn(property).getDsParams();
			StringBuffer typeString = new StringBuffer();
			typeString.append("-1");
			for(int i=0;i<tempValArr.length;i++){		
				int valueIdx = XuiHelper.getListDataSource(
						dataColumn.getDataSource(), dsParams)
						.getValueIdx(
								String.valueOf(tempValArr[i]));
				typeString.append(valueIdx == -1 ? "" : "," + valueIdx);
				
			}
			return typeString.toString();
			
		
		}
		else if ("ComboDialogCellEditor".equals(editor)){
			
			IMElement element2 = getActionParameterElement(dataRecord);
			if (element2 != null) {
				// Any column other than "value" shows its raw stored value.
				if (!property.equals("value")) {
					return value;
				} 
				
				Object userData = element2.getUserData("ownerElement");
				if (userData instanceof Element) {
					Element owner = (Element) userData;
					List mapList = W3cDocumentHelper.getChildXmlElementList(owner, "map");
					List listList = W3cDocumentHelper.getChildXmlElementList(owner, "list");
					// Shows "..." when the owner XML element has map or list children, and an
					// empty string otherwise.
					if (mapList.size()>0 || listList.size()>0) {
						return "...";
					} else {
						return "";
					}
				}

			} 
			return value;
		}
		return value;		
	}

	public static IMElement getActionParameterElement( DataRecord dataRecord){
		// Records whose "mElement" value is absent or not an IMElement yield null.
		if(!(dataRecord.getValue("mElement") instanceof IMElement)){
			return null;
		}
		IMElement op = (IMElement) dataRecord.getValue("mElement");
		if (op instanceof Permission || op instanceof Public || op instanceof Private || op instanceof Protected) {
			
		}
		return null;
	}
	
	public void modify(Object element, final String property, final Object value) {
		// Unlike canModify and getValue, which receive the record itself, this gets the item
		// widget whose data is the DataRecord.
		Widget widget = (Widget) element;
		DataRecord dataRecord = (DataRecord) widget.getData();
		DataColumn dataColumn = dataRecord.getDataset().getDataColumn(property);
		
		//boolean类型处理
		if(dataColumn.isBoolType()){
			// A boolean edit is applied to this record and then, depth-first, to all of its
			// descendants.
			handleSelectedData(new TreeDataHandler() {
				public void excute(DataRecord dataRecord) {
					dataRecord.setValue(property, value);
				}
			}, dataRecord);
		}
		else{
			
			String editor = dataColumn.getEditor();
			if ("ComboboxEditor".equals(editor)) {
				Map dsParams = dataRecord.getDataset().getDataColumn(property).getDsParams();
				Integer n = (Integer) value;
				// A null index becomes -1 before the label lookup.
				n = (n == null?-1:n);
				String label = XuiHelper.getListDataSource(dataColumn.getDataSource(), dsParams).getLabel(n);
				// Index is mapped to its label, then the label back to the value that is stored.
				String idx = XuiHelper.getListDataSource(dataColumn.getDataSource(), dsParams).getValueByLabel(label);
				dataRecord.setValue(property, idx);
			}
			else if("MutiSelComboBoxCellEditor".equals(editor)){
				Map dsParams = dataRecord.getDataset().getDataColumn(property).getDsParams();
				// Each comma-separated index is mapped back to a stored value; with "a" at 0 and
				// "c" at 2, "0,2" becomes "a,c".
				String[] tempValArr = value.toString().split(",");
				StringBuffer typeTitle = new StringBuffer();
				for(int i=0;i<tempValArr.length;i++){		
					String label = XuiHelper.getListDataSource(dataColumn.getDataSource(), dsParams).getLabel(Integer.valueOf(tempValArr[i]));
					String title = XuiHelper.getListDataSource(dataColumn.getDataSource(), dsParams).getValueByLabel(label);
					if(null != title){
						typeTitle.append(title).append(",");
					}

				}
				String typeVal = typeTitle.toString();
				// Drops the trailing comma; an empty result stays empty.
				typeVal = typeVal.equals("")?typeVal:typeVal.substring(0,typeVal.length()-1);
				dataRecord.setValue(property, typeVal);
									
			}
			else if ("ComboDialogCellEditor".equals(editor)){
				
				if (property.equals("value")) {
					if (getActionParameterElement(dataRecord) != null) {
						return;
					}
				}
				if (value != null) {
					Map dsParams = dataColumn.getDsParams();
					// The column's dsParams carry the combo dialog editor under the "editor" key.
					IComboDialogCellEditor comboEditor = (IComboDialogCellEditor) dsParams.get("editor");
					String val = value.toString();
					int type = comboEditor.getType(tableViewer.getTable().getSelectionIndex());
					// For type 0 the value is matched against the second entry of each item pair
					// and replaced by the first; otherwise its text is stored unchanged.
					if(type == 0){
						for (Iterator iterator = comboEditor.getItems(tableViewer.getTable().getSelectionIndex()).iterator(); iterator.hasNext();) {
							String[] o = (String[]) iterator.next();
							if (o[1].equals(value)) {
								val = o[0];
								break;
							}
						}
					}
					dataRecord.setValue(property, val);
				}
			}
			else{
				dataRecord.setValue(property, value);
			}
		}		
		if (treeViewer != null) {			
			// 修改树的属性
			treeViewer.update(dataRecord, null);
		}

	}
	
	/**
	 * Runs the handler on the record before recursing into its children, so parents change first.
	 */
	public void handleSelectedData(TreeDataHandler treeDataHandler, DataRecord dataRecord){
		//选择树
		treeDataHandler.excute(dataRecord);
		List<DataRecord> childList = dataRecord.getChildList();
		if(!childList.isEmpty()){
			for(DataRecord tempDataRecord : childList){
				handleSelectedData(treeDataHandler, tempDataRecord);
			}
		}
		
		
		
		
	}
}
