/*
 * Lets the user pick a model, then a concept or relation inside it, and reports the choice as a
 * data path plus names. The caller supplies the model tree through setModelDataSet before opening,
 * and may call setRelation to choose between picking relations or concepts. Selecting a model
 * rebuilds the right-hand tree for that model, and selecting a node there records the concept (and
 * relation) name. After the dialog closes, getResult turns the last model path and names into a
 * three-element array.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ExpressionParamDialog extends Dialog{
	/**
	 * Left tree, filled from modelDataSet; its selection drives what relationComposite shows.
	 */
	private CommonSelectorComposite modelComposite;
	private CommonSelectorComposite relationComposite;
	private String modelPath="";
	private String selectedConcept = "";
	private String selectedRelation="";
	/**
	 * When true only relation nodes are accepted, when false only concept nodes; also passed on
	 * when loading the right-hand tree.
	 */
	private boolean relation;
	private DataSet modelDataSet;
	private DataSet relationDataSet;
	public void setRelation(boolean relation) {
		this.relation = relation;
	}


	public ExpressionParamDialog(Shell parentShell ) {
		super(parentShell);
	}

	public ExpressionParamDialog(Shell parentShell,String dialogTitle, String message) {
		this(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The model tree's selection listener reads modelDataSet, so setModelDataSet has to have
		// been called before the dialog is opened.
		Composite container = (Composite) super.createDialogArea(parent);
		SashForm sash = new SashForm(container, SWT.NONE);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group g1=new Group(sash,SWT.NONE);
		g1.setText("模型列表");
		g1.setLayout(new FillLayout());

		modelComposite=new CommonSelectorComposite(g1,SWT.NONE,false,true);
		modelComposite.setDataSet(modelDataSet);
	
		modelComposite.setParentDialog(this);
		modelComposite.getTreeViewer().expandAll();
		modelComposite.getTreeViewer().getTree().addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				@SuppressWarnings("unchecked")
				List<DataRecord> list=modelDataSet.getSelectedRecord();
				if(list.size()>0){
					DataRecord r=(DataRecord) list.get(0);
					modelPath =r.getString("name");
					relationDataSet=ModelDataSourceManager.getConceptRelationTreeDataSet(modelPath, null,ExpressionParamDialog.this.relation);
					relationComposite.setDataSet(relationDataSet);	
				}else{
					modelPath ="";
					clearSelection();
					createRelationDataSet();
					relationComposite.setDataSet(relationDataSet);
				}

			}
		});
		// Built before relationComposite exists so the right tree starts with empty columns; the
		// model listener above only touches relationComposite on later clicks, after it is
		// assigned.
		createRelationDataSet();
		Group g2=new Group(sash,SWT.NONE);
		g2.setText("概念/关系列表");
		g2.setLayout(new FillLayout());
		relationComposite=new CommonSelectorComposite(g2,SWT.NONE,false,true);
		relationComposite.setDataSet(relationDataSet);
		relationComposite.setParentDialog(this);
		relationComposite.getTreeViewer().getTree().addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				Tree currentTree=relationComposite.getTreeViewer().getTree();
				TreeItem[] items=currentTree.getSelection();
				if(items.length>0){
					DataRecord r=(DataRecord) items[0].getData();
					Object owener=r.getValue("owener");
					// Clearing first means a click on a node of the wrong kind leaves both names
					// empty instead of keeping the previous pick.
					clearSelection();
					if(ExpressionParamDialog.this.relation){
						if(owener instanceof HasRelation){
							// In relation mode the concept is the relation node's parent, so both
							// names come from one click.
							selectedConcept=r.getParent().getString("name");
							selectedRelation=r.getString("name");
						}
					}

					if(!ExpressionParamDialog.this.relation){
						if(owener instanceof Concept){
							selectedConcept=r.getString("name");
						}


					}
				}
			}
		});
		return container;
	}
	
	private void clearSelection() {
		this.selectedConcept="";
		this.selectedRelation="";
	}
	/**
	 * Works from the last path separator, e.g. modelPath "a/b/m.x" gives idx 3 and "a/b/data"; a
	 * path with no "/" (including the empty default) gives "". The array is always {dataPath,
	 * concept, relation}, with "" for parts never chosen.
	 */
	public String[] getResult(){
		int idx=modelPath.lastIndexOf("/");
		String d=idx<0?"":this.modelPath.substring(0, idx)+"/data";
		return new String[]{d,this.selectedConcept,this.selectedRelation};
	}

	/**
	 * The hidden "owener" column carries the element object that the selection listener tests with
	 * instanceof.
	 */
	private void createRelationDataSet() {
		relationDataSet=new DataSet();
		relationDataSet.setDisplayStyle(1);
		relationDataSet.addColumn("name","概念/关系标识","string").setLength(200).setTreeColumn(true).setSearchField(true);
		relationDataSet.addColumn("label","概念/关系名称","string").setLength(100).setSearchField(true);
		relationDataSet.addColumn("owener","",null).setVisible(false);
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(750, 550);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("概念关系选择");
	}

	@Override
	protected int getShellStyle() {
		// Adds maximize and resize to the default dialog style.
		int code = SWT.MAX | SWT.RESIZE;
		int i = super.getShellStyle();
		i |= code;
		return i;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}

	public static void main(String[] args) {
		Shell shell = new Shell();
		ExpressionParamDialog d = new ExpressionParamDialog(shell);
		d.open();
	}

	public CommonSelectorComposite getModelComposite() {
		return modelComposite;
	}

	public void setModelComposite(CommonSelectorComposite modelComposite) {
		this.modelComposite = modelComposite;
	}


	public DataSet getModelDataSet() {
		return modelDataSet;
	}


	public void setModelDataSet(DataSet modelDataSet) {
		this.modelDataSet = modelDataSet;
	}

}
