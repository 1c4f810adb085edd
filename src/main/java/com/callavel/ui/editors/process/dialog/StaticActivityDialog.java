/*
 * An SWT composite, shown as a property dialog page, that edits the static activities of the first
 * process in a ProcessDataModel. setPropertyItem loads each StaticActivity into three parallel
 * lists (a name row, its labels, and an ActionDialog.ActionData built from its actions, listeners
 * and parameters) and fills the left table. The right-hand ActionDialog edits the actions of
 * whichever row is selected. Adding, removing or changing the selection first saves the
 * ActionDialog's data into the slot of the previously selected row. getReturnValue rebuilds the
 * process's static activities from the lists, records renamed or relabelled activities with the
 * editor part, and returns a summary map; setPropertyItem must run before the buttons or
 * getReturnValue, which rely on dataModel.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.HasAction;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.ui.dialogs.LanguageLabel;
import com.callavel.studio.ui.dialogs.MultilingualLabelDialog;
import com.callavel.studio.ui.editors.XmlEditor;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.exjface.TextFieldCellEditorExt;
import com.callavel.ui.editors.process.CommonUtils;
import com.callavel.ui.editors.process.ProcessDataModel;
import com.callavel.ui.editors.process.ProcessMutiPageEditorPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class StaticActivityDialog extends Composite implements IPropertyDialogPage
{
  /**
   * Enabled only while at least one row exists; re-evaluated after each add, remove and initial
   * load.
   */
  private ToolItem removeItem;
  private TableViewer tableViewer;
  private Table activityTable;
  /**
   * Index of the row whose ActionData is currently loaded into actionDialog; -1 means none, and
   * saveCurrentActionData then saves nothing.
   */
  private int selectedIndex = -1;
  /**
   * Table input, one array per activity, whose element 0 is the name. Loaded rows have two
   * elements and added rows one, but only element 0 is read. NameCellModifier edits these arrays
   * in place.
   */
  private List<String[]> activityRows = new ArrayList<String[]>();
  /**
   * This list and actionDataList run parallel to activityRows by index; add and remove change all
   * three together, and getReturnValue reads them by the same index.
   */
  private List<List<Label>> activityLabels = new ArrayList<List<Label>>();
  private List<ActionDialog.ActionData> actionDataList = new ArrayList<ActionDialog.ActionData>();
  private ActionDialog actionDialog;
  private ProcessDataModel dataModel;
  private String processName = null;
  /**
   * True during a removal, so the selection listener fired by refresh and select skips validating
   * actionDialog.
   */
  private boolean removing = false;
  /**
   * Name or label each loaded activity had when the page opened, or the older key already recorded
   * for it in the editor part's change maps. Only loaded rows have entries; rows added later fall
   * past the end and are not compared.
   */
  private List<String> originalNames = new ArrayList<String>();
  private List<String> originalLabels = new ArrayList<String>();

  public StaticActivityDialog(Composite parent, int style)
  {
    super(parent, style);
    setLayout(new FillLayout());

    // Sizes the parent to 900 by 500 pixels.
    parent.setSize(900, 500);

    SashForm mainSasher = new SashForm(this, SWT.NONE);

    Composite left = new Composite(mainSasher, SWT.NONE);
    left.setLayout(new GridLayout());

    ToolBar buttonBar = new ToolBar(left, SWT.RIGHT | SWT.FLAT);
    buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    ToolItem addItem = new ToolItem(buttonBar, SWT.PUSH);
    addItem.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          // Saving first keeps the edits made in actionDialog for the previously selected row
          // before selection moves to the new row.
          saveCurrentActionData();
          String name = generateActivityName();
          activityRows.add(new String[] { name });
          activityLabels.add(new ArrayList<Label>());
          // A fresh ActionData for the new row keeps the three parallel lists the same length.
          actionDataList.add(actionDialog.newActionData());

          tableViewer.refresh();
          // The new row is always last, e.g. with two existing rows it lands at index 2 and is
          // selected.
          selectedIndex = activityRows.size() - 1;
          activityTable.select(selectedIndex);
          removeItem.setEnabled(activityRows.size() > 0);

          actionDialog.setData(actionDataList.get(selectedIndex));
          actionDialog.updateToolItemState(activityRows.size() > 0);

          dataModel.setSelectedFigureName(name);
        }
      });
    addItem.setImage(ImageManager.getIconByFileName("add.gif"));
    addItem.setText("增加");

    removeItem = new ToolItem(buttonBar, SWT.PUSH);
    removeItem.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          // Removal uses the table's current selection, not selectedIndex.
          int index = activityTable.getSelectionIndex();
          if (index >= 0 && index < activityRows.size())
          {
            removing = true;
            // Called while actionDialog still holds the data of the row about to be removed,
            // before any list shrinks.
            actionDialog.updateAllProcedureAndJavaFile();
            activityRows.remove(index);
            activityLabels.remove(index);
            actionDataList.remove(index);
            // Reset to -1 before refresh so the selection listener triggered by it cannot save
            // actionDialog's data into a slot that now belongs to a different row.
            selectedIndex = -1;
            tableViewer.refresh();
            // Keeps the same position, or steps back to the new last row: removing index 2 of
            // three rows selects index 1; removing the only row gives -1 and actionDialog is
            // cleared with null.
            if (index < activityRows.size())
              selectedIndex = index;
            else
              selectedIndex = activityRows.size() - 1;
            activityTable.select(selectedIndex);
            if (selectedIndex >= 0 && selectedIndex < actionDataList.size())
              actionDialog.setData(actionDataList.get(selectedIndex));
            else
              actionDialog.setData(null);
            actionDialog.updateToolItemState(activityRows.size() > 0);
            removing = false;
          }

          // Trimmed at the same index so the original names and labels stay aligned with the
          // loaded rows they describe.
          if (index >= 0 && index < originalNames.size())
            originalNames.remove(index);
          if (index >= 0 && index < originalLabels.size())
            originalLabels.remove(index);

          removeItem.setEnabled(activityRows.size() > 0);
        }
      });
    removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));
    removeItem.setText("删除");

    tableViewer = new TableViewer(left, SWT.FULL_SELECTION | SWT.BORDER);
    tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
      {
        public void selectionChanged(SelectionChangedEvent event)
        {
          // The message returned here is discarded.
          if (!removing)
            actionDialog.isValid();
          // Saves into the old selectedIndex before it is replaced by the new table selection.
          saveCurrentActionData();

          selectedIndex = activityTable.getSelectionIndex();
          if (selectedIndex >= 0 && selectedIndex < actionDataList.size())
          {
            actionDialog.setData(actionDataList.get(selectedIndex));
            actionDialog.updateToolItemState(activityRows.size() > 0);
          }
        }
      });
    activityTable = tableViewer.getTable();
    activityTable.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
          // Reports the selected row's name to the model when the table loses focus.
          if (activityRows.size() > 0)
          {
            String name = activityRows.get(activityTable.getSelectionIndex())[0];
            dataModel.setSelectedFigureName(name);
          }
        }
      });
    activityTable.setLinesVisible(false);
    activityTable.setHeaderVisible(true);
    activityTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    tableViewer.setContentProvider(new ArrayContentProvider());
    tableViewer.setLabelProvider(new ActivityLabelProvider());

    /**
     * 设置单元格高度
     */
    activityTable.addListener(SWT.MeasureItem, new Listener()
      {
        public void handleEvent(Event event)
        {
          // Row height is 1.5 times the font height, rounded down, e.g. a 14-pixel font gives
          // 21-pixel rows.
          event.width = activityTable.getGridLineWidth();
          event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
        }
      });

    TableColumn nameColumn = new TableColumn(activityTable, SWT.NONE);
    nameColumn.setWidth(100);
    nameColumn.setText("Activity名称");

    TableColumn labelColumn = new TableColumn(activityTable, SWT.NONE);
    labelColumn.setWidth(100);
    labelColumn.setText("显示名称");

    // Properties match the cell editors by position: "name" uses the plain text editor,
    // "display-name" the extended editor whose button opens the multilingual label dialog.
    tableViewer.setColumnProperties(new String[] { "name", "display-name" });
    CellEditor[] editors = new CellEditor[2];
    editors[0] = new TextCellEditor(activityTable, SWT.NONE);
    editors[1] = new TextFieldCellEditorExt(activityTable, SWT.NONE, true)
      {
        @Override
        protected Object openDialogBox(Control cellEditorWindow)
        {
          // Copies the row's Label objects into LanguageLabel entries, and on OK refills the same
          // list held in activityLabels; null is returned in every case, since the column shows
          // fixed text rather than the labels.
          int index = activityTable.getSelectionIndex();
          if (index >= 0)
          {
            List<Label> labels = activityLabels.get(index);
            List<LanguageLabel> list = new ArrayList<LanguageLabel>();
            for (Label l : labels)
            {
              list.add(new LanguageLabel(l.getLang(), l.getText()));
            }
            MultilingualLabelDialog dialog = new MultilingualLabelDialog(StaticActivityDialog.this.getShell(), list);
            if (dialog.open() == Dialog.OK)
            {
              list = (List<LanguageLabel>) dialog.getReturnData();
              // Clearing and refilling keeps the same list object in activityLabels, so
              // getReturnValue sees the new labels.
              labels.clear();
              for (LanguageLabel lang : list)
              {
                Label l = new Label();
                l.setLang(lang.getLanguage());
                l.setText(lang.getLabel());
                labels.add(l);
              }
            }
          }
          return null;
        }
      };
    tableViewer.setCellEditors(editors);
    tableViewer.setCellModifier(new NameCellModifier());

    tableViewer.refresh();
    // The viewer holds the activityRows list itself, so later refresh calls show rows added to or
    // removed from it.
    tableViewer.setInput(activityRows);

    actionDialog = new ActionDialog(mainSasher, SWT.NONE);
    actionDialog.adjustSize();

    // Left table and right action editor share width in a 2 to 5 ratio.
    mainSasher.setWeights(new int[] { 2, 5 });
  }

  /**
   * Copies actionDialog's current data into the slot of selectedIndex; does nothing when
   * selectedIndex is -1 or out of range.
   */
  private void saveCurrentActionData()
  {
    if (selectedIndex >= 0 && selectedIndex < actionDataList.size())
    {
      ActionDialog.ActionData data = actionDialog.getData();
      actionDataList.set(selectedIndex, data);
    }
  }

  /**
   * Tries staticActivity1, staticActivity2 and so on, returning the first not used by any row;
   * e.g. with rows staticActivity1 and staticActivity3 it returns staticActivity2.
   */
  private String generateActivityName()
  {
    String newName = "";
    for (int i = 1; i < 9999; i++)
    {
      boolean exist = false;
      newName = "staticActivity" + String.valueOf(i);
      for (String[] row : activityRows)
      {
        if (newName.equals(row[0]))
        {
          exist = true;
          break;
        }
      }
      if (!exist)
        break;
    }
    return newName;
  }

  /**
   * Cached after the first lookup; the name of the first process, or null while none exists.
   */
  private String getProcessName()
  {
    if (processName == null && dataModel != null)
    {
      List<Process> processList = dataModel.getProcessList();
      if (processList.size() > 0)
        processName = processList.get(0).getName();
    }
    return processName;
  }

  @Override
  protected void checkSubclass()
  {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * Removes all existing static activities by repeatedly removing index 0, so the loop ends only
   * as removeChild shrinks that list. Then, for each row in order, builds a new StaticActivity
   * with its labels, adds it to the process, and passes its action rows and params to
   * actionDialog.updateDataModel.
   */
  public Object getReturnValue()
  {
    if (dataModel != null)
    {
      List<Process> processList = dataModel.getProcessList();
      if (processList.size() > 0)
      {
        saveCurrentActionData();
        Process process = processList.get(0);
        List<StaticActivity> listStaticActivity = process.getStaticActivityList();
        if (listStaticActivity != null)
        {
          while (listStaticActivity.size() > 0)
            process.removeChild((IMElement) listStaticActivity.get(0));
        }
        ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");
        int index = 0;
        for (String[] strings : activityRows)
        {
          StaticActivity activity = new StaticActivity();
          activity.setName(strings[0]);
          for (Label label : activityLabels.get(index))
            activity.addChild(label);
          process.addChild(activity);
          ActionDialog.ActionData actionData = actionDataList.get(index);
          actionDialog.updateDataModel(actionData.getRows(), actionData.getParams(), null, null, null, activity, strings[0]);

          // For a loaded row whose name changed, any entry under the original name is replaced
          // with the new activity, e.g. loaded "a" renamed "b" records key "a" for the new
          // activity.
          if (index < originalNames.size())
          {
            String oldName = originalNames.get(index);
            if (!oldName.equals(strings[0]))
            {
              editorPart.getNameChangedElements().remove(oldName);
              editorPart.addNameChangeElement(oldName, activity);
            }
          }
          // Same comparison for labels, against the new activity's local label text.
          if (index < originalLabels.size())
          {
            String oldLabel = originalLabels.get(index);
            if (!oldLabel.equals(activity.getLocalLabelText()))
            {
              editorPart.getLabelChangedElements().remove(oldLabel);
              editorPart.addLabelChangeElement(oldLabel, activity);
            }
          }

          index++;
        }
      }
      // Clears the selection state set by setPropertyItem and by the add button.
      dataModel.setSelectedFigureName("");
      dataModel.setSelectedStaticActivity(false);
    }
    // Single key "static-activity", with one fixed text when rows exist and another when there are
    // none.
    Map<String, String> result = new HashMap<String, String>();
    if (activityRows.size() > 0)
      result.put("static-activity", "单击按钮修改");
    else
      result.put("static-activity", "未设置");
    return result;
  }

  /**
   * Returns null when valid. A name that is empty after trimming, e.g. "  ", gives the empty-name
   * message; otherwise the result of actionDialog.isValid is returned.
   */
  public String isValid()
  {
    String message = null;
    for (String[] strings : activityRows)
    {
      if ("".equals(strings[0].trim()))
        message = "Activity名称不能为空。";
    }
    if (message == null)
    {
      message = actionDialog.isValid();
    }
    return message;
  }

  /**
   * Entry point that must precede the other calls: sets dataModel, flags the static-activity
   * selection on it, shares it with actionDialog, then loads the rows.
   */
  public void setPropertyItem(PropertyItem item)
  {
    dataModel = (ProcessDataModel) item.getOwerElement().getDataModel();
    if (dataModel != null)
      dataModel.setSelectedStaticActivity(true);
    actionDialog.setDataModel(dataModel);

    initActivities();
  }

  /**
   * If the editor part's name-change map already holds this activity under some key, returns that
   * key, so a name recorded in an earlier session is kept; otherwise the current name. Matching
   * uses equals over the map's values.
   */
  private String findChangedName(StaticActivity activity)
  {
    String name = activity.getName();
    ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");
    Map<String, BaseMElement> nameChangedElements = editorPart.getNameChangedElements();
    for (String childName : nameChangedElements.keySet())
    {
      BaseMElement element = (BaseMElement) nameChangedElements.get(childName);
      if (activity.equals(element))
        return childName;
    }
    return name;
  }

  /**
   * Like findChangedName but over the label-change map, falling back to the local label text, and
   * to the activity name when that is null or empty.
   */
  private String findChangedLabel(StaticActivity activity)
  {
    String label = activity.getLocalLabelText();
    ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");
    Map<String, BaseMElement> labelChangedElements = editorPart.getLabelChangedElements();
    for (String childName : labelChangedElements.keySet())
    {
      BaseMElement element = (BaseMElement) labelChangedElements.get(childName);
      if (activity.equals(element))
        return childName;
    }
    if (label == null || "".equals(label))
      label = activity.getName();
    return label;
  }

  /**
   * Appends, for each activity, a row (name plus an empty second element), its label list, its
   * ActionData and its original name and label, keeping all lists aligned by index. Row 0 and
   * selectedIndex 0 are set even with no activities; the bounds check in saveCurrentActionData
   * covers that case.
   */
  private void initActivities()
  {
    if (dataModel != null)
    {
      List<Process> processList = dataModel.getProcessList();
      if (processList.size() > 0)
      {
        Process process = processList.get(0);
        List<StaticActivity> listStaticActivity = process.getStaticActivityList();
        for (StaticActivity activity : listStaticActivity)
        {
          String name = activity.getName();
          String[] row = { name, "" };
          activityRows.add(row);
          activityLabels.add(activity.getLabelList());

          addActivityRow(activity);

          originalNames.add(findChangedName(activity));
          originalLabels.add(findChangedLabel(activity));
        }
        // The shell title carries the process name.
        getShell().setText("静态活动设置 - " + getProcessName());
      }
      tableViewer.refresh();
      activityTable.select(0);
      activityTable.forceFocus();
      selectedIndex = 0;
    }
    removeItem.setEnabled(activityRows.size() > 0);
    if (actionDataList.size() > 0)
      actionDialog.setData(actionDataList.get(0));
    actionDialog.updateToolItemState(activityRows.size() > 0);
  }

  /**
   * Turns each HasAction into a six-element row: action name, permission index, auto flag,
   * before-handler procedure code, after-handler procedure code, and log flag as "true" or
   * "false". Code fields stay "" when no handler exists. Parameters are gathered into a map keyed
   * by action name, and the result becomes one ActionData appended to actionDataList.
   */
  private void addActivityRow(StaticActivity activity)
  {
    List<String[]> rows = new ArrayList<String[]>();
    Map<String, List<String[]>> params = new HashMap<String, List<String[]>>();

    List<HasAction> actions = activity.getHasActionList();
    List autoActions = activity.getAutoActionList();
    List listeners = activity.getListenerList();
    for (HasAction hasAction : actions)
    {
      String actionName = hasAction.getAction();
      String accessPermission = hasAction.getAccessPermission();
      int permission = CommonUtils.getPermissionIndex(accessPermission);
      String[] row = { actionName, String.valueOf(permission), "", "", "", hasAction.isLogEnabled() + "" };

      boolean auto = CommonUtils.isAutoAction(autoActions, actionName);
      row[2] = String.valueOf(auto);

      String handler = CommonUtils.findListenerHandler(listeners, actionName, "before");
      if (!"".equals(handler))
      {
        row[3] = findProcedureCode(handler);
      }
      handler = CommonUtils.findListenerHandler(listeners, actionName, "after");
      if (!"".equals(handler))
      {
        row[4] = findProcedureCode(handler);
      }

      rows.add(row);

      collectActionParams(hasAction, params);
    }
    ActionDialog.ActionData data = actionDialog.createActionData(rows, params);
    actionDataList.add(data);
  }

  /**
   * Each parameter becomes [scope, name, type, value], public ones before protected ones. A map
   * entry is created only when the action has at least one parameter, and actions sharing a name
   * share one list.
   */
  private void collectActionParams(HasAction action, Map<String, List<String[]>> params)
  {
    String actionName = action.getAction();

    List<Public> publicList = action.getPublicList();
    if (publicList.size() > 0)
    {
      if (!params.containsKey(actionName))
        params.put(actionName, new ArrayList<String[]>());
      List<String[]> list = params.get(actionName);
      for (Public p : publicList)
      {
        String name = p.getName();
        String type = p.getType();
        String value = p.getValue();
        list.add(new String[] { "public", name, type, value });
      }
    }
    List<Protected> protectedList = action.getProtectedList();
    if (protectedList.size() > 0)
    {
      if (!params.containsKey(actionName))
        params.put(actionName, new ArrayList<String[]>());
      List<String[]> list = params.get(actionName);
      for (Protected p : protectedList)
      {
        String name = p.getName();
        String type = p.getType();
        String value = p.getValue();
        list.add(new String[] { "protected", name, type, value });
      }
    }
  }

  /**
   * Reads the current text of the procedure editor's document, parses it with dom4j and finds the
   * first element whose local name is procedure and whose name attribute equals the given name.
   * Returns that element's code attribute. Returns "" for empty text, no match or a parse failure,
   * which is printed.
   */
  private String findProcedureCode(String name)
  {
    ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");
    XmlEditor editor = editorPart.getProcedureEditor();
    IDocumentProvider provider = editor.getDocumentProvider();
    IDocument doc = provider.getDocument(editor.getEditorInput());
    String source = doc.get();
    if (!"".equals(source))
    {
      try
      {
        Document document = DocumentHelper.parseText(source);
        if (document == null)
          return "";
        Element procedure = (Element) document.selectSingleNode("//*[local-name()='procedure' and @name='" + name + "']");
        if (procedure == null)
          return "";
        return procedure.attributeValue(new QName("code"));
      }
      catch (DocumentException e)
      {
        e.printStackTrace();
      }
    }
    return "";
  }

  public void setReturnValueStrategy(IPropertyValueStrategy strategy)
  {
    // not used
  }

  /**
   * Column 0 shows the activity name; column 1 always shows the same fixed text; no images.
   */
  class ActivityLabelProvider extends LabelProvider implements ITableLabelProvider
  {
    public Image getColumnImage(Object element, int columnIndex)
    {
      return null;
    }

    public String getColumnText(Object element, int columnIndex)
    {
      String[] row = (String[]) element;
      if (columnIndex == 0)
        return row[columnIndex];
      return "单击按钮修改";
    }
  }

  /**
   * Every cell reports itself editable, but modify stores only name edits; labels change through
   * the dialog opened from the second column.
   */
  class NameCellModifier implements ICellModifier
  {
    public boolean canModify(Object element, String property)
    {
      return true;
    }

    public Object getValue(Object element, String property)
    {
      String[] row = (String[]) element;
      if ("name".equals(property))
        return row[0];
      else if ("display-name".equals(property))
        return "单击按钮修改";
      else
        return null;
    }

    public void modify(Object element, String property, Object value)
    {
      // modify receives the TableItem, whose data is the row array from activityRows, so the edit
      // writes straight into that list.
      TableItem item = (TableItem) element;
      String[] row = (String[]) item.getData();
      // Unchanged values are skipped, avoiding a needless refresh.
      if ("name".equals(property) && !row[0].equals(value))
      {
        row[0] = (String) value;
        tableViewer.refresh();
      }
    }
  }
}
