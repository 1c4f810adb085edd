/*
 * Edits the start rules of a process: a rule list on the left, and on the right the basic-info
 * fields and a task-property tab for the selected rule. Rules live in memory as StartRuleEntry
 * objects in ruleDataList. setPropertyItem loads them from the data model's first process.
 * updateData switches the selected rule and first saves the task panel's rows into the previous
 * one. The text fields' modify listeners write straight into currentRule. getReturnValue replaces
 * every StartRule of the process with ones rebuilt from the entries. The three basic-info keys
 * share each entry's property map with the task rows but are kept out of the task panel.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StartRule;
import com.callavel.design.model.element.TaskRelation;
import com.callavel.design.model.element.TaskRelationValue;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class StartRuleDialog extends Composite implements IPropertyDialogPage {

	/**
	 * A RuleData whose property map holds both basic-info keys and task-relation rows; the
	 * override lets saveCurrentRuleData refill the rows without losing the basic fields.
	 */
	class StartRuleEntry extends RuleData {

		// Keeps the non-empty basic-info properties and drops all others
		@Override
		public void clearProperties() {
			// Values are read before the map is cleared; an emptied field is not put back, so it
			// is not saved as an empty TaskRelation.
			String sName = properties.get("sName");
			String sLimitTime = properties.get("sLimitTime");
			String sProcessTemplateID2 = properties
					.get("sProcessTemplateID2");
			properties.clear();
			if (sName != null && !"".equals(sName))
				properties.put("sName", sName);
			if (sLimitTime != null && !"".equals(sLimitTime))
				properties.put("sLimitTime", sLimitTime);
			if (sProcessTemplateID2 != null && !"".equals(sProcessTemplateID2))
				properties.put("sProcessTemplateID2", sProcessTemplateID2);
		}
	}

	private Text limitTimeText, processTemplateText, titleText, conditionText;
	private Button conditionButton, titleButton, limitTimeButton;
	private RuleListPanel ruleListPanel;
	private TaskRelationPanel taskRelationPanel;
	private ProcessDataModel dataModel;
	/**
	 * Cached by getProcess on first successful lookup.
	 */
	private Process process = null;
	/**
	 * Kept in the same order as the rule list panel; swapRuleData moves entries in step, and
	 * getReturnValue saves in this order.
	 */
	private List<StartRuleEntry> ruleDataList = new ArrayList<StartRuleEntry>();
	/**
	 * Entry shown on the right; while null the modify listeners store nothing.
	 */
	private StartRuleEntry currentRule;

	public StartRuleDialog(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);
		parent.setSize(570, 400);

		ruleListPanel = new RuleListPanel(this, SWT.NONE);
		ruleListPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				true));
		ruleListPanel.setRuleName("启动规则");

		Composite rightPanel = new Composite(this, SWT.NONE);
		rightPanel.setLayout(new GridLayout());
		rightPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Group basicInfoGroup = new Group(rightPanel, SWT.NONE);
		basicInfoGroup.setText("基本信息");
		GridLayout basicInfoLayout = new GridLayout();
		basicInfoLayout.numColumns = 3;
		basicInfoGroup.setLayout(basicInfoLayout);
		basicInfoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));

		Label label = new Label(basicInfoGroup, SWT.NONE);
		label.setText("生效条件：　");

		conditionText = new Text(basicInfoGroup, SWT.BORDER);
		// Modify listeners also fire on programmatic setText, so the order in which updateData
		// sets currentRule decides which entry receives the text.
		conditionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setCondition(conditionText.getText());
				}
			}
		});
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		conditionText.setLayoutData(gridData);

		conditionButton = new Button(basicInfoGroup, SWT.NONE);
		conditionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The expression dialog starts from the current text; only on OK does the result
				// replace it, and that edit reaches currentRule through the modify listener.
				ExpressionDialog dialog = new ExpressionDialog(getShell(),
						conditionText.getText(),
						dataModel.getOwnerModelName());
				if (dialog.open() == Dialog.OK) {
					conditionText.setText((String) dialog.getReturnData());
				}
			}
		});
		conditionButton.setText("选择...");

		label = new Label(basicInfoGroup, SWT.NONE);
		label.setText("任务标题：　");

		titleText = new Text(basicInfoGroup, SWT.BORDER);
		titleText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setProperty("sName", titleText.getText());
				}
			}
		});
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		titleText.setLayoutData(gridData);

		titleButton = new Button(basicInfoGroup, SWT.NONE);
		titleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog dialog = new ExpressionDialog(getShell(),
						titleText.getText(), dataModel.getOwnerModelName());
				if (dialog.open() == Dialog.OK) {
					titleText.setText((String) dialog.getReturnData());
				}
			}
		});
		titleButton.setText("选择...");

		label = new Label(basicInfoGroup, SWT.NONE);
		label.setText("限制时间：　");

		limitTimeText = new Text(basicInfoGroup, SWT.BORDER);
		limitTimeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setProperty("sLimitTime",
							limitTimeText.getText());
				}
			}
		});
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		limitTimeText.setLayoutData(gridData);

		limitTimeButton = new Button(basicInfoGroup, SWT.NONE);
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		limitTimeButton.setLayoutData(gridData);
		limitTimeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog dialog = new ExpressionDialog(getShell(),
						limitTimeText.getText(), dataModel.getOwnerModelName());
				if (dialog.open() == Dialog.OK) {
					limitTimeText.setText((String) dialog.getReturnData());
				}
			}
		});
		limitTimeButton.setText("选择...");

		label = new Label(basicInfoGroup, SWT.NONE);
		label.setText("流程模板：　");

		processTemplateText = new Text(basicInfoGroup, SWT.BORDER);
		processTemplateText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setProperty("sProcessTemplateID2",
							processTemplateText.getText());
				}
			}
		});
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		processTemplateText.setLayoutData(gridData);

		Button processTemplateButton = new Button(basicInfoGroup, SWT.NONE);
		processTemplateButton.setLayoutData(new GridData(SWT.LEFT,
				SWT.TOP, false, false));
		processTemplateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog dialog = new ExpressionDialog(getShell(),
						processTemplateText.getText(), dataModel.getOwnerModelName());
				if (dialog.open() == Dialog.OK) {
					processTemplateText.setText((String) dialog
							.getReturnData());
				}
			}
		});
		processTemplateButton.setText("选择...");

		CTabFolder folder = new CTabFolder(rightPanel, SWT.FLAT | SWT.BORDER);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		CTabItem propertyItem = new CTabItem(folder, SWT.NONE);
		propertyItem.setText("任务属性");
		folder.setSelection(0);
		taskRelationPanel = new TaskRelationPanel(folder, SWT.NONE);
		propertyItem.setControl(taskRelationPanel);
	}

	/**
	 * Removes only the first entry with that name, and does nothing if none matches; the break
	 * ends the for-each right after the removal, before it would go on over the changed list.
	 */
	public void deleteRule(String ruleName) {
		for (StartRuleEntry entry : ruleDataList) {
			if (entry.getName().equals(ruleName)) {
				ruleDataList.remove(entry);
				break;
			}
		}
	}

	public Object getReturnValue() {
		// Saves the selected rule's task rows first so the latest panel edits are included.
		saveCurrentRuleData();

		if (dataModel != null) {
			Process process = getProcess();
			if (process != null) {
				List list = process.getStartRuleList();
				// Always takes element 0 and ends only once removeChild has shrunk this list to
				// empty.
				while (list.size() > 0) {
					StartRule startRule = (StartRule) list.get(0);
					startRule.getParentMElement().removeChild(startRule);
				}

				StartRule startRule = null;
				TaskRelation taskRelation = null;
				TaskRelationValue value = null;

				for (StartRuleEntry entry : ruleDataList) {
					startRule = new StartRule();
					startRule.setCondition(entry.getCondition());

					// Every property becomes a TaskRelation named by its key, basic-info keys
					// included; an entry with sName and one panel row gives a value with two
					// children, and an entry with no properties gets no value at all.
					if (entry.getPropertiesCount() > 0) {
						value = new TaskRelationValue();
						for (int i = 0; i < entry.getPropertiesCount(); i++) {
							String prop = entry.getPropertyName(i);
							taskRelation = new TaskRelation();
							taskRelation.setName(prop);
							taskRelation.setText(entry.getProperty(prop));
							value.addChild(taskRelation);
						}
						startRule.addChild(value);
					}

					process.addChild(startRule);
				}
			}
		}
		// Only a display text for the start-rule cell is returned: one text when any rule exists,
		// another when none.
		Map<String, String> values = new HashMap<String, String>();
		if (ruleDataList.size() > 0) {
			values.put("start-rule", "单击按钮修改");
		} else {
			values.put("start-rule", "未设置");
		}
		return values;
	}

	public String isValid() {
		// Null means valid; otherwise the panel's message, as validate uses it.
		return taskRelationPanel.isValid();
	}

	public void setPropertyItem(PropertyItem item) {
		// The cast assumes the owning element's data model is a ProcessDataModel.
		dataModel = (ProcessDataModel) item.getOwerElement().getDataModel();
		taskRelationPanel.setDataModel(dataModel);
		// Runs after dataModel is set because loadRules reads it.
		loadRules();
	}

	private Process getProcess() {
		// Stays null and is retried on the next call while the model has no process.
		if (process == null && dataModel != null) {
			List<Process> list = dataModel.getProcessList();
			if (list.size() > 0) {
				process = list.get(0);
			}
		}
		return process;
	}

	/**
	 * Falls back to an empty string so the shell title can still be built.
	 */
	private String getProcessName() {
		Process process = getProcess();
		if (process != null) {
			return process.getName();
		} else {
			return "";
		}
	}

	/**
	 * Shows the panel's message in a box and returns false, or returns true when isValid gives
	 * null.
	 */
	public boolean validate() {
		String result = taskRelationPanel.isValid();
		if (result != null) {
			MessageBox messageBox = new MessageBox(getShell());
			messageBox.setMessage(result);
			messageBox.setText("提示");
			messageBox.open();
			return false;
		}

		return true;
	}

	private void loadRules() {
		if (dataModel != null) {
			Process process = getProcess();
			if (process != null) {
				List list = process.getStartRuleList();
				// Entries are named by position, the rule label plus a 1-based index, so the third
				// stored rule gets index 3.
				int index = 1;
				StartRuleEntry entry;
				for (Object element : list) {
					StartRule startRule = (StartRule) element;
					entry = new StartRuleEntry();
					entry.setName("启动规则" + String.valueOf(index++));
					entry.setCondition(startRule.getCondition());

					TaskRelationValue value = startRule.getTaskRelationValue();
					if (value != null) {
						// The double cast through a raw List treats the returned list as
						// TaskRelations; every relation, basic-info keys included, becomes a
						// property that updateData later routes to the text fields or the panel.
						for (TaskRelation relation : (List<TaskRelation>) (List) value.getTaskRelationList()) {
							entry.setProperty(relation.getName(),
									relation.getText());
						}
					}

					ruleDataList.add(entry);
				}

				// The panel gets the model's StartRule list itself, not the entries.
				ruleListPanel.setRuleList(list);
			}

			// The title is set only when a data model exists.
			getShell().setText("启动规则" + " - " + getProcessName());
		}
	}

	private void saveCurrentRuleData() {
		if (currentRule != null) {
			// clearProperties keeps the non-empty basic-info keys; re-adding the panel's
			// name/value pairs means rows deleted in the panel vanish from the entry.
			currentRule.clearProperties();

			for (String[] data : taskRelationPanel.getData()) {
				currentRule.setProperty(data[0], data[1]);
			}
		}
	}

	public void swapRuleData(int index1, int index2) {
		// Both indexes must be inside ruleDataList, or get throws IndexOutOfBoundsException.
		StartRuleEntry entry1 = ruleDataList.get(index1);
		StartRuleEntry entry2 = ruleDataList.get(index2);
		ruleDataList.set(index2, entry1);
		ruleDataList.set(index1, entry2);
	}

	private String getProcessLabel() {
		// Prefers the process's local label and falls back to its name when the label is blank;
		// empty when there is no model or process.
		String label = "";
		if (dataModel != null) {
			List<Process> list = dataModel.getProcessList();
			if (list.size() > 0) {
				Process process = list.get(0);
				if (process != null) {
					label = process.getLocalLabelText();
					if (label == null || "".equals(label.trim()))
						label = process.getName();
				}
			}
		}
		return label;
	}

	public void updateData(String ruleName) {
		// Saves the outgoing rule before currentRule changes, otherwise its panel rows would be
		// lost.
		saveCurrentRuleData();

		List<String[]> dataList = new ArrayList<String[]>();
		// An empty name means no rule is selected.
		if (!"".equals(ruleName)) {
			StartRuleEntry entry = (StartRuleEntry) CommonUtils.findRuleData(
					ruleDataList, ruleName);
			// An unknown name gets a new entry whose title is the process label in single quotes,
			// for a label Order the text 'Order'.
			if (entry == null) {
				entry = new StartRuleEntry();
				entry.setName(ruleName);
				entry.setProperty("sName",
						"'" + getProcessLabel() + "'");
				ruleDataList.add(entry);
			}

			if (entry != null) {
				// Only keys other than the three basic-info ones go to the task panel as rows.
				for (int i = 0; i < entry.getPropertiesCount(); i++) {
					String prop = entry.getPropertyName(i);
					if (!"sName".equals(prop) && !"sLimitTime".equals(prop)
							&& !"sProcessTemplateID2".equals(prop)) {
						dataList.add(new String[] { prop,
								entry.getProperty(prop) });
					}
				}
			}

			// Assigned before the setText calls so the modify listeners write into the new entry,
			// not the previous one.
			currentRule = entry;
			conditionText.setText(currentRule.getCondition());
			titleText.setText(currentRule.getProperty("sName"));
			limitTimeText.setText(currentRule.getProperty("sLimitTime"));
			processTemplateText.setText(currentRule
					.getProperty("sProcessTemplateID2"));
		} else {
			// Cleared before the fields are blanked so the listeners leave the previously selected
			// entry untouched.
			currentRule = null;
			conditionText.setText("");
			titleText.setText("");
			limitTimeText.setText("");
			processTemplateText.setText("");
		}

		// The text fields and three of the expression buttons are usable only while a rule is
		// selected.
		conditionText.setEnabled(!"".equals(ruleName));
		titleText.setEnabled(!"".equals(ruleName));
		limitTimeText.setEnabled(!"".equals(ruleName));
		conditionButton.setEnabled(!"".equals(ruleName));
		titleButton.setEnabled(!"".equals(ruleName));
		limitTimeButton.setEnabled(!"".equals(ruleName));
		processTemplateText.setEnabled(!"".equals(ruleName));

		// The same selection flag and the filtered rows drive the task panel.
		taskRelationPanel.updateData(!"".equals(ruleName), dataList, true);
	}

	@Override
	public void setReturnValueStrategy(IPropertyValueStrategy strategy) {
	}
}
