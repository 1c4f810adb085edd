/*
 * Builds a two-column form of three drop-downs for a task's assignment, execution and preemption
 * modes, and converts between each drop-down's position and a stored code string. The three are
 * chained: execution is enabled only while assignment is at its first entry, and preemption only
 * while execution is enabled and at its first entry. refreshExecuteMode and refreshPreemptMode
 * recompute that chain and blank any disabled drop-down, so its getter yields an empty string. The
 * setters only move selections, so calling updateData afterwards applies the chain to the loaded
 * values.
 */
package com.callavel.ui.editors.process.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TaskPropPanel extends Composite {
	private Combo assignModeCombo;
	private Combo executeModeCombo;
	private Combo preemptModeCombo;

	/**
	 * Codes are matched by position to the display items set in the constructor, so each code
	 * array must keep the same order and length as its items; the execution and preemption codes
	 * include their single quotes.
	 */
	private String[] assignModeValues = { "together", "singleness" };
	private String[] executeModeValues = { "'temPreempt'", "'temSequential'",
			"'temSimultaneous'" };
	private String[] preemptModeValues = { "'tpmOpen'", "'tpmExecute'" };

	public TaskPropPanel(Composite parent, int style) {
		super(parent, style);

		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 7;
		gridLayout.numColumns = 2;
		setLayout(gridLayout);

		Label label1 = new Label(this, SWT.NONE);
		label1.setText("任务分配模式：");
		assignModeCombo = new Combo(this, SWT.NONE);
		assignModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshExecuteMode(true);
			}
		});
		GridData labelGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		assignModeCombo.setLayoutData(labelGd);
		assignModeCombo.setItems(new String[] { "共同", "独立" });
		assignModeCombo.select(0);

		Label label2 = new Label(this, SWT.NONE);
		label2.setText("执行模式：");
		executeModeCombo = new Combo(this, SWT.NONE);
		executeModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshPreemptMode(true);
			}
		});
		labelGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		executeModeCombo.setLayoutData(labelGd);
		executeModeCombo.setItems(new String[] { "抢占", "顺序", "同时" });
		executeModeCombo.select(0);

		Label label3 = new Label(this, SWT.NONE);
		label3.setText("抢占模式：");
		preemptModeCombo = new Combo(this, SWT.NONE);
		labelGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		preemptModeCombo.setLayoutData(labelGd);
		preemptModeCombo.setItems(new String[] { "打开时", "处理时" });
		preemptModeCombo.select(0);
	}

	/**
	 * With false, the assignment drop-down is disabled and both dependent drop-downs are disabled
	 * and blanked; with true, they are recomputed from the current assignment selection.
	 */
	public void updateData(boolean enable) {
		assignModeCombo.setEnabled(enable);
		refreshExecuteMode(enable);
	}

	private void refreshExecuteMode(boolean enabled) {
		if (enabled) {
			int idx = assignModeCombo.getSelectionIndex();
			// Example: assignment at index 1 disables execution here, the else branch below blanks
			// it, and refreshPreemptMode then sees a disabled execution drop-down and blanks
			// preemption too.
			executeModeCombo.setEnabled(idx == 0);
		} else {
			executeModeCombo.setEnabled(enabled);
		}
		if (executeModeCombo.getEnabled()) {
			// A newly enabled drop-down with blank text falls back to its first entry, so it is
			// not left enabled but empty.
			if ("".equals(executeModeCombo.getText().trim())) {
				executeModeCombo.select(0);
				executeModeCombo.setText("抢占");
			}
		} else {
			executeModeCombo.select(-1);
			executeModeCombo.setText("");
		}
		refreshPreemptMode(enabled);
	}

	private void refreshPreemptMode(boolean enabled) {
		if (enabled) {
			int idx = executeModeCombo.getSelectionIndex();
			preemptModeCombo.setEnabled(executeModeCombo.getEnabled()
					&& (idx == 0));
		} else {
			preemptModeCombo.setEnabled(enabled);
		}
		if (preemptModeCombo.getEnabled()) {
			if ("".equals(preemptModeCombo.getText().trim())) {
				preemptModeCombo.select(0);
				preemptModeCombo.setText("打开时");
			}
		} else {
			preemptModeCombo.select(-1);
			preemptModeCombo.setText("");
		}
	}

	/**
	 * An empty string comes back when nothing is selected, for example after setTaskAssignMode
	 * received an unknown code.
	 */
	public String getTaskAssignMode() {
		int idx = assignModeCombo.getSelectionIndex();
		if (idx >= 0) {
			return assignModeValues[idx];
		} else {
			return "";
		}
	}

	public void setTaskAssignMode(String mode) {
		// Clearing first means a code not in assignModeValues leaves nothing selected; mode must
		// not be null, because equals is called on it.
		assignModeCombo.select(-1);
		for (int i = 0; i < assignModeValues.length; i++) {
			if (mode.equals(assignModeValues[i])) {
				assignModeCombo.select(i);
				break;
			}
		}
	}

	public String getExecuteMode() {
		int idx = executeModeCombo.getSelectionIndex();
		String text = executeModeCombo.getText().trim();
		// Both checks are needed: the drop-down is editable, and a disabled, blanked drop-down has
		// index -1 and empty text.
		if ((idx >= 0) && !"".equals(text)) {
			return executeModeValues[idx];
		} else {
			return "";
		}
	}

	public void setExecuteMode(String mode) {
		executeModeCombo.select(-1);
		for (int i = 0; i < executeModeValues.length; i++) {
			if (mode.equals(executeModeValues[i])) {
				executeModeCombo.select(i);
				break;
			}
		}
	}

	public String getPreemptMode() {
		int idx = preemptModeCombo.getSelectionIndex();
		String text = preemptModeCombo.getText().trim();
		if ((idx >= 0) && !"".equals(text)) {
			return preemptModeValues[idx];
		} else {
			return "";
		}
	}

	public void setPreemptMode(String mode) {
		preemptModeCombo.select(-1);
		for (int i = 0; i < preemptModeValues.length; i++) {
			if (mode.equals(preemptModeValues[i])) {
				preemptModeCombo.select(i);
				break;
			}
		}
	}
}
