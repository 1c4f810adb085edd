/*
 * A property page that edits the fork rules of the AND activity selected in a process diagram.
 * setPropertyItem takes the data model and calls initData, which turns the activity's outputs into
 * the choosable units and its ForkRule children into ForkRuleEntry objects in ruleData. When a
 * rule name is chosen, updateData first stores the panel's current selection into the rule being
 * left, then shows the chosen rule. Condition edits go straight into currentRule. getReturnValue
 * stores pending edits, removes the activity's existing fork rules, adds one ForkRule per entry,
 * and returns a short summary map for the property cell.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.AndActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.ForkRule;
import com.callavel.design.model.element.Optional;
import com.callavel.design.model.element.Output;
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

public class ForkRuleDialog extends Composite implements IPropertyDialogPage {
    private ActivityListPanel activityPanel;
    private CTabFolder tabFolder;
    private Button selectButton;
    private Text conditionText;
    private RuleListPanel ruleListPanel;
    protected ProcessDataModel dataModel;
    private Process process = null;
    /**
     * Working copy of the rules; its order is the order written back to the activity, and
     * swapRuleData changes that order.
     */
    protected List<ForkRuleEntry> ruleData = new ArrayList<ForkRuleEntry>();
    /**
     * The entry being shown, or null when no rule is selected; the condition listener and
     * writeData write only into it.
     */
    private ForkRuleEntry currentRule;
    /**
     * Unit names of the activity's resolvable outputs, in the same order as the labels given to
     * the activity panel, so position i here matches panel row i. Before initData it is empty, so
     * refreshActivities matches nothing.
     */
    private String[] activityUnits = new String[0];

    /**
     * Create the dialog.
     *
     * @param parent
     * @param style
     */
    public ForkRuleDialog(Composite parent, int style) {
        super(parent, style);

        // The GC is used only for its font metrics, so the 7-unit dialog margins can be converted
        // to pixels.
        GC gc = new GC(parent);
        FontMetrics fm = gc.getFontMetrics();

        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = Dialog.convertVerticalDLUsToPixels(fm, 7);
        gridLayout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fm, 7);
        gridLayout.numColumns = 2;
        this.setLayout(gridLayout);

        parent.setSize(570, 450);

        ruleListPanel = new RuleListPanel(this, SWT.NONE);
        GridData gd_ruleListPanel = new GridData(SWT.LEFT, SWT.FILL, false, true);
        ruleListPanel.setLayoutData(gd_ruleListPanel);
        ruleListPanel.setRuleName("分支规则");

        Composite rightComposite = new Composite(this, SWT.NONE);
        rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gridLayout2 = new GridLayout();
        gridLayout2.marginHeight = 0;
        gridLayout2.marginWidth = 0;
        rightComposite.setLayout(gridLayout2);

        Group basicInfoGroup = new Group(rightComposite, SWT.NONE);
        basicInfoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout gridLayout3 = new GridLayout();
        gridLayout3.numColumns = 3;
        basicInfoGroup.setLayout(gridLayout3);
        basicInfoGroup.setText("基本信息");

        Label conditionLabel = new Label(basicInfoGroup, SWT.NONE);
        conditionLabel.setText("生效条件：　");

        conditionText = new Text(basicInfoGroup, SWT.BORDER);
        conditionText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Without a selected rule, typed text is not stored anywhere.
                if (currentRule != null)
                    currentRule.setCondition(conditionText.getText());
            }
        });
        GridData gd_conditionText = new GridData(SWT.FILL,SWT.CENTER, true, false);
        conditionText.setLayoutData(gd_conditionText);

        selectButton = new Button(basicInfoGroup, SWT.NONE);
        selectButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // On OK the returned expression replaces the text, and the modify listener then
                // copies it into currentRule.
                ExpressionDialog dialog = new ExpressionDialog(getShell(), conditionText.getText(), dataModel.getOwnerModelName());
                if (dialog.open() == Dialog.OK)
                    conditionText.setText((String) dialog.getReturnData());
            }
        });
        selectButton.setText("选择...");

        tabFolder = new CTabFolder(rightComposite, SWT.NONE);
        GridData tabGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tabFolder.setLayoutData(tabGridData);

        CTabItem item1 = new CTabItem(tabFolder, SWT.NONE);
        item1.setText("可选输入");
        activityPanel = new ActivityListPanel(tabFolder, SWT.NONE);
        item1.setControl(activityPanel);
        tabFolder.setSelection(0);

    }

    public boolean validate() {
        String error = activityPanel.isValid();
        if (error != null) {
            MessageBox msgBox = new MessageBox(getShell());
            msgBox.setMessage(error);
            msgBox.setText("提示");
            msgBox.open();
            return false;
        }
        return true;
    }

    /**
     * Both indexes must already exist in ruleData, or List.get throws IndexOutOfBoundsException.
     */
    public void swapRuleData(int k, int targetIndex) {
        ForkRuleEntry currentEntry = ruleData.get(k);
        ForkRuleEntry targetEntry = ruleData.get(targetIndex);
        ruleData.set(targetIndex, currentEntry);
        ruleData.set(k, targetEntry);
    }

    public void deleteRule(String name) {
        for (ForkRuleEntry entry : ruleData) {
            // Only the first entry with this name is removed; the break also stops iteration right
            // after the removal, since continuing a for-each over a modified ArrayList can throw
            // ConcurrentModificationException.
            if (entry.getName().equals(name)) {
                ruleData.remove(entry);
                break;
            }
        }
    }

    /**
     * Called before the current rule changes and before results are written, so the panel's
     * selection is not lost.
     */
    protected void writeData() {
        if (currentRule != null)
            currentRule.setUnits(activityPanel.getData());
    }

    public void updateData(String ruleName) {
        // Must run before currentRule is reassigned, or the previous rule's selection would be
        // stored in the newly chosen rule.
        writeData();
        List<String[]> units = new ArrayList<String[]>();
        if (!"".equals(ruleName)) {
            // A name with no entry yet gets a new empty entry appended to ruleData, so rules added
            // in the list panel get their data here.
            ForkRuleEntry entry = (ForkRuleEntry) CommonUtils.findRuleData(ruleData, ruleName);
            if (entry == null) {
                entry = new ForkRuleEntry();
                entry.setName(ruleName);
                ruleData.add(entry);
            }
            currentRule = entry;
            // currentRule is set first, so the modify event fired by setText writes the entry's
            // own condition back to it.
            conditionText.setText(currentRule.getCondition());
            units = currentRule.getUnits();
        } else {
            // Cleared before the text is blanked, so that modify event does not erase the previous
            // rule's condition.
            currentRule = null;
            conditionText.setText("");
        }
        conditionText.setEnabled(!"".equals(ruleName));
        selectButton.setEnabled(!"".equals(ruleName));

        refreshActivities(!"".equals(ruleName), units, true);
    }

    // Converts the rule's unit names into row indexes of the activity panel
    private void refreshActivities(boolean enabled, List<String[]> rows, boolean doUpdate) {
        if (activityPanel != null) {
            List<String[]> intsList = new ArrayList<String[]>();
            if (rows != null) {
                // Example: activityUnits {"u1","u2","u3"} and rows [{"u3"},{"u1"}] give
                // [{"2"},{"0"}]. Names not found in activityUnits are dropped. Each row needs a
                // non-null name at index 0.
                for (String[] l : rows) {
                    int index = 0;
                    for (String unit : activityUnits) {
                        if (l[0].equals(unit))
                            intsList.add(new String[]{String.valueOf(index)});
                        index++;
                    }
                }
            }
            activityPanel.updateData(enabled, intsList, doUpdate);
        }

    }

    /**
     * SWT's Composite.checkSubclass rejects subclasses outside SWT; the empty override allows this
     * subclass.
     */
    protected void checkSubclass() {}

    @Override
    public Object getReturnValue() {
        // Stores the shown rule's pending selection before ruleData is turned into model elements.
        writeData();

        if (dataModel != null) {
            Process process = getProcess();
            if (process != null) {
                String name = dataModel.getSelectedFigureName();
                if (!"".equals(name)) {
                    Object element = process.findChildByProperty("name", name);
                    if (element instanceof AndActivity) {
                        AndActivity andActivity = (AndActivity) element;

                        List<ForkRule> forkRuleList = (List<ForkRule>) (List) andActivity.getForkRuleList();
                        if (forkRuleList != null) {
                            // Each rule is removed through its parent element, always taking index
                            // 0, before new rules are added.
                            while (forkRuleList.size() > 0) {
                            	ForkRule rule = forkRuleList.get(0);
                            	rule.getParentMElement().removeChild(rule);
                            }
                        }

                        // Only the condition and the units are written; entry names are not stored
                        // and are created again on the next load. Each unit row becomes one
                        // Optional whose unit is row[0].
                        for (ForkRuleEntry data : ruleData) {
                            ForkRule fork = new ForkRule();
                            fork.setCondition(data.getCondition());
                            for (String[] row : data.getUnits()) {
                                Optional option = new Optional();
                                option.setUnit(row[0]);
                                fork.addChild(option);
                            }
                            andActivity.addChild(fork);
                        }
                    }
                }
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        // One summary text is shown when at least one rule exists and another when there are none;
        // the map key is "fork-rule".
        if (ruleData.size() > 0)
            result.put("fork-rule", "单击按钮修改");
        else
            result.put("fork-rule", "未设置");
        return result;
    }

    @Override
    public String isValid() {
        // Always reports no error; the activity panel's check is done by validate instead.
        return null;
    }

    protected Process getProcess() {
        // The first process in the model is cached on first use, and later calls return that
        // cached object. The process list must be non-null.
        if (process == null && dataModel != null) {
            List processList = dataModel.getProcessList();
            if (processList.size() > 0)
                process = (Process) processList.get(0);
        }
        return process;
    }

    protected String getProcessName() {
        Process process = getProcess();
        if (process != null)
            return process.getName();
        else
            return "";
    }

    public void initData() {
        if (dataModel != null) {
            List<ForkRule> forkRuleList = null;
            Process process = getProcess();
            if (process != null) {
                String name = dataModel.getSelectedFigureName();
                if (!"".equals(name)) {
                    Object element = process.findChildByProperty("name", name);
                    if (element instanceof AndActivity) {
                        AndActivity andActivity = (AndActivity) element;
                        String s = "";
                        String s2 = "";
                        // Labels and unit names are built as two parallel comma-joined strings,
                        // and only outputs whose unit resolves to an element are included.
                        // Example: outputs u1 (label A), an unresolved u2 and u3 (label C) give
                        // labels "A,C" and units "u1,u3".
                        for (Output o : (List<Output>) (List) andActivity.getOutputList()) {
                            BaseMElement act = (BaseMElement) process.findChildByProperty("name", o.getUnit());
                            if (act != null) {
                                if (!"".equals(s))
                                    s = s + ",";
                                if (!"".equals(s2))
                                    s2 = s2 + ",";
                                s2 += o.getUnit();
                                s += act.getLocalLabelText();
                            }
                        }
                        // Split in the same order as the labels, so each label's position matches
                        // its unit name.
                        activityUnits = s2.split(",");
                        activityPanel.setActivities(s.split(","));
                        activityPanel.setRealActivities(activityUnits);
                        forkRuleList = (List<ForkRule>) (List) andActivity.getForkRuleList();
                    }
                }
            }
            // forkRuleList stays null unless the selected element is an AndActivity; otherwise no
            // entries are loaded.
            if (forkRuleList != null) {
                int index = 1;
                for (ForkRule fork : forkRuleList) {
                    ForkRuleEntry rule = new ForkRuleEntry();
                    // Names are numbered from 1 in list order after the same prefix as the rule
                    // panel's name, so the second ForkRule becomes prefix plus "2".
                    rule.setName("分支规则" + String.valueOf(index++));
                    rule.setCondition(fork.getCondition());
                    List<String[]> list = new ArrayList<String[]>();
                    // Each Optional's unit becomes a one-element row, the same shape
                    // refreshActivities and getReturnValue read.
                    for (Optional opt : (List<Optional>) (List) fork.getOptionalList())
                        list.add(new String[]{opt.getUnit()});
                    rule.setUnits(list);
                    ruleData.add(rule);
                }
                ruleListPanel.setRuleList((List) forkRuleList);
            }

            // The window title is a fixed prefix plus the process name, or the prefix alone when
            // no process is found.
            getShell().setText("分支规则 - " + getProcessName());
        }
    }

    @Override
    public void setPropertyItem(PropertyItem item) {
        // Entry point from the property framework. The owner element's data model must be a
        // ProcessDataModel, or the cast throws ClassCastException.
        dataModel = (ProcessDataModel) item.getOwerElement().getDataModel();
        initData();
    }

    @Override
    public void setReturnValueStrategy(IPropertyValueStrategy returnValueStrategy) {}

    /**
     * A rule as held in the dialog; the name and condition come from RuleData, and the units are
     * rows whose unit name is at index 0.
     */
    class ForkRuleEntry extends RuleData {
        private List<String[]> units = new ArrayList<String[]>();

        public List<String[]> getUnits() {
            return units;
        }

        public void setUnits(List<String[]> units) {
            // The given list is kept as is, not copied, so later changes to it by the caller show
            // up here.
            this.units = units;
        }
    }
}
