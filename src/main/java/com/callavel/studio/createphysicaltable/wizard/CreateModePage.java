/*
 * Collects three creation options. A pair of radio buttons picks forced creation or structure
 * modification, and two check boxes choose whether to keep existing data and whether to back it
 * up. All three defaults are on: forced, keep and backup. The wizard reads them through
 * isNewTable, isKeepData and isBackTable. A button under the groups previews SQL by running the
 * wizard's createTables while SQLInvoker's static flag tells it to collect statements instead of
 * executing them.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.callavel.db.util.SQLInvoker;
import com.callavel.studio.util.LogUtil;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class CreateModePage extends WizardPage {
	private Button forceCreateButton;
	private Text backupHintText;
	private Button backupButton;
	private Group backupGroup;
	private Group keepDataGroup;
	private Group createModeGroup;
	private Text keepDataHintText;
	private Button keepDataButton;
	private Text modifyHintText;
	private Button modifyButton;
	private Text forceHintText;

	public CreateModePage() {
		super("createModePage");
		setTitle("建表方式和选项");
		setDescription("    根据实际需要，您可以选择相应的建表方式。单击“下一步”将会创建表。");
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.marginTop = 8;
		gridLayout.marginWidth = 8;
		composite.setLayout(gridLayout);

		// 建表方式组
		createModeGroup = new Group(composite, SWT.NONE);
		GridLayout createModeGroupGridLayout = new GridLayout();
		createModeGroupGridLayout.makeColumnsEqualWidth = true;
		createModeGroupGridLayout.marginTop = 8;
		createModeGroupGridLayout.marginLeft = 5;
		createModeGroupGridLayout.marginBottom = 8;
		createModeGroup.setLayout(createModeGroupGridLayout);
		GridData createModeGroupGridData = new GridData();
		createModeGroupGridData.horizontalAlignment = GridData.FILL;
		createModeGroupGridData.grabExcessHorizontalSpace = true;
		createModeGroup.setLayoutData(createModeGroupGridData);
		createModeGroup.setText("建表方式");

		// Both radio buttons share createModeGroup, so SWT keeps them mutually exclusive;
		// isNewTable reads only this one, so false means the modify mode.
		forceCreateButton = new Button(createModeGroup, SWT.LEFT | SWT.RADIO);
		forceCreateButton.setText("强制建表");
		forceCreateButton.setSelection(true);
		forceHintText = new Text(createModeGroup, SWT.MULTI | SWT.WRAP);
		// The hint texts are read-only multi-line Text widgets with the parent's background, so
		// they wrap like labels.
		forceHintText.setBackground(composite.getBackground());
		forceHintText.setText("    无论物理表是否存在，向导都会创建新表。");
		forceHintText.setEditable(false);

		modifyButton = new Button(createModeGroup, SWT.LEFT | SWT.RADIO);
		modifyButton.setText("修改表结构");
		modifyHintText = new Text(createModeGroup, SWT.MULTI | SWT.WRAP);
		modifyHintText.setBackground(composite.getBackground());
		modifyHintText.setText("    如果物理表存在，向导将会根据定义，修改物理表的结构，而不会重新建表。");
		modifyHintText.setEditable(false);
		
		// 保留数据组
		keepDataGroup = new Group(composite, SWT.NONE);
		GridLayout keepDataGroupGridLayout = new GridLayout();
		keepDataGroupGridLayout.makeColumnsEqualWidth = true;
		keepDataGroupGridLayout.marginTop = 8;
		keepDataGroupGridLayout.marginLeft = 5;
		keepDataGroupGridLayout.marginBottom = 8;
		keepDataGroup.setLayout(keepDataGroupGridLayout);
		GridData keepDataGroupGridData = new GridData();
		keepDataGroupGridData.horizontalAlignment = GridData.FILL;
		keepDataGroupGridData.grabExcessHorizontalSpace = true;
		keepDataGroup.setLayoutData(keepDataGroupGridData);
		keepDataGroup.setText("保留数据");

		keepDataButton = new Button(keepDataGroup, SWT.LEFT | SWT.CHECK);
		keepDataButton.setSelection(true);
		keepDataButton.setText("保留物理表现有数据");
		keepDataHintText = new Text(keepDataGroup, SWT.MULTI | SWT.WRAP);
		keepDataHintText.setBackground(composite.getBackground());
		keepDataHintText.setText("    选中该项，更新后的表将会保留现有数据，否则数据为空。\n"
				+ "    如果选择“强制建表”，在新旧数据类型不匹配时，数据仍将丢失；\n"
				+ "    如果选择“修改表结构”，可能会因数据无法转换而导致物理表无法更新。");
		keepDataHintText.setEditable(false);

		// 备份数据组
		backupGroup = new Group(composite, SWT.NONE);
		GridLayout backupGroupGridLayout = new GridLayout();
		backupGroupGridLayout.makeColumnsEqualWidth = true;
		backupGroup.setLayout(backupGroupGridLayout);
		GridData backupGroupGridData = new GridData();
		backupGroupGridData.horizontalAlignment = GridData.FILL;
		backupGroupGridData.grabExcessHorizontalSpace = true;
		backupGroup.setLayoutData(backupGroupGridData);
		backupGroup.setText("备份数据");

		backupButton = new Button(backupGroup, SWT.LEFT | SWT.CHECK);
		backupButton.setText("备份物理表中的数据（推荐）");
		backupButton.setSelection(true);
		backupHintText = new Text(backupGroup, SWT.MULTI | SWT.WRAP);
		GridData backupHintGridData = new GridData();
		backupHintGridData.grabExcessHorizontalSpace = true;
		backupHintGridData.horizontalAlignment = GridData.FILL;
		backupHintText.setLayoutData(backupHintGridData);
		backupHintText.setText("    如果现有物理表中存在数据，向导将会备份表中数据，备份表命名方式为 “TABLENAME_BACK_(N)”。");
		backupHintText.setEditable(false);

		composite.layout();
		setControl(composite);

		// Added as the last child of the one-column composite, right-aligned below the three
		// groups.
		Button button = new Button(composite, SWT.NONE);
		button.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, false, false));
		button
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(
							SelectionEvent e) {
						showSQLDialog();
					}
				});
		button.setText("查看建表语句");
	}

	/**
	 * Puts SQLInvoker into collect-only mode through static state, clears earlier collected
	 * statements and runs the wizard's normal createTables. It then restores execution mode and
	 * shows the collected statements, one per line. An exception from createTables is logged and
	 * the dialog still opens with whatever was collected before the failure.
	 */
	protected void showSQLDialog() {
		// The flag and collection are static, so anything else using SQLInvoker during this call
		// also only collects. The flag is reset below because the real run on the result page must
		// execute.
		SQLInvoker.donnotExecute = true;
		SQLInvoker.sqlCollections.clear();
		try {
			CreateTableWizard wizard = (CreateTableWizard) getWizard();
			wizard.createTables();
		} catch (Exception e) {
			LogUtil.error("生成数据库表：显示SQL失败。", e);
		}
		SQLInvoker.donnotExecute = false;
		StringBuffer sb = new StringBuffer();
		for (String s : SQLInvoker.sqlCollections) {
			// Skips blank entries: collected ["CREATE TABLE T1 ...", "  "] produces a single line.
			if (s.trim().equals(""))
				continue;
			sb.append(s).append("\n");
		}
		ShowSQLDialog dialog = new ShowSQLDialog(this.getShell(), sb.toString());
		dialog.open();
	}

	public boolean isNewTable() {
		return forceCreateButton.getSelection();
	}

	public boolean isKeepData() {
		return keepDataButton.getSelection();
	}

	public boolean isBackTable() {
		return backupButton.getSelection();
	}
}
