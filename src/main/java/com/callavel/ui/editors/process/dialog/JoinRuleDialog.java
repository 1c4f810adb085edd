/*
 * Edits the join rules of the AND activity selected in a process diagram, as a property dialog
 * page. setPropertyItem stores the data model and calls initData, which fills the branch combo
 * with the process's business activities, gives the activity panel the AND activity's input units,
 * and copies each existing JoinRule into a JoinRuleEntry in ruleData. updateData(name) makes one
 * entry current and loads it into the widgets, and the modify listeners write edits back into that
 * entry. getReturnValue replaces the element's JoinRule children with rules built from ruleData
 * and returns a one-key summary map.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.AndActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.Input;
import com.callavel.design.model.element.JoinRule;
import com.callavel.design.model.element.Optional;
import com.callavel.design.model.element.Process;
import com.callavel.studio.ui.dialogs.ExpressionDialog;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.ui.editors.process.CommonUtils;
import com.callavel.ui.editors.process.ProcessDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * The widgets show only the entry in currentRule, while ruleData holds every entry, including
 * those not being shown.
 */
public class JoinRuleDialog extends Composite implements IPropertyDialogPage  {
	private ActivityListPanel activityPanel;
	private CTabFolder tabFolder;
	private Combo joinModeCombo;
	private Combo branchCombo;
	private Button selectButton;
	private Text conditionText;
	
	private RuleListPanel ruleListPanel;
	
	protected ProcessDataModel dataModel;
	private Process process = null;
	/**
	 * Entries are written back to the model in this list's order, so swapRuleData changes the
	 * saved rule order.
	 */
	protected List<JoinRuleEntry> ruleData = new ArrayList<JoinRuleEntry>();
	/**
	 * Null while no rule is selected; every listener checks it before writing, so edits made then
	 * are dropped.
	 */
	private JoinRuleEntry currentRule;	
	/**
	 * A JoinRuleEntry stores an index into this array, matching the positions of the two
	 * joinModeCombo items.
	 */
	private String[] joinModes = { "join", "preempt" };
	/**
	 * Unit names of the AND activity's inputs; the activity panel refers to them by their position
	 * in this array.
	 */
	private String[] realActivityNames = new String[0];
	/**
	 * Parallel to activityLabels, with an empty entry at index 0, so a branchCombo index maps
	 * straight to an activity name here.
	 */
	private List<String> activityNames = new ArrayList<String>();
	private List<String> activityLabels = new ArrayList<String>();
	
	public JoinRuleDialog(Composite parent, int style) {
		super(parent, style);
		
		FontMetrics fontMetrics = new GC(parent).getFontMetrics();		
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = Dialog.convertVerticalDLUsToPixels(fontMetrics, 7);
		layout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 7);
		layout.numColumns = 2;
		setLayout(layout);
		// Fixes the size of the parent so the two-column layout has room for the rule list and the
		// editing panel.
		parent.setSize(570,450);
		
		ruleListPanel = new RuleListPanel(this, SWT.NONE);
		ruleListPanel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
		ruleListPanel.setRuleName("合并规则");
		
		Composite mainPanel = new Composite(this, SWT.NONE);
		mainPanel.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, true));
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mainPanel.setLayout(layout);
		
		Group basicPanel = new Group(mainPanel, SWT.NONE);
		basicPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		layout = new GridLayout();
		layout.numColumns = 3;
		basicPanel.setLayout(layout);
		basicPanel.setText("基本信息");
		Label label = new Label(basicPanel, SWT.NONE);
		label.setText("生效条件："+ "　");
		conditionText = new Text(basicPanel, SWT.BORDER);
		// Every keystroke is copied into the current entry, so the entry is up to date without an
		// explicit save.
		conditionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setCondition(conditionText.getText());
				}
			}
		});
		GridData gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
		conditionText.setLayoutData(gridData);
		
		selectButton = new Button(basicPanel, SWT.NONE);
		selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// On OK the returned expression replaces the text, which fires the listener above
				// and so also updates currentRule.
				ExpressionDialog d = new ExpressionDialog(getShell(), conditionText.getText(), dataModel.getOwnerModelName());
				if (d.open() == Window.OK) {
					conditionText.setText((String) d.getReturnData());
				}
			}
		});
		selectButton.setText("选择...");
		
		label = new Label(basicPanel, SWT.NONE);
		label.setText("合并模式：" + "　");
		joinModeCombo = new Combo(basicPanel, SWT.NONE);
		joinModeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					// The combo is editable, so typed text that matches no item gives -1 and
					// leaves the stored index unchanged.
					int i = joinModeCombo.getSelectionIndex();
					if (i != -1) {
						currentRule.setJoinModeIndex(i);
					}
				}
			}
		});
		joinModeCombo.select(0);
		joinModeCombo.setItems(new String[]{"合并", "抢占" });
		gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
		joinModeCombo.setLayoutData(gridData);
		// The empty label fills the third column of the three-column grid, so the next label
		// starts a new row.
		new Label(basicPanel, SWT.NONE);
		
		label = new Label(basicPanel, SWT.NONE);
		label.setText("分支环节：　");
		branchCombo = new Combo(basicPanel, SWT.NONE);
		gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
		branchCombo.setLayoutData(gridData);
		branchCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					int i = branchCombo.getSelectionIndex();
					if(i != -1){
						// Items were set from activityLabels, so the index is looked up in the
						// parallel activityNames to store the name, not the label.
						currentRule.setForkActivity(activityNames.get(i));
					}
				}
			}
		});
		new Label(basicPanel, SWT.NONE);
				
		tabFolder = new CTabFolder(mainPanel, SWT.NONE);
		gridData = new GridData(GridData.FILL, SWT.FILL, true, true);
		tabFolder.setLayoutData(gridData);
		
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.setText("可选输入");
		activityPanel = new ActivityListPanel(tabFolder, SWT.NONE);
		item.setControl(activityPanel);
		
		tabFolder.setSelection(0);
	}
	
	/**
	 * Flushes the panel into currentRule first, then rebuilds the model rules only when the
	 * selected figure is an AndActivity.
	 */
	public Object getReturnValue() {
		writeData();
		if (dataModel != null) {
			Process p = getProcess();
			if (p != null) {
				String figureName = dataModel.getSelectedFigureName();
				if (!"".equals(figureName)) {
					BaseMElement element = (BaseMElement) p.findChildByProperty("name", figureName);
					if (element instanceof AndActivity) {
						List<JoinRule> children = (List<JoinRule>) (List) ((AndActivity) element).getJoinRuleList();
						if (children != null) {
							// Removes the first rule until the list is empty, so the loop ends
							// only if removeChild shrinks this same list.
							while (children.size() > 0) {
								JoinRule rule = children.get(0);
								rule.getParentMElement().removeChild(rule);
							}
						}

						for (JoinRuleEntry e : ruleData) {
							JoinRule rule = new JoinRule();
							rule.setCondition(e.getCondition());
							// Index 0 is written as "join" and index 1 as "preempt".
							rule.setJoinMode(joinModes[e.getJoinModeIndex()]);
							rule.setForkActivity(e.getForkActivity());
							
							// Each unit array carries the unit name at position 0; one Optional
							// child is created per array.
							for (String[] unit : e.getOptionalUnits()) {
								Optional optional = new Optional();
								optional.setUnit(unit[0]);
								rule.addChild(optional);
							}
							element.addChild(rule);
						}
					}
				}
			}
		}
		// The map holds a single "join-rule" value, and which text it gets depends only on whether
		// any entries exist.
		Map<String, String> result = new HashMap<String, String>();
		if (ruleData.size() > 0) {
			result.put("join-rule", "单击按钮修改");
		} else {
			result.put("join-rule", "未设置");
		}
		return result;
	}
	/**
	 * The check is delegated to the activity panel; a non-null message is shown in a message box
	 * and blocks the dialog.
	 */
	public boolean validate() {
		String msg = activityPanel.isValid();
		if (msg != null) {
			MessageBox box = new MessageBox(getShell());
			box.setMessage(msg);
			box.setText("提示");
			box.open();
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Swaps two entries in place, for example (0, 2) turns [A, B, C] into [C, B, A].
	 */
	public void swapRuleData(int i1, int i2) {
		JoinRuleEntry t1 = ruleData.get(i1);
		JoinRuleEntry t2 = ruleData.get(i2);
		ruleData.set(i2, t1);
		ruleData.set(i1, t2);
	}
	/**
	 * Removes only the first entry with the name; the break stops the for-each from reading the
	 * list again after removal, which would throw ConcurrentModificationException.
	 */
	public void deleteRule(String name) {
		for (JoinRuleEntry t : ruleData) {
			if (t.getName().equals(name)) {
				ruleData.remove(t);
				break;
			}
		}
	}
	
	/**
	 * Only the optional units need flushing here, because condition, mode and branch are written
	 * by their listeners as they change.
	 */
	protected void writeData() {
		if (currentRule != null) {
			currentRule.setOptionalUnits(activityPanel.getData());
		}
	}
	
	/**
	 * An empty name means no selection. An unknown name creates a new entry and appends it, so
	 * selecting a new rule name adds it to ruleData.
	 */
	public void updateData(String name) {
		writeData();
		List<String[]> lastData = new ArrayList<String[]>();
		if (!"".equals(name)) {
			JoinRuleEntry rule = (JoinRuleEntry) CommonUtils.findRuleData(ruleData, name);
			if (rule == null) {
				rule = new JoinRuleEntry();
				rule.setName(name);
				ruleData.add(rule);
			}
			currentRule = rule;
			conditionText.setText(currentRule.getCondition());
			joinModeCombo.select(currentRule.getJoinModeIndex());
			int i = activityNames.indexOf(currentRule.getForkActivity());
			branchCombo.select(i);
			lastData = currentRule.getOptionalUnits();
		} else {
			currentRule = null;
			conditionText.setText("");
			joinModeCombo.select(0);
		}
		// All editing widgets are enabled only while a rule is selected.
		conditionText.setEnabled(!"".equals(name));
		selectButton.setEnabled(!"".equals(name));
		joinModeCombo.setEnabled(!"".equals(name));
		branchCombo.setEnabled(!"".equals(name));
		
		refreshOptionalActivities(!"".equals(name), lastData, true);
	}
	/**
	 * Turns unit names into index strings into realActivityNames for the panel. For example, with
	 * {"a","b","c"} and lastData [{"c"}], data becomes [{"2"}]. Units not found are dropped.
	 */
	private void refreshOptionalActivities(boolean enable, List<String[]> lastData, boolean refreshListData) {
		if (activityPanel != null) {
			List<String[]> data = new ArrayList<String[]>();
			if (lastData != null) {
				for (String[] value : lastData) {
					int i = 0;
					for (String v : realActivityNames) {
						if (value[0].equals(v)) {
							data.add(new String[] { String.valueOf(i) });
						}
						i++;
					}
				}
			}
			activityPanel.updateData(enable, data, refreshListData);
		}
	}
	
	
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
    
	/**
	 * Always passes; the real check is in validate.
	 */
	public String isValid() {
		return null;
	}
	/**
	 * Caches the first process of the model on first use, later calls return it unchanged, and the
	 * result is null while the list is empty.
	 */
	protected Process getProcess() {
		if (process == null && dataModel != null) {
			List<Process> list = dataModel.getProcessList();
			if (list.size() > 0) {
				process = list.get(0);
			}
		}
		return process;
	}
	
	protected String getProcessName() {
		Process p = getProcess();
		if (p != null) {
			return p.getName();
		}
		return "";
	}
	
	/**
	 * Does nothing without a data model; setPropertyItem sets it just before calling this.
	 */
	public void initData() {
		if (dataModel != null) {
			List<JoinRule> rules = null;
			Process p = getProcess();
			if (p != null) {
				List<BusinessActivity> businessActivities = p.getBusinessActivityList();
				this.activityNames.add("");
				this.activityLabels.add("");
				for(BusinessActivity activity:businessActivities){
					this.activityNames.add(activity.getName());
					String label = activity.getLocalLabelText();
					if(label == null || label.equals("")){
						label = activity.getName();
					}
					this.activityLabels.add(label);
				}
				branchCombo.setItems(this.activityLabels.toArray(new String[0]));
				
				String figureName = dataModel.getSelectedFigureName();
				if (!"".equals(figureName)) {
					BaseMElement element = (BaseMElement) p.findChildByProperty("name", figureName);
					if (element instanceof AndActivity) {
						List<Input> nodes = (List<Input>) (List) ((AndActivity) element).getInputList();
						String activities = "";
						String aUnits = "";
						
						// Inputs whose unit names no element are skipped in both strings, so
						// labels and unit names stay at matching positions. For example, units u1
						// and u2 labelled L1 and L2 give "L1,L2" and "u1,u2".
						for (Input u : nodes) {
							BaseMElement inputElement = (BaseMElement) p.findChildByProperty("name", u.getUnit());
							if (inputElement != null) {
								String name = inputElement.getLocalLabelText();
								if (!"".equals(activities)) {
									activities += ",";
								}
								if (!"".equals(aUnits)) {
									aUnits += ",";
								}
								aUnits += u.getUnit();
								activities += name;
							}
						}
						// When no input matched, splitting the empty string gives a one-element
						// array holding "".
						realActivityNames = aUnits.split(",");
						activityPanel.setActivities(activities.split(","));
						activityPanel.setRealActivities(realActivityNames);
						
						rules = (List<JoinRule>) (List) ((AndActivity) element).getJoinRuleList();
					}
				}
			}
			if (rules != null) {
				// Loaded rules are named with a 1-based counter, so the second rule gets suffix 2.
				int i = 1;
				for (JoinRule rule : rules) {
					JoinRuleEntry ruleEntry = new JoinRuleEntry();
					ruleEntry.setName("合并规则" + String.valueOf(i++));
					ruleEntry.setCondition(rule.getCondition());
					// Any join mode other than "join", including null, becomes index 1.
					ruleEntry.setJoinModeIndex(this.joinModes[0].equals(rule.getJoinMode()) ? 0 : 1);
					ruleEntry.setForkActivity(rule.getForkActivity());
					
					List<String[]> opList = new ArrayList<String[]>();
					
					for (Optional s : (List<Optional>) (List) rule.getOptionalList()) {
						opList.add(new String[] { s.getUnit() });
					}
					ruleEntry.setOptionalUnits(opList);
					ruleData.add(ruleEntry);
				}
				ruleListPanel.setRuleList(rules);
			}
			this.getShell().setText("合并规则 - " + getProcessName());
		}
	}
	
	/**
	 * Must run before getReturnValue can write anything back, since the write-back needs
	 * dataModel.
	 */
	public void setPropertyItem(PropertyItem propertyItem) {
		dataModel = (ProcessDataModel) propertyItem.getOwerElement().getDataModel();
		initData();
	}
	public void setReturnValueStrategy(IPropertyValueStrategy strategy) {
	}
	
	/**
	 * One editable copy of a JoinRule; the name and condition accessors come from RuleData.
	 */
	class JoinRuleEntry extends RuleData {
		private int joinModeIndex = 0;
		/**
		 * Each array holds a unit name at index 0, as read from an Optional child.
		 */
		private List<String[]> optionalUnits = new ArrayList<String[]>();
		/**
		 * Holds an activity name from activityNames, never its display label.
		 */
		private String forkActivity;

		public void setJoinModeIndex(int i) {
			joinModeIndex = i;
		}

		public int getJoinModeIndex() {
			return joinModeIndex;
		}

		public List<String[]> getOptionalUnits() {
			return optionalUnits;
		}
		public void setOptionalUnits(List<String[]> data) {
			optionalUnits = data;
		}
		public String getForkActivity() {
			return forkActivity;
		}
		public void setForkActivity(String forkActivity) {
			this.forkActivity = forkActivity;
		}
	}

}
