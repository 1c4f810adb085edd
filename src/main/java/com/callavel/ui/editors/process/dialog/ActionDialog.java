/*
 * Edits the actions attached to a process or to one of its activities. The left table lists the
 * actions, and the right side edits the selected action's access level, its before and after event
 * methods, and its parameters. Each action is a six-string row in actionRows, and its parameters
 * live in actionParams keyed by action name. paramDataSet holds only the selected action's
 * parameters, so storeParams must run before selectedActionIndex moves. Event edits rewrite the
 * procedure XML and Java event editors straight away, and getReturnValue writes the rows back into
 * the model.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.AutoAction;
import com.callavel.design.model.element.AutoActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.HasAction;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.listener.TableListener;
import com.callavel.studio.listener.TooltipLabelListener;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.editors.XmlEditor;
import com.callavel.studio.ui.editors.action.ActionParamValueEditorManager;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.exjface.CommonDlgOpenAction;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.util.StudioConfig;
import com.callavel.ui.editors.process.CommonUtils;
import com.callavel.ui.editors.process.JavaClass;
import com.callavel.ui.editors.process.ProcessDataModel;
import com.callavel.ui.editors.process.ProcessMutiPageEditorPart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Row layout used throughout: [0] action name, [1] access index as a string ("0" public, "1"
 * protected, indexing accessPermissions), [2] auto-action flag, [3] before-event method name, [4]
 * after-event method name, [5] log flag as "true" or "false". Parameter rows are {range, name,
 * type, value}.
 */
public class ActionDialog extends Composite implements IPropertyDialogPage {

    // 动作tableviewer
    private TableViewer actionViewer;

    // 动作table
    private Table actionTable;

    // 动作访问权限combo
    private Combo accessCombo;

    // 动作执行后事件text
    private Text afterEventText;

    // 动作执行前事件text
    private Text beforeEventText;

    // 参数tableviewer
    private DataSetTableViewer paramViewer;

    // 参数table
    private Table paramTable;

    // 动作选择的toolItem
    private ToolItem addActionItem;

    // 动作移除的toolItem
    private ToolItem removeActionItem;

    // 动作参数选择的toolItem
    private ToolItem addParamItem;

    // 动作参数移除的toolItem
    private ToolItem removeParamItem;

    // 动作参数上移的toolItem
    private ToolItem moveUpItem;

    // 动作参数下移的toolItem
    private ToolItem moveDownItem;

    // 是否屏蔽selection，初始为false
    private boolean suppressSelection = false;

    // 当前选择的动作的索引，初始为－1
    private int selectedActionIndex = -1;

    // 动作数据集合
    private List<String[]> actionRows = new ArrayList<String[]>();

    // 参数数据集合
    private Map<String, List<String[]>> actionParams = new HashMap<String, List<String[]>>();

    // 数据模型
    private ProcessDataModel dataModel;

    // 流程名称
    private String ownerProcessName = null;

    // 要维护的composite
    private Composite detailComposite;

    // 权限数组
    private String[] accessPermissions = new String[] { "public", "protected" };

    /**
     * Holds only the selected action's parameters, in the column order range, name, type, value,
     * action set by initParamDataSet. Any addRecord call must follow that order. storeParams
     * copies this set into actionParams and loadParamRows refills it.
     */
    private DataSet paramDataSet;

    /**
     * Builds a two-column grid: the action toolbar and a spacer label on top, then the action
     * table beside the detail composite. Nothing is loaded here; rows arrive later through
     * setPropertyItem or setData, which also set the detail state.
     */
    public ActionDialog(Composite parent, int style) {
        super(parent, style);

        // The margins are given in dialog units and converted with the parent's font metrics, so
        // they scale with that font.
        FontMetrics fontMetrics = new GC(parent).getFontMetrics();

        GridLayout gridLayout = new GridLayout();

        gridLayout.marginHeight = Dialog.convertVerticalDLUsToPixels(fontMetrics, 7);
        gridLayout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 7);
        // Two columns: the left one holds the action toolbar and the action table, the right one
        // the spacer label and the detail composite.
        gridLayout.numColumns = 2;
        setLayout(gridLayout);

        ((Composite) parent).setSize(700, 500);

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        GridData gridData0 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
        toolBar.setLayoutData(gridData0);

        addActionItem = new ToolItem(toolBar, SWT.PUSH);
        addActionItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The selector offers the owner model's actions after the dataset drops, by its
                // "name" column, every name already present in actionRows.
                ActionSelectorDialog actionSelectorDialog = new ActionSelectorDialog(getShell(), true, false, "请选择动作");
                DataSet ds = ModelDataSourceManager.getActionDataSet(dataModel.getOwnerModelName());
                List<String> valueList = new ArrayList<String>();
                for (Iterator<String[]> iterator = actionRows.iterator(); iterator.hasNext();) {
                    String[] actionInfo = iterator.next();
                    valueList.add(actionInfo[0]);
                }
                ds.removeByCondition("name", null, valueList);
                actionSelectorDialog.setDataSet(ds);
                if (actionSelectorDialog.open() == Window.OK) {
                    List<DataRecord> selections = actionSelectorDialog.getSelections();
                    for (int i = 0; i < selections.size(); i++) {
                        // New rows start public ("0"), not auto, with no event methods, and take
                        // their log flag from the chosen record.
                        actionRows.add(new String[] { ((DataRecord) selections.get(i)).getString("name"), "0", "false", "", "",
                                ((DataRecord) selections.get(i)).getString("logEnabled") });
                    }
                }
                // storeParams runs while selectedActionIndex still points at the previously
                // selected action, so that action's edited parameters are saved before the
                // selection moves. This also runs when the selector is cancelled.
                storeParams();
                actionViewer.refresh();
                // The last row is selected whether or not anything was added, and the detail area
                // is redrawn for it.
                selectedActionIndex = actionRows.size() - 1;
                actionTable.select(selectedActionIndex);
                removeActionItem.setEnabled(actionRows.size() > 0);
                refreshDetail();
            }
        });

        addActionItem.setImage(ImageManager.getIconByFileName("add.gif"));
        addActionItem.setText("增加");

        removeActionItem = new ToolItem(toolBar, SWT.PUSH);
        removeActionItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The table's own selection decides which row goes; with no selection only the
                // detail refresh and button state below run.
                int index = actionTable.getSelectionIndex();
                if (index >= 0 && index < actionRows.size()) {
                    // While the flag is set, a selection change fired by the refresh skips
                    // storeParams, so the parameter rows still shown for the removed action are
                    // not written under another action's name.
                    suppressSelection = true;
                    removeActionAt(actionRows, index);
                    // Reset before the refresh so no stale index points at a row that has shifted
                    // up.
                    selectedActionIndex = -1;
                    actionViewer.refresh();
                    // Keeps the same position or falls back to the new last row: removing index 2
                    // of 3 rows selects index 1, and removing the only row gives -1, no selection.
                    if (index < actionRows.size()) {
                        selectedActionIndex = index;
                    } else {
                        selectedActionIndex = actionRows.size() - 1;
                    }
                    actionTable.select(selectedActionIndex);
                    suppressSelection = false;
                }
                refreshDetail();
                removeActionItem.setEnabled(actionRows.size() > 0);
            }
        });

        removeActionItem.setImage(ImageManager.getIconByFileName("remove.gif"));
        removeActionItem.setText("删除");

        new Label(this, SWT.NONE);

        actionViewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
        actionViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Order matters: storeParams reads selectedActionIndex, which here still names the
                // row being left, so its parameters are saved before the index and the detail area
                // switch to the new row.
                if (!suppressSelection)
                    storeParams();
                selectedActionIndex = actionTable.getSelectionIndex();
                refreshDetail();
            }
        });

        actionTable = actionViewer.getTable();
        actionTable.setLinesVisible(false);
        actionTable.setHeaderVisible(true);

        GridData viewGridData = new GridData(GridData.FILL_BOTH);
        viewGridData.widthHint = 25;
        actionTable.setLayoutData(viewGridData);

        actionViewer.setContentProvider(new ArrayContentProvider());
        actionViewer.setLabelProvider(new ActionTableLabelProvider());

        actionTable.addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                // Rows are drawn at 1.5 times the font height, rounded down; a 13-pixel font gives
                // floor(19.5) = 19 pixels.
                event.width = actionTable.getGridLineWidth();
                event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
            }
        });

        // Column 0 is zero-width and cannot be resized, so the visible text and check images sit
        // in columns 1 and 2, matching the label provider and the cell editors.
        TableColumn col0 = new TableColumn(actionTable, SWT.NONE);
        col0.setWidth(0);
        col0.setText("");
        col0.setResizable(false);

        TableColumn col = new TableColumn(actionTable, SWT.NONE);
        col.setWidth(135);
        col.setText("动作名称");

        TableColumn col1 = new TableColumn(actionTable, SWT.NONE);
        col1.setWidth(70);
        col1.setText("启用日志");

        // Editors are attached before the input is set; the input is the actionRows list itself,
        // so later changes to it appear after each refresh.
        initActionTableEditors();
        actionViewer.refresh();
        actionViewer.setInput(actionRows);

        detailComposite = new Composite(this, SWT.NONE);

        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
        gridData.widthHint = 465;
        detailComposite.setLayoutData(gridData);

        GridLayout gridLayout01 = new GridLayout();
        detailComposite.setLayout(gridLayout01);

        Group union0 = new Group(detailComposite, SWT.NONE);
        union0.setText("基本信息");
        union0.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));

        GridLayout gridLayout0 = new GridLayout();
        gridLayout0.marginRight = 166;
        gridLayout0.numColumns = 3;
        union0.setLayout(gridLayout0);

        Label accessLabel = new Label(union0, SWT.NONE);
        accessLabel.setText("访问权限：");

        accessCombo = new Combo(union0, SWT.NONE);
        accessCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                int index = actionTable.getSelectionIndex();

                // Writes only when both an action row and a combo entry are selected; the stored
                // value is the combo index, whose order must match accessPermissions because
                // updateDataModel indexes that array with it.
                if (index >= 0 && index < actionRows.size() && accessCombo.getSelectionIndex() >= 0) {
                    String[] rowData = (String[]) actionRows.get(index);

                    rowData[1] = String.valueOf(accessCombo.getSelectionIndex());
                }
            }
        });
        accessCombo.select(0);
        accessCombo.setItems(new String[] { "public", "protected" });

        GridData gridData6 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        accessCombo.setLayoutData(gridData6);

        new Label(union0, SWT.NONE);

        Label beforeLabel = new Label(union0, SWT.NONE);
        beforeLabel.setText("执行前事件：");

        beforeEventText = new Text(union0, SWT.BORDER);
        // Leaving the field commits the text at once: the procedure entry and the Java method are
        // updated now, not when the dialog closes.
        beforeEventText.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                saveBeforeEvent();
            }
        });
        GridData gridData61 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        beforeEventText.setLayoutData(gridData61);

        final Button button_0 = new Button(union0, SWT.NONE);
        button_0.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                String procedureName = beforeEventText.getText().trim();
                String tempName = procedureName;
                // An empty field gets a generated name built from the activity, "Before" and the
                // action, so there is a method to open in the Java page.
                if ("".equals(procedureName)) {
                    procedureName = generateJavaCodeName("Before");
                    beforeEventText.setText(procedureName);
                }
                // Saved here because setText does not fire the focus listener, so a generated name
                // would otherwise not reach the procedure and Java documents.
                saveBeforeEvent();

                Shell shell = getShell();
                String shellText = shell.getText();
                // The shell title tells which owner holds the data: loadFromDataModel titles the
                // shell "动作设置 - ..." so this composite writes back itself, while a static-activity
                // host two parents up is asked instead. Both write the model before the shell
                // closes.
                if (shellText.startsWith("动作设置")) {
                    getReturnValue();
                } else if (shellText.startsWith("静态活动设置")) {
                    ((StaticActivityDialog) getParent().getParent()).getReturnValue();
                }
                shell.close();

                // After closing, the Java page is shown at the method. The text after the first
                // "." is used; without a dot indexOf gives -1 and the whole name is kept. The
                // second argument tells whether the name was just generated.
                ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");
                if (editorPart != null)
                    editorPart.javaPageActive(procedureName.substring(procedureName.indexOf(".") + 1), "".equals(tempName));
            }
        });
        button_0.setText("编辑...");

        Label afterLabel = new Label(union0, SWT.NONE);
        afterLabel.setText("执行后事件：");

        afterEventText = new Text(union0, SWT.BORDER);
        afterEventText.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                saveAfterEvent();
            }
        });
        GridData gridData5 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        afterEventText.setLayoutData(gridData5);

        final Button button = new Button(union0, SWT.NONE);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Same flow as the before-event button, with "After" in the generated name and the
                // after-event text and row slot.
                String procedureName = afterEventText.getText().trim();
                String tempName = procedureName;
                if ("".equals(procedureName)) {
                    procedureName = generateJavaCodeName("After");
                    afterEventText.setText(procedureName);
                }
                saveAfterEvent();

                Shell shell = getShell();
                String shellText = shell.getText();
                if (shellText.startsWith("动作设置")) {
                    getReturnValue();
                } else if (shellText.startsWith("静态活动设置")) {
                    ((StaticActivityDialog) getParent().getParent()).getReturnValue();
                }
                shell.close();
                ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");
                if (editorPart != null)
                    editorPart.javaPageActive(procedureName.substring(procedureName.indexOf(".") + 1), "".equals(tempName));
            }
        });
        button.setText("编辑...");

        Group group0 = new Group(detailComposite, SWT.NONE);
        group0.setLayoutData(new GridData(GridData.FILL_BOTH));
        group0.setText("参数信息");

        GridLayout gridLayout1 = new GridLayout();
        group0.setLayout(gridLayout1);

        ToolBar toolBar1 = new ToolBar(group0, SWT.FLAT | SWT.RIGHT);
        GridData gridData7 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        toolBar1.setLayoutData(gridData7);

        addParamItem = new ToolItem(toolBar1, SWT.PUSH);
        addParamItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                addParam();
            }
        });

        addParamItem.setImage(ImageManager.getIconByFileName("add.gif"));
        addParamItem.setText("添加");

        removeParamItem = new ToolItem(toolBar1, SWT.PUSH);
        removeParamItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                removeParam();
            }
        });

        removeParamItem.setImage(ImageManager.getIconByFileName("remove.gif"));
        removeParamItem.setText("删除");

        moveUpItem = new ToolItem(toolBar1, SWT.PUSH);
        moveUpItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                moveParam(true);
            }
        });

        moveUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
        moveUpItem.setText("上移");

        moveDownItem = new ToolItem(toolBar1, SWT.PUSH);
        moveDownItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                moveParam(false);
            }
        });

        moveDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
        moveDownItem.setText("下移");

        paramViewer = new DataSetTableViewer(group0, SWT.BORDER | SWT.FULL_SELECTION);
        paramViewer.getTable().setHeaderVisible(true);
        paramViewer.getTable().setLinesVisible(true);
        paramViewer.getTable().setLayoutData("Center");

        initParamDataSet();
        paramViewer.setDataSet(paramDataSet);

        paramTable = paramViewer.getTable();
        paramTable.setLinesVisible(true);
        paramTable.setHeaderVisible(true);
        GridData paramTableGridData = new GridData(GridData.FILL_BOTH);
        paramTable.setLayoutData(paramTableGridData);
        paramTable.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // Selecting a parameter enables removal and recomputes whether it can move up or
                // down.
                if (paramTable.getSelection().length != 0) {
                    removeParamItem.setEnabled(true);
                }
                upDownButtonEnabled();
            }
        });

        TooltipLabelListener tooltipLableListener = new TooltipLabelListener();
        // One TableListener handles dispose, key, mouse-move and hover events of the action table,
        // paired with the tooltip label listener it was built with.
        TableListener listener = new TableListener(actionTable, tooltipLableListener);
        actionTable.addListener(SWT.Dispose, listener);
        actionTable.addListener(SWT.KeyDown, listener);
        actionTable.addListener(SWT.MouseMove, listener);
        actionTable.addListener(SWT.MouseHover, listener);
    }

    /**
     * 初始化动作表格单元编辑器
     */
    private void initActionTableEditors() {
        // The column properties line up with the three table columns. Only "logEnabled" has an
        // editor, so although the modifier allows every cell, only the check column can be edited.
        actionViewer.setColumnProperties(new String[] { "none", "name", "logEnabled" });
        CellEditor[] editors = new CellEditor[3];
        editors[0] = null;
        editors[1] = null;
        editors[2] = new CheckboxCellEditor(actionViewer.getTable());
        actionViewer.setCellEditors(editors);
        actionViewer.setCellModifier(new LogEnabledCellModifier());
    }

    /**
     * Copies paramDataSet into actionParams under the name of the row at selectedActionIndex,
     * replacing any earlier list for that name. An existing list is cleared in place; with no
     * records it stays empty, or no list is created, so loadParamRows later shows nothing. An
     * out-of-range index does nothing.
     */
    private void storeParams() {
        if (this.selectedActionIndex >= 0 && this.selectedActionIndex < this.actionRows.size()) {
            String actionName = ((String[]) this.actionRows.get(this.selectedActionIndex))[0];
            if (this.actionParams.containsKey(actionName)) {
                (this.actionParams.get(actionName)).clear();
            }
            List<DataRecord> drList = paramDataSet.getDataRecords();
            if (drList.size() > 0) {
                if (!this.actionParams.containsKey(actionName)) {
                    this.actionParams.put(actionName, new ArrayList<String[]>());
                }
                List<String[]> actionList = this.actionParams.get(actionName);
                for (Iterator<?> iterator = drList.iterator(); iterator.hasNext();) {
                    DataRecord dataRecord = (DataRecord) iterator.next();
                    String range = dataRecord.getString("range");
                    String name = dataRecord.getString("name");
                    String type = dataRecord.getString("type");
                    String value = dataRecord.getString("value");
                    actionList.add(new String[] { range, name, type, value });
                }
            }
        }
    }

    /**
     * Commits the before-event text for the selected row. updateProcedures handles the before
     * procedure only, and create is true so an empty procedure document gets a root.
     * updateJavaMethod then reads the old name from rowData[3] before it is overwritten, so it can
     * modify, add or delete the right method.
     */
    private void saveBeforeEvent() {
        int index = actionTable.getSelectionIndex();

        if (index >= 0 && index < actionRows.size()) {
            String text = beforeEventText.getText();
            String[] rowData = (String[]) actionRows.get(index);

            updateProcedures(rowData[0], text, "", true, false, true);
            updateJavaMethod(rowData[3], text);
            rowData[3] = text;
        }
    }

    /**
     * Mirror of saveBeforeEvent for the after procedure and rowData[4].
     */
    private void saveAfterEvent() {
        int index = actionTable.getSelectionIndex();
        if (index >= 0 && index < actionRows.size()) {
            String text = afterEventText.getText();
            String[] rowData = (String[]) actionRows.get(index);
            updateProcedures(rowData[0], "", text, false, true, true);
            updateJavaMethod(rowData[4], text);
            rowData[4] = text;
        }
    }

    /**
     * 增加动作参数
     */
    private void addParam() {
        // Without a selected action the name stays empty, and the selector is asked for parameters
        // of that empty name.
        String actionName = "";
        int selectIndex = actionTable.getSelectionIndex();
        if (selectIndex >= 0 && selectIndex < actionRows.size()) {
            actionName = ((String[]) actionRows.get(selectIndex))[0];
        }
        CommonSelectorDialog dialog = new CommonSelectorDialog(this.getShell(), true, false, "请选择参数");
        DataSet ds = ModelDataSourceManager.getActionParamsDataSet(dataModel.getOwnerModelName(), actionName);
        // Names already in the table are filtered out of the choices, so a parameter can appear
        // only once for each action.
        List<String> pkValue = new ArrayList<String>();
        for (DataRecord dr : paramDataSet.getDataRecords()) {
            pkValue.add(dr.getString("name"));
        }
        ds.removeByCondition("name", null, pkValue);
        dialog.setDataSet(ds);

        if (dialog.open() == Window.OK) {
            List selections = new ArrayList();
            List<DataRecord> choiced = dialog.getSelections();
            for (int i = 0; i < choiced.size(); i++) {
                // Records follow paramDataSet's column order. The value starts empty, and the
                // fifth slot takes the chosen record's owner, which fills the hidden action column
                // that the value editor casts to Action.
                selections
                        .add(this.paramDataSet.addRecord(new Object[] { choiced.get(i).getString("range"),
                                choiced.get(i).getString("name"), choiced.get(i).getString("type"), "",
                                choiced.get(i).getValue("owner") }));
            }
            paramViewer.refresh();
            paramTable.select(paramTable.getItemCount() - 1);
            paramDataSet.setSelectedRecord(selections);
            removeParamItem.setEnabled(true);
        }
    }

    /**
     * 移除动作参数
     */
    private void removeParam() {
        // Removes the selected record, then keeps the same position or moves to the new last row:
        // with 3 rows, removing index 2 selects index 1.
        int index = paramTable.getSelectionIndex();
        if (index >= 0) {
            Object data = paramTable.getItem(index).getData();
            if (data instanceof DataRecord) {
                this.paramDataSet.remove((DataRecord) data);
            }
        }
        paramViewer.refresh();
        int count = paramTable.getItemCount();
        if (index >= count) {
            index = count - 1;
        }
        paramTable.setSelection(index);
        paramTable.forceFocus();
        updateDetailButtonState(true);
    }

    /**
     * Clears everything the row produced. Both procedures are removed, and create is false so an
     * empty procedure document stays empty. Each named event method is deleted from the Java
     * source, and only then is the row dropped.
     */
    private void removeActionAt(List<String[]> actions, int index) {
        String[] actionInfos = actions.get(index);
        updateProcedures(actionInfos[0], "", "", true, true, false);
        if (!"".equals(actionInfos[3])) {
            updateJavaMethod(actionInfos[3], "");
        }
        if (!"".equals(actionInfos[4])) {
            updateJavaMethod(actionInfos[4], "");
        }
        // remove(Object) matches by equals, which for arrays is identity, so exactly this row
        // array goes even if another row holds equal strings.
        actions.remove(actionInfos);
    }

    /**
     * 更新细节部分的可用状态
     * 
     * @param enabled
     *            true为可用，false为不可用
     */
    protected void updateDetailState(boolean enabled) {
        // Covers the access combo, both event texts, the parameter toolbar and the parameter
        // table; the action table and its toolbar are not touched.
        accessCombo.setEnabled(enabled);
        beforeEventText.setEnabled(enabled);
        afterEventText.setEnabled(enabled);
        updateDetailButtonState(enabled);
        paramTable.setEnabled(enabled);
    }

    /**
     * 更新细节部分按钮的可用状态
     * 
     * @param enabled
     *            true为可用，false为不可用
     */
    protected void updateDetailButtonState(boolean enabled) {
        // When enabled, removal follows whether a parameter is selected and the move buttons
        // follow its position; when disabled, all parameter buttons but add go off as well.
        this.addParamItem.setEnabled(enabled);
        if (enabled) {
            this.removeParamItem.setEnabled(paramTable.getSelectionIndex() >= 0);
            upDownButtonEnabled();
        } else {
            this.removeParamItem.setEnabled(false);
            this.moveUpItem.setEnabled(false);
            this.moveDownItem.setEnabled(false);
        }
    }

    /**
     * 动作参数上下button的可用性
     */
    protected void upDownButtonEnabled() {
        // Up needs a row above and down a row below: with 4 rows, index 0 allows only down and
        // index 3 only up.
        int count = paramTable.getItems().length;
        int i = paramTable.getSelectionIndex();
        this.moveUpItem.setEnabled(i > 0);
        this.moveDownItem.setEnabled(i < count - 1);
    }

    /**
     * 动作参数的上下移动
     * 
     * @param up
     *            true为上移，false为下移
     */
    private void moveParam(boolean up) {

        // Reorders the data set's own record list in place, then clears and reselects so the moved
        // row stays selected. With no selection, or at the top going up or the bottom going down,
        // nothing happens. Moving index 2 up removes it and reinserts it at 1.
        DataRecord sourceAttrBean = paramDataSet.getFirstSelectedRecord();
        List<DataRecord> list = paramDataSet.getData();
        int index = paramDataSet.indexOfRecord(sourceAttrBean);
        if ((index == -1) || ((index == 0) && up) || ((index == list.size() - 1) && !up)) {
            return;
        }
        list.remove(index);
        int toIndex = up ? index - 1 : index + 1;
        list.add(toIndex, sourceAttrBean);
        this.paramViewer.refresh();
        this.paramViewer.getTable().setFocus();
        this.paramViewer.setSelection(null);
        this.paramViewer.getTable().select(toIndex);
        upDownButtonEnabled();
    }

    /**
     * 移除所有动作对应的procedure和Java方法
     */
    public void updateAllProcedureAndJavaFile() {
        // Does the same cleanup as removeActionAt for every row, but the rows themselves stay in
        // actionRows.
        Iterator<String[]> iterator = actionRows.iterator();
        while (iterator.hasNext()) {
            String[] acs = iterator.next();
            updateProcedures(acs[0], "", "", true, true, false);
            if (!"".equals(acs[3])) {
                updateJavaMethod(acs[3], "");
            }
            if (!"".equals(acs[4])) {
                updateJavaMethod(acs[4], "");
            }
        }
    }

    /**
     * 获得Java名称
     * 
     * @return
     */
    private String getJavaFileBaseName() {
        // Drops everything up to the last "/" and then the last five characters, the length of
        // ".java": "src/biz/OrderEvents.java" gives "OrderEvents". This is the prefix of every
        // procedure code attribute.
        String javaFileName = dataModel.getJavaFile();
        javaFileName = javaFileName.substring(javaFileName.lastIndexOf("/") + 1);
        return javaFileName.substring(0, javaFileName.length() - 5);
    }// 获得Java名称

    /**
     * 获得活动前、后的动作名称
     * 
     * @param suffix
     *            后缀，为Before或After
     * @return 获得活动前、后的动作名称
     */
    public String generateJavaCodeName(String suffix) {
        // Joins the activity name (or the process name when no figure is selected), the suffix and
        // the action name from column 1 of the selected row. A blank action name gives "". The
        // same parts followed by "Procedure" form the procedure names in updateProcedures.
        TableItem actionItem = null;
        if (actionTable.getSelectionCount() > 0) {
            actionItem = actionTable.getItem(actionTable.getSelectionIndex());
        }
        String actionName = actionItem.getText(1).trim();
        if (!"".equals(actionName)) {
            String activityName = dataModel.getSelectedFigureName();
            if ("".equals(activityName)) {
                activityName = getProcessName();
            }
            return CommonUtils.firstToLowerCase(activityName) + suffix + CommonUtils.firstToUpperCase(actionName);
        } else {
            return "";
        }
    }

    public void adjustSize() {
        // Acts only once the detail composite has grid data: it narrows the value column (index 3)
        // to 120 pixels and the detail area to 444, then lays it out again.
        GridData gridData = (GridData) detailComposite.getLayoutData();
        if (gridData != null) {
            paramTable.getColumn(3).setWidth(120);
            gridData.widthHint = 444;
            detailComposite.setLayoutData(gridData);
            detailComposite.layout(true);
        }
    }

    /**
     * 获得流程名称
     * 
     * @return 流程名称
     */
    private String getProcessName() {
        // Caches the first process's name on first use; it stays null while there is no process or
        // no data model.
        if (ownerProcessName == null && dataModel != null) {
            List<?> processList = dataModel.getProcessList();
            if (processList.size() > 0) {
                ownerProcessName = ((Process) processList.get(0)).getName();
            }
        }
        return ownerProcessName;
    }

    /**
     * 更新model元素数据
     */
    public void updateDataModel(List<String[]> actionRows, Map<String, List<String[]>> actionParams, List<HasAction> hasActionList,
            List<AutoAction> autoActionList, List<com.callavel.design.model.element.Listener> listenerList, BaseMElement parentElement,
            String activityName) {
        // 1、更新hasAction
        List<String> hasActionLists = new ArrayList<String>();
        // Each pass removes element 0 from parentElement and reads element 0 again, so the loop
        // ends only once removeChild shrinks this same list. The removed action names are kept so
        // their listeners can be found.
        if (hasActionList != null) {
            while (hasActionList.size() > 0) {
                hasActionLists.add(hasActionList.get(0).getAction());
                parentElement.removeChild(hasActionList.get(0));
            }
        }
        // 2、更新autoAction
        if (autoActionList != null) {
            // Every AutoAction child is removed; none are recreated from the rows below.
            while (autoActionList.size() > 0) {
                parentElement.removeChild((IMElement) autoActionList.get(0));
            }
        }
        // 3、更新listener
        if (listenerList != null) {
            // Walking backwards keeps the indexes valid as removal shrinks the list. Only
            // listeners of the removed actions are dropped, and others stay.
            for (int i = listenerList.size() - 1; i >= 0; i--) {
                if (hasActionLists.indexOf(listenerList.get(i).getAction()) >= 0) {
                    parentElement.removeChild(listenerList.get(i));
                }
            }
        }

        if (parentElement != null) {
            for (Iterator<String[]> iterator = actionRows.iterator(); iterator.hasNext();) {
                String[] result = (String[]) iterator.next();
                // ActionName
                String actionName = result[0];
                // AccessPermission
                HasAction hasAction = new HasAction();
                hasAction.setAction(actionName);
                // row[1] indexes accessPermissions, so "0" gives "public" and "1" gives
                // "protected".
                hasAction.setAccessPermission(accessPermissions[Integer.valueOf(result[1]).intValue()]);
                boolean logEnabled = "true".equals(result[5]) ? true : false;
                // The property is set only when it differs from a fresh HasAction's value, so an
                // unchanged default is not written.
                if (hasAction.isLogEnabled() != logEnabled)
                    hasAction.setProperty("logEnabled", logEnabled);
                // public与protected
                if (actionParams.containsKey(actionName)) {
                    List<String[]> actionParamList = actionParams.get(actionName);
                    for (Iterator<String[]> iterator1 = actionParamList.iterator(); iterator1.hasNext();) {
                        String[] actionParam = (String[]) iterator1.next();
                        // Each parameter becomes a Public or Protected child by its range; rows
                        // with any other range are skipped.
                        if ("public".equals(actionParam[0])) {
                            Public publicModel = new Public();
                            publicModel.setName(actionParam[1]);
                            publicModel.setType(actionParam[2]);
                            publicModel.setValue(actionParam[3]);
                            hasAction.addChild(publicModel);
                        } else if ("protected".equals(actionParam[0])) {
                            Protected protectedModel = new Protected();
                            protectedModel.setName(actionParam[1]);
                            protectedModel.setType(actionParam[2]);
                            protectedModel.setValue(actionParam[3]);
                            hasAction.addChild(protectedModel);
                        }
                    }
                }

                parentElement.addChild(hasAction);
                // 添加procedure或listener
                if (!"".equalsIgnoreCase(result[3])) {
                    com.callavel.design.model.element.Listener listenerBefore = new com.callavel.design.model.element.Listener();
                    listenerBefore.setAction(result[0]);
                    listenerBefore.setEvent("before");
                    listenerBefore.setHandler(CommonUtils.firstToLowerCase(activityName) + "Before" + CommonUtils.firstToUpperCase(result[0])
                            + "Procedure");

                    parentElement.addChild(listenerBefore);
                }
                if (!"".equalsIgnoreCase(result[4])) {
                    com.callavel.design.model.element.Listener listenerAfter = new com.callavel.design.model.element.Listener();
                    listenerAfter.setAction(result[0]);
                    listenerAfter.setEvent("after");
                    listenerAfter.setHandler(CommonUtils.firstToLowerCase(activityName) + "After" + CommonUtils.firstToUpperCase(result[0])
                            + "Procedure");
                    parentElement.addChild(listenerAfter);
                }
            }
        }
    }

    /**
     * 将动作数据写回数据模型，并返回属性的显示值
     */
    public Object getReturnValue() {
        if (this.dataModel != null) {
            List<?> processList = this.dataModel.getProcessList();
            if (processList.size() > 0) {
                // storeParams runs first so the parameters still shown in the table are written
                // with the rest.
                storeParams();
                Process process = (Process) processList.get(0);

                List<HasAction> hasActionList = null;
                List<AutoAction> autoActionList = null;
                List<com.callavel.design.model.element.Listener> listenerList = null;
                BaseMElement parentElement = null;
                String activityName = this.dataModel.getSelectedFigureName();
                // With no selected figure the process itself is the parent; otherwise the named
                // child is used, and its lists are read through whichever of the three activity
                // types it is.
                if ("".equals(activityName)) {
                    activityName = process.getName();
                    parentElement = process;
                    hasActionList = process.getHasActionList();
                    autoActionList = process.getAutoActionList();
                    listenerList = process.getListenerList();
                } else {
                    parentElement = (BaseMElement) process.findChildByProperty("name", activityName);
                    if (parentElement instanceof BusinessActivity) {
                        hasActionList = ((BusinessActivity) parentElement).getHasActionList();
                        autoActionList = ((BusinessActivity) parentElement).getAutoActionList();
                        listenerList = ((BusinessActivity) parentElement).getListenerList();
                    } else if (parentElement instanceof AutoActivity) {
                        hasActionList = ((AutoActivity) parentElement).getHasActionList();
                        autoActionList = ((AutoActivity) parentElement).getAutoActionList();
                        listenerList = ((AutoActivity) parentElement).getListenerList();
                    } else if (parentElement instanceof StaticActivity) {
                        hasActionList = ((StaticActivity) parentElement).getHasActionList();
                        autoActionList = ((StaticActivity) parentElement).getAutoActionList();
                        listenerList = ((StaticActivity) parentElement).getListenerList();
                    }
                }
                updateDataModel(this.actionRows, this.actionParams, hasActionList, autoActionList, listenerList, parentElement, activityName);
            }
        }
        // The returned map carries the property's display text: one fixed string when actions
        // exist, another when none. It is built even without a data model.
        Map<String, String> map = new HashMap<String, String>();
        if (actionRows.size() > 0) {
            map.put("action", "单击按钮修改");
        } else {
            map.put("action", "未设置");
        }
        return map;
    }

    /**
     * 判断输入是否合法
     * 
     * @return 合法返回null，不合法返回错误信息
     */
    public String isValid() {
        // Only blank action names are rejected; every failing row yields the same message, so the
        // last one found is returned.
        String result = null;
        for (Iterator<String[]> iterator = actionRows.iterator(); iterator.hasNext();) {
            String[] infos = iterator.next();
            if ("".equals(infos[0].trim()))
                result = "动作名称不能为空。";
        }
        return result;
    }

    /**
     * 设置propertyItem中的属性
     * 
     * @param propertyItem
     *            要设置的值
     */
    public void setPropertyItem(PropertyItem propertyItem) {
        // The item's owner element supplies the model; loading then appends its actions to the
        // rows already present.
        dataModel = (ProcessDataModel) propertyItem.getOwerElement().getDataModel();
        loadFromDataModel();
    }

    public void setDataModel(ProcessDataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Fills actionRows and actionParams from the model, finding the parent element the same way
     * getReturnValue does. Rows are appended without clearing first.
     */
    private void loadFromDataModel() {
        if (this.dataModel != null) {
            List<?> processList = this.dataModel.getProcessList();
            if (processList.size() > 0) {
                Process process = (Process) processList.get(0);
                /**
                 * 定义用于存放活动下的hasAction、autoAction和listener的变量
                 */
                List<HasAction> hasActionList = null;
                List<AutoAction> autoActionList = null;
                List<com.callavel.design.model.element.Listener> listenerList = null;
                BaseMElement parentElement = null;
                String activityName = this.dataModel.getSelectedFigureName();
                if ("".equals(activityName)) {
                    activityName = process.getName();
                    parentElement = process;
                    hasActionList = process.getHasActionList();
                    autoActionList = process.getAutoActionList();
                    listenerList = process.getListenerList();
                } else {
                    parentElement = (BaseMElement) process.findChildByProperty("name", activityName);
                    if (parentElement instanceof BusinessActivity) {
                        hasActionList = ((BusinessActivity) parentElement).getHasActionList();
                        autoActionList = ((BusinessActivity) parentElement).getAutoActionList();
                        listenerList = ((BusinessActivity) parentElement).getListenerList();
                    } else if (parentElement instanceof AutoActivity) {
                        hasActionList = ((AutoActivity) parentElement).getHasActionList();
                        autoActionList = ((AutoActivity) parentElement).getAutoActionList();
                        listenerList = ((AutoActivity) parentElement).getListenerList();
                    } else if (parentElement instanceof StaticActivity) {
                        hasActionList = ((StaticActivity) parentElement).getHasActionList();
                        autoActionList = ((StaticActivity) parentElement).getAutoActionList();
                        listenerList = ((StaticActivity) parentElement).getListenerList();
                    }
                }
                if (parentElement != null) {
                    for (Iterator<HasAction> iterator = hasActionList.iterator(); iterator.hasNext();) {
                        HasAction hasAction = (HasAction) iterator.next();
                        String actionName = hasAction.getAction();
                        // Stored as the combo index string, the inverse of the accessPermissions
                        // lookup in updateDataModel.
                        int accessPermission = CommonUtils.getPermissionIndex(hasAction.getAccessPermission());
                        String[] rowData = new String[] { actionName, String.valueOf(accessPermission), "", "", "", "" };
                        rowData[2] = String.valueOf(CommonUtils.isAutoAction(autoActionList, actionName));

                        // Event methods are recovered by following the listener's handler to its
                        // procedure and taking the method name from the procedure's code
                        // attribute.
                        String sBefore = CommonUtils.findListenerHandler(listenerList, actionName, "before");
                        if (!"".equals(sBefore)) {
                            rowData[3] = getProcedureCode(sBefore);
                        }
                        String sAfter = CommonUtils.findListenerHandler(listenerList, actionName, "after");
                        if (!"".equals(sAfter)) {
                            rowData[4] = getProcedureCode(sAfter);
                        }
                        rowData[5] = hasAction.isLogEnabled() + "";
                        this.actionRows.add(rowData);
                        loadParamsOf(hasAction);
                    }
                }
                // This title is what the edit buttons test with startsWith to decide that this
                // composite writes the model back.
                this.getShell().setText("动作设置 - " + activityName);
            }
            actionViewer.refresh();
            // The first row is selected and focused; with no rows refreshDetail blanks and
            // disables the detail area.
            actionTable.select(0);
            actionTable.forceFocus();
            selectedActionIndex = 0;
        }
        removeActionItem.setEnabled(this.actionRows.size() > 0);
        refreshDetail();
    }

    /**
     * All public parameters come first and then all protected ones, so the table groups them by
     * range rather than keeping the model's child order.
     */
    private void loadParamsOf(HasAction hasAction) {
        String actionName = hasAction.getAction();
        List<Public> publicList = hasAction.getPublicList();
        if (publicList.size() > 0) {
            if (!this.actionParams.containsKey(actionName)) {
                this.actionParams.put(actionName, new ArrayList<String[]>());
            }
            List<String[]> actionList = this.actionParams.get(actionName);
            for (Iterator<?> iterator = publicList.iterator(); iterator.hasNext();) {
                Public publicModel = (Public) iterator.next();
                String name = publicModel.getName();
                String type = publicModel.getType();
                String value = publicModel.getValue();
                actionList.add(new String[] { "public", name, type, value });
            }
        }
        List<Protected> protectedList = hasAction.getProtectedList();
        if (protectedList.size() > 0) {
            if (!this.actionParams.containsKey(actionName)) {
                this.actionParams.put(actionName, new ArrayList<String[]>());
            }
            List<String[]> actionList = this.actionParams.get(actionName);
            for (Iterator<?> iterator = protectedList.iterator(); iterator.hasNext();) {
                Protected protectedModel = (Protected) iterator.next();
                String name = protectedModel.getName();
                String type = protectedModel.getType();
                String value = protectedModel.getValue();
                actionList.add(new String[] { "protected", name, type, value });
            }
        }
    }

    /**
     * 刷新细节部分组件
     */
    private void refreshDetail() {
        // Shows the row at the table's selection, or blanks when there is none; the combo index
        // comes straight from row[1]. The detail controls are enabled whenever any action exists,
        // even with no selection.
        int index = actionTable.getSelectionIndex();

        if (index >= 0 && index < this.actionRows.size()) {
            String[] rowData = (String[]) this.actionRows.get(index);
            accessCombo.select(Integer.valueOf(rowData[1]));
            beforeEventText.setText(rowData[3]);
            afterEventText.setText(rowData[4]);
        } else {
            accessCombo.select(0);
            beforeEventText.setText("");
            afterEventText.setText("");
        }
        loadParamRows(index);
        updateDetailState(this.actionRows.size() > 0);
    }

    /**
     * Refills paramDataSet for the given row. Each {range, name, type, value} gains the action's
     * Action object as the fifth, hidden column, looked up once per call by parsing the owner
     * model.
     */
    private void loadParamRows(int index) {
        paramDataSet.removeAll();
        if (index >= 0 && index < this.actionRows.size()) {
            String actionName = ((String[]) this.actionRows.get(index))[0];
            if (this.actionParams.containsKey(actionName)) {
                List<String[]> params = this.actionParams.get(actionName);
                Action action = findAction2(actionName);
                for (Iterator<?> iterator = params.iterator(); iterator.hasNext();) {
                    List<Object> values = new ArrayList<Object>();
                    String[] strings = (String[]) iterator.next();
                    values.addAll(Arrays.asList(strings));
                    values.add(action);
                    paramDataSet.addRecord(values.toArray(new Object[values.size()]));
                    dataModel.getActionList();
                }
            }
        }
        paramViewer.refresh();
        // The first parameter is selected and removal is enabled even when the list is empty.
        paramTable.select(0);
        removeParamItem.setEnabled(true);
    }

    /**
     * Parses the owner model from the BIZ path on every call and looks the action up by name.
     */
    private Action findAction2(String actionName) {
        Action action = ModelParser.parseModel(StudioConfig.getBIZPath(), dataModel.getOwnerModelName()).findAction(actionName);
        return action;
    }

    private void initParamDataSet() {
        paramDataSet = new DataSet();
        // The column order set here is the record layout used by addParam and loadParamRows:
        // range, name, type, value, then the hidden action column.
        paramDataSet.addColumn("range", "范围", "string").setLength(80);
        paramDataSet.addColumn("name", "名称", "string").setLength(100);
        paramDataSet.addColumn("type", "类型", "string").setLength(80);

        Map<String, Object> dsParams = new HashMap<String, Object>();
        // The value column's dialog editor runs this. It opens the parameter value editor with the
        // record's Action, name and current value, and returns whatever that editor gives back.
        dsParams.put("action", new CommonDlgOpenAction() {
            @Override
            public Object run() {
                DataRecord dr = paramDataSet.getFirstSelectedRecord();
                String name = dr.getString("name");
                Object returnValue = ActionParamValueEditorManager.openDlg((Action) dr.getValue("action"), null, dr.getString("name"), "",
                        dr.getString("value"));
                // For these four parameter names a non-null result clears and reselects the row
                // and refocuses the table, so the selection shows again after the editor dialog.
                if (returnValue != null && ("select".equals(name) || "from".equals(name) || "condition".equals(name) || "orderBy".equals(name))) {
                    int index = paramViewer.getTable().getSelectionIndex();
                    paramViewer.setSelection(null);
                    paramViewer.getTable().select(index);
                    paramViewer.getTable().forceFocus();
                }
                return returnValue;
            }
        });
        paramDataSet.addColumn("value", "值", "string").setLength(175).setEditor("DialogEditor").setDsParams(dsParams);
        paramDataSet.addColumn("action", "action").setVisible(false);
    }

    /**
     * No strategy is kept; the display value always comes from getReturnValue.
     */
    public void setReturnValueStrategy(IPropertyValueStrategy returnValueStrategy) {
    }

    /**
     * 更新toolItem的可用状态
     * 
     * @param enabled
     *            true为可用，false为不可用
     */
    public void updateToolItemState(boolean enabled) {
        // Adding follows the flag, but removal and the detail controls follow only whether any
        // rows exist.
        this.addActionItem.setEnabled(enabled);
        this.removeActionItem.setEnabled(this.actionRows.size() > 0);
        this.updateDetailState(this.actionRows.size() > 0);
    }// 更新ToolItem的可用状态

    /**
     * 设置ActionData对象，填充表格
     * 
     * @param actionData
     */
    public void setData(ActionData actionData) {
        this.actionRows.clear();
        this.actionParams.clear();
        if (actionData != null) {
            this.actionRows.addAll(actionData.getRows());
            // The rows are copied in, but the ActionData's own parameter map becomes actionParams,
            // so later storeParams calls write into that object.
            this.actionParams = actionData.getParams();
        }
        this.actionViewer.refresh();
        // The last row is selected; with no rows this is -1 and refreshDetail blanks the detail
        // area.
        this.actionTable.select(this.actionRows.size() - 1);
        this.selectedActionIndex = this.actionRows.size() - 1;
        refreshDetail();
        this.removeActionItem.setEnabled(this.actionRows.size() > 0);
    }

    @Override
    public ActionData getData() {
        // storeParams runs first so the parameters on screen are included. ActionData copies the
        // outer list and map, but the row arrays and the parameter lists are shared.
        storeParams();
        return new ActionData(this.actionRows, this.actionParams);
    }

    /**
     * 获得子活动、子过程procedure代码，如果不存在，返回""
     * 
     * @param name
     *            procedure的name
     * @return procedure的code，如果不存在返回""
     */
    private String getProcedureCode(String name) {
        // Assumes the editor part is set in the model's user data; the procedure text comes from
        // the open editor's document, not from disk.
        XmlEditor procedureEditor = ((ProcessMutiPageEditorPart) this.dataModel.getUserData("editorPart")).getProcedureEditor();
        IDocumentProvider documentProvider = procedureEditor.getDocumentProvider();
        IDocument document = documentProvider.getDocument(procedureEditor.getEditorInput());
        String content = document.get();
        if (!"".equals(content)) {
            try {
                Document doc = DocumentHelper.parseText(content);
                if (doc == null) {
                    return "";
                }
                // Searches the whole document for a procedure element with this name, ignoring its
                // namespace prefix.
                Element procedureEle = (Element) doc.selectSingleNode("//*[local-name()='procedure' and @name='" + name + "']");
                if (procedureEle == null) {
                    return "";
                }
                // Returns the part of the code after the first "." and drops any later parts:
                // "OrderEvents.orderBeforeSubmit" gives "orderBeforeSubmit". An empty document, no
                // match or a parse error gives "".
                return procedureEle.attributeValue(new QName("code")).split("\\.")[1];
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        } else {
            return "";
        }
        return "";
    }

    /**
     * 更新procedure
     * 
     * @param actionName
     *            活动下的动作ID号
     * @param beforeScript
     *            执行前事件
     * @param afterScript
     *            执行后事件
     * @param voidBefore
     *            true，处理执行前事件的procedure；false，不处理
     * @param voidAfter
     *            true，处理执行后事件的procedure；false，不处理
     * @param create
     *            procedure文档为空时是否新建
     */
    private void updateProcedures(String actionName, String beforeScript, String afterScript, boolean voidBefore, boolean voidAfter, boolean create) {
        // Works on the procedure editor's text, not a file: it parses the text, edits the root's
        // procedure children and writes the XML back.
        if (this.dataModel != null) {
            // 更新procedures
            ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) this.dataModel.getUserData("editorPart");
            if (editorPart != null) {
                XmlEditor procedureEditor = editorPart.getProcedureEditor();

                IDocumentProvider documentProvider = procedureEditor.getDocumentProvider();
                IDocument document = documentProvider.getDocument(procedureEditor.getEditorInput());
                String content = document.get();
                if ("".equals(content)) {
                    if (!create) {
                        return;
                    }
                    // An empty document becomes a bare model root so a first procedure can be
                    // added; when create is false the method returns without changes instead.
                    content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + "<model xmlns=\"http://www.callavel.com/model\">\r\n" + "</model>";
                }
                Document doc = null;
                try {
                    doc = DocumentHelper.parseText(content);
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
                if (doc != null) {
                    String activityName = this.dataModel.getSelectedFigureName();
                    // The same activity-or-process name is used as in generateJavaCodeName and
                    // updateDataModel, so the procedure names line up with the listener handlers.
                    if ("".equals(activityName)) {
                        activityName = getProcessName();
                    }
                    Element rootEle = doc.getRootElement();
                    if (voidBefore) {
                        String beforeName = CommonUtils.firstToLowerCase(activityName) + "Before" + CommonUtils.firstToUpperCase(actionName)
                                + "Procedure";
                        // Only direct children of the root are searched, unlike the search of the
                        // whole document in getProcedureCode.
                        Element beforeNode = (Element) rootEle.selectSingleNode("*[local-name()='procedure' and @name='" + beforeName + "']");
                        // An empty script removes the procedure. Otherwise the procedure is
                        // created if missing and its name and code are set, the code being the
                        // Java base name, a dot and the method, which getProcedureCode later
                        // splits apart.
                        if ("".equals(beforeScript)) {
                            if (beforeNode != null)
                                beforeNode.getParent().remove(beforeNode);
                        }
                        if (!"".equals(beforeScript)) {
                            if (beforeNode == null)
                                beforeNode = rootEle.addElement(new QName("procedure", CommonUtils.NS_BIZ));
                            beforeNode.addAttribute(new QName("name"), beforeName);
                            beforeNode.addAttribute(new QName("code"), getJavaFileBaseName() + "." + beforeScript);
                        }
                    }
                    if (voidAfter) {
                        Element afterNode = null;
                        String afterName = CommonUtils.firstToLowerCase(activityName) + "After" + CommonUtils.firstToUpperCase(actionName)
                                + "Procedure";
                        // Same handling as the before side, with "After" in the procedure name.
                        afterNode = (Element) rootEle.selectSingleNode("*[local-name()='procedure' and @name='" + afterName + "']");
                        if ("".equals(afterScript)) {
                            if (afterNode != null)
                                afterNode.getParent().remove(afterNode);
                        }
                        if (!"".equals(afterScript)) {
                            if (afterNode == null)
                                afterNode = rootEle.addElement(new QName("procedure", CommonUtils.NS_BIZ));
                            afterNode.addAttribute(new QName("name"), afterName);
                            afterNode.addAttribute(new QName("code"), getJavaFileBaseName() + "." + afterScript);
                        }
                    }
                    // The editor document is replaced only when at least one side was handled.
                    if (voidBefore || voidAfter)
                        procedureEditor.getDocumentProvider().getDocument(procedureEditor.getEditorInput()).set(doc.asXML());
                }
            }
        }
    }

    /**
     * 更新编辑器中的java文件
     * 
     * @param oldMethodName
     *            旧的函数名
     * @param newMethodScript
     *            新的函数脚本
     */
    private void updateJavaMethod(String oldMethodName, String newMethodScript) {
        // Edits the Java event editor's text through JavaClass. An empty new script deletes the
        // old method, a known old name is modified, and otherwise the method is added.
        if (this.dataModel != null) {
            ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) this.dataModel.getUserData("editorPart");
            JavaEditor javaEditor = editorPart.getEventEditor();
            IDocumentProvider documentProvider = javaEditor.getDocumentProvider();
            IDocument document = documentProvider.getDocument(javaEditor.getEditorInput());
            String content = document.get();
            StringBuffer sb = new StringBuffer(content);

            // 获得java文件的路径
            String javaFilePath = dataModel.getJavaFile();
            String javaFileName = javaFilePath.substring(javaFilePath.lastIndexOf("/") + 1);
            // Same base-name rule as getJavaFileBaseName: the last five characters, ".java", are
            // cut from the file name.
            String fileBaseName = javaFileName.substring(0, javaFileName.length() - 5);
            JavaClass jc = new JavaClass(sb, javaFilePath, fileBaseName);

            /** ******** 只能完成以下修改、增加、删除 ********* */
            // 要删除方法
            if ("".equals(newMethodScript)) {
                jc.deleteMethod(oldMethodName);
            } else {
                // 要修改的方法
                if (!"".equals(oldMethodName)) {
                    jc.modifyMethod(oldMethodName, newMethodScript);
                } else {
                    // 要添加的方法
                    jc.addMethod(newMethodScript);
                }
            }
            // If the Java file is not on disk yet, its folder (one level only, since mkdir is
            // used) and an empty file are created, the workspace resource is refreshed and the
            // editor is pointed at it. The new text is then set into the editor's document.
            File javaFile = new File(javaFilePath);
            if (!javaFile.exists()) {
                try {
                    File pathDir = new File(javaFile.getParent());
                    if (!pathDir.exists())
                        pathDir.mkdir();
                    javaFile.createNewFile();
                    IFile file = StudioPlugin2.getWorkspace().getRoot().getFileForLocation(new Path(javaFilePath));
                    try {
                        file.refreshLocal(IResource.DEPTH_ZERO, null);
                    } catch (CoreException e1) {
                        e1.printStackTrace();
                    }
                    FileEditorInput fileEditorInput = new FileEditorInput(file);
                    javaEditor.setInput(fileEditorInput);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            javaEditor.getDocumentProvider().getDocument(javaEditor.getEditorInput()).set(jc.toString());
        }
    }

    /**
     * An empty ActionData with fresh containers.
     */
    public ActionData newActionData() {
        List<String[]> rows = new ArrayList<String[]>();
        Map<String, List<String[]>> params = new HashMap<String, List<String[]>>();
        return new ActionData(rows, params);
    }

    /**
     * Wraps the given rows and parameters; ActionData copies the outer list and map only.
     */
    public ActionData createActionData(List<String[]> row, Map<String, List<String[]>> params) {
        return new ActionData(row, params);
    }

    /**
     * 动作的tableView的刷新，有无勾选的图标
     */
    class ActionTableLabelProvider extends LabelProvider implements ITableLabelProvider {
        /**
         * Column 2 shows row[5] as a check or uncheck icon; the other columns have no image.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            if (columnIndex == 2) {
                String[] activity = (String[]) element;
                if (activity[5].equals("true"))
                    return ImageManager.getIconByFileName("check.gif");
                return ImageManager.getIconByFileName("uncheck.gif");
            }
            return null;
        }

        /**
         * Only column 1 has text, the action name; the zero-width column 0 and the image column 2
         * stay blank.
         */
        public String getColumnText(Object element, int columnIndex) {
            String result = "";
            String[] values = (String[]) element;
            switch (columnIndex) {
            case 1:
                result = values[0];
                break;
            }
            return result;
        }
    }

    /**
     * CheckboxCellEditor打开后的状态表现
     */
    class LogEnabledCellModifier implements ICellModifier {
        /**
         * Every cell is reported as editable, but only column 2 has a cell editor, so only the log
         * flag can change.
         */
        public boolean canModify(Object element, String property) {
            return true;
        }

        public Object getValue(Object element, String property) {
            if (property.equals("logEnabled")) {
                String[] values = (String[]) element;
                // The string flag is turned into a Boolean for the checkbox editor, so any value
                // other than "true" shows unchecked.
                return Boolean.valueOf(values[5]);
            } else {
                return null;
            }
        }

        public void modify(Object element, String property, Object value) {
            if (property.equals("logEnabled")) {
                // JFace passes the TableItem here rather than the row, so the row comes from its
                // data; the Boolean is stored back as "true" or "false".
                TableItem item = (TableItem) element;
                String[] values = (String[]) item.getData();
                values[5] = value.toString();
                actionViewer.refresh();
            }
        }
    }

    /**
     * 用于装载动作和参数的JavaBean Class
     */
    class ActionData {
        /**
         * The constructor copies the rows and parameters into new containers, but the String[]
         * rows and the parameter lists inside are shared with the caller.
         */
        private List<String[]> rows = new ArrayList<String[]>();
        private Map<String, List<String[]>> params = new HashMap<String, List<String[]>>();

        public ActionData(List<String[]> rows, Map<String, List<String[]>> params) {
            this.rows.addAll(rows);
            this.params.putAll(params);
        }

        public List<String[]> getRows() {
            return rows;
        }

        public Map<String, List<String[]>> getParams() {
            return params;
        }
    }

}
