/*
 * Lets the user pick which of three standard actions (query, save, create) to create, each with an
 * editable name defaulting to a prefix plus actionName. okPressed checks every checked name for
 * emptiness, then checks that the checked names differ pairwise. Each name is also validated
 * against conceptTreePanel.dataModel via ModelValidateUtil; any failure shows a message and keeps
 * the dialog open. Callers call setActionName before opening, then read the chosen names through
 * the getters, which return null for unchecked kinds.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.element.Action;
import com.callavel.studio.ui.editors.ontology.ModelValidateUtil;
import com.callavel.studio.util.CommonUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewCommonActionDialog extends Dialog{
	private Text createText;
	private Text saveText;
	private Text queryText;
	private Button queryButton;
	private Button saveButton;
	private Button createButton;
	private String actionName;
	/**
	 * Filled only by okPressed; null for a kind that is unchecked or before OK has run.
	 */
	private String queryActionName;
	private String saveActionName;
	private String createActionName;
	
	private ActionConceptTreePanel conceptTreePanel;
	
	public NewCommonActionDialog(Shell shell,ActionConceptTreePanel conceptTreePanel){
		super(shell);
		this.conceptTreePanel = conceptTreePanel;
	}

	protected Control createDialogArea(Composite parent) {
		final Composite dialogArea = (Composite) super.createDialogArea(parent);
		final GridLayout gridLayout = (GridLayout) dialogArea.getLayout();
		gridLayout.numColumns = 2;
		
		new Label(dialogArea, SWT.NONE).setText("选择创建：");
		new Label(dialogArea, SWT.NONE);
		
		queryButton = new Button(dialogArea, SWT.CHECK);
		queryButton.setText("queryAction");
		queryButton.setSelection(true);
		queryText = new Text(dialogArea, SWT.BORDER);
		queryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_CENTER));
		// actionName must already be set here, otherwise the defaults read "querynull" and so on.
		queryText.setText("query"+actionName);
		
		saveButton = new Button(dialogArea, SWT.CHECK);
		saveButton.setSelection(true);
		saveButton.setText("saveAction");
		saveText = new Text(dialogArea, SWT.BORDER);
		saveText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_CENTER));
		
		createButton = new Button(dialogArea, SWT.CHECK);
		createButton.setSelection(true);
		createButton.setText("createAction");
		createText = new Text(dialogArea, SWT.BORDER);
		createText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_CENTER));
		
		queryText.setText("query"+actionName);
		saveText.setText("save"+actionName);
		createText.setText("create"+actionName);
		return dialogArea;
	}

	public void setActionName(String name){
		// For example, "Order" yields "OrderAction", so the defaults become "queryOrderAction",
		// "saveOrderAction" and "createOrderAction".
		actionName = name+"Action";
	}
	
	protected void okPressed() {
		// Resetting on each press keeps a rejected earlier attempt from leaking names, and leaves
		// unchecked kinds null.
		queryActionName = saveActionName = createActionName = null;
		if(queryButton.getSelection()){
			queryActionName = queryText.getText();
			if(CommonUtil.isEmpty(queryActionName)){
				MessageDialog.openError(this.getShell(), "错误提示", "queryAction名称不能为空");
				queryText.forceFocus();
				return;
			}
		}
		if(saveButton.getSelection()){
			saveActionName = saveText.getText();
			if(CommonUtil.isEmpty(saveActionName)){
				MessageDialog.openError(this.getShell(), "错误提示", "saveAction名称不能为空");
				saveText.forceFocus();
				return;
			}
		}
		if(createButton.getSelection()){
			createActionName = createText.getText();
			if(CommonUtil.isEmpty(createActionName)){
				MessageDialog.openError(this.getShell(), "错误提示", "createAction名称不能为空");
				createText.forceFocus();
				return;
			}
		}
		// && binds tighter than ||, so each pair is compared only when its first name is non-null;
		// two unchecked kinds, both null, never count as equal.
		if(queryActionName!=null&&queryActionName.equals(saveActionName)||queryActionName!=null&&queryActionName.equals(createActionName)||saveActionName!=null&&saveActionName.equals(createActionName)){
			MessageDialog.openError(this.getShell(), "错误提示", "名称不能相同");
			return;
    	}

		// One scratch Action is reused for validation only: its name is set to each candidate in
		// turn, in the order query, create, save, and the first failing check returns early.
		Action action = new Action();
		action.setOwnerMDocument(conceptTreePanel.dataModel);
		action.setParentMElement(conceptTreePanel.dataModel);
		action.setOwnerModelName(conceptTreePanel.dataModel.getOwnerModelName());
		
		if(queryActionName!=null){
			action.setName(queryActionName);
			if(!ModelValidateUtil.validateElementAttributeWithMsg(conceptTreePanel.dataModel, action, "name", queryActionName, conceptTreePanel.getShell(), "queryAction")){
				return;
			}
		}
		if(createActionName!=null){
			action.setName(createActionName);
			if(!ModelValidateUtil.validateElementAttributeWithMsg(conceptTreePanel.dataModel, action, "name", createActionName, conceptTreePanel.getShell(), "createAction")){
				return;
			}
		}
		if(saveActionName!=null){
			action.setName(saveActionName);
			if(!ModelValidateUtil.validateElementAttributeWithMsg(conceptTreePanel.dataModel, action, "name", saveActionName, conceptTreePanel.getShell(), "saveAction")){
				return;
			}
		}
		super.okPressed();
	}
	
	public String getQuryActionName(){
		return queryActionName;
	}
	public String getSaveActionName(){
		return saveActionName;
	}
	public String getCreateActionName(){
		return createActionName;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	} 
	
	protected Point getInitialSize() {
		// Width is fixed at 400 while the height follows the shell's preferred size for the
		// laid-out widgets.
		return new Point(400, this.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("创建标准动作");
	}
}
