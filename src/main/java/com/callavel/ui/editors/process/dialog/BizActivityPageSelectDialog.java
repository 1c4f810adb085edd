/*
 * Lets the user pick one activity page of a process model from a table in a modal dialog. The
 * caller fills rows through initData before the dialog opens, because createDialogArea hands the
 * row list to the viewer and preselects the first row. Each row pairs a page path with the
 * activity's Chinese label. Selection changes and double-clicks keep selectedIndex current, and a
 * double-click also confirms the dialog. getReturnData later maps selectedIndex back to the path
 * column.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.ui.editors.process.ProcessDataModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 处理页面选择对话框
 */
public class BizActivityPageSelectDialog extends Dialog {
    private TableViewer tableViewer;
    private Table table;
    /**
     * One entry per table row: index 0 is the page path handed back to the caller and index 1 is
     * the display label; only initData fills it.
     */
    private List<String[]> rows = new ArrayList<String[]>();
    /**
     * Index into rows of the current table selection; it stays -1 when the table has no rows, and
     * getReturnData turns that into an empty string.
     */
    private int selectedIndex = -1;

    public BizActivityPageSelectDialog(Shell parentShell) {
        super(parentShell);
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        tableViewer = new TableViewer(composite, SWT.FULL_SELECTION | SWT.BORDER);
        tableViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                okPressed();
            }
        });
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // The table field is assigned a few lines below, but this listener only runs after
                // the dialog area is built, so table is set by then.
                selectedIndex = table.getSelectionIndex();
            }
        });
        table = tableViewer.getTable();
        table.setLinesVisible(false);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        tableViewer.setContentProvider(new ArrayContentProvider());
        tableViewer.setLabelProvider(new RowLabelProvider());
        table.addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                event.width = table.getGridLineWidth();
                // Each row is 1.5 times the font height, floored; for example, a 14-pixel font
                // gives 21-pixel rows.
                event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
            }
        });
        TableColumn labelColumn = new TableColumn(table, SWT.NONE);
        labelColumn.setWidth(306);
        labelColumn.setText("activity处理页面");
        TableColumn expressionColumn = new TableColumn(table, SWT.NONE);
        expressionColumn.setWidth(142);
        expressionColumn.setText("activity名称");

        // The rows are taken as input only here, so initData has to run before the dialog opens
        // for its rows to appear.
        tableViewer.setInput(rows);
        // Preselecting the first row means that pressing OK without clicking still returns the
        // first path.
        if (rows.size() > 0) {
            table.select(0);
            selectedIndex = 0;
        }
        return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "确定", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
    }

    /**
     * Returns the text of the first label whose language equals lang exactly, or an empty string
     * when no label matches or the list is empty.
     */
    private String findLabelText(List<Label> children, String lang) {
        for (Label l : children) {
            if (l.getLang().equals(lang)) {
                return l.getText();
            }
        }
        return "";
    }

    /**
     * Appends rows from the first process only, static activities first and then business
     * activities, so row indexes follow that order. Each path is owner/name.a; for example, owner
     * ord and activity create give ord/create.a. A null model, an empty process list or a null
     * first process adds nothing, and each call appends again.
     */
    public void initData(ProcessDataModel dataModel) {
        if (dataModel != null) {
            List<?> bizProcessList = dataModel.getProcessList();
            if (bizProcessList.size() > 0) {
                Process bizProcess = (Process) bizProcessList.get(0);
                if (bizProcess != null) {
                    String owner = dataModel.getOwnerModelName();
                    List<StaticActivity> staticAtivities = (List<StaticActivity>) (List) bizProcess.getStaticActivityList();
                    for (StaticActivity a : staticAtivities) {
                        rows.add(new String[] { owner + "/" + a.getName() + ".a", findLabelText(a.getLabelList(), "zh_CN") });
                    }

                    List<BusinessActivity> bizActivities = (List<BusinessActivity>) (List) bizProcess.getBusinessActivityList();
                    for (BusinessActivity a : bizActivities) {
                        rows.add(new String[] { owner + "/" + a.getName() + ".a", findLabelText(a.getLabelList(), "zh_CN") });
                    }
                }
            }
        }
    }

    public String getReturnData() {
        // Reads the row at the last selected index, so it is meant to be called after the dialog
        // closes; selectedIndex is never reset.
        if (selectedIndex >= 0) {
            String[] row = rows.get(selectedIndex);
            return row[0];
        } else {
            return "";
        }
    }

    protected Point getInitialSize() {
        return new Point(500, 326);
    }

    class RowLabelProvider extends LabelProvider implements ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            String[] row = (String[]) element;
            // Columns past the row's length show empty text instead of throwing.
            if (columnIndex >= 0 && columnIndex < row.length)
                return row[columnIndex];
            else
                return "";
        }
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("选择处理页面");
    }
}
