/*
 * Edits the execute rules of the business activity selected in a process diagram. setPropertyItem
 * takes the data model, hands it to the executor and relation panels, and initData copies each
 * ExecuteRule of that activity into an ExecuteRuleData in ruleData. When a rule is chosen,
 * updateData first flushes the panels into currentRule through writeData, then loads the chosen
 * rule, creating one with defaults if its name is new. The text fields and the check box write
 * straight into currentRule as they change. getReturnValue flushes again, removes the activity's
 * existing ExecuteRule children and rebuilds them from ruleData in list order.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ExecuteRule;
import com.callavel.design.model.element.ExecutorRange;
import com.callavel.design.model.element.Input;
import com.callavel.design.model.element.Kind;
import com.callavel.design.model.element.Process;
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
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class ExecuteRuleDialog extends Composite implements IPropertyDialogPage {
	private Text limitTimeText;
	private Text nameText;
	private Text conditionText;
	private Button conditionButton;
	private Button nameButton;
	private Button limitTimeButton;
	private Button advanceCheck;
	
	private CTabFolder tabFolder;
	
	protected RuleListPanel ruleListPanel;
	private RuleExecutorPanel executorPanel;
	private TaskPropPanel taskPropPanel;
	private TaskRelationPanel taskRelationPanel;	
	
	protected ProcessDataModel dataModel;
	/**
	 * Cached first process of the data model, filled lazily by getProcess.
	 */
	private Process process = null;
	/**
	 * Working copies of the rules; getReturnValue writes them back in this list order.
	 */
	protected List<ExecuteRuleData> ruleData = new ArrayList<ExecuteRuleData>();
	/**
	 * Rule shown in the form, or null when no rule is selected; the field listeners write into it
	 * only when it is non-null.
	 */
	private ExecuteRuleData currentRule;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public ExecuteRuleDialog(final Composite parent, int style) {
		super(parent, style);
		// The parent's font metrics turn 7 dialog units into pixel margins, so the margins scale
		// with the font.
		GC gc = new GC(parent);
		FontMetrics fontMetrics = gc.getFontMetrics();
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = Dialog.convertVerticalDLUsToPixels(fontMetrics, 7);
		gridLayout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 7);
		gridLayout.numColumns = 2;
		setLayout(gridLayout);
		parent.setSize(600, 400);
		
		// The rule list takes the left column and grows only vertically, so extra width goes to
		// the form on the right.
		ruleListPanel = new RuleListPanel(this, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, true);
		ruleListPanel.setLayoutData(gd_composite);
		ruleListPanel.setRuleName("执行规则");
		
		Composite composite_1 = new Composite(this, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginHeight = 0;
		gridLayout_1.marginWidth = 0;
		composite_1.setLayout(gridLayout_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Group group = new Group(composite_1, SWT.NONE);
		group.setText("基本信息");
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns = 3;
		group.setLayout(gridLayout_2);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// The stored value includes the single quotes; updateData compares against exactly that
		// quoted string to restore the check state.
		advanceCheck = new Button(group, SWT.CHECK);
		advanceCheck.setText("打开后自动流转");
		advanceCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					if (advanceCheck.getSelection())
						currentRule.setProperty("sExecuteMode2", "'advanceWhenOpen'");
					else {
						// Unchecking removes the key entirely instead of storing an empty value.
						currentRule.removeProperty("sExecuteMode2");
					}
				}
			}
		});
		// Two empty labels fill the rest of the three-column row, so the condition label starts a
		// new row.
		new Label(group, SWT.NONE);
		new Label(group, SWT.NONE);
		
		Label label_2 = new Label(group, SWT.NONE);
		label_2.setText("生效条件：　");
		
		conditionText = new Text(group, SWT.BORDER);
		conditionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null)
					currentRule.setCondition(conditionText.getText());
			}
		});
		GridData gd_conditionText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		conditionText.setLayoutData(gd_conditionText);
		
		conditionButton = new Button(group, SWT.NONE);
		conditionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Needs dataModel, so setPropertyItem must run before the button is used; on OK
				// the result replaces the text, which fires the modify listener and updates
				// currentRule.
				ExpressionDialog ei = new ExpressionDialog(getShell(), conditionText.getText(), dataModel.getOwnerModelName());
				if (ei.open() == IDialogConstants.OK_ID) {
					conditionText.setText((String) ei.getReturnData());
				}
			}
		});
		conditionButton.setText("选择...");
		
		Label label_4 = new Label(group, SWT.NONE);
		label_4.setText("任务标题：　");
		
		nameText = new Text(group, SWT.BORDER);
		// Typing stores the title under the sName property of the current rule.
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null)
					currentRule.setProperty("sName", nameText.getText());
			}
		});
		GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameText.setLayoutData(gd_nameText);
		
		nameButton = new Button(group, SWT.NONE);
		nameButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog ei = new ExpressionDialog(getShell(), nameText.getText(), dataModel.getOwnerModelName());
				if (ei.open() == IDialogConstants.OK_ID) {
					nameText.setText((String) ei.getReturnData());
				}
			}
		});
		nameButton.setText("选择...");
		
		Label label_5 = new Label(group, SWT.NONE);
		label_5.setText("限制时间：　");
		
		limitTimeText = new Text(group, SWT.BORDER);
		// Typing stores the value under the sLimitTime property of the current rule.
		limitTimeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null)
					currentRule.setProperty("sLimitTime", limitTimeText.getText());
			}
		});
		GridData gd_limitTimeText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		limitTimeText.setLayoutData(gd_limitTimeText);
		
		limitTimeButton = new Button(group, SWT.NONE);
		limitTimeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog ei = new ExpressionDialog(getShell(), limitTimeText.getText(), dataModel.getOwnerModelName());				
				if (ei.open() == IDialogConstants.OK_ID) {
					limitTimeText.setText((String) ei.getReturnData());
				}
			}
		});
		limitTimeButton.setText("选择...");
		
		tabFolder = new CTabFolder(composite_1, SWT.BORDER);
		GridData gd_tabFolder = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabFolder.setLayoutData(gd_tabFolder);
		
		CTabItem tbtmNewItem_1 = new CTabItem(tabFolder, SWT.NONE);
		tbtmNewItem_1.setText("执行者");
		
		executorPanel = new RuleExecutorPanel(tabFolder, SWT.NONE);
		tbtmNewItem_1.setControl(executorPanel);
		
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("任务协作");

		taskPropPanel = new TaskPropPanel(tabFolder, SWT.NULL);		
		tabItem.setControl(taskPropPanel);
				
		CTabItem tbtmNewItem = new CTabItem(tabFolder, SWT.NONE);
		tbtmNewItem.setText("任务属性");
		
		// Selects the first tab, which holds the executor panel.
		tabFolder.setSelection(0);
		
		taskRelationPanel = new TaskRelationPanel(tabFolder, SWT.NONE);
		tbtmNewItem.setControl(taskRelationPanel);
	}
	
	/**
	 * Removes only the first rule with a matching name; an unknown name changes nothing. The break
	 * right after removal ends the for-each before it can touch the modified list.
	 */
	public void deleteRule(String ruleName) {
		for (ExecuteRuleData rule : ruleData) {
			if (rule.getName().equals(ruleName)) {
				ruleData.remove(rule);
				break;
			}
		}		
	}

	public Object getReturnValue() {
		// Flushes the panels into currentRule so edits not yet written are included.
		writeData();
		if (dataModel != null) {
			Process ps = getProcess();
			if (ps != null) {
				String figureName = dataModel.getSelectedFigureName();
				if (!"".equals(figureName)) {
					BaseMElement mel = (BaseMElement) ps.findChildByProperty("name", figureName);
					if (mel instanceof BusinessActivity) {
						List<?> executeRuleList = ((BusinessActivity)mel).getExecuteRuleList();
						if (executeRuleList != null) {
							// Index 0 is re-read after each removal, so the loop ends only once
							// removeChild has taken every rule out of this list.
							while (executeRuleList.size() > 0) {
								ExecuteRule rule = (ExecuteRule)executeRuleList.get(0);
								rule.getParentMElement().removeChild(rule);
							}
						}		
						// One ExecuteRule is built per entry, each with an ExecutorRange child.
						for (ExecuteRuleData data : ruleData) {
							ExecuteRule rule = new ExecuteRule();
							rule.setCondition(data.getCondition());
							rule.setTaskAssignMode(data.getTaskAssignMode());
							
							ExecutorRange er = new ExecutorRange();
							er.setRangeExpr(data.getRangeExpr());
							er.setDefaultExpr(data.getExecutorExpr());
							// Org types are stored comma-separated; "a,b" becomes two Kind
							// children with texts "a" and "b". An empty string adds no Kind.
							if (!"".equals(data.getOrgTypes())) {
								String[] types = data.getOrgTypes().split(",");
								for (String type : types) {
									Kind kd = new Kind();
									kd.setText(type);
									er.addChild(kd);
								}
							}
							rule.addChild(er);
							
							// Every property, including kept keys such as sName and sLimitTime,
							// becomes a TaskRelation; the TaskRelationValue is added only when
							// there is at least one.
							if (data.getPropertiesCount() > 0) {
								TaskRelationValue trv = new TaskRelationValue();
								for (int i = 0; i < data.getPropertiesCount(); i++) {
									String name = data.getPropertyName(i);
									TaskRelation tr = new TaskRelation();
									tr.setName(name);
									tr.setText(data.getProperty(name));
									trv.addChild(tr);
								}
								rule.addChild(trv);
							}
							mel.addChild(rule);
						}
					}
				}
			}		
		}
		// The map carries one display string for the execute-rule property, chosen by whether any
		// rule exists.
		Map<String,String> ret = new HashMap<String,String>();
		if (ruleData.size() > 0)
			ret.put("execute-rule", "单击按钮修改");
		else
			ret.put("execute-rule", "未设置");
		return ret;
	}

	/**
	 * Delegates to the relation panel; validate treats a non-null result as an error message.
	 */
	public String isValid() {
		return taskRelationPanel.isValid();
	}

	/**
	 * Entry point for the page: sets the data model on both panels before initData reads the
	 * rules.
	 */
	public void setPropertyItem(PropertyItem pi) {
		dataModel = (ProcessDataModel) pi.getOwerElement().getDataModel();
		taskRelationPanel.setDataModel(dataModel);
		executorPanel.setDataModel(dataModel);
		initData();
	}
	
	/**
	 * Returns the first process of the data model and caches it; while dataModel is null or the
	 * list is empty it returns null and tries again on the next call.
	 */
	protected Process getProcess() {
		if (process == null) {
			if (dataModel != null) {
				List<?> processList = dataModel.getProcessList();
				if (processList.size() > 0) {
					process = (Process)processList.get(0);
				}
			}
		}
		return process;
	}

	protected String getProcessName() {
		Process ps = getProcess();
		if (ps != null) {
			return ps.getName();
		} else {
			return "";
		}
	}
	
	/**
	 * Shows the relation panel's error in a message box and returns false; returns true when there
	 * is no error.
	 */
	public boolean validate() {
		String err = taskRelationPanel.isValid();
		if (err != null) {
			MessageBox dialog = new MessageBox(getShell());
			dialog.setMessage(err);
			dialog.setText("提示");
			dialog.open();
			return false;
		}
		return true;
	}	
	
	/**
	 * True only when the selected figure is a BusinessActivity and one of its inputs has the same
	 * unit as the process start; a blank start gives false. updateData uses it to choose defaults
	 * for a new rule.
	 */
	private boolean hasStartInput() {
		if (dataModel != null) {
			Process ps = getProcess();
			if (ps != null) {
				String figureName = dataModel.getSelectedFigureName();
				if (!"".equals(figureName)) {
					BaseMElement mel = (BaseMElement) ps.findChildByProperty("name", figureName);
					if (mel instanceof BusinessActivity) {
						String statUnit = ps.getStart();
						if (statUnit == null || "".equals(statUnit.trim()))
							return false;
						
						BusinessActivity activity = (BusinessActivity) mel;
						List<?> inputs = activity.getInputList();
						for (Object obj : inputs) {
							Input in = (Input) obj;
							if (statUnit.equals(in.getUnit()))
								return true;
						}
					}
				}
			}
		}		
		return false;
	}
	
	public void initData() {
		if (dataModel != null) {
			List<?> list = null;
			Process ps = getProcess();
			if (ps != null) {
				String figureName = dataModel.getSelectedFigureName();
				// An empty figure name means no figure is selected, so no rules are loaded.
				if (!"".equals(figureName)) {
					BaseMElement mel = (BaseMElement) ps.findChildByProperty("name", figureName);
					if (mel instanceof BusinessActivity) {					
						list = ((BusinessActivity)mel).getExecuteRuleList();
					}
				}
			}
			if (list != null) {
				// Names are a fixed prefix plus a 1-based counter, so the third rule gets the
				// suffix 3; updateData finds rules by these names.
				int i = 1;
				for (Object obj : list) {
					ExecuteRule rule = (ExecuteRule) obj;
										
					// No defaults here; properties come only from the rule's TaskRelation entries.
					ExecuteRuleData data = new ExecuteRuleData(false);
					data.setName("执行规则" + String.valueOf(i++));
					data.setCondition(rule.getCondition());
					data.setTaskAssignMode(rule.getTaskAssignMode());
					ExecutorRange executorRange = rule.getExecutorRange();
					if (executorRange != null) {
						data.setExecutorExpr(executorRange.getDefaultExpr());
						data.setRangeExpr(executorRange.getRangeExpr());
						data.setEditable(false);
						
						// Each non-null kind text is trimmed and prefixed with a comma, and
						// substring(1) drops the leading comma: kinds " a " and "b" give ",a,b",
						// then "a,b". With no texts orgTypes stays null, which getOrgTypes reports
						// as "".
						StringBuffer types = new StringBuffer();
						for (Object o : executorRange.getKindList()) {
							Kind kd = (Kind) o;
							if (kd.getText() != null)
								types.append("," + kd.getText().trim());
						}
						
						if (types.length() > 0) 
							data.setOrgTypes(types.toString().substring(1));
					}
					TaskRelationValue tr = rule.getTaskRelationValue();
					if (tr != null) {
						// Every TaskRelation becomes a property, including entries named like the
						// kept keys.
						for (Object o : tr.getTaskRelationList()) {
							TaskRelation valRule = (TaskRelation) o;
							data.setProperty(valRule.getName(), valRule.getText());
						}
					}
					ruleData.add(data);
				}
				// The list panel receives the model's rule list, not ruleData.
				ruleListPanel.setRuleList(list);
			}
			getShell().setText("执行规则 - " + getProcessName());
		}
	}
	
	/**
	 * Copies panel values into currentRule. sExecuteMode and sPreemptMode are set before
	 * clearProperties, which keeps them with sName, sLimitTime and sExecuteMode2 when non-empty,
	 * then the relation rows are added again; a row with a kept key's name overwrites it.
	 */
	protected void writeData() {
		if (currentRule != null) {
			currentRule.setOrgTypes(executorPanel.getOrgTypes());
			currentRule.setExecutorExpr(executorPanel.getExecutorExpr());
			currentRule.setRangeExpr(executorPanel.getExecutorRangeExpr());
			currentRule.setTaskAssignMode(taskPropPanel.getTaskAssignMode());		
			currentRule.setProperty("sExecuteMode", taskPropPanel.getExecuteMode());
			currentRule.setProperty("sPreemptMode", taskPropPanel.getPreemptMode());
			currentRule.clearProperties();
			for (String[] data : taskRelationPanel.getData())
				currentRule.setProperty(data[0], data[1]);
		}
	}
	
	/**
	 * Editable copy of one ExecuteRule: executor fields plus the inherited property map, which
	 * carries the title, time limit, modes and task relations.
	 */
	class ExecuteRuleData extends RuleData
	{
		private boolean saved = false;
		private boolean editable = true;
		private String executorExpr;
		private String rangeExpr = "";
		private String orgTypes;
		private String taskAssignMode = "together";
		/**
		 * hasDefault is true only for rules created in updateData; it seeds both mode properties
		 * and an empty sExecuteMode2, which clearProperties later drops because it is empty.
		 */
		public ExecuteRuleData(boolean hasDefault) {
			super();
			
			if (hasDefault) {
				this.properties.put("sExecuteMode", "temPreempt");
				this.properties.put("sPreemptMode", "tpmOpen");
				this.properties.put("sExecuteMode2", "");
			}
		}
		/**
		 * 删除属性
		 * @param name
		 */
		public void removeProperty(String name) {
			properties.remove(name);
		}
		public void setEditable(boolean v) {
			editable = v;
		}
		/**
		 * These getters turn null into "", so callers can pass the result to setText without
		 * checking for null.
		 */
		public String getExecutorExpr() {
			return executorExpr == null ? "" : executorExpr;
		}
		public void setExecutorExpr(String name) {
			this.executorExpr = name;
		}
		public String getOrgTypes() {
			return orgTypes == null ? "" : orgTypes;
		}
		public void setOrgTypes(String name) {
			this.orgTypes = name;
		}		
		public String getRangeExpr() {
			return rangeExpr == null ? "" : rangeExpr;
		}
		public void setRangeExpr(String name) {
			this.rangeExpr = name;
		}
		public String getTaskAssignMode() {
			return taskAssignMode == null ? "" : taskAssignMode;
		}
		public void setTaskAssignMode(String v) {
			this.taskAssignMode = v;
		}
		/**
		 * 清除属性，但保留关键属性
		 */
		@Override
		public void clearProperties() {
			String nm = this.properties.get("sName");
			String emv = this.properties.get("sLimitTime");
			String em = this.properties.get("sExecuteMode");
			String pm = this.properties.get("sPreemptMode");
			String em2 = this.properties.get("sExecuteMode2");
			this.properties.clear();
			
			if (nm != null && !"".equals(nm))
				properties.put("sName", nm);
			if (emv != null && !"".equals(emv))
				properties.put("sLimitTime", emv);
			if (em != null && !"".equals(em))
				properties.put("sExecuteMode", em);
			if (pm != null && !"".equals(pm))
				properties.put("sPreemptMode", pm);
			if (em2 != null && !"".equals(em2))
				properties.put("sExecuteMode2", em2);
		}
	}	
	/**
	 * The strategy is ignored; the return value always comes from getReturnValue.
	 */
	public void setReturnValueStrategy(IPropertyValueStrategy rvs) {

	}
	
	/**
	 * 根据表中目录交换本地保存的规则数据
	 * @param fromIndex
	 * @param toIndex
	 */
	public void swapRuleData(int fromIndex, int toIndex) {
		ExecuteRuleData fr = ruleData.get(fromIndex);
		ExecuteRuleData tr = ruleData.get(toIndex);
		ruleData.set(toIndex, fr);
		ruleData.set(fromIndex, tr);		
	}
	/**
	 * Builds "activity:process" from each element's local label, falling back to its name when the
	 * label is blank, e.g. "Approve:Expense". If the selected figure is not a BusinessActivity the
	 * result starts with the colon; without a data model or process it is "".
	 */
	private String buildTitle() {
		String ret = "";
		if (dataModel != null) {
			List<?> processList = dataModel.getProcessList();
			if (processList.size() > 0) {
				Process ps = (Process)processList.get(0);
				if (ps != null) {
					String figureName = dataModel.getSelectedFigureName();
					if (!"".equals(figureName)) {
						BaseMElement mel = (BaseMElement) ps.findChildByProperty("name", figureName);
						if (mel instanceof BusinessActivity) {
							ret = ((BusinessActivity)mel).getLocalLabelText();
							if (ret == null || "".equals(ret.trim())) {
								ret = ((BusinessActivity)mel).getName();
							}							
						}
					}
					String bpName = ps.getLocalLabelText();
					if (bpName == null || "".equals(bpName.trim())) {
						bpName = ps.getName();
					}
					ret += ":" + bpName;
				}
			}
		}
		return ret;
	}
	/**
	 * 设置当前选择规则名称，修改当前选择的规则界面
	 * @param ruleName 选择的规则名称
	 */
	public void updateData(String ruleName) {
		writeData();
		
		List<String[]> relations = new ArrayList<String[]>();
		if (!"".equals(ruleName)) {
			// A name with no matching entry is treated as a new rule and gets defaults.
			ExecuteRuleData rule = (ExecuteRuleData) CommonUtils.findRuleData(this.ruleData, ruleName);
			if (rule == null) {
				rule = new ExecuteRuleData(true);
				rule.setName(ruleName);
				// The default title is the built title in single quotes, e.g. "'Approve:Expense'".
				rule.setProperty("sName", "'" + buildTitle() + "'");
				// When the activity takes the process start input, the rule defaults to the
				// starting condition and the current person as executor and range.
				if (hasStartInput()) {
					rule.setCondition("isStartingProcess()");
					rule.setExecutorExpr("currentPersonMember2()");
					rule.setRangeExpr("currentPersonMember2()");
				} else {
					rule.setRangeExpr("findOrgUnitsHasCActivity('', false)");
				}
				ruleData.add(rule);
			}
			// Relation rows are every property except the five key properties, which have their
			// own fields.
			for (int i = 0; rule != null && i < rule.getPropertiesCount(); i++) {
				String name = rule.getPropertyName(i);
				if (!"sName".equals(name) && !"sLimitTime".equals(name) 
						&& !"sExecuteMode".equals(name) && !"sPreemptMode".equals(name)
						&& !"sExecuteMode2".equals(name)) {
					relations.add(new String[]{name, rule.getProperty(name)});
				}
			}
			// currentRule is set before the fields are filled, so their modify listeners write the
			// same values back into this rule.
			currentRule = rule;
			conditionText.setText(currentRule.getCondition());
			nameText.setText(currentRule.getProperty("sName"));
			limitTimeText.setText(currentRule.getProperty("sLimitTime"));
			advanceCheck.setSelection("'advanceWhenOpen'".equals(currentRule.getProperty("sExecuteMode2")));
			executorPanel.setOrgTypes(rule.getOrgTypes());
			executorPanel.setExecutorExpr(rule.getExecutorExpr());
			executorPanel.setExecutorRangeExpr(rule.getRangeExpr());
			taskPropPanel.setTaskAssignMode(rule.getTaskAssignMode());
			taskPropPanel.setExecuteMode(rule.getProperty("sExecuteMode"));
			taskPropPanel.setPreemptMode(rule.getProperty("sPreemptMode"));
		} else {
			// currentRule is cleared before the fields are emptied, so the listeners leave the
			// previous rule untouched; the panels reset to the same defaults a new rule gets.
			currentRule = null;
			conditionText.setText("");
			nameText.setText("");
			limitTimeText.setText("");
			advanceCheck.setSelection(false);
			executorPanel.setOrgTypes("");
			executorPanel.setExecutorExpr("");
			executorPanel.setExecutorRangeExpr("");
			taskPropPanel.setTaskAssignMode("together");
			taskPropPanel.setExecuteMode("temPreempt");
			taskPropPanel.setPreemptMode("tpmOpen");
		}
		// Every control is enabled only while a rule is selected.
		conditionText.setEnabled(!"".equals(ruleName));
		nameText.setEnabled(!"".equals(ruleName));
		limitTimeText.setEnabled(!"".equals(ruleName));
		conditionButton.setEnabled(!"".equals(ruleName));
		nameButton.setEnabled(!"".equals(ruleName));
		limitTimeButton.setEnabled(!"".equals(ruleName));
		advanceCheck.setEnabled(!"".equals(ruleName));		

		executorPanel.updateData(!"".equals(ruleName));
		
		taskPropPanel.updateData(!"".equals(ruleName));
		
		taskRelationPanel.updateData(!"".equals(ruleName), relations, true);

		tabFolder.setEnabled(!"".equals(ruleName));
	}
}
