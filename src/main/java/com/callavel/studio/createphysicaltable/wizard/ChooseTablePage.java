/*
 * Shows two multi-select lists side by side: the left one is filled from the source bean's table
 * list with each entry's new table name, and the right one holds the tables chosen for creation.
 * Double-clicking an entry or using the four arrow buttons moves entries between the lists through
 * moveItems, which also recomputes whether the page is complete. The page starts incomplete and is
 * complete only while the right list has at least one entry. The wizard reads the chosen names
 * through getSelectedTables or getSelectedTableSet, which read the live widgets and so need
 * createControl to have run.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.callavel.studio.createphysicaltable.model.CreateTableInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;

public class ChooseTablePage extends WizardPage {
	private List modelTableList;
	private List selectedTableList;
	private Group modelGroup;
	private Composite buttonBottomPanel;
	private Composite buttonTopPanel;
	private Composite buttonPanel;
	private Group selectedGroup;
	private Button removeOneButton;
	private Button addOneButton;
	private Button removeAllButton;
	private Button addAllButton;
	/**
	 * Source table definitions, read once in createControl to fill the left list; after that,
	 * entries are known only by their new table name.
	 */
	private java.util.List<CreateTableInfoBean> tableList;

	/**
	 * @wbp.parser.constructor
	 */
	protected ChooseTablePage(CreateTablesBean sourceBean) {
		super("chooseTablePage");
		setTitle("选择需要创建的表");
		setDescription("    您想要创建哪些表?");
		this.tableList = sourceBean.getTableList();
		// Starting incomplete keeps Next disabled until moveItems puts at least one table in the
		// right list.
		super.setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Seven equal columns split as 3 for the left group, 1 for the button panel (default span)
		// and 3 for the right group, so both lists get the same width and the buttons a narrow
		// middle column.
		gridLayout.numColumns = 7;
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.marginTop = 8;
		gridLayout.marginWidth = 8;
		composite.setLayout(gridLayout);

		// 模型中定义的表组
		modelGroup = new Group(composite, SWT.NONE);
		GridLayout modelGroupGridLayout = new GridLayout();
		modelGroupGridLayout.makeColumnsEqualWidth = true;
		modelGroupGridLayout.marginTop = 5;
		modelGroup.setLayout(modelGroupGridLayout);
		GridData modelGroupGridData = new GridData();
		modelGroupGridData.horizontalSpan = 3;
		modelGroupGridData.horizontalAlignment = GridData.FILL;
		modelGroupGridData.verticalAlignment = GridData.FILL;
		modelGroupGridData.grabExcessVerticalSpace = true;
		modelGroupGridData.grabExcessHorizontalSpace = true;
		modelGroup.setLayoutData(modelGroupGridData);
		modelGroup.setText("模型中定义的表");

		// 模型中定义的表的List
		GridData modelListGridData = new GridData();
		modelListGridData.horizontalAlignment = GridData.FILL;
		modelListGridData.verticalAlignment = GridData.FILL;
		modelListGridData.grabExcessVerticalSpace = true;
		modelListGridData.grabExcessHorizontalSpace = true;
		modelTableList = new List(modelGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		modelTableList.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent arg0) {
				// Moves only the selected entries. The selectedTableList field is assigned later
				// in createControl, but this listener can only fire after createControl has
				// returned, so the field is set by then.
				moveItems(modelTableList, selectedTableList, false);
			}
		});
		modelTableList.setLayoutData(modelListGridData);
		// The left list follows tableList order and stores only display strings; two definitions
		// with the same new name would appear as identical entries.
		for (int cnt = 0; cnt < this.tableList.size(); cnt++)
			this.modelTableList.add(this.tableList.get(cnt).getNewTableName());

		// 中间选择按钮组
		buttonPanel = new Composite(composite, SWT.NONE);
		GridLayout buttomPanelGridLayout = new GridLayout();
		buttomPanelGridLayout.makeColumnsEqualWidth = true;
		buttomPanelGridLayout.marginWidth = 0;
		buttomPanelGridLayout.verticalSpacing = 0;
		GridData gdData5 = new GridData();
		gdData5.verticalAlignment = GridData.FILL;
		gdData5.horizontalAlignment = GridData.FILL;
		gdData5.minimumWidth = 50;
		gdData5.grabExcessHorizontalSpace = true;
		gdData5.grabExcessVerticalSpace = true;
		buttonPanel.setLayoutData(gdData5);
		buttonPanel.setLayout(buttomPanelGridLayout);
		// The top and bottom panels are empty and grab extra vertical space above and below the
		// buttons. In the one-column button panel this centres the four buttons vertically.
		buttonTopPanel = new Composite(buttonPanel, SWT.NONE);
		GridLayout buttonTopPanelGridLayout = new GridLayout();
		buttonTopPanelGridLayout.makeColumnsEqualWidth = true;
		GridData buttonTopPanelGridData = new GridData();
		buttonTopPanelGridData.grabExcessVerticalSpace = true;
		buttonTopPanelGridData.verticalAlignment = GridData.FILL;
		buttonTopPanelGridData.horizontalAlignment = GridData.FILL;
		buttonTopPanelGridData.grabExcessHorizontalSpace = true;
		buttonTopPanel.setLayoutData(buttonTopPanelGridData);
		buttonTopPanel.setLayout(buttonTopPanelGridLayout);

		addOneButton = new Button(buttonPanel, SWT.PUSH | SWT.CENTER);
		GridData addOneButtonGridData = new GridData();
		addOneButtonGridData.horizontalAlignment = GridData.FILL;
		addOneButtonGridData.grabExcessHorizontalSpace = true;
		addOneButton.setLayoutData(addOneButtonGridData);
		addOneButton.setText("->");
		addOneButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				// Reacts only to a press of mouse button 1 through a mouse listener, not a
				// selection listener, so activating the button from the keyboard moves nothing.
				if (arg0.button == 1)
					moveItems(modelTableList, selectedTableList, false);
			}
		});

		addAllButton = new Button(buttonPanel, SWT.PUSH | SWT.CENTER);
		GridData addAllButtonGridData = new GridData();
		addAllButtonGridData.horizontalAlignment = GridData.FILL;
		addAllButton.setLayoutData(addAllButtonGridData);
		addAllButton.setText(">>");
		addAllButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				// allFlag true moves every entry of the left list, whatever is selected.
				if (arg0.button == 1)
					moveItems(modelTableList, selectedTableList, true);
			}
		});

		removeAllButton = new Button(buttonPanel, SWT.PUSH | SWT.CENTER);
		GridData removeAllButtonGridData = new GridData();
		removeAllButtonGridData.horizontalAlignment = GridData.FILL;
		removeAllButton.setLayoutData(removeAllButtonGridData);
		removeAllButton.setText("<<");
		removeAllButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				if (arg0.button == 1)
					moveItems(selectedTableList, modelTableList, true);
			}
		});

		removeOneButton = new Button(buttonPanel, SWT.PUSH | SWT.CENTER);
		GridData removeOneButtonGridData = new GridData();
		removeOneButtonGridData.horizontalAlignment = GridData.FILL;
		removeOneButtonGridData.grabExcessHorizontalSpace = true;
		removeOneButton.setLayoutData(removeOneButtonGridData);
		removeOneButton.setText("<-");
		removeOneButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				if (arg0.button == 1)
					moveItems(selectedTableList, modelTableList, false);
			}
		});

		buttonBottomPanel = new Composite(buttonPanel, SWT.NONE);
		GridLayout buttonBottomPanelGridLayout = new GridLayout();
		buttonBottomPanelGridLayout.makeColumnsEqualWidth = true;
		GridData buttonBottomPanelGridData = new GridData();
		buttonBottomPanelGridData.verticalAlignment = GridData.FILL;
		buttonBottomPanelGridData.horizontalAlignment = GridData.FILL;
		buttonBottomPanelGridData.grabExcessVerticalSpace = true;
		buttonBottomPanelGridData.grabExcessHorizontalSpace = true;
		buttonBottomPanel.setLayoutData(buttonBottomPanelGridData);
		buttonBottomPanel.setLayout(buttonBottomPanelGridLayout);

		// 选择出来的表组
		selectedGroup = new Group(composite, SWT.NONE);
		GridLayout selectedGroupGridLayout = new GridLayout();
		selectedGroupGridLayout.makeColumnsEqualWidth = true;
		selectedGroupGridLayout.marginTop = 5;
		selectedGroup.setLayout(selectedGroupGridLayout);
		GridData selectGroupGridData = new GridData();
		selectGroupGridData.grabExcessHorizontalSpace = true;
		selectGroupGridData.horizontalAlignment = GridData.FILL;
		selectGroupGridData.verticalAlignment = GridData.FILL;
		selectGroupGridData.grabExcessVerticalSpace = true;
		selectGroupGridData.horizontalSpan = 3;
		selectedGroup.setLayoutData(selectGroupGridData);
		selectedGroup.setText("需要创建的表");

		// 选择出来的表List
		GridData sltListGridData = new GridData();
		sltListGridData.grabExcessVerticalSpace = true;
		sltListGridData.verticalAlignment = GridData.FILL;
		sltListGridData.horizontalAlignment = GridData.FILL;
		sltListGridData.grabExcessHorizontalSpace = true;
		selectedTableList = new List(selectedGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		selectedTableList.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent arg0) {
				moveItems(selectedTableList, modelTableList, false);
			}
		});
		selectedTableList.setLayoutData(sltListGridData);

		composite.layout();
		setControl(composite);
	}

	/**
	 * Copies the chosen strings from A, removes them from A, then appends them to the end of B.
	 * For example, with left [T1,T2,T3] and T1 and T3 selected, "->" leaves left [T2] and appends
	 * T1,T3 to the right list. With an empty selection nothing moves, but completion is still
	 * recomputed.
	 */
	private void moveItems(List A, List B, boolean allFlag) {
		String[] ss = null;
		if (allFlag) {
			ss = A.getItems();
			A.removeAll();
		} else {
			ss = A.getSelection();
			// Removing by index instead of by string removes only the selected occurrences when
			// two entries share a name.
			A.remove(A.getSelectionIndices());
		}
		for (String s : ss)
			B.add(s);

		// Completion always depends on the right list, whichever direction the move went, so
		// emptying it with "<<" disables Next again.
		if (this.selectedTableList.getItemCount() > 0)
			super.setPageComplete(true);
		else
			super.setPageComplete(false);
	}

	public boolean canFlipToNextPage() {
		return super.canFlipToNextPage();
	}

	public String[] getSelectedTables() {
		return this.selectedTableList.getItems();
	}

	/**
	 * Returns a set so that the wizard can look names up quickly; duplicate names collapse into
	 * one element.
	 */
	public Set<String> getSelectedTableSet() {
		String[] tables = getSelectedTables();
		Set<String> set = new HashSet<String>();
		for (String t : tables)
			set.add(t);
		return set;
	}
}
