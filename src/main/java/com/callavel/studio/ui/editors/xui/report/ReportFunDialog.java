/*
 * A modal JFace dialog edits one report function. It picks a select or group editor composite by
 * looking for substrings in funcType, and sizes itself to match. createDialogArea builds the
 * editor before JFace asks getInitialSize for the window size, so the size set there takes effect.
 * On OK the edited text is copied from the composite into returnValue and the dialog closes. The
 * text is also written to the ExcelCell when one was passed in.
 */
package com.callavel.studio.ui.editors.xui.report;

import com.callavel.studio.ui.editors.util.ole.ExcelCell;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReportFunDialog extends Dialog {	
	//宽度
	private int width = 720;

	//高度
	private int height = 520;
	
	/**
	 * Set only on OK. It stays null after Cancel or when funcType matched neither family, and it
	 * can still be read after the dialog has closed.
	 */
	private String returnValue;
	private Composite funcComposite;
	
	private String sheetName;
	private String funcType;
	private String funcValue;
	private String[] options;
	
	public ReportFunDialog(Shell parentShell,
			String sheetName,
			String funcType,
			String funcValue,
			String[] options,
			ExcelCell excelCell) {
		super(parentShell); 
		this.sheetName = sheetName;
		this.funcType = funcType;
		this.funcValue = funcValue;
		this.options = options;
		this.excelCell = excelCell;
	}
	
	/**
	 * Takes effect only when called before JFace calls getInitialSize during window creation.
	 */
	public void setSize(int width, int height){
		this.width = width;
		this.height = height;
	}

	protected Control createDialogArea(Composite parent) {
		Composite parentComp = (Composite)super.createDialogArea(parent);
		
		parentComp.setLayout(new FillLayout());
		// Matching uses indexOf, so any funcType containing "select()" or "selecth()" picks the
		// select editor; with no match funcComposite stays null.
		if(this.funcType.indexOf("select()")>=0 || this.funcType.indexOf("selecth()")>=0){
			funcComposite = new ReportSelectFuncComposite(parentComp, SWT.NONE, sheetName, funcType, funcValue, options);
			setSize(500, 290);
		}else if(this.funcType.indexOf("group()")>=0 || this.funcType.indexOf("grouph()")>=0){
			funcComposite = new ReportGroupFuncComposite(parentComp, SWT.NONE, sheetName, funcType, funcValue, options);
			setSize(500, 350);
		}
		
		getShell().setText("函数编辑器");
		
		return parentComp;
	} 

	protected void createButtonsForButtonBar(Composite parent) {

		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
	}
	
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.OK_ID == buttonId) {
			if(this.funcType.indexOf("select()")>=0 || this.funcType.indexOf("selecth()")>=0){
				// Casts to the composite class that createDialogArea built for the same funcType
				// test. The value is read before okPressed closes the shell and disposes its
				// widgets.
				this.returnValue = ((ReportSelectFuncComposite)funcComposite).getReturnValue();
			}else if(this.funcType.indexOf("group()")>=0 || this.funcType.indexOf("grouph()")>=0){
				this.returnValue = ((ReportGroupFuncComposite)funcComposite).getReturnValue();
			}			
			okPressed();	
			// Runs after okPressed, so it uses the value saved in the field rather than the
			// disposed composite.
			if(this.excelCell!=null){
				this.excelCell.setValue(returnValue);
			}
		}else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
			
		}
	}
	
	//返回初始大小
	protected Point getInitialSize() {
		return new Point(width, height);
	}
	
	public String getReturnValue(){
		return this.returnValue;
	}
	private ExcelCell excelCell;
}
