/*
 * Edits the notice rules of a process, or of the business activity selected in the data model, as
 * a property dialog page. setPropertyItem stores the data model and calls loadRules, which copies
 * each NoticeRule into an in-memory RuleEntry. When the rule list panel selects a rule, updateData
 * flushes the executor and task-property panels into the previous entry and then fills every
 * widget from the chosen one. Widget listeners write edits straight into currentEntry.
 * getReturnValue flushes once more, removes the target element's existing NoticeRule children and
 * rebuilds them from ruleEntries. The text of startOccasionButton doubles as a mode flag: "中止时"
 * means process-level rules, anything else means activity-level rules.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ExecutorRange;
import com.callavel.design.model.element.Kind;
import com.callavel.design.model.element.NoticeRule;
import com.callavel.design.model.element.Occasion;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.design.model.element.TaskRelation;
import com.callavel.design.model.element.TaskRelationValue;
import com.callavel.studio.ui.dialogs.ExpressionDialog;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.ui.editors.process.CommonUtils;
import com.callavel.ui.editors.process.ProcessDataModel;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Left column holds the rule list, right column holds the basic-info group above a tab folder with
 * the executor and task-property panels; all edits land in RuleEntry objects until getReturnValue
 * writes them to the model.
 */
public class NoticeRuleDialog extends Composite implements
		IPropertyDialogPage {

	private Combo activityCombo;
	private Text pageUrlText;
	private Text limitTimeText;
	private Text titleText;
	private Text conditionText;
	private Button startOccasionButton;
	private Button endOccasionButton;
	private Button confirmButton;
	private Button saveButton;
	private Button autoFinishButton;
	private Button conditionSelectButton,titleSelectButton,limitTimeSelectButton, pageSelectButton;

	private CTabFolder tabFolder;

	private RuleListPanel ruleListPanel;
	private RuleExecutorPanel executorPanel;
	private TaskRelationPanel taskRelationPanel;

	private ProcessDataModel dataModel;
	private Process process = null;
	
	/**
	 * Per-rule editing state; the condition, name and the properties map come from RuleData, while
	 * the fields below hold what the dialog's own widgets and the executor panel edit.
	 */
	class RuleEntry extends RuleData {
		/**
		 * Default matches the initial process-mode widget state, where only endOccasionButton is
		 * checked.
		 */
		private String occasion = "finishProcess";
		private boolean dialogEnabled = true;
		private boolean saveEnabled = true;
		private boolean executorFlag = false;
		private boolean rangeEnabled = true;
		private String defaultExpr;
		private String rangeExpr = "";
		private String orgTypes = "";
		private String whenToUnit = "";

		/**
		 * Only new rules get the quoted 'finishWhenOpen' execute mode, so the auto-finish box
		 * starts checked for them; loaded rules keep whatever task relations the model had.
		 */
		public RuleEntry(boolean isNew) {
			super();
			if(isNew){
				properties.put("sExecuteMode2", "'finishWhenOpen'");
			}
		}

		public void removeProperty(String key) {
			properties.remove(key);
		}

		/**
		 * The getters below return "" for null so callers can compare with "" and call contains
		 * without null checks; getWhenToUnit does not, so updateData also tests for the text
		 * "null".
		 */
		public String getOrgTypes() {
			return orgTypes == null ? "" : orgTypes;
		}

		public void setOrgTypes(String orgTypes) {
			this.orgTypes = orgTypes;
		}

		public String getOccasion() {
			return occasion == null ? "" : occasion;
		}

		public void setOccasion(String occasion) {
			this.occasion = occasion;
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

		public void setRangeEnabled(boolean rangeEnabled) {
			this.rangeEnabled = rangeEnabled;
		}

		public String getDefaultExpr() {
			return defaultExpr == null ? "" : defaultExpr;
		}

		public void setDefaultExpr(String defaultExpr) {
			this.defaultExpr = defaultExpr;
		}

		public String getRangeExpr() {
			return rangeExpr == null ? "" : rangeExpr;
		}

		public void setRangeExpr(String rangeExpr) {
			this.rangeExpr = rangeExpr;
		}

		public String getWhenToUnit() {
			return whenToUnit;
		}

		public void setWhenToUnit(String whenToUnit) {
			this.whenToUnit = whenToUnit;
		}

		// keeps only the non-empty properties not listed in the task property table
		@Override
		public void clearProperties() {
			String name = properties.get("sName");
			String limit = properties.get("sLimitTime");
			String url = properties.get("sEURL");
			String open = properties.get("sExecuteMode2");
			String execMode = properties.get("sExecuteMode");
			String preemptMode = properties.get("sPreemptMode");
			// applyEditorsToEntry calls this before re-adding the rows from the task table, so
			// rows deleted there disappear while the six fields edited by other widgets survive;
			// blank values are dropped so they never become empty TaskRelation children.
			properties.clear();
			if (execMode != null && !"".equals(execMode)) {
				properties.put("sExecuteMode", execMode);
			}
			if (preemptMode != null && !"".equals(preemptMode)) {
				properties.put("sPreemptMode", preemptMode);
			}
			if (name != null && !"".equals(name)) {
				properties.put("sName", name);
			}
			if (limit != null && !"".equals(limit)) {
				properties.put("sLimitTime", limit);
			}
			if (url != null && !"".equals(url)) {
				properties.put("sEURL", url);
			}
			if (open != null && !"".equals(open)) {
				properties.put("sExecuteMode2", open);
			}
		}

	}

	/**
	 * Order follows the rule list panel; swapRuleData keeps them in step and getReturnValue writes
	 * rules in this order.
	 */
	private List<RuleEntry> ruleEntries = new ArrayList<NoticeRuleDialog.RuleEntry>();
	/**
	 * Null when no rule is selected; every listener skips its update in that case.
	 */
	private RuleEntry currentEntry;
	// comma-separated business activity names, in the same order as the combo items
	private String activityNames = "";

	/**
	 * DLU margins are converted through the parent's font metrics so spacing scales with the
	 * system font; the basic-info group uses three columns (label, field, select button), and
	 * empty Labels fill unused cells.
	 */
	public NoticeRuleDialog(Composite parent, int style) {
		super(parent, style);
		GC gc = new GC(parent);
		FontMetrics fontMetrics = gc.getFontMetrics();
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = Dialog.convertVerticalDLUsToPixels(fontMetrics, 7);
		gl.marginWidth = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 7);
		setLayout(gl);
		parent.setSize(600, 550);

		ruleListPanel = new RuleListPanel(this, SWT.NONE);
		ruleListPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				true));
		ruleListPanel.setRuleName("通知规则");

		Composite centerComp = new Composite(this, SWT.NONE);
		GridLayout cgl = new GridLayout();
		cgl.marginHeight = 0;
		cgl.marginWidth = 0;
		centerComp.setLayout(cgl);
		centerComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		Group baseInfoGroup = new Group(centerComp, SWT.NONE);
		baseInfoGroup.setText("基本信息");
		GridLayout bgl = new GridLayout();
		bgl.numColumns = 3;
		baseInfoGroup.setLayout(bgl);
		baseInfoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));

		Label occasionLabel = new Label(baseInfoGroup, SWT.NONE);
		occasionLabel.setText("通知时机：　");

		Composite occasionComp = new Composite(baseInfoGroup, SWT.NONE);
		GridData gd = new GridData();
		occasionComp.setLayoutData(gd);
		GridLayout ol = new GridLayout();
		ol.horizontalSpacing = 15;
		ol.marginLeft = -5;
		ol.numColumns = 2;
		occasionComp.setLayout(ol);

		startOccasionButton = new Button(occasionComp, SWT.CHECK | SWT.LEFT);
		// Rebuilds the whole occasion string from both checkboxes on each click, e.g. in process
		// mode both checked gives "abortProcess finishProcess", only the second gives
		// "finishProcess", neither gives "".
		startOccasionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(
					org.eclipse.swt.events.SelectionEvent e) {
				if (currentEntry != null) {
					String occasion = "";
					if ("中止时".equals(startOccasionButton
							.getText())) {
						if (startOccasionButton
								.getSelection()) {
							occasion = "abortProcess";
						}
						if (endOccasionButton.getSelection()) {
							if(!"".equals(occasion)){
								occasion += " finishProcess";
							}else{
								occasion = "finishProcess";
							}
						}
					}else{
						if (startOccasionButton
								.getSelection()) {
							occasion = "advanceProcess";
						}
						if (endOccasionButton.getSelection()) {
							if(!"".equals(occasion)){
								occasion += " backProcess";
							}else{
								occasion = "backProcess";
							}
						}
					}
					currentEntry.setOccasion(occasion);
				}
			}
		});
		GridData gd1 = new GridData();
		startOccasionButton.setLayoutData(gd1);
		startOccasionButton.setText("中止时");

		endOccasionButton = new Button(occasionComp, SWT.CHECK);
		// Same computation as the first checkbox's listener, so clicking either box yields the
		// same string; a change to the occasion encoding must be made in both listeners.
		endOccasionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(
					org.eclipse.swt.events.SelectionEvent e) {
				if (currentEntry != null) {
					String occasion = "";
					if ("中止时".equals(startOccasionButton
							.getText())) {
						if (startOccasionButton
								.getSelection()) {
							occasion = "abortProcess";
						}
						if (endOccasionButton.getSelection()) {
							if(!"".equals(occasion)){
								occasion += " finishProcess";
							}else{
								occasion = "finishProcess";
							}
						}
					}else{
						if (startOccasionButton
								.getSelection()) {
							occasion = "advanceProcess";
						}
						if (endOccasionButton.getSelection()) {
							if(!"".equals(occasion)){
								occasion += " backProcess";
							}else{
								occasion = "backProcess";
							}
						}
					}
					currentEntry.setOccasion(occasion);
				}
			}
		});
		// Checked at start to agree with the RuleEntry default occasion "finishProcess".
		endOccasionButton.setSelection(true);
		endOccasionButton.setText("结束时");
		// Filler for the third grid column of this row.
		new Label(baseInfoGroup, SWT.NONE);

		confirmButton = new Button(baseInfoGroup, SWT.CHECK);
		confirmButton.setText("通知确认");
		confirmButton
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {
						if (currentEntry != null) {
							currentEntry.setDialogEnabled(confirmButton
									.getSelection());
						}
					}
				});
		confirmButton.setSelection(true);

		saveButton = new Button(baseInfoGroup, SWT.CHECK);
		saveButton.setText("是否需要保存");
		saveButton.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			public void widgetSelected(
					org.eclipse.swt.events.SelectionEvent e) {
				if (currentEntry != null) {
					currentEntry.setSaveEnabled(saveButton.getSelection());
				}
			}
		});
		new Label(baseInfoGroup, SWT.NONE);

		autoFinishButton = new Button(baseInfoGroup, SWT.CHECK);
		autoFinishButton.setText("打开后自动结束");
		// The execute mode is stored with single quotes; updateData checks the box only for that
		// exact quoted text, so any other value shows as unchecked.
		autoFinishButton.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			public void widgetSelected(
					org.eclipse.swt.events.SelectionEvent e) {
				if (currentEntry != null) {
					if(autoFinishButton.getSelection()){
						currentEntry.setProperty("sExecuteMode2", "'finishWhenOpen'");
					}else{
						currentEntry.removeProperty("sExecuteMode2");
					}
				}
			}
		});
		autoFinishButton.setSelection(true);

		Label l = new Label(baseInfoGroup, SWT.NONE);
		l.setText("");

		new Label(baseInfoGroup, SWT.NONE);
		Label conditionLabel = new Label(baseInfoGroup, SWT.NONE);
		conditionLabel.setText("生效条件：　");
		conditionText = new Text(baseInfoGroup, SWT.BORDER);
		// Also fires when updateData calls setText; currentEntry is already the newly selected
		// entry by then, so the loaded value is written back into the same entry.
		conditionText
				.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
					public void modifyText(
							org.eclipse.swt.events.ModifyEvent e) {
						if (currentEntry != null) {
							currentEntry.setCondition(conditionText.getText());
						}
					}
				});
		GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		conditionText.setLayoutData(gd2);
		
		conditionSelectButton = new Button(baseInfoGroup, SWT.NONE);
		conditionSelectButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The expression dialog starts from the current text; accepting it replaces the
				// text, and the modify listener then copies the result into currentEntry.
				ExpressionDialog dlg = new ExpressionDialog(getShell(), conditionText.getText(), dataModel.getOwnerModelName());
				if(dlg.open() == Dialog.OK){
					conditionText.setText((String)dlg.getReturnData());
				}
			}
		});
		conditionSelectButton.setText("选择...");
		
		Label titleLabel = new Label(baseInfoGroup, SWT.NONE);
		titleLabel.setText("通知标题：　");
		titleText = new Text(baseInfoGroup, SWT.BORDER);
		titleText.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
			public void modifyText(org.eclipse.swt.events.ModifyEvent e) {
				if (currentEntry != null){
					currentEntry.setProperty("sName",titleText.getText());
				} 
			}
		});
		GridData gdt = new GridData(SWT.FILL, SWT.CENTER, true, false);
		titleText.setLayoutData(gdt);
		
		titleSelectButton = new Button(baseInfoGroup, SWT.NONE);
		titleSelectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog dlg = new ExpressionDialog(getShell(), titleText.getText(), dataModel.getOwnerModelName());
				if(dlg.open() == Dialog.OK){
					titleText.setText((String)dlg.getReturnData());
				}
			}
		});
		titleSelectButton.setText("选择...");
		
		Label limitTimeLabel = new Label(baseInfoGroup, SWT.NONE);
		limitTimeLabel.setText("限制时间：　");
		limitTimeText = new Text(baseInfoGroup, SWT.BORDER);
		limitTimeText.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
			public void modifyText(org.eclipse.swt.events.ModifyEvent e) {
				if (currentEntry != null){
					currentEntry.setProperty("sLimitTime",limitTimeText.getText());
				} 
			}
		});
		GridData gdlt = new GridData(SWT.FILL, SWT.CENTER, true, false);
		limitTimeText.setLayoutData(gdlt);
		
		limitTimeSelectButton = new Button(baseInfoGroup, SWT.NONE);
		limitTimeSelectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExpressionDialog dlg = new ExpressionDialog(getShell(), limitTimeText.getText(), dataModel.getOwnerModelName());
				if(dlg.open() == Dialog.OK){
					limitTimeText.setText((String)dlg.getReturnData());
				}
			}
		});
		limitTimeSelectButton.setText("选择...");
		
		Label pageLabel = new Label(baseInfoGroup, SWT.NONE);
		pageLabel.setText("处理页面：　");
		pageUrlText = new Text(baseInfoGroup, SWT.BORDER);
		pageUrlText.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
			public void modifyText(org.eclipse.swt.events.ModifyEvent e) {
				if (currentEntry != null)
					currentEntry.setProperty("sEURL",pageUrlText.getText());
			}
		});
		GridData gdpu = new GridData(SWT.FILL, SWT.CENTER, true, false);
		pageUrlText.setLayoutData(gdpu);
		
		pageSelectButton = new Button(baseInfoGroup, SWT.NONE);
		pageSelectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selected page is wrapped in single quotes, the same quoted form used for the
				// default title, e.g. a returned path p is stored as 'p'.
				BizActivityPageSelectDialog dlg = new BizActivityPageSelectDialog(getShell());
				dlg.initData(dataModel);
				if(dlg.open() == Dialog.OK){
					pageUrlText.setText("'" + dlg.getReturnData() + "'");
				}
			}
		});
		pageSelectButton.setText("选择...");
		
		Label activityLabel = new Label(baseInfoGroup, SWT.WRAP);
		activityLabel.setText("当流出到此环节时：");

		activityCombo = new Combo(baseInfoGroup, SWT.NONE);
		// The combo shows labels but the entry stores activity names, so the selected index is
		// mapped into activityNames by position, e.g. names "a1,a2" with labels "First,Second":
		// selecting index 1 stores "a2"; no selected item (index -1) clears the value.
		activityCombo
				.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
					public void modifyText(
							org.eclipse.swt.events.ModifyEvent e) {
						if (currentEntry != null) {
							int idx = activityCombo.getSelectionIndex();
							if(idx >= 0){
								String[] items = activityNames.split(",");
								if (idx >= 0 && idx < items.length) {
									currentEntry.setWhenToUnit(items[idx]);
								}
							}else{
								currentEntry.setWhenToUnit("");
							}
						}
					}
				});
		GridData gdc = new GridData(SWT.FILL, SWT.CENTER, true, false);
		activityCombo.setLayoutData(gdc);
		
		l = new Label(baseInfoGroup, SWT.NONE);

		tabFolder = new CTabFolder(centerComp, SWT.BORDER);
		GridData gdtf = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabFolder.setLayoutData(gdtf);

		CTabItem executorItem = new CTabItem(tabFolder, SWT.NONE);
		executorItem.setText("执行者");
		executorPanel = new RuleExecutorPanel(tabFolder, SWT.NONE);
		executorItem.setControl(executorPanel);

		CTabItem taskItem = new CTabItem(tabFolder, SWT.NONE);
		taskItem.setText("任务属性");
		// Makes the executor tab the visible one when the dialog opens.
		tabFolder.setSelection(0);
		taskRelationPanel = new TaskRelationPanel(tabFolder, SWT.NONE);
		taskItem.setControl(taskRelationPanel);
	}

	/**
	 * Removes only the first entry with that name; the break matters because continuing a for-each
	 * loop after removing from the list would throw ConcurrentModificationException. An unknown
	 * name changes nothing.
	 */
	public void deleteRule(String ruleName) {
		for (RuleEntry ruleEntry : ruleEntries) {
			if (ruleEntry.getName().equals(ruleName)) {
				ruleEntries.remove(ruleEntry);
				break;
			}
		}
	}

	/**
	 * Flushes the panels first so edits to the selected rule that live only in the executor and
	 * task panels are not lost, then replaces the model's rules on the process or selected
	 * activity.
	 */
	public Object getReturnValue() {
		applyEditorsToEntry();
		if (dataModel != null) {
			Process process = getProcess();
			if(process != null){
				BaseMElement element = process;
				List<NoticeRule> newRules = null;
				String activityName = dataModel.getSelectedFigureName();
				// An empty selected figure name means the dialog edits process-level rules.
				if ("".equals(activityName)) {
					newRules = process.getNoticeRuleList();
				} else {
					element = (BaseMElement) process.findChildByProperty(
							"name", activityName);
					if (element instanceof BusinessActivity) {
						newRules = ((BusinessActivity) element).getNoticeRuleList();
					}
				}
				if(newRules != null){
					// Always removes index 0, so the loop ends only because removeChild shrinks
					// the list returned by getNoticeRuleList.
					while(newRules.size() > 0){
						NoticeRule r = newRules.get(0);
						r.getParentMElement().removeChild(r);
					}
				}
				
				// Each entry becomes a new NoticeRule appended to the element in list order.
				for (RuleEntry ruleEntry : ruleEntries) {
					NoticeRule r = new NoticeRule();
					r.setCondition(ruleEntry.getCondition());
					r.setDialogEnabled(ruleEntry.isDialogEnabled());
					r.setSaveEnabled(ruleEntry.isSaveEnabled());
					r.setWhenToUnit(ruleEntry.getWhenToUnit());
					r.setTaskAssignMode("singleness");
					String occasionStr = ruleEntry.getOccasion() ;
					// Occasions are detected with contains and added in a fixed order (abort,
					// finish, advance, back), e.g. "finishProcess abortProcess" still yields
					// abortProcess then finishProcess children.
					if(!"".equals(occasionStr)){
						if(occasionStr.contains("abortProcess")){
							Occasion o = new Occasion();
							o.setText("abortProcess");
							r.addChild(o);
						}
						if(occasionStr.contains("finishProcess")){
							Occasion o = new Occasion();
							o.setText("finishProcess");
							r.addChild(o);
						}
						if(occasionStr.contains("advanceProcess")){
							Occasion o = new Occasion();
							o.setText("advanceProcess");
							r.addChild(o);
						}
						if(occasionStr.contains("backProcess")){
							Occasion o = new Occasion();
							o.setText("backProcess");
							r.addChild(o);
						}
					}
					// An ExecutorRange child is added for every rule, even when both expressions
					// are empty.
					ExecutorRange range = new ExecutorRange();
					range.setRangeExpr(ruleEntry.getRangeExpr());
					range.setDefaultExpr(ruleEntry.getDefaultExpr());
					// orgTypes is comma separated and each part becomes one Kind, e.g. "a,b" gives
					// two Kind children.
					if(!"".equals(ruleEntry.getOrgTypes())){
						String[] types = ruleEntry.getOrgTypes().split(",");
						for(String name : types){
							Kind kind = new Kind();
							kind.setText(name);
							range.addChild(kind);
						}
					}
					r.addChild(range);
					// Every property, including sName, sLimitTime, sEURL and the execute modes,
					// becomes a TaskRelation name/text pair; rules without properties get no
					// TaskRelationValue.
					if (ruleEntry.getPropertiesCount() > 0) {
						TaskRelationValue values = new TaskRelationValue();
						for (int i = 0; i < ruleEntry.getPropertiesCount(); i++) {
							String v = ruleEntry.getPropertyName(i);
							TaskRelation tr = new TaskRelation();
							tr.setName(v);
							tr.setText(ruleEntry.getProperty(v));
							values.addChild(tr);
						}
						r.addChild(values);
					}
					element.addChild(r);
				}
			}
		}
		// Summary text for the property sheet depends only on whether any entries exist, even when
		// nothing was written because dataModel is null.
		Map<String, String> result = new HashMap<String, String>();
		if(ruleEntries.size() > 0){
			result.put("notice-rule", "单击按钮修改");
		}else{
			result.put("notice-rule", "未设置");
		}
		return result;
	}

	/**
	 * Null from the task relation panel means the data is valid; any other string is the message
	 * to show.
	 */
	public String isValid() {
		return taskRelationPanel.isValid();
	}

	/**
	 * Must run before the dialog is used: both panels and loadRules read dataModel, and every
	 * select button dereferences it.
	 */
	public void setPropertyItem(PropertyItem item) {
		dataModel = (ProcessDataModel) item.getOwerElement()
				.getDataModel();
		taskRelationPanel.setDataModel(dataModel);
		executorPanel.setDataModel(dataModel);
		loadRules();
	}
	
	/**
	 * Caches the first process of the data model; later calls return the cached one without
	 * looking at the model again.
	 */
	private Process getProcess(){
		if(process == null && dataModel != null){
			List<Process> processList = dataModel.getProcessList();
			if(processList.size() > 0){
				process = processList.get(0);
			}
		}
		return process;
	}

	private String getProcessName() {
		Process process = getProcess();
		if (process != null)
			return process.getName();
		return "";
	}

	/**
	 * Shows the task panel's error text in a message box and returns false; returns true when
	 * isValid yields null.
	 */
	public boolean validate() {
		String t = taskRelationPanel.isValid();
		if (t != null) {
			MessageBox box = new MessageBox(getShell());
			box.setMessage(t);
			box.setText("提示");
			box.open();
			return false;
		}
		return true;
	}

	/**
	 * Runs once from setPropertyItem; switches the widgets to activity mode when a figure is
	 * selected, fills the activity combo and converts the model's rules into RuleEntry objects.
	 */
	private void loadRules() {
		if (dataModel != null) {
			List<NoticeRule> rules = null;
			// Wraps the single cached process in a list; null or empty means no rules are loaded.
			List<Process> processes = getProcess() == null ? null : Arrays.asList(getProcess());
			if (processes != null && processes.size() > 0) {
				String activityName = dataModel.getSelectedFigureName();
				if ("".equals(activityName)) {
					rules = processes.get(0).getNoticeRuleList();
				} else {
					// Changing these texts switches every listener, updateData and getReturnValue
					// to the advance/back occasions.
					startOccasionButton.setText("流转时");
					startOccasionButton.setSelection(true);
					endOccasionButton.setText("回退时");
					endOccasionButton.setSelection(false);
					
					List<BusinessActivity> bizActs = processes.get(0).getBusinessActivityList();
					String itemsTitle = "";
					// Builds two parallel comma-separated lists, names in activityNames and
					// display labels in itemsTitle; a blank label falls back to the name so both
					// lists keep the same length and order.
					for(BusinessActivity ba : bizActs){
						if(!"".equals(activityNames)){
							activityNames += ",";
						}
						String name = ba.getName();
						activityNames += name;
						String label = ba.getLocalLabelText();
						if(label == null || "".equals(label.trim())){
							label = name;
						}
						if(!"".equals(itemsTitle)){
							itemsTitle += ",";
						}
						itemsTitle += label;
					}
					activityCombo.setItems(itemsTitle.split(","));
					BaseMElement element = (BaseMElement) processes.get(0).findChildByProperty("name", activityName);
					if (element instanceof BusinessActivity) {
						rules = ((BusinessActivity) element).getNoticeRuleList();
					}
				}
			}
			if (rules != null) {
				// Entry names are generated by position, "通知规则1", "通知规则2" and so on, rather than
				// read from the model.
				int x = 1;
				for (NoticeRule ar : rules) {
					RuleEntry entry = new RuleEntry(false);
					entry.setName("通知规则" + String.valueOf(x++));
					entry.setCondition(ar.getCondition());
					entry.setDialogEnabled(ar.isDialogEnabled());
					entry.setSaveEnabled(ar.isSaveEnabled());
					entry.setWhenToUnit(ar.getWhenToUnit());
					// In activity mode the default occasion is advanceProcess, overwritten below
					// whenever the rule has an occasion list.
					if(!"中止时".equals(startOccasionButton.getText())){
						entry.setOccasion("advanceProcess");						
					}
					List<Occasion> occasions = ar.getOccasionList();
					if(occasions != null){
						String occasionStr = "";
						for(Occasion o : occasions){
							if(!"".equals(occasionStr)){
								occasionStr += " ";
							}
							occasionStr += o.getText();
						}
						entry.setOccasion(occasionStr);
					}
					ExecutorRange range = ar.getExecutorRange();
					if(range != null){
						entry.setDefaultExpr(range.getDefaultExpr());
						entry.setRangeExpr(range.getRangeExpr());
						entry.setRangeEnabled(false);
						// Each Kind is appended with a leading comma and substring(1) drops the
						// first one, e.g. kinds "a" and " b " give ",a,b" and then "a,b".
						StringBuffer s = new StringBuffer();
						for(Kind kind : (List<Kind>) (List) range.getKindList()){
							if(kind.getText() != null){
								s.append("," + kind.getText().trim());
							}
						}
						if(s.length() > 0){
							entry.setOrgTypes(s.toString().substring(1));
						}
					}
					TaskRelationValue values = ar.getTaskRelationValue();
					if(values != null){
						List<TaskRelation> taskList = (List<TaskRelation>) (List) values.getTaskRelationList();
						for(TaskRelation tr : taskList){
							entry.setProperty(tr.getName(), tr.getText());
						}
					}
					ruleEntries.add(entry);
				}
				// The panel receives the model's rules; without any, it gets null.
				ruleListPanel.setRuleList(rules);
			} else {
				ruleListPanel.setRuleList(null);
			}
			// The shell title carries the process name, or "" when no process exists.
			getShell().setText("通知规则 - " + getProcessName());
		}
	}

	/**
	 * The executor and task panels do not write into the entry while being edited, so this copy
	 * must run before the selected entry changes and before results are read; clearProperties
	 * drops the old task rows before the table's rows are added back.
	 */
	private void applyEditorsToEntry() {
		if (currentEntry != null) {
			currentEntry.setOrgTypes(executorPanel.getOrgTypes());
			currentEntry.setDefaultExpr(executorPanel.getExecutorExpr());
			currentEntry.setRangeExpr(executorPanel.getExecutorRangeExpr());
			currentEntry.clearProperties();
			for (String[] strings : taskRelationPanel.getData()) {
				currentEntry.setProperty(strings[0], strings[1]);
			}
		}
	}

	/**
	 * Swaps two entries so their order follows the rule list panel; both indices must be within
	 * the list or get/set throws.
	 */
	public void swapRuleData(int src, int target) {
		RuleEntry srcBar = ruleEntries.get(src);
		RuleEntry targetBar = ruleEntries.get(target);
		ruleEntries.set(target, srcBar);
		ruleEntries.set(src, targetBar);
	}
	
	/**
	 * Label of the process or of the selected activity, falling back to its name when blank; ""
	 * when nothing matches. Used for the default title of new rules.
	 */
	private String getProcessLabel(){
		String pName = "";
		if(dataModel != null){
			List<Process> processes = dataModel.getProcessList();
			if(processes.size() > 0){
				Process process = processes.get(0);
				if(process != null){
					String activityName = dataModel.getSelectedFigureName();
					if ("".equals(activityName)) {
						pName = process.getLocalLabelText();
						if(pName == null || "".equals(pName.trim())){
							pName = process.getName();
						}
					}else{
						BaseMElement element = (BaseMElement) process.findChildByProperty("name", activityName);
						if (element instanceof BusinessActivity) {
							pName = ((BusinessActivity)element).getLocalLabelText();
							if(pName == null || "".equals(pName.trim())){
								pName = ((BusinessActivity)element).getName();
							}
						} else if (element instanceof StaticActivity){
							pName = ((StaticActivity)element).getLocalLabelText();
							if(pName == null || "".equals(pName.trim())){
								pName = ((StaticActivity)element).getName();
							}
						}
					}
				}
			}
		}
		return pName;
	}

	/**
	 * Called with the selected rule's name, or "" when no rule is selected; flushes the previous
	 * entry first, then loads or creates the named one and fills every widget.
	 */
	public void updateData(String ruleName) {
		applyEditorsToEntry();
		List<String[]> data = new ArrayList<String[]>();
		if (!"".equals(ruleName)) {
			RuleEntry be = (RuleEntry) CommonUtils.findRuleData(ruleEntries,
					ruleName);
			// An unknown name creates a new entry with the default title "'通知:<label>'" in quotes;
			// in activity mode its occasion starts as advanceProcess.
			if (be == null) {
				be = new RuleEntry(true);
				be.setName(ruleName);
				if(!"中止时".equals(startOccasionButton.getText())){
					be.setOccasion("advanceProcess");
					be.setProperty("sName", "'通知:"+getProcessLabel()+"'");
				}else{
					be.setProperty("sName", "'通知:"+getProcessLabel()+"'");
				}
				ruleEntries.add(be);
			}
			// Only properties not edited by dedicated widgets go to the task table; the six names
			// here match those clearProperties keeps.
			if(be != null){
				for(int i=0;i<be.getPropertiesCount();i++){
					String name = be.getPropertyName(i);
					if(!"sName".equals(name) && !"sLimitTime".equals(name) && !"sEURL".equals(name) && !"sExecuteMode".equals(name) && !"sPreemptMode".equals(name) && !"sExecuteMode2".equals(name)){
						data.add(new String[]{name,be.getProperty(name)});
					}
				}
			}
			// Assigned before the widgets are filled so the modify listeners triggered by setText
			// update this entry, not the previous one.
			currentEntry = be;
			conditionText.setText(currentEntry.getCondition());
			if("中止时".equals(startOccasionButton.getText())){
				startOccasionButton.setSelection(currentEntry.getOccasion().contains("abortProcess"));
				endOccasionButton.setSelection(currentEntry.getOccasion().contains("finishProcess"));
			}else{
				startOccasionButton.setSelection(currentEntry.getOccasion().contains("advanceProcess"));
				endOccasionButton.setSelection(currentEntry.getOccasion().contains("backProcess"));
			}
			confirmButton.setSelection(currentEntry.isDialogEnabled());
			saveButton.setSelection(currentEntry.isSaveEnabled());
			autoFinishButton.setSelection("'finishWhenOpen'".equals(currentEntry.getProperty("sExecuteMode2")));
			titleText.setText(currentEntry.getProperty("sName"));
			limitTimeText.setText(currentEntry.getProperty("sLimitTime"));
			pageUrlText.setText(currentEntry.getProperty("sEURL"));
			String w = currentEntry.getWhenToUnit();
			if(!"".equals(w) && !"null".equals(w)){
				int i = 0;
				// Selects the combo item at the position of the stored name in activityNames; when
				// no name matches, the previous selection is left as it was.
				String[] names = activityNames.split(",");
				for(String n : names){
					if(n.equals(w)){
						activityCombo.select(i);
						break;
					}
					i++;
				}
			}else{
				activityCombo.deselectAll();
			}
			executorPanel.setOrgTypes(be.getOrgTypes());
			executorPanel.setExecutorExpr(be.getDefaultExpr());
			executorPanel.setExecutorRangeExpr(be.getRangeExpr());
		} else {
			// With no rule selected the widgets return to the same defaults a new rule starts with
			// in the current mode.
			currentEntry = null;
			conditionText.setText("");
			if("中止时".equals(startOccasionButton.getText())){
				startOccasionButton.setSelection(false);
				endOccasionButton.setSelection(true);
			}else{
				startOccasionButton.setSelection(true);
				endOccasionButton.setSelection(false);
			}
			confirmButton.setSelection(true);
			saveButton.setSelection(true);
			autoFinishButton.setSelection(true);
			titleText.setText("");
			limitTimeText.setText("");
			pageUrlText.setText("");
			activityCombo.deselectAll();
			executorPanel.setExecutorExpr("");
			executorPanel.setExecutorRangeExpr("");
		}
		// Every editor is enabled only while a rule is selected.
		conditionText.setEnabled(!"".equals(ruleName));
		startOccasionButton.setEnabled(!"".equals(ruleName));
		endOccasionButton.setEnabled(!"".equals(ruleName));
		confirmButton.setEnabled(!"".equals(ruleName));
		saveButton.setEnabled(!"".equals(ruleName));
		autoFinishButton.setEnabled(!"".equals(ruleName));
		titleText.setEnabled(!"".equals(ruleName));
		limitTimeText.setEnabled(!"".equals(ruleName));
		pageUrlText.setEnabled(!"".equals(ruleName));
		conditionSelectButton.setEnabled(!"".equals(ruleName));
		titleSelectButton.setEnabled(!"".equals(ruleName));
		limitTimeSelectButton.setEnabled(!"".equals(ruleName));
		pageSelectButton.setEnabled(!"".equals(ruleName));
		// The target activity combo is enabled only in activity mode, when a figure is selected.
		activityCombo.setEnabled(!"".equals(ruleName) && !"".equals(dataModel.getSelectedFigureName()));
		executorPanel.updateData(!"".equals(ruleName));
		
		// The task panel gets only the filtered rows collected above, or an empty list when no
		// rule is selected.
		taskRelationPanel.updateData(!"".equals(ruleName), data, true);
		tabFolder.setEnabled(!"".equals(ruleName));
		
	}

	public void setReturnValueStrategy(IPropertyValueStrategy arg0) {

	}

}
