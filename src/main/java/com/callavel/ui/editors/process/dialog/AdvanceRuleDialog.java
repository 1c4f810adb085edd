/*
 * An SWT property page edits the advance flow rules attached to the business activity currently
 * selected in a process diagram. setPropertyItem stores the data model and calls initData, which
 * builds activity name lists from the first process and copies each existing AdvanceRule into an
 * editable RuleItem held in ruleDataList. updateData switches the detail widgets to one rule by
 * name, and the widget listeners write each edit straight into currentRule. getReturnValue first
 * saves the activity panel's targets into currentRule, then replaces the activity's AdvanceRule
 * children with new ones built from ruleDataList, in list order, and returns a summary text map.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.AdvanceRule;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.To;
import com.callavel.studio.ui.dialogs.ExpressionDialog;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.ui.editors.process.CommonUtils;
import com.callavel.ui.editors.process.ProcessDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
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
 * 高级流程规则对话框。
 */
public class AdvanceRuleDialog extends Composite implements IPropertyDialogPage {
	/**
	 * Set by setPropertyItem and null until then; initData, getProcess and getReturnValue do
	 * nothing with the model while it is null.
	 */
	protected ProcessDataModel dataModel;
	private RuleListPanel ruleListPanel;
	/**
	 * Cached by getProcess from the first entry of the data model's process list.
	 */
	private Process process;
	/**
	 * Editable copies of the rules in display order; swapRuleData reorders it, and getReturnValue
	 * writes the rules back in this order.
	 */
	private List<RuleItem> ruleDataList;
	/**
	 * Internal activity names, filled by initData in the same order as the forkCombo items and the
	 * labels passed to activityListPanel, so one index means the same activity in all three.
	 */
	private List<String> activityNames;

	private CTabFolder tabFolder;
	private CTabItem listItem;
	private ActivityListPanel activityListPanel;

	/**
	 * Stored type codes whose indexes match the customTypeCombo items, so index 0 means no
	 * customization and the code "".
	 */
	private List<String> customizedTypes;
	private List<String> joinModes;
	private List<String> waitModes;

	private Text conditionText;
	private Button selectConditionButton;
	private Button confirmButton;
	private Button allowJumpButton;
	private Button forceFlowButton;
	private Button taskWaitButton;
	private Button taskJoinButton;
	private Button saveButton;
	private Combo forkCombo;
	private Combo customTypeCombo;
	/**
	 * Rule the widgets are showing; null when no rule is selected, and then every widget listener
	 * ignores edits.
	 */
	private RuleItem currentRule;

	public AdvanceRuleDialog(Composite parent, int style) {
		super(parent, style);
		this.process = null;
		this.ruleDataList = new ArrayList<RuleItem>();
		this.activityNames = new ArrayList<String>();
		this.customizedTypes = new ArrayList<String>();
		this.joinModes = new ArrayList<String>();
		this.waitModes = new ArrayList<String>();
		this.waitModes.add("");
		this.waitModes.add("twmSingle");
		this.waitModes.add("twmMultiple");
		this.joinModes.add("");
		this.joinModes.add("tjmSingle");
		this.joinModes.add("tjmMultiple");

		// Font metrics are used to convert the 7-unit dialog margins below into pixels.
		FontMetrics fm = new GC(parent).getFontMetrics();

		GridLayout layout = new GridLayout();
		layout.marginHeight = Dialog.convertVerticalDLUsToPixels(fm, 7);
		layout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fm, 7);
		layout.numColumns = 2;
		setLayout(layout);
		parent.setSize(600, 450);

		// The outer layout has two columns: the rule list on the left and the detail panel, which
		// takes the spare width, on the right.
		this.ruleListPanel = new RuleListPanel(this, SWT.NONE);
		ruleListPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		ruleListPanel.setRuleName("流转规则");

		Composite panel = new Composite(this, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		layout2.marginHeight = 0;
		layout2.marginWidth = 0;
		panel.setLayout(layout2);
		GridData panelData = new GridData(SWT.FILL, SWT.FILL, true, true);
		panelData.widthHint = 329;
		panel.setLayoutData(panelData);

		Group infoGroup = new Group(panel, SWT.NONE);
		infoGroup.setText("基本信息");
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 4;
		// Four columns: empty labels fill the 2nd and 4th cells so the six checkboxes sit two to a
		// row, and later widgets use spans to fill whole rows.
		infoGroup.setLayout(layout3);
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, true);
		groupData.widthHint = 293;
		infoGroup.setLayoutData(groupData);

		this.confirmButton = new Button(infoGroup, SWT.CHECK);
		this.confirmButton.setText("流转确认");
		// Like the other checkboxes, this one only stores its state into currentRule, so ticking
		// it with no rule selected changes nothing.
		this.confirmButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setDialogEnabled(confirmButton.getSelection());
				}
			}

		});
		Label tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setLayoutData(new GridData());
		tempLabel.setText("");

		this.allowJumpButton = new Button(infoGroup, SWT.CHECK);
		this.allowJumpButton.setText("允许跳转");
		this.allowJumpButton.setLayoutData(new GridData());
		this.allowJumpButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setJumpEnabled(allowJumpButton.getSelection());
				}
				// Refreshes the activity panel with an empty target list; updateActivityPanel also
				// checks currentRule and its customization flag to decide whether the panel is
				// editable.
				updateActivityPanel(true, null, true);
			}
		});
		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setText("");
		this.forceFlowButton = new Button(infoGroup, SWT.CHECK);
		this.forceFlowButton.setText("强制流转");
		this.forceFlowButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setIgnoreExecuteMode(forceFlowButton.getSelection());
				}
			}
		});

		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setLayoutData(new GridData());
		tempLabel.setText("");
		this.taskWaitButton = new Button(infoGroup, SWT.CHECK);
		this.taskWaitButton.setText("任务等待");
		this.taskWaitButton.setLayoutData(new GridData());
		this.taskWaitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setTaskWait(taskWaitButton.getSelection());
				}
			}
		});
		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setText("");
		this.taskJoinButton = new Button(infoGroup, SWT.CHECK);
		this.taskJoinButton.setText("任务合并");
		this.taskJoinButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setTaskJoin(taskJoinButton.getSelection());
				}
			}
		});

		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setLayoutData(new GridData());
		tempLabel.setText("");
		this.saveButton = new Button(infoGroup, SWT.CHECK);
		this.saveButton.setText("是否需要保存");
		this.saveButton.setLayoutData(new GridData());
		this.saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setSaveEnabled(saveButton.getSelection());
				}
			}
		});

		// This label fills the fourth cell of the row holding the save checkbox, so the condition
		// label starts a new row.
		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setText("生效条件：");
		this.conditionText = new Text(infoGroup, SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		textData.widthHint = 131;
		conditionText.setLayoutData(textData);
		// The listener runs on every keystroke and also on setText calls, including those made by
		// updateData and the expression dialog, so the rule always holds the text shown.
		conditionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setCondition(conditionText.getText());
				}
			}
		});
		this.selectConditionButton = new Button(infoGroup, SWT.NONE);
		this.selectConditionButton.setLayoutData(new GridData());
		this.selectConditionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A return code of 0 is the JFace OK code; the chosen expression is put into the
				// text field, and the modify listener copies it into the rule.
				ExpressionDialog dialog = new ExpressionDialog(getShell(), conditionText.getText(), dataModel.getOwnerModelName());
				if (dialog.open() == 0) {
					conditionText.setText((String) dialog.getReturnData());
				}
			}
		});
		selectConditionButton.setText("选择...");

		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setText("任务分支环节：");
		this.forkCombo = new Combo(infoGroup, SWT.NONE);
		forkCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					// The index is valid in activityNames because both lists are built in the same
					// order; with no item selected the index is -1 and the fork activity is
					// cleared to "".
					int i = forkCombo.getSelectionIndex();
					if (i >= 0) {
						currentRule.setForkActivity((String) activityNames.get(i));
					} else {
						currentRule.setForkActivity("");
					}
				}
			}
		});
		GridData comboData = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
		forkCombo.setLayoutData(comboData);

		this.customizedTypes.add("");
		this.customizedTypes.add("grid");
		this.customizedTypes.add("graph");
		this.customizedTypes.add("graph2");
		tempLabel = new Label(infoGroup, SWT.NONE);
		tempLabel.setText("定制类型：");
		this.customTypeCombo = new Combo(infoGroup, SWT.NONE);
		customTypeCombo.setItems(new String[] { "不允许定制", "表格", "图形", "流程图" });
		customTypeCombo.select(2);
		customTypeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					int i = customTypeCombo.getSelectionIndex();
					// Index 0 turns customization off and clears the type; any other index turns
					// it on with the matching code, for example index 1 ("表格") stores "grid".
					if (i > 0) {
						currentRule.setCustomizedEnabled(true);
						currentRule.setCustomizedType((String) customizedTypes.get(i));
					}
					if (i == 0) {
						currentRule.setCustomizedEnabled(false);
					}
					if (i == 0) {
						currentRule.setCustomizedType("");
					}
					// The activity panel's editable state depends on the customization flag, so it
					// is refreshed after every change here.
					updateActivityPanel(true, null, true);
				}
			}
		});
		customTypeCombo.setLayoutData(comboData);

		this.tabFolder = new CTabFolder(infoGroup, SWT.NONE);
		GridData folderData = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		tabFolder.setLayoutData(folderData);

		this.listItem = new CTabItem(tabFolder, SWT.NONE);
		this.listItem.setText("指定环节列表");
		// The one tab holds the panel that lists the target activities a rule points to.
		this.activityListPanel = new ActivityListPanel(tabFolder, SWT.NONE);
		this.activityListPanel.setColumnWidth(255);
		this.listItem.setControl(this.activityListPanel);
		tabFolder.setSelection(0);
	}

	/**
	 * Removes only the first rule with a matching name.
	 */
	public void deleteRule(String name) {
		Iterator<RuleItem> iter = this.ruleDataList.iterator();
		while (iter.hasNext()) {
			RuleItem ruleItem = iter.next();
			if (ruleItem.getName().equals(name)) {
				this.ruleDataList.remove(ruleItem);
				// Stopping right after the removal keeps the iterator from advancing over a list
				// it no longer matches, which would throw ConcurrentModificationException.
				break;
			}
		}
	}

	/**
	 * Copies the targets chosen in the activity panel into the current rule; it must run before
	 * switching rules or returning, or panel edits made since the last switch would be lost.
	 */
	private void applyCurrentRule() {
		if (currentRule != null) {
			currentRule.setToList(activityListPanel.getData());
		}
	}

	public Object getReturnValue() {
		applyCurrentRule();
		if (this.dataModel != null) {
			Process process = getProcess();
			if (process != null) {
				// An empty selected figure name means no activity is selected, so nothing is
				// written back to the model.
				String id = dataModel.getSelectedFigureName();
				if (!"".equals(id)) {
					BaseMElement element = (BaseMElement) process.findChildByProperty("name", id);
					if (element instanceof BusinessActivity) {
						BusinessActivity activity = (BusinessActivity) element;

						List<AdvanceRule> oldRules = activity.getAdvanceRuleList();
						if (oldRules != null) {
							// Index 0 is removed again and again until the list is empty; the loop
							// ends only because removeChild shrinks the list that
							// getAdvanceRuleList returned.
							while (oldRules.size() > 0) {
								AdvanceRule oldRule = oldRules.get(0);
								oldRule.getParentMElement().removeChild(oldRule);
							}
						}

						// create rules.
						Iterator<RuleItem> iter = this.ruleDataList.iterator();
						while (iter.hasNext()) {
							RuleItem ruleItem = iter.next();
							AdvanceRule advanceRule = new AdvanceRule();
							advanceRule.setCondition(ruleItem.getCondition());
							advanceRule.setDialogEnabled(ruleItem.isDialogEnabled());
							advanceRule.setJumpEnabled(ruleItem.isJumpEnabled());
							advanceRule.setCustomizedEnabled(ruleItem.isCustomizedEnabled());
							advanceRule.setIgnoreExecuteMode(ruleItem.isIgnoreExecuteMode());
							advanceRule.setTaskWait(ruleItem.isTaskWait());
							advanceRule.setTaskWaitMode(ruleItem.getTaskWaitMode());
							advanceRule.setTaskJoin(ruleItem.isTaskJoin());
							advanceRule.setTaskJoinMode(ruleItem.getTaskJoinMode());
							advanceRule.setSaveEnabled(ruleItem.isSaveEnabled());
							advanceRule.setForkActivity(ruleItem.getForkActivity());
							advanceRule.setCustomizedType(ruleItem.getCustomizedType());
							// Each target is a one-element array holding an activity name, as
							// built by initData, and becomes one To child of the new rule.
							Iterator<String[]> toListIter = ruleItem.getToList().iterator();
							while (toListIter.hasNext()) {
								String[] to = toListIter.next();
								To toElement = new To();
								toElement.setActivity(to[0]);
								advanceRule.addChild(toElement);
							}
							activity.addChild(advanceRule);
						}
					}
				}
			}
		}

		// The summary is built even when nothing was written back: "单击按钮修改" if any rule exists,
		// otherwise "未设置".
		Map<String, String> result = new HashMap<String, String>();
		if (this.ruleDataList.size() > 0) {
			result.put("advance-rule", "单击按钮修改");
		} else {
			result.put("advance-rule", "未设置");
		}
		return result;
	}

	public String isValid() {
		// Returns the activity panel's message text; validate reads a null result as valid.
		return this.activityListPanel.isValid();
	}

	public void setPropertyItem(PropertyItem property) {
		this.dataModel = (ProcessDataModel) property.getOwerElement().getDataModel();
		initData();
	}

	protected Process getProcess() {
		// The first process is looked up once and cached; later calls return it even if the
		// model's process list changes.
		if (this.process == null && dataModel != null) {
			List processList = this.dataModel.getProcessList();
			if (processList.size() > 0) {
				this.process = (Process) processList.get(0);
			}
		}
		return this.process;
	}

	protected String getProcessName() {
		Process p = getProcess();
		if (p != null) {
			return p.getName();
		}
		return "";
	}

	public boolean validate() {
		// A non-null message is shown in a message box, and false keeps the page from being
		// accepted.
		String msg = this.activityListPanel.isValid();
		if (msg != null) {
			MessageBox messageDialog = new MessageBox(this.getShell());
			messageDialog.setMessage(msg);
			messageDialog.setText("提示");
			messageDialog.open();
			return false;
		}
		return true;
	}

	public void initData() {
		if (dataModel != null) {
			List advanceRules = null;
			Process process = getProcess();
			if (process != null) {
				// Display labels are joined with commas and split again below; each label is the
				// activity's local label text, or its name if that text is blank.
				String names = "";
				Iterator iter = process.getBusinessActivityList().iterator();
				while (iter.hasNext()) {
					BusinessActivity activity = (BusinessActivity) iter.next();
					this.activityNames.add(activity.getName());
					String s = activity.getLocalLabelText();
					if (s == null || "".equals(s.trim())) {
						s = activity.getName();
					}
					if (!"".equals(names)) {
						names += ",";
					}
					names += s;
				}
				// The end activity, if found, goes after all business activities. Example:
				// activity A labelled "审批", unlabelled B and end E give activityNames [A, B, E]
				// and labels "审批", "B", "E".
				String endActivity = process.getEnd();
				BaseMElement element = (BaseMElement) process.findChildByProperty("name", endActivity);
				if (element != null) {
					activityNames.add(endActivity);
					String s = element.getLocalLabelText();
					if (s == null || "".equals(s.trim())) {
						s = endActivity;
					}
					if (!"".equals(names)) {
						names += ",";
					}
					names += s;
				}
				// The combo and the activity panel show labels, while setRealActivities gets the
				// internal names in the same order.
				forkCombo.setItems(names.split(","));
				this.activityListPanel.setActivities(names.split(","));
				String[] activityNamesList = new String[this.activityNames.size()];
				this.activityNames.toArray(activityNamesList);
				this.activityListPanel.setRealActivities(activityNamesList);

				String id = dataModel.getSelectedFigureName();
				if (!"".equals(id)) {
					// Existing rules are read only when the selected figure is a BusinessActivity;
					// any other element leaves advanceRules null.
					BaseMElement element1 = (BaseMElement) process.findChildByProperty("name", id);
					if (element1 instanceof BusinessActivity) {
						advanceRules = ((BusinessActivity) element1).getAdvanceRuleList();
					}
				}
			}

			if (advanceRules != null) {
				int i = 1;
				for (Iterator it = advanceRules.iterator(); it.hasNext();) {
					AdvanceRule rule = (AdvanceRule) it.next();
					RuleItem item = new RuleItem();
					// Rules are named by position, 流转规则1, 流转规则2 and so on, because updateData
					// finds rules by name.
					item.setName("流转规则" + String.valueOf(i++));
					item.setCondition(rule.getCondition());
					item.setDialogEnabled(rule.isDialogEnabled());
					item.setJumpEnabled(rule.isJumpEnabled());
					item.setCustomizedEnabled(rule.isCustomizedEnabled());
					item.setIgnoreExecuteMode(rule.isIgnoreExecuteMode());
					item.setTaskWait(rule.isTaskWait());
					item.setTaskJoin(rule.isTaskJoin());
					item.setTaskWaitMode(rule.getTaskWaitMode());
					item.setTaskJoinMode(rule.getTaskJoinMode());
					item.setSaveEnabled(rule.isSaveEnabled());
					item.setForkActivity(rule.getForkActivity());
					item.setCustomizedType(rule.getCustomizedType());
					List toList = new ArrayList();
					Iterator toListIter = rule.getToList().iterator();
					while (toListIter.hasNext()) {
						To to = (To) toListIter.next();
						// Each To is wrapped as a one-element array, the same shape getReturnValue
						// and updateActivityPanel read.
						toList.add(new String[] { to.getActivity() });
					}
					item.setToList(toList);

					this.ruleDataList.add(item);
				}
				// The rule list panel gets the original AdvanceRule objects, while all edits go to
				// the RuleItem copies in ruleDataList.
				ruleListPanel.setRuleList(advanceRules);
			}
			this.getShell().setText("流转规则 - " + getProcessName());
		}
	}

	public void setReturnValueStrategy(IPropertyValueStrategy valueStrategy) {
	}

	/**
	 * Swaps two rules so the saved order follows the list; both indexes must be in range or get
	 * throws IndexOutOfBoundsException.
	 */
	public void swapRuleData(int one, int other) {
		RuleItem oneRule = ruleDataList.get(one);
		RuleItem otherRule = ruleDataList.get(other);
		this.ruleDataList.set(other, oneRule);
		this.ruleDataList.set(one, otherRule);
	}

	public void updateData(String ruleName) {
		// The previous rule's panel targets are saved before currentRule is replaced.
		applyCurrentRule();
		List to = new ArrayList();

		if (!"".equals(ruleName)) {
			RuleItem rule = (RuleItem) CommonUtils.findRuleData(this.ruleDataList, ruleName);
			// An unknown name creates a rule with default values and appends it to the end of the
			// list.
			if (rule == null) {
				rule = new RuleItem();
				rule.setName(ruleName);
				this.ruleDataList.add(rule);
			}
			this.currentRule = rule;

			// currentRule is already set at this point, so the listeners fired by these updates
			// write the same values back into the chosen rule.
			this.conditionText.setText(currentRule.getCondition());
			this.confirmButton.setSelection(currentRule.isDialogEnabled());
			this.allowJumpButton.setSelection(currentRule.isJumpEnabled());
			this.forceFlowButton.setSelection(currentRule.isIgnoreExecuteMode());
			this.taskWaitButton.setSelection(currentRule.isTaskWait());
			this.taskJoinButton.setSelection(currentRule.isTaskJoin());
			this.saveButton.setSelection(currentRule.isSaveEnabled());
			// An empty or unknown fork activity gives an indexOf of -1.
			this.forkCombo.select(this.activityNames.indexOf(currentRule.getForkActivity()));
			to = currentRule.getToList();
			// An unknown type falls back to index 0; for example "graph" selects index 2 ("图形").
			int index = customizedTypes.indexOf(currentRule.getCustomizedType());
			if (index == -1) {
				index = 0;
			}
			this.customTypeCombo.select(index);
		} else { // reset all to default values.
			// An empty name means no selection; currentRule is cleared first so the listeners
			// fired by the resets below change no rule.
			this.currentRule = null;

			this.conditionText.setText("");
			this.confirmButton.setSelection(true);
			this.allowJumpButton.setSelection(false);
			this.forceFlowButton.setSelection(false);
			this.saveButton.setSelection(true);
			this.forkCombo.select(-1);
		}
		// The detail widgets can be edited only while a rule is selected.
		this.conditionText.setEnabled(!"".equals(ruleName));
		this.selectConditionButton.setEnabled(!"".equals(ruleName));
		this.confirmButton.setEnabled(!"".equals(ruleName));
		this.allowJumpButton.setEnabled(!"".equals(ruleName));
		this.forceFlowButton.setEnabled(!"".equals(ruleName));
		this.taskWaitButton.setEnabled(!"".equals(ruleName));
		this.taskJoinButton.setEnabled(!"".equals(ruleName));
		this.saveButton.setEnabled(!"".equals(ruleName));
		this.forkCombo.setEnabled(!"".equals(ruleName));
		this.customTypeCombo.setEnabled(!"".equals(ruleName));
		// The target list is the selected rule's own list, or an empty list when no rule is
		// selected.
		updateActivityPanel(!"".equals(ruleName), to, true);
	}

	/**
	 * Turns target activity names into their index in activityNames as strings: with activityNames
	 * [A, B, E], the targets [[E]] become [["2"]], and names not found are dropped.
	 */
	private void updateActivityPanel(boolean ruleEnabled, List toList, boolean all) {
		if (this.activityListPanel != null) {
			List data = new ArrayList();
			if (toList != null) {
				for (Iterator it1 = toList.iterator(); it1.hasNext();) {
					String[] item = (String[]) it1.next();
					int i = 0;
					for (Iterator it2 = activityNames.iterator(); it2.hasNext();) {
						String other = (String) it2.next();
						if (item[0].equals(other)) {
							data.add(new String[] { String.valueOf(i) });
						}
						i++;
					}
				}
			}
			// The panel is editable only when a rule is enabled and selected and that rule has
			// customization turned on.
			activityListPanel.updateData(ruleEnabled && currentRule != null && currentRule.isCustomizedEnabled(), data, all);
		}
	}

	/**
	 * 流转规则的对象类型。
	 */
	class RuleItem extends RuleData {
		/**
		 * Fields mirror the properties of AdvanceRule; initData and getReturnValue copy them one
		 * by one in both directions.
		 */
		private boolean dialogEnabled;
		private boolean jumpEnabled;
		private boolean customizedEnabled;
		private boolean ignoreExecuteMode;
		private boolean taskWait;
		private boolean taskJoin;
		private String taskWaitMode;
		private String taskJoinMode;
		private boolean saveEnabled;
		private String forkActivity;
		/**
		 * Target activities, each a one-element array holding an activity name.
		 */
		private List<String[]> toList;
		private String customizedType;

		/**
		 * The defaults match the values updateData shows with no rule selected: confirm and save
		 * on, jump and forced flow off, no fork activity and no customization; the wait and join
		 * modes start as null.
		 */
		public RuleItem() {
			super();

			this.dialogEnabled = true;
			this.customizedEnabled = false;
			this.jumpEnabled = false;
			this.ignoreExecuteMode = false;
			this.saveEnabled = true;
			this.forkActivity = "";
			this.toList = new ArrayList<String[]>();
			this.customizedType = "";
		}

		public String getTaskWaitMode() {
			return taskWaitMode;
		}

		public void setTaskWaitMode(String taskWaitMode) {
			this.taskWaitMode = taskWaitMode;
		}

		public String getTaskJoinMode() {
			return taskJoinMode;
		}

		public void setTaskJoinMode(String taskJoinMode) {
			this.taskJoinMode = taskJoinMode;
		}

		public boolean isDialogEnabled() {
			return dialogEnabled;
		}

		public void setDialogEnabled(boolean dialogEnabled) {
			this.dialogEnabled = dialogEnabled;
		}

		public boolean isJumpEnabled() {
			return jumpEnabled;
		}

		public void setJumpEnabled(boolean jumpEnabled) {
			this.jumpEnabled = jumpEnabled;
		}

		public boolean isCustomizedEnabled() {
			return customizedEnabled;
		}

		public void setCustomizedEnabled(boolean customizedEnabled) {
			this.customizedEnabled = customizedEnabled;
		}

		public boolean isIgnoreExecuteMode() {
			return ignoreExecuteMode;
		}

		public void setIgnoreExecuteMode(boolean ignoreExecuteMode) {
			this.ignoreExecuteMode = ignoreExecuteMode;
		}

		public boolean isTaskWait() {
			return taskWait;
		}

		public void setTaskWait(boolean taskWait) {
			this.taskWait = taskWait;
		}

		public boolean isTaskJoin() {
			return taskJoin;
		}

		public void setTaskJoin(boolean taskJoin) {
			this.taskJoin = taskJoin;
		}

		public boolean isSaveEnabled() {
			return saveEnabled;
		}

		public void setSaveEnabled(boolean saveEnabled) {
			this.saveEnabled = saveEnabled;
		}

		public String getForkActivity() {
			return forkActivity;
		}

		public void setForkActivity(String forkActivity) {
			this.forkActivity = forkActivity;
		}

		public List<String[]> getToList() {
			return toList;
		}

		public void setToList(List<String[]> toList) {
			this.toList = toList;
		}

		public String getCustomizedType() {
			return customizedType;
		}

		public void setCustomizedType(String customizedType) {
			this.customizedType = customizedType;
		}
	}
}
