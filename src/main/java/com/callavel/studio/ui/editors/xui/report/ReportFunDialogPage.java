/*
 * A property-dialog page edits the select or group function in a report cell. setPropertyItem must
 * run first. It reads the cell text from the static activeCell, or from the designer's
 * getCurrentCellValue JS method when activeCell is null. From that text it derives the function
 * type, sheet name and column options, then builds both editor composites in a StackLayout and
 * raises the one that fits. getReturnValue later reads the raised editor and writes the result
 * back through the same channel.
 */
package com.callavel.studio.ui.editors.xui.report;

import com.callavel.studio.ui.editors.util.ole.ExcelCell;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 属性对话框中用来编辑报表函数(select/group)的属性页面。
 */
public class ReportFunDialogPage extends Composite implements IPropertyDialogPage {
	
	private StackLayout stackLayout = new StackLayout();
	private Composite container;
	private Composite selectComposite;
	private Composite groupComposite;
	/**
	 * Static and shared by every instance; when set, it is used instead of the designer's JS calls
	 * for both reading and writing the cell.
	 */
	public static ExcelCell activeCell;
	/**
	 * Static map from sheet name to its column list; setPropertyItem needs an entry for the sheet
	 * named in the cell text.
	 */
	public static HashMap<String, List<String>> mapingMap;
	
	private String sheetName;
	private String funcType;
	private String funcValue;
	private String[] options;
	
	private PropertyItem propertyItem;

	public ReportFunDialogPage(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new FillLayout());
		
		container = new Composite(this, SWT.NONE);
		container.setLayout(stackLayout);
		container.layout();
	}

	/**
	 * 将编辑后的函数写回当前单元格
	 */
	@Override
	public Object getReturnValue() {
		// Falls back to the unedited cell text when funcType matched neither family.
		String returnValue = funcValue;
		
		if(this.funcType.indexOf("select()")>=0 || this.funcType.indexOf("selecth()")>=0){
			returnValue = ((ReportSelectFuncComposite)selectComposite).getReturnValue();
		}else if(this.funcType.indexOf("group()")>=0 || this.funcType.indexOf("grouph()")>=0){
			returnValue = ((ReportGroupFuncComposite)groupComposite).getReturnValue();
		}
		
		if(activeCell!=null){
			activeCell.setValue(returnValue);
		}else{
			// Without an active cell, the value goes to the designer's setCurrentCellValue JS
			// method under the key "data".
			Map paramMap = new HashMap();
			paramMap.put("data", returnValue);
			
			((XuiElement)this.propertyItem.getOwerElement()).getXuiDataModel().getDesigner().executeJSMethod("1", "setCurrentCellValue", paramMap);
		}
		
		// The new value has already been applied by the write above, so callers get null.
		return null;
	}

	@Override
	public String isValid() {
		return null;
	}
	
	//初始化与之对应要显示属性的值
	@SuppressWarnings("unchecked")
	public void setPropertyItem(PropertyItem propertyItem) {
		this.propertyItem = propertyItem;
		if(activeCell!=null){
			this.funcValue = activeCell.getValue();
		}else{
			Map paramMap = new HashMap();
			this.funcValue = ((XuiElement)propertyItem.getOwerElement()).getXuiDataModel().getDesigner().executeJSMethod("1", "getCurrentCellValue", paramMap);
		}
		
		// A result greater than 0 requires text before the dot. For example, "Sheet1.selecth(...)"
		// fails the first test because ".select(" does not occur in it, and yields "selecth()".
		// The v variants map to "select()" and "group()".
		if(this.funcValue.indexOf(".select(")>0 || this.funcValue.indexOf(".selectv(")>0){
			this.funcType = "select()";
		}else if(this.funcValue.indexOf(".selecth(")>0){
			this.funcType = "selecth()";
		}else if(this.funcValue.indexOf(".group(")>0 || this.funcValue.indexOf(".groupv(")>0){
			this.funcType = "group()";
		}else if(this.funcValue.indexOf(".grouph(")>0){
			this.funcType = "grouph()";
		}
		
		// The sheet name is everything before the first dot, "Sheet1" in that example; for text
		// with no dot, indexOf returns -1 and substring throws.
		this.sheetName = this.funcValue.substring(0, this.funcValue.indexOf("."));
		List<String> listColXml = mapingMap.get(this.sheetName);
		// Slot 0 holds the placeholder prompt, so a sheet with columns A and B gives a three-entry
		// array.
		this.options = new String[listColXml.size()+1];
		this.options[0] = "---请选择---";
		int i = 1;
		for(String option : listColXml){
			this.options[i] = option;
			i++;
		}
		
		createComposites();
		showActiveComposite();
	}
	
	/**
	 * Both editors are built from the same inputs; only the one on top of the stack is visible.
	 */
	private void createComposites(){
		selectComposite = new ReportSelectFuncComposite(container, SWT.NONE, sheetName, funcType, funcValue, options);
		groupComposite = new ReportGroupFuncComposite(container, SWT.NONE, sheetName, funcType, funcValue, options);		
	}

	private void showActiveComposite() {
		// Exact, case-insensitive match against the values set in setPropertyItem; if none
		// matches, no editor is raised and the size stays unchanged.
		if(this.funcType.equalsIgnoreCase("select()") || this.funcType.equalsIgnoreCase("selecth()")){
			stackLayout.topControl = selectComposite;
			setSize(500, 320);
		}else if(this.funcType.equalsIgnoreCase("group()") || this.funcType.equalsIgnoreCase("grouph()")){
			stackLayout.topControl = groupComposite;
			setSize(500, 380);
		}
		// StackLayout shows a new topControl only after the container is laid out again.
		container.layout();
	}

	@Override
	public void setReturnValueStrategy(IPropertyValueStrategy strategy) {

	}
}
