/*
 * Edits the transfer rules attached to the selected BusinessActivity of a process. setPropertyItem
 * binds the data model to the panels and then initData turns each TransferRule into a
 * ForwardRuleItem in ruleData. When the user picks a rule, updateData first saves the widgets into
 * the previous currentRule through writeData, then loads the named rule into the widgets, creating
 * it with defaults if it is absent. The text and checkbox listeners write straight into
 * currentRule, but the executor, collaboration and relation panels are copied only by writeData.
 * getReturnValue saves the current rule, removes the activity's TransferRule children, rebuilds
 * them from ruleData in list order and returns a summary for the property cell.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ExecutorRange;
import com.callavel.design.model.element.Input;
import com.callavel.design.model.element.Kind;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.TaskRelation;
import com.callavel.design.model.element.TaskRelationValue;
import com.callavel.design.model.element.TransferRule;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class ForwardRuleDialog extends Composite implements IPropertyDialogPage{

	private Text limitTimeText;
	private Text titleText;
	private Text conditionText;
	private Button conditionSelectButton;
	private Button titleSelectButton;
	private Button limitTimeSelectButton;
	private Button forwardConfirmButton;
	private Button saveOptionButton;
	private CTabFolder tabFolder;
	
	/**
	 * Rule names shown in this panel are the keys that updateData and deleteRule use to find items
	 * in ruleData.
	 */
	protected RuleListPanel ruleListPanel;
	private RuleExecutorPanel executorPanel;
	private TaskPropPanel taskPropPanel;
	private TaskRelationPanel taskRelationPanel;

	protected ProcessDataModel dataModel;	
	/**
	 * Filled lazily by getProcess with the first process of the data model, then reused on every
	 * later call.
	 */
	private Process process = null;
	
	/**
	 * Working copy of the rules; its order is the order in which getReturnValue writes
	 * TransferRule children, and swapRuleData reorders it.
	 */
	protected List<ForwardRuleItem> ruleData = new ArrayList<ForwardRuleItem>();
	/**
	 * Null while no rule is selected; every listener checks for null so that edits made then are
	 * ignored.
	 */
	private ForwardRuleItem currentRule;
	
	/**
	 * Holds one rule's state. The inherited property map stores the task title (sName), limit time
	 * (sLimitTime), execute and preempt modes, and the task-relation entries. The string getters
	 * turn null into "".
	 */
	class ForwardRuleItem extends RuleData {
		private boolean checked = false;
		private boolean shown = true;
		private String executorExpr;
		private String executorRangeExpr = "";
		private String orgTypes = "";
		private boolean dialogEnabled = true;
		private boolean saveEnabled = true;
		// 默认
		private String taskAssignMode = "together";

		/**
		 * Pass true only for new rules, to seed the default execute and preempt modes; rules
		 * loaded from the model pass false so only their saved properties appear.
		 */
		public ForwardRuleItem(boolean init) {
			super();
			if (init) {
				this.properties.put("sExecuteMode", "temPreempt");
				this.properties.put("sPreemptMode", "tpmOpen");
			}
		}
		public boolean isDialogEnabled() {
			return dialogEnabled;
		}

		public void setDialogEnabled(boolean dialogEnabled) {
			this.dialogEnabled = dialogEnabled;
		}

		public boolean isSaveEnabled() {
			return saveEnabled;
		}

		public void setSaveEnabled(boolean saveEnabled) {
			this.saveEnabled = saveEnabled;
		}

		public String getOrgTypes() {
			return this.orgTypes == null ? "" : this.orgTypes;
		}

		public void setOrgTypes(String orgTypes) {
			this.orgTypes = orgTypes;
		}

		public void setShown(boolean shown) {
			this.shown = shown;
		}
		public String getExecutorExpr() {
			return executorExpr == null ? "" : executorExpr;
		}

		public void setExecutorExpr(String executorExpr) {
			this.executorExpr = executorExpr;
		}

		public String getExecutorRangeExpr() {
			return executorRangeExpr == null ? "" : executorRangeExpr;
		}

		public void setExecutorRangeExpr(String executorRangeExpr) {
			this.executorRangeExpr = executorRangeExpr;
		}

		public String getTaskAssignMode() {
			return taskAssignMode == null ? "" : taskAssignMode;
		}

		public void setTaskAssignMode(String taskAssignMode) {
			this.taskAssignMode = taskAssignMode;
		}
		
		@Override
		public void clearProperties(){
			String sName = this.properties.get("sName");
			String sLimitTime = this.properties.get("sLimitTime");
			String sExecuteMode = this.properties.get("sExecuteMode");
			String sPreemptMode = this.properties.get("sPreemptMode");
			
			this.properties.clear();
			
			if(sName!=null && !"".equals(sName)){
				this.properties.put("sName", sName);
			}
			if(sLimitTime!=null && !"".equals(sLimitTime)){
				this.properties.put("sLimitTime", sLimitTime);
			}
			if(sExecuteMode!=null && !"".equals(sExecuteMode)){
				this.properties.put("sExecuteMode", sExecuteMode);
			}
			if(sPreemptMode!=null && !"".equals(sPreemptMode)){
				this.properties.put("sPreemptMode", sPreemptMode);
			}
		}
	}
	
	/**
	 * Builds a two-column grid with the rule list on the left, and on the right the basic-info
	 * group above a tab folder. Margins are converted from dialog units using the parent's font
	 * metrics.
	 */
	public ForwardRuleDialog(Composite parent, int style) {
		super(parent, style);
		GC gc = new GC(parent);
		FontMetrics fmc = gc.getFontMetrics();
		GridLayout layout = new GridLayout();
		layout.marginHeight = Dialog.convertVerticalDLUsToPixels(fmc, IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fmc, IDialogConstants.HORIZONTAL_MARGIN);
		layout.numColumns = 2;
		setLayout(layout);
		parent.setSize(600, 445);
		
		ruleListPanel = new RuleListPanel(this, SWT.NONE);
		ruleListPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		ruleListPanel.setRuleName("转发规则");
		
		Composite content = new Composite(this, SWT.NONE);
		GridLayout gd = new GridLayout();
		gd.marginHeight = 0;
		gd.marginWidth = 0;
		content.setLayout(gd);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// 最上面一部分
		Group topComposite = new Group(content, SWT.NONE);
		topComposite.setText("基本信息");
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 3;
		topComposite.setLayout(layout2);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Checkbox changes go into the selected rule at once, not through writeData.
		forwardConfirmButton = new Button(topComposite, SWT.CHECK);
		forwardConfirmButton.setText("转发确认");
		forwardConfirmButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setDialogEnabled(forwardConfirmButton.getSelection());
				}
			}
		});
		
		saveOptionButton = new Button(topComposite, SWT.CHECK);
		saveOptionButton.setText("是否需要保存");
		saveOptionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentRule != null) {
					currentRule.setSaveEnabled(saveOptionButton.getSelection());
				}
			}
		});
		
		// Empty filler that uses the third column of the three-column group, so each label, text
		// and button row that follows lines up.
		new Label(topComposite, SWT.NONE);
		
		Label label = new Label(topComposite, SWT.NONE);
		label.setText("生效条件：　");
		conditionText = new Text(topComposite, SWT.BORDER);
		// This listener also fires when updateData calls setText. For that reason updateData
		// assigns currentRule before loading the fields, and clears it before blanking them.
		conditionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setCondition(conditionText.getText());
				}
			}				
		});
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		conditionText.setLayoutData(gridData);
		conditionSelectButton = new Button(topComposite, SWT.NONE);
		conditionSelectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Opens the expression editor on the current text. On OK the result replaces the
				// text, and the modify listener then stores it in the rule.
				ExpressionDialog dialog = new ExpressionDialog(ForwardRuleDialog.this.getShell(), conditionText.getText(), dataModel.getOwnerModelName());
				if(dialog.open()==Window.OK){
					conditionText.setText((String)dialog.getReturnData());
				}
			}
		});
		conditionSelectButton.setText("选择...");
		
		label = new Label(topComposite, SWT.NONE);
		label.setText("任务标题：　");
		titleText = new Text(topComposite, SWT.BORDER);
		titleText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setProperty("sName", titleText.getText());
				}
			}				
		});
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		titleText.setLayoutData(gridData);
		titleSelectButton = new Button(topComposite, SWT.NONE);
		titleSelectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog dialog = new ExpressionDialog(ForwardRuleDialog.this.getShell(), titleText.getText(), dataModel.getOwnerModelName());
				if(dialog.open()==Window.OK){
					titleText.setText((String)dialog.getReturnData());
				}
			}
		});
		titleSelectButton.setText("选择...");
		
		label = new Label(topComposite, SWT.NONE);
		label.setText("限制时间：　");
		limitTimeText = new Text(topComposite, SWT.BORDER);
		limitTimeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentRule != null) {
					currentRule.setProperty("sLimitTime", limitTimeText.getText());
				}
			}				
		});
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		limitTimeText.setLayoutData(gridData);
		limitTimeSelectButton = new Button(topComposite, SWT.NONE);
		limitTimeSelectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog dialog = new ExpressionDialog(ForwardRuleDialog.this.getShell(), limitTimeText.getText(), dataModel.getOwnerModelName());
				if(dialog.open()==Window.OK){
					limitTimeText.setText((String)dialog.getReturnData());
				}
			}
		});
		limitTimeSelectButton.setText("选择...");
		
		tabFolder = new CTabFolder(content, SWT.BORDER);
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabFolder.setLayoutData(gd2);
		
		// The tabs are executor, task collaboration and task properties; taskRelationPanel is
		// created after the first tab is selected but is still attached to the third tab.
		CTabItem item2 = new CTabItem(tabFolder, SWT.NONE);
		item2.setText("执行者");
		executorPanel = new RuleExecutorPanel(tabFolder, SWT.NONE);
		item2.setControl(executorPanel);
		
		CTabItem item1 = new CTabItem(tabFolder, SWT.NONE);
		item1.setText("任务协作");
		taskPropPanel = new TaskPropPanel(tabFolder, SWT.NONE);
		item1.setControl(taskPropPanel);
		
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.setText("任务属性");
		
		tabFolder.setSelection(0);
		
		taskRelationPanel = new TaskRelationPanel(tabFolder, SWT.NONE);
		item.setControl(taskRelationPanel);
	}
	
	/**
	 * Copies the panel state into currentRule. The execute and preempt modes are set before
	 * clearProperties so that it keeps them. Any other property not returned by
	 * taskRelationPanel.getData is dropped.
	 */
	protected void writeData(){
		if(currentRule != null){
			currentRule.setOrgTypes(this.executorPanel.getOrgTypes());
			currentRule.setExecutorExpr(this.executorPanel.getExecutorExpr());
			currentRule.setExecutorRangeExpr(this.executorPanel.getExecutorRangeExpr());
			currentRule.setTaskAssignMode(this.taskPropPanel.getTaskAssignMode());
			currentRule.setProperty("sExecuteMode", this.taskPropPanel.getExecuteMode());
			currentRule.setProperty("sPreemptMode", this.taskPropPanel.getPreemptMode());
			currentRule.clearProperties();
			for(String[] pv : this.taskRelationPanel.getData()){
				currentRule.setProperty(pv[0], pv[1]);
			}
		}
	}
	
	/**
	 * Removes only the first item with a matching name; the break right after the removal stops
	 * the loop from continuing over the changed list.
	 */
	public void deleteRule(String rulename){
		for(ForwardRuleItem item : ruleData){
			if(item.getName().equals(rulename)){
				ruleData.remove(item);
				break;
			}
		}
	}
	
	/**
	 * Saves the current rule first, so edits still in the panels are included before the model is
	 * rebuilt.
	 */
	public Object getReturnValue() {
		writeData();
		if(dataModel != null) {
			Process process = getProcess();
			if(process != null) {
				String figureName = dataModel.getSelectedFigureName();
				if(!"".equals(figureName)) {
					BaseMElement figure = (BaseMElement)process.findChildByProperty("name", figureName);
					if(figure instanceof BusinessActivity) {
						List list = ((BusinessActivity) figure).getTransferRuleList();
						if(list != null) {
							int count = list.size();
							// Removes the first rule through its parent until the list is empty,
							// re-reading the size after each removal; this relies on the returned
							// list shrinking as children are removed.
							while(count > 0) {
								TransferRule rule = (TransferRule)list.get(0);
								rule.getParentMElement().removeChild(rule);
								count = list.size();
							}
						}             
						// One TransferRule is created per item, in ruleData order.
						for (ForwardRuleItem data : ruleData) {
							TransferRule rule = new TransferRule();
							rule.setCondition(data.getCondition());
							rule.setDialogEnabled(data.isDialogEnabled());
							rule.setSaveEnabled(data.isSaveEnabled());
							rule.setTaskAssignMode(data.getTaskAssignMode());
							// 执行者
							ExecutorRange executorRange = new ExecutorRange();
							executorRange.setRangeExpr(data.getExecutorRangeExpr());
							executorRange.setDefaultExpr(data.getExecutorExpr());
							// A comma-separated orgTypes string becomes one Kind child per part,
							// so "a,b" gives two Kinds; an empty string gives none.
							if (!"".equals(data.getOrgTypes())) {
								String[] values = data.getOrgTypes().split(",");
								for (String v : values) {
									Kind kind = new Kind();
									kind.setText(v);
									executorRange.addChild(kind);
								}
							}
							rule.addChild(executorRange);
							// Every property, including sName, sLimitTime and the modes, is
							// written as a TaskRelation under a single TaskRelationValue; that
							// element is left out when the map is empty.
							if (data.getPropertiesCount() > 0) {
								TaskRelationValue value = new TaskRelationValue();
								for (int i = 0; i < data.getPropertiesCount(); i++) {
									String propName = data.getPropertyName(i);
									TaskRelation propValue = new TaskRelation();
									propValue.setName(propName);
									propValue.setText(data.getProperty(propName));
									value.addChild(propValue);
								}
								rule.addChild(value);
							}
							figure.addChild(rule);
						}
					}
				}
			}
		}
		// The "transfer-rule" entry is the display text for the property cell and depends only on
		// whether any rule exists.
		Map<String, String> values = new HashMap<String, String>();
		if(this.ruleData.size() > 0) {
			values.put("transfer-rule", "单击按钮修改");
		} else
			values.put("transfer-rule", "未设置");
		return values;
	}
	
	/**
	 * True when the process has a non-blank start value equal to the unit of one of the selected
	 * activity's inputs; updateData uses it to pick the default executor expressions for a new
	 * rule.
	 */
	private boolean hasStartInput() {
		if(dataModel != null) {
			Process process = getProcess();
			if(process != null) {
				String figureName = dataModel.getSelectedFigureName();
				if(!"".equals(figureName)) {
					BaseMElement figure = (BaseMElement)process.findChildByProperty("name", figureName);
					if(figure instanceof BusinessActivity) {
						String start = process.getStart();
						if(start != null && !"".equals(start.trim())) {
							@SuppressWarnings("unchecked")
							List<Input> list = ((BusinessActivity) figure).getInputList();
							for (Input input : list) {
								if(start.equals(input.getUnit())) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Without a data model nothing is loaded and the shell title is left unchanged.
	 */
	public void initData() {
		ruleListPanel.setRuleName("转发规则");
		
		List list = null;		
		if(this.dataModel == null)
			return;
		Process process = getProcess();
		if(process != null) {
			String figureName = dataModel.getSelectedFigureName();
			if(!"".equals(figureName)) {
				BaseMElement figure = (BaseMElement)process.findChildByProperty("name", figureName);
				if(figure instanceof BusinessActivity) {
					list = ((BusinessActivity) figure).getTransferRuleList();
				}
			}
		}
		if(list != null) {
			int i = 1;
			for (Object obj : list) {
				TransferRule rule = (TransferRule)obj;
				ForwardRuleItem data = new ForwardRuleItem(false);
				
				// Names are the prefix followed by the 1-based position in the model list, so the
				// second rule gets suffix 2; these names are how the list panel and updateData
				// refer to rules.
				data.setName("转发规则" + String.valueOf(i++));
				
				data.setCondition(rule.getCondition());
				data.setDialogEnabled(rule.isDialogEnabled());
				data.setSaveEnabled(rule.isSaveEnabled());
				data.setTaskAssignMode(rule.getTaskAssignMode());
				// 执行者
				ExecutorRange executorRange = rule.getExecutorRange();
				if (executorRange != null) {
					data.setExecutorExpr(executorRange.getDefaultExpr());
					data.setExecutorRangeExpr(executorRange.getRangeExpr());
					data.setShown(false);
					// Joins Kind texts with a leading comma and strips the first one. For example,
					// " a" and "b" give ",a,b" and then "a,b"; Kinds with null text are skipped.
					StringBuffer buffer = new StringBuffer();
					@SuppressWarnings("unchecked")
					List<Kind> executorOrgTypes = executorRange.getKindList();
					for (Kind k : executorOrgTypes) {
						if (k.getText() != null) {
							buffer.append("," + k.getText().trim());
						}
					}
					if (buffer.length() > 0) {
						data.setOrgTypes(buffer.toString().substring(1));
					}
				}
				
				// Task relations come back as plain properties, which restores sName, sLimitTime
				// and the modes written by getReturnValue.
				TaskRelationValue taskRelationValue = rule.getTaskRelationValue();
				if (taskRelationValue != null) {
					@SuppressWarnings("unchecked")
					List<TaskRelation> taskRelation = taskRelationValue.getTaskRelationList();
					for (TaskRelation t : taskRelation) {
						data.setProperty(t.getName(), t.getText());
					}
				}
				
				ruleData.add(data);
			}
			this.ruleListPanel.setRuleList(list);
		}
		getShell().setText("转发规则 - " + getProcessName());
	}
	
	public String isValid() {
		return this.taskRelationPanel.isValid();
	}
	
	/**
	 * The model must reach both panels before initData, which reads it.
	 */
	public void setPropertyItem(PropertyItem propertyItem) {
		dataModel = (ProcessDataModel) propertyItem.getOwerElement().getDataModel();
		this.taskRelationPanel.setDataModel(dataModel);
		
		this.executorPanel.setDataModel(dataModel);
		initData();
	}
	
	/**
	 * Once set, the cached process is returned even if the model's process list changes later.
	 */
	protected Process getProcess(){
		if(process == null && dataModel!=null){
			List list = dataModel.getProcessList();
			if(list.size() > 0)
				process = (Process)list.get(0);
		}
		
		return process;
	}
	
    protected String getProcessName(){
    	Process process = this.getProcess();
    	if(process != null) {
    		return process.getName();
    	}
    	return "";
    }

	/**
	 * Shows the relation panel's error message and reports failure; a null message means the page
	 * is valid.
	 */
	public boolean validate() {
		String errMsg = taskRelationPanel.isValid();
		if(errMsg != null){
			MessageBox messageBox = new MessageBox(this.getShell());
			messageBox.setMessage(errMsg);
			messageBox.setText("提示");
			messageBox.open();
			return false;
		}
		return true;
	}
	
	/**
	 * Both indices must be valid positions in ruleData; List.get throws otherwise.
	 */
	public void swapRuleData(int index1, int index2) {
		ForwardRuleItem data1 = ruleData.get(index1);
		ForwardRuleItem data2 = ruleData.get(index2);
		
		ruleData.set(index2, data1);
		ruleData.set(index1, data2);
	}
	
    /**
     * Returns the activity's local label, falls back to its name when the label is blank, and
     * returns "" when no matching activity is found.
     */
    private String getActivityLabel(){
    	String label = "";
    	if(dataModel != null) {
			List list = dataModel.getProcessList();
			if(list.size() > 0){
				Process process = (Process)list.get(0);
				if(process != null) {
					String figureName = dataModel.getSelectedFigureName();
					if(!"".equals(figureName)) {
						BaseMElement figure = (BaseMElement)process.findChildByProperty("name", figureName);
						if(figure instanceof BusinessActivity) {
							label = ((BusinessActivity)figure).getLocalLabelText();
							if(label == null || "".equals(label.trim())){
								label = ((BusinessActivity)figure).getName();
							}
						}
					}
				}
			}
    	}
    	return label;
    }
	
	/**
	 * An empty ruleName means no rule is selected; otherwise the named rule is loaded or created.
	 * writeData runs first so the previous rule keeps its panel edits before currentRule moves.
	 */
	public void updateData(String ruleName) {
		writeData();
		
		List<String[]> datas = new ArrayList<String[]>();
		
		if(!"".equals(ruleName)){
			ForwardRuleItem currentData = (ForwardRuleItem)CommonUtils.findRuleData(ruleData, ruleName);
			if(currentData == null){
				currentData = new ForwardRuleItem(true);
				currentData.setName(ruleName);
				// The default title is a quoted expression built from the activity label, e.g.
				// 'prefix + label' wrapped in single quotes.
				currentData.setProperty("sName", "\'" + "转发：" + getActivityLabel() + "\'");
				// With a start input the executor defaults to the current person; otherwise only a
				// range expression is set and the default executor stays empty.
				if(hasStartInput()){
					currentData.setExecutorExpr("currentPersonMember()");
					currentData.setExecutorRangeExpr("currentPersonMember()");
				}else{
					currentData.setExecutorRangeExpr("findOrgUnitsHasCActivity(\'\', false)");
				}
				ruleData.add(currentData);
			}
			if(currentData != null){
				for(int i=0; i<currentData.getPropertiesCount(); i++){
					String key = currentData.getPropertyName(i);
					// The basic keys are edited by the text fields and taskPropPanel, so only the
					// remaining properties are shown in the relation panel.
					if(!"sName".equals(key) && !"sLimitTime".equals(key) && !"sExecuteMode".equals(key) && 
							!"sPreemptMode".equals(key) && !"sExecuteMode2".equals(key)){
						datas.add(new String[]{key, currentData.getProperty(key)});
					}
				}
			}
			
			this.currentRule = currentData;
			conditionText.setText(currentRule.getCondition());
			titleText.setText(currentRule.getProperty("sName"));
			limitTimeText.setText(currentRule.getProperty("sLimitTime"));
			this.forwardConfirmButton.setSelection(currentRule.isDialogEnabled());
			this.saveOptionButton.setSelection(currentRule.isSaveEnabled());
			
			executorPanel.setOrgTypes(currentData.getOrgTypes());
			executorPanel.setExecutorExpr(currentData.getExecutorExpr());
			executorPanel.setExecutorRangeExpr(currentData.getExecutorRangeExpr());
			this.taskPropPanel.setTaskAssignMode(currentData.getTaskAssignMode());
			this.taskPropPanel.setExecuteMode(currentData.getProperty("sExecuteMode"));
			this.taskPropPanel.setPreemptMode(currentData.getProperty("sPreemptMode"));
		}else{
			// Cleared before the fields are blanked so the modify listeners write nothing. The
			// widgets show the defaults that a new rule would start with.
			this.currentRule = null;
			conditionText.setText("");
			titleText.setText("");
			limitTimeText.setText("");
			this.forwardConfirmButton.setSelection(true);
			this.saveOptionButton.setSelection(true);
			executorPanel.setExecutorExpr("");
			executorPanel.setExecutorRangeExpr("");
			this.taskPropPanel.setTaskAssignMode("together");
			this.taskPropPanel.setExecuteMode("temPreempt");
			this.taskPropPanel.setPreemptMode("tpmOpen");
		}
		
		// All editing controls and tabs are enabled only while a rule is selected.
		conditionText.setEnabled(!"".equals(ruleName));
		forwardConfirmButton.setEnabled(!"".equals(ruleName));
		saveOptionButton.setEnabled(!"".equals(ruleName));
		titleText.setEnabled(!"".equals(ruleName));
		limitTimeText.setEnabled(!"".equals(ruleName));
		conditionSelectButton.setEnabled(!"".equals(ruleName));
		titleSelectButton.setEnabled(!"".equals(ruleName));
		limitTimeSelectButton.setEnabled(!"".equals(ruleName));
		
		this.executorPanel.updateData(!"".equals(ruleName));
		this.taskPropPanel.updateData(!"".equals(ruleName));
		this.taskRelationPanel.updateData(!"".equals(ruleName), datas, true);
		
		this.tabFolder.setEnabled(!"".equals(ruleName));
	}
	/**
	 * The strategy is ignored; getReturnValue always builds its own map.
	 */
	public void setReturnValueStrategy(IPropertyValueStrategy strategy) {		
	}
}
