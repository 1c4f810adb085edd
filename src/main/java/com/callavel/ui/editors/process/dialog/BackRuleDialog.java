/*
 * Builds the property page that edits the back rules of the business activity selected in a
 * process diagram, with a rule list on the left and the chosen rule's settings on the right.
 * setPropertyItem must run first: it takes the ProcessDataModel, fills the activity panel from the
 * first process's business activities and calls initData, which copies the activity's BackRule
 * elements into in-memory RuleItem objects. While the user edits, widget listeners write straight
 * into currentRule, and updateData switches which RuleItem is shown. getReturnValue then replaces
 * the activity's BackRule children with rules rebuilt from the RuleItem list and returns a
 * one-entry summary map.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.BackRule;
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
 * Lays out two columns: the rule list panel, and a detail area holding the settings group above a
 * tab folder with the specified-activity list.
 */
public class BackRuleDialog extends Composite implements IPropertyDialogPage {

    private Combo flowModeCombo;
    private CTabFolder tabFolder;
    private RuleListPanel ruleListPanel;
    private ActivityListPanel activityListPanel;
    private Text conditionText;
    private Button expressionButton;
    private Button confirmCheck;
    private Button forceBackCheck;
    private Button saveCheck;
    /**
     * Editable combo whose selection index is stored in RuleItem and later mapped to a key through
     * backRangeKeys, so both must keep the same order.
     */
    private Combo backRangeCombo;
    protected ProcessDataModel dataModel;
    /**
     * Filled lazily by getProcess and then reused, so later changes to the model's process list
     * are not seen.
     */
    private Process process = null;
    private List<RuleItem> rules = new ArrayList<RuleItem>();
    /**
     * The rule shown in the detail widgets; while it is null every listener leaves the data
     * untouched.
     */
    private RuleItem currentRule;
    /**
     * Filled by initData in the same order as the back range combo items, so a combo index such as
     * 2 maps to "specified".
     */
    private List<String> backRangeKeys = new ArrayList<String>();
    /**
     * Activity names in the same order as the labels handed to the activity panel, used to turn
     * names into positions and back.
     */
    private String[] realActivities = new String[0];
    /**
     * Indexed by the flow mode combo's selection index; the order must match that combo's three
     * items.
     */
    private String[] thenFlowModes = new String[] { "flowToFront", "flowToAgain", "flowToFrontOrAgain" };

    /**
     * Create the composite
     */
    public BackRuleDialog(Composite parent, int style) {
        super(parent, style);

        // Font metrics let the 7-dialog-unit margins scale with the parent's font instead of being
        // fixed pixels.
        FontMetrics fm = new GC(parent).getFontMetrics();
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = Dialog.convertVerticalDLUsToPixels(fm, 7);
        gridLayout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fm, 7);
        gridLayout.numColumns = 2;
        setLayout(gridLayout);

        parent.setSize(570, 450);

        ruleListPanel = new RuleListPanel(this, SWT.NONE);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, false, true);
        ruleListPanel.setLayoutData(listData);
        // The same base name is used by initData when it numbers loaded rules.
        ruleListPanel.setRuleName("回退规则");

        Composite detailComposite = new Composite(this, SWT.NONE);
        GridLayout gridLayout2 = new GridLayout();
        gridLayout2.marginHeight = 0;
        gridLayout2.marginWidth = 0;
        detailComposite.setLayout(gridLayout2);
        GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, true, true);
        detailComposite.setLayoutData(gridData3);

        Group baseInfoGroup = new Group(detailComposite, SWT.NONE);
        baseInfoGroup.setText("基本信息");
        GridLayout gridLayout3 = new GridLayout();
        gridLayout3.verticalSpacing = 8;
        gridLayout3.numColumns = 2;
        baseInfoGroup.setLayout(gridLayout3);
        baseInfoGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        confirmCheck = new Button(baseInfoGroup, SWT.CHECK);
        confirmCheck.setText("回退确认");
        confirmCheck.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Each checkbox copies its state into the selected rule only, so toggling with no
                // rule selected changes no data.
                if (currentRule != null)
                    currentRule.setDialogEnabled(confirmCheck.getSelection());
            }
        });

        forceBackCheck = new Button(baseInfoGroup, SWT.CHECK);
        forceBackCheck.setText("强制回退");
        forceBackCheck.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (currentRule != null)
                    currentRule.setIgnoreExecuteMode(forceBackCheck.getSelection());
            }
        });

        saveCheck = new Button(baseInfoGroup, SWT.CHECK);
        saveCheck.setText("是否需要保存");
        saveCheck.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (currentRule != null)
                    currentRule.setSaveEnabled(saveCheck.getSelection());
            }
        });
        // Empty label fills the second column after the three checkboxes, so the condition label
        // starts a new row.
        new Label(baseInfoGroup, SWT.NONE);

        new Label(baseInfoGroup, SWT.NONE).setText("生效条件：");
        Composite composite1 = new Composite(baseInfoGroup, SWT.NONE);
        final GridData gridData5 = new GridData(SWT.FILL, SWT.CENTER, false, false);
        composite1.setLayoutData(gridData5);
        GridLayout gridLayout1 = new GridLayout();
        gridLayout1.marginRight = -5;
        gridLayout1.marginLeft = -5;
        gridLayout1.marginHeight = 0;
        gridLayout1.verticalSpacing = 0;
        gridLayout1.numColumns = 2;
        composite1.setLayout(gridLayout1);

        conditionText = new Text(composite1, SWT.BORDER);
        conditionText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // SWT also fires this listener when updateData calls setText, so loading a rule
                // writes its own condition back unchanged.
                if (currentRule != null)
                    currentRule.setCondition(conditionText.getText());
            }
        });
        final GridData gridData221 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        conditionText.setLayoutData(gridData221);

        expressionButton = new Button(composite1, SWT.NONE);
        expressionButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Seeds the expression dialog with the current text and the owner model name;
                // setting the text on OK triggers the modify listener, which stores it in the
                // current rule.
                ExpressionDialog expressionDialog = new ExpressionDialog(getShell(), conditionText.getText(), dataModel.getOwnerModelName());
                if (expressionDialog.open() == Dialog.OK) {
                    conditionText.setText((String) expressionDialog.getReturnData());
                }
            }
        });
        expressionButton.setText("选择...");

        new Label(baseInfoGroup, SWT.NONE).setText("返回方式：");
        flowModeCombo = new Combo(baseInfoGroup, SWT.READ_ONLY);
        flowModeCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // Stores the new flow mode, then refreshes the activity panel with no activities
                // passed, so the panel gets an empty index list.
                if (currentRule != null)
                    currentRule.setThenFlowIndex(flowModeCombo.getSelectionIndex());
                refreshActivities(true, null, true);
            }
        });
        flowModeCombo.select(1);
        flowModeCombo.setItems(new String[] { "原路返回", "重新流转", "原路返回或重新流转" });
        flowModeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        new Label(baseInfoGroup, SWT.NONE).setText("回退范围：");
        backRangeCombo = new Combo(baseInfoGroup, SWT.NONE);
        backRangeCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Stores the range index; the refresh that follows enables the specified-activity
                // list only when index 2 is selected.
                if (currentRule != null)
                    currentRule.setBackRangeIndex(backRangeCombo.getSelectionIndex());
                refreshActivities(true, null, true);
            }
        });
        // 前序环节
        backRangeCombo.select(1);
        // 必须与backRangeKeys顺序一致
        backRangeCombo.setItems(new String[] { "所有前序环节", "前序环节", "指定环节", "首环节", "前序人" });
        final GridData gridData6 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        backRangeCombo.setLayoutData(gridData6);
        tabFolder = new CTabFolder(detailComposite, SWT.NONE);

        final GridData gridData4 = new GridData(SWT.FILL, SWT.FILL, true, true);
        tabFolder.setLayoutData(gridData4);

        final CTabItem activityTabItem = new CTabItem(tabFolder, SWT.NONE);
        activityTabItem.setText("指定环节列表");

        activityListPanel = new ActivityListPanel(tabFolder, SWT.NONE);
        activityTabItem.setControl(activityListPanel);

        tabFolder.setSelection(0);
    }

    /**
     * Removes only the first rule with a matching name; breaking right after the removal stops the
     * loop before the iterator sees the changed list.
     */
    public void deleteRule(String orignalRuleName) {
        for (RuleItem r : rules) {
            if (r.getName().equals(orignalRuleName)) {
                rules.remove(r);
                break;
            }
        }
    }

    /**
     * Copies the activity panel's entries into the selected rule, so switching rules or returning
     * values keeps the last edits.
     */
    private void saveActivities() {
        if (currentRule != null) {
            currentRule.setActivities(activityListPanel.getData());
        }
    }

    /**
     * Rewrites the model only when a data model, a process and a non-empty selected figure that is
     * a BusinessActivity all exist; the summary map is returned in every case.
     */
    public Object getReturnValue() {

        saveActivities();
        if (dataModel != null) {
            Process process = getProcess();
            if (process != null) {
                String curActivityName = dataModel.getSelectedFigureName();
                if (!"".equals(curActivityName)) {
                    BaseMElement activity = (BaseMElement) process.findChildByProperty("name", curActivityName);
                    if (activity instanceof BusinessActivity) {
                        List<BackRule> oldRules = ((BusinessActivity) activity).getBackRuleList();
                        if (oldRules != null) {
                            // Each pass removes the first rule through its parent, so the loop
                            // ends only when that removal shrinks oldRules.
                            while (oldRules.size() > 0) {
                                BackRule oldRule = oldRules.get(0);
                                oldRule.getParentMElement().removeChild(oldRule);
                            }
                        }
                        for (RuleItem data : rules) {
                            BackRule newRule = new BackRule();
                            newRule.setCondition(data.getCondition());
                            newRule.setDialogEnabled(data.isDialogEnabled());
                            newRule.setIgnoreExecuteMode(data.isIgnoreExecuteMode());
                            // The stored index picks the mode string; for example index 0 writes
                            // "flowToFront".
                            newRule.setThenFlowMode(thenFlowModes[data.getThenFlowIndex()]);
                            newRule.setSaveEnabled(data.isSaveEnabled());
                            // An index of -1, which initData gives a range not found in
                            // backRangeKeys, leaves the back range unset.
                            if (data.getBackRangeIndex() >= 0) {
                                newRule.setBackRange(backRangeKeys.get(data.getBackRangeIndex()));
                            }
                            // Only the first element of each activity entry becomes the activity
                            // of a new To child.
                            for (String[] acty : data.getActivities()) {
                                To to = new To();
                                to.setActivity(acty[0]);
                                newRule.addChild(to);
                            }
                            activity.addChild(newRule);
                        }
                    }
                }
            }
        }
        // The property cell shows one of two fixed texts depending on whether any rule exists.
        Map<String, String> map = new HashMap<String, String>();
        if (rules.size() > 0) {
            map.put("back-rule", "单击按钮修改");
        } else {
            map.put("back-rule", "未设置");
        }
        return map;
    }

    /**
     * Delegates to the activity panel; a null result means valid, as validate treats any non-null
     * string as an error message.
     */
    public String isValid() {
        return activityListPanel.isValid();
    }

    public void setPropertyItem(PropertyItem propertyItem) {
        // Names and labels are joined with commas and then split, so with no business activities
        // both splits yield a single empty string.
        dataModel = (ProcessDataModel) propertyItem.getOwerElement().getDataModel();
        if (dataModel != null) {
            String realActivityNames = "";
            String activityLabels = "";
            List<?> bizProcessList = dataModel.getProcessList();
            if (bizProcessList.size() > 0) {
                Process bizProcess = (Process) bizProcessList.get(0);
                // Only the first process in the model's list is read, matching getProcess.
                List<BusinessActivity> activities = (List<BusinessActivity>) (List) bizProcess.getBusinessActivityList();
                for (BusinessActivity d : activities) {
                    if (!"".equals(realActivityNames)) {
                        realActivityNames += ",";
                    }
                    realActivityNames += d.getName();

                    if (!"".equals(activityLabels)) {
                        activityLabels += ",";
                    }
                    activityLabels += d.getLocalLabelText();
                }
            }
            realActivities = realActivityNames.split(",");
            activityListPanel.setActivities(activityLabels.split(","));
            activityListPanel.setRealActivities(realActivities);
        }
        // Runs even without a data model, so the range keys are always set up.
        initData();
    }

    /**
     * Takes the first process from the data model on first use and caches it; returns null when
     * there is no model or the list is empty.
     */
    protected Process getProcess() {
        if (process == null && dataModel != null) {
            List<?> bizProcessList = dataModel.getProcessList();
            if (bizProcessList.size() > 0) {
                process = (Process) bizProcessList.get(0);
            }
        }
        return process;
    }

    /**
     * Returns an empty string when no process can be found, so the title still builds.
     */
    protected String getProcessName() {
        Process process = getProcess();
        if (process != null) {
            return process.getName();
        }
        return "";
    }

    /**
     * Unlike isValid, shows the panel's error in a message box and reports failure as false.
     */
    public boolean validate() {
        String errors = activityListPanel.isValid();
        if (errors != null) {
            MessageBox msg = new MessageBox(this.getShell());
            msg.setMessage(errors);
            msg.setText("提示");
            msg.open();
            return false;
        }
        return true;

    }

    public void setReturnValueStrategy(IPropertyValueStrategy returnValueStrategy) {
    }

    /**
     * Keys are added in the same order as the back range combo items, which the stored indexes
     * depend on.
     */
    public void initData() {
        backRangeKeys.add("all");
        backRangeKeys.add("prev-activity");
        backRangeKeys.add("specified");
        backRangeKeys.add("start");
        backRangeKeys.add("prev-task");
        if (dataModel != null) {
            List<BackRule> originalRules = null;
            Process process = getProcess();
            if (process != null) {
                String curActivityName = dataModel.getSelectedFigureName();
                if (!"".equals(curActivityName)) {
                    BaseMElement activity = (BaseMElement) process.findChildByProperty("name", curActivityName);
                    if (activity instanceof BusinessActivity) {
                        originalRules = ((BusinessActivity) activity).getBackRuleList();
                    }
                }
            }
            if (originalRules != null) {
                // Loaded rules are numbered from 1, so the first rule gets the base name followed
                // by "1".
                int i = 1;
                for (BackRule r : originalRules) {
                    RuleItem newRule = new RuleItem();
                    newRule.setName("回退规则" + String.valueOf(i++));
                    newRule.setCondition(r.getCondition());
                    newRule.setDialogEnabled(r.isDialogEnabled());
                    newRule.setIgnoreExecuteMode(r.isIgnoreExecuteMode());
                    // indexOf returns -1 for a range not in the key list, which getReturnValue
                    // later skips.
                    newRule.setBackRangeIndex(backRangeKeys.indexOf(r.getBackRange()));
                    newRule.setThenFlowIndex(thenFlowModeIndex(r.getThenFlowMode()));
                    newRule.setSaveEnabled(r.isSaveEnabled());

                    List<String[]> activities = new ArrayList<String[]>();
                    // Each To becomes a one-element array holding its activity name, the same
                    // shape getReturnValue reads back.
                    for (To to : (List<To>) (List) r.getToList()) {
                        activities.add(new String[] { to.getActivity() });
                    }
                    newRule.setActivities(activities);
                    rules.add(newRule);
                }
                // The rule list panel receives the model's BackRule objects, while edits are kept
                // in the parallel RuleItem list.
                ruleListPanel.setRuleList(originalRules);
            }

            getShell().setText("回退规则 - " + getProcessName());
        }
    }

    /**
     * Returns the position of the given mode, or 1 ("flowToAgain") when no entry matches; equals
     * is called on the array element, so a null argument also gives 1.
     */
    private int thenFlowModeIndex(String thenFlowMode) {
        int index = 1;
        for (int i = 0; i < thenFlowModes.length; i++) {
            if (thenFlowModes[i].equals(thenFlowMode)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Swaps two rules in place so their order matches the list panel after a move; both indexes
     * must be in range.
     */
    public void swapRuleData(int currentIndex, int selectedIndex) {
        RuleItem r1 = rules.get(currentIndex);
        RuleItem r2 = rules.get(selectedIndex);
        rules.set(selectedIndex, r1);
        rules.set(currentIndex, r2);
    }

    /**
     * An empty name means no rule is selected. Otherwise the rule is looked up by name and, when
     * missing, created with RuleItem defaults and appended. The previous rule's activities are
     * saved first, since the panel is about to be reloaded.
     */
    public void updateData(String ruleName) {
        saveActivities();
        List<String[]> activities = new ArrayList<String[]>();
        if (!"".equals(ruleName)) {
            RuleItem data = (RuleItem) CommonUtils.findRuleData(rules, ruleName);
            if (data == null) {
                data = new RuleItem();
                data.setName(ruleName);
                rules.add(data);
            }
            currentRule = data;
            conditionText.setText(currentRule.getCondition());
            confirmCheck.setSelection(currentRule.isDialogEnabled());
            forceBackCheck.setSelection(currentRule.isIgnoreExecuteMode());
            flowModeCombo.select(currentRule.getThenFlowIndex());
            saveCheck.setSelection(currentRule.isSaveEnabled());
            backRangeCombo.select(currentRule.getBackRangeIndex());
            activities = currentRule.getActivities();
        } else {
            // Resets the widgets to the same defaults a new RuleItem has, with currentRule cleared
            // so the listeners fired by these calls store nothing.
            currentRule = null;
            conditionText.setText("");
            confirmCheck.setSelection(true);
            forceBackCheck.setSelection(true);
            flowModeCombo.select(1);
            saveCheck.setSelection(true);
            backRangeCombo.select(1);
        }
        // All detail widgets are enabled exactly when a rule is selected.
        conditionText.setEnabled(!"".equals(ruleName));
        expressionButton.setEnabled(!"".equals(ruleName));
        confirmCheck.setEnabled(!"".equals(ruleName));
        forceBackCheck.setEnabled(!"".equals(ruleName));
        flowModeCombo.setEnabled(!"".equals(ruleName));
        saveCheck.setEnabled(!"".equals(ruleName));
        backRangeCombo.setEnabled(!"".equals(ruleName));
        refreshActivities(!"".equals(ruleName), activities, true);
    }

    /**
     * Turns activity names into their positions in realActivities as one-element string arrays.
     * For example, with realActivities ["a","b","c"] and activities [["c"]], indexlist becomes
     * [["2"]]. Names not found are dropped. The panel is editable only for a selected rule whose
     * back range combo shows index 2.
     */
    private void refreshActivities(boolean ruleSelected, List<String[]> activities, boolean forceRefresh) {
        if (activityListPanel != null) {
            List<String[]> indexlist = new ArrayList<>();
            if (activities != null) {
                for (String[] a : activities) {
                    int index = 0;
                    for (String realAaName : realActivities) {
                        if (a[0].equals(realAaName)) {
                            indexlist.add(new String[] { String.valueOf(index) });
                        }
                        index++;
                    }

                }
            }

            activityListPanel.updateData(ruleSelected && backRangeCombo.getSelectionIndex() == 2, indexlist, forceRefresh);
        }
    }

    /**
     * Holds one rule's edit state as widget indexes and flags; the defaults match the widget reset
     * in updateData, with index 1 meaning "flowToAgain" and "prev-activity".
     */
    class RuleItem extends RuleData {
        private boolean dialogEnabled = true;
        private boolean ignoreExecuteMode = true;
        private int thenFlowIndex = 1;
        private boolean saveEnabled = true;
        private int backRangeIndex = 1;
        /**
         * Each entry is a one-element array holding an activity name.
         */
        private List<String[]> activities = new ArrayList<String[]>();

        public boolean isDialogEnabled() {
            return dialogEnabled;
        }

        public void setDialogEnabled(boolean dialogEnabled) {
            this.dialogEnabled = dialogEnabled;
        }

        public boolean isIgnoreExecuteMode() {
            return ignoreExecuteMode;
        }

        public void setIgnoreExecuteMode(boolean ignoreExecuteMode) {
            this.ignoreExecuteMode = ignoreExecuteMode;
        }

        public int getThenFlowIndex() {
            return thenFlowIndex;
        }

        public void setThenFlowIndex(int thenFlowIndex) {
            this.thenFlowIndex = thenFlowIndex;
        }

        public boolean isSaveEnabled() {
            return saveEnabled;
        }

        public void setSaveEnabled(boolean saveEnabled) {
            this.saveEnabled = saveEnabled;
        }

        public int getBackRangeIndex() {
            return backRangeIndex;
        }

        public void setBackRangeIndex(int backRangeIndex) {
            this.backRangeIndex = backRangeIndex;
        }

        public List<String[]> getActivities() {
            return activities;
        }

        /**
         * Stores the given list itself, so later changes by the caller show up in this rule.
         */
        public void setActivities(List<String[]> activities) {
            this.activities = activities;
        }
    }
}
