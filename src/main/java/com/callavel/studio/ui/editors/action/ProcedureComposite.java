/*
 * Shows one procedure read-only: its identifier, source model and class/method name in three text
 * fields, and its access-level child elements in a two-column parameter table. The constructor
 * builds the widgets and creates the table's DataSet, then binds it to the viewer. initDate fills
 * both parts afterwards. Modify listeners copy each text field into a String field, so the getters
 * report whatever initDate last wrote. The DataSet is created inside the constructor, so
 * getDataset returns it right after construction and every later initDate call adds rows to that
 * same instance.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Private;
import com.callavel.design.model.element.Procedure;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.exjface.DataSetTableViewer;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * 过程信息面板
 * 
 */
public class ProcedureComposite extends Composite {

	private Text codeText;

	private Text codeModelText;

	private Text nameText;

	

	private DataSetTableViewer parameterViewer;

	private Table parameterTable;
	
	private DataSet dataSet;
	
	/**
	 * Copied from nameText by its modify listener; stays null until the text is first set,
	 * normally by initDate.
	 */
	private String procedureName;
	
	private String codeModel;
	
	private String code;

	
	
	
	
	public String getProcedureName() {
		return procedureName;
	}




	public String getCodeModel() {
		return codeModel;
	}




	public String getCode() {
		return code;
	}




	/**
	 * Places the fields with absolute setBounds inside a group that has no layout, and lets the
	 * parameter group grow only horizontally with a fixed height hint of 236. The newOrEdite
	 * argument is not read here.
	 */
	public ProcedureComposite(Composite parent, int style, boolean newOrEdite) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Group group = new Group(this, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		group.setText("基本信息");

		
		

		Label label = new Label(group, SWT.NONE);
		label.setText("标识");
		label.setBounds(10, 21, 74, 18);

		nameText = new Text(group, SWT.BORDER);
		nameText.setEditable(false);
		nameText.setBounds(95, 18, 350, 22);
		// Text.setText fires a Modify event, so initDate's setText calls also update procedureName
		// here without any separate copy step.
		nameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				procedureName = nameText.getText();
			}
		});

		Label label_1 = new Label(group, SWT.NONE);
		label_1.setText("源码模型");
		label_1.setBounds(10, 52, 74, 18);


		Label label_2 = new Label(group, SWT.NONE);
		label_2.setText("类、方法名");
		label_2.setBounds(10, 82, 79, 18);

		
		codeModelText = new Text(group, SWT.BORDER);
		codeModelText.setEditable(false);
		codeModelText.setBounds(95, 49, 350, 22);
		codeModelText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				codeModel = codeModelText.getText();
			}
		});

		codeText = new Text(group, SWT.BORDER);
		codeText.setEditable(false);
		codeText.setBounds(95, 79, 350, 22);
		codeText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				code = codeText.getText();
			}
		});

		// BorderLayout in CENTER makes the table fill the whole parameter group.
		Group parameterGroup = new Group(this, SWT.NONE);
		parameterGroup.setLayout(new BorderLayout(0, 0));
		parameterGroup.setText("参数列表");
		GridData parameterGroupData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		parameterGroupData.heightHint = 236;
		parameterGroup.setLayoutData(parameterGroupData);

		parameterViewer = new DataSetTableViewer(parameterGroup, SWT.BORDER | SWT.FULL_SELECTION);
		parameterViewer.getTable().setHeaderVisible(true);
		parameterViewer.getTable().setLinesVisible(true);
		parameterViewer.getTable().setLayoutData(BorderLayout.CENTER);

		parameterTable = parameterViewer.getTable();
		parameterTable.setHeaderVisible(true);
		parameterTable.setLinesVisible(true);
		parameterTable.setLayoutData(BorderLayout.CENTER);
		
		// initColumns must run before setDataSet, because dataSet is null until initColumns
		// creates it.
		initColumns();
		parameterViewer.setDataSet(dataSet);
	}

	public DataSet getDataset() {
		return dataSet;
	}

	/**
	 * Builds a fresh DataSet with two read-only string columns of length 200. Their keys, name and
	 * type, are the property names initDate reads from each child.
	 */
	private void initColumns() {
		
		dataSet = new DataSet();		
		dataSet.addColumn("name", "名称", "string").setLength(200).setEditable(false);
		dataSet.addColumn("type", "类型", "string").setLength(200).setEditable(false);

	}

	public DataSetTableViewer getTableViewer() {
		return parameterViewer;
	}

	/**
	 * Fills the text fields only when procedure is non-null, but always scans children. Rows are
	 * appended without clearing, so calling this twice lists each parameter twice.
	 */
	public void initDate(Procedure procedure,List<IMElement> children) {
		if(procedure!=null){
			nameText.setText(procedure.getName());
			codeModelText.setText(procedure.getCodeModel());
			codeText.setText(procedure.getCode());
		}
		
		for(int i=0;i<children.size();i++){
			IMElement child=children.get(i);
			// Only Private, Public, Protected and Permission children become rows. Other element
			// kinds in the list are skipped. Each row stores the child's name and type properties
			// in column order.
			if(child instanceof Private||child instanceof Public||child instanceof Protected||child instanceof Permission){
				dataSet.addRecord(new Object[]{child.getProperty("name"), child.getProperty("type")});
			}
		}	
		// The viewer does not show the new records until it is refreshed.
		parameterViewer.refresh();
	}
}
