/*
 * Lays out a three-column form for a rule's executor, with a label, a field and a choose button on
 * each row: organization types, an executor expression and a range expression. The chosen types
 * are kept in orgTypes as a comma-separated code list, while the read-only field shows their
 * labels, looked up in the org kind dataset. An empty list shows the labels of defaultOrgType
 * instead, without storing it. Both expression buttons open an ExpressionDialog seeded with the
 * field text and the data model's owner model name, so setDataModel must be called before either
 * button is pressed.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.dialogs.ExpressionDialog;
import com.callavel.ui.editors.process.ProcessDataModel;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 规则执行者面板
 * 
 * 
 */
public class RuleExecutorPanel extends Composite {
	private Text executorRangeText;
	private Text executorExprText;
	private Text orgTypesText;
	private Button exprButton;
	private Button rangeExprButton;
	private Button orgTypesButton;
	/**
	 * Used only for display when no type is chosen. It is never written into orgTypes, so
	 * getOrgTypes returns "" in that case.
	 */
	private String defaultOrgType = "psm";
	/**
	 * Value given to the last setOrgTypes call.
	 */
	private String savedOrgTypes = "";
	/**
	 * Comma-separated type codes currently chosen; "" means none.
	 */
	private String orgTypes = "";
	private ProcessDataModel dataModel;
	private DataSet orgKindDataSet;

	public RuleExecutorPanel(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		setLayout(layout);

		orgKindDataSet = OrgKindDataSource.getDataset();

		Label orgTypesLabel = new Label(this, SWT.NONE);
		orgTypesLabel.setText("类型：");

		// Read-only, so the types change only through the selection dialog.
		orgTypesText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
		GridData orgTypesData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		orgTypesText.setLayoutData(orgTypesData);

		orgTypesButton = new Button(this, SWT.NONE);
		orgTypesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				OrgTypeSelectDialog d = new OrgTypeSelectDialog(getShell());
				if (d.open() == Window.OK) {
					List kinds = d.getSelections();
					// Each code is prefixed with a comma and the leading comma is then cut off, so
					// codes a and b give ",a,b" and then "a,b".
					StringBuffer codes = new StringBuffer();
					for (DataRecord kind : (List<DataRecord>) kinds) {
						codes.append("," + kind.getString("code"));
					}
					orgTypes = codes.length() > 0 ? codes.toString().substring(1) : "";
					if ("".equals(orgTypes)) {
						orgTypesText.setText(toOrgTypeLabels(defaultOrgType));
					} else {
						orgTypesText.setText(toOrgTypeLabels(orgTypes));
					}
				}
			}
		});
		orgTypesButton.setText("选择...");

		Label executorLabel = new Label(this, SWT.NONE);
		executorLabel.setText("表达式：");

		executorExprText = new Text(this, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		executorExprText.setLayoutData(data);

		exprButton = new Button(this, SWT.NONE);
		exprButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog d = new ExpressionDialog(getShell(), executorExprText.getText(), dataModel
						.getOwnerModelName());
				if (d.open() == Window.OK) {
					executorExprText.setText((String) d.getReturnData());
				}
			}
		});
		exprButton.setText("选择...");

		/**
		 * 范围表达式
		 */
		Label rangeLabel = new Label(this, SWT.NONE);
		rangeLabel.setText("范围表达式：　");

		executorRangeText = new Text(this, SWT.BORDER);
		GridData rangeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		executorRangeText.setLayoutData(rangeData);

		rangeExprButton = new Button(this, SWT.NONE);
		rangeExprButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog d = new ExpressionDialog(getShell(), executorRangeText.getText(), dataModel
						.getOwnerModelName());
				if (d.open() == Window.OK) {
					executorRangeText.setText((String) d.getReturnData());
				}
			}
		});
		rangeExprButton.setText("选择...");
	}
	
	/**
	 * Maps a comma-separated code list to comma-separated labels, skipping codes not found in the
	 * dataset. With only a known, "a,x" gives just a's label; null, empty or all-unknown input
	 * gives "".
	 */
	private String toOrgTypeLabels(String orgKinds) {
		if (orgKinds == null || orgKinds.equals("")) {
			return "";
		} else {
			StringBuffer occlabels = new StringBuffer();
			for (String occ : orgKinds.split(",")) {
				int i = orgKindDataSet.findRecord("code", occ);
				if (i != -1) {
					String label = orgKindDataSet.getString(i, "label");
					occlabels.append("," + label);
				}
			}
			if (occlabels.length() > 0) {
				return occlabels.toString().substring(1);
			}else{
				return "";
			}
		}
	}

	/**
	 * Enables or disables the fields and the expression buttons together, according to whether a
	 * node is selected.
	 */
	public void updateData(boolean nodeSelected) {
		orgTypesText.setEnabled(nodeSelected);
		executorExprText.setEnabled(nodeSelected);
		exprButton.setEnabled(nodeSelected);
		executorRangeText.setEnabled(nodeSelected);
		rangeExprButton.setEnabled(nodeSelected);
	}

	public void setDataModel(ProcessDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * 获取类型列表
	 */
	public String getOrgTypes() {
		// Both branches return a string equal to orgTypes, which is the value from the last
		// setOrgTypes call or the last dialog choice.
		if (savedOrgTypes.equals(orgTypes)) {
			return savedOrgTypes;
		} else {
			return orgTypes;
		}
	}

	/**
	 * 设置类型列表
	 */
	public void setOrgTypes(String orgTypes) {
		// Stores the value as both the current and the saved list, then shows the labels of the
		// default type when the value is null or empty.
		this.orgTypes = orgTypes;
		this.savedOrgTypes = orgTypes;
		String value = orgTypes;
		if (orgTypes == null || orgTypes.equals("")) {
			value = defaultOrgType;
		}
		orgTypesText.setText(toOrgTypeLabels(value));
	}

	/**
	 * 获取执行者表达式内容
	 */
	public String getExecutorExpr() {
		return executorExprText.getText();
	}

	/**
	 * 设置执行者表达式内容
	 */
	public void setExecutorExpr(String expr) {
		executorExprText.setText(expr);
	}

	/**
	 * 获取执行者范围表达式内容
	 */
	public String getExecutorRangeExpr() {
		return executorRangeText.getText();
	}

	/**
	 * 设置执行者范围表达式内容
	 */
	public void setExecutorRangeExpr(String expr) {
		executorRangeText.setText(expr);

	}
}
