/*
 * Wizard page that lists relation strings in a checkable table, lets the user narrow the table by
 * text, and offers one grid type in a combo. Each relation is held as a three-cell String array:
 * the check state, the raw comma-separated relation and a type index. The table, the filter, the
 * cell modifier and the label provider all read and write these same arrays. Checking happens
 * through the checkbox cell editor or the two toolbar buttons, and each is followed by a viewer
 * refresh so icons and row colors update. Callers read the result through getSelectRelations,
 * getSelectedRelations and getGridType once createControl has run.
 */
package com.callavel.ui.layoutgenerator.dialog;

import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.util.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 *  用于选择生成Grid的关系及Grid类型
 *
 */
public class MobileGenerateGridWizardPage extends WizardPage {
    /**
     * Created in createControl, so the inner classes and listeners that call refresh on it work
     * only after the page control exists.
     */
    private TableViewer viewer;
    /**
     * Created on the first filter request and reused afterwards, so later text changes only
     * replace its text.
     */
    private GridRelationFilter relationFilter;
    private Table table;
    /**
     * One array per relation: [0] is "true" or "false" for the check state, [1] is the raw
     * relation text, which the label provider splits on commas and reads parts 1 and 2 from, and
     * [2] is a type index kept as text.
     */
    private List<String[]> relations = new ArrayList<String[]>();
    private Combo gridTypeCombo;
    /**
     * Mirrors the combo text. It is set to the first combo item in createControl and updated on
     * each combo selection, so it stays null until the control is built.
     */
    private String gridType;
    private TextFilterComposite filterComposite;
    /**
     * Chooses which of the two item lists the grid type combo shows.
     */
    boolean quasarMode;
    
    public MobileGenerateGridWizardPage(List<String> relationList, boolean quasarMode) {
        super("wizardPage");//$NON-NLS-1$
        this.quasarMode = quasarMode;
        setTitle("选择关系");
        setDescription("请选择需要显示的关系并修改关系对应的组件类型");
        // Every relation starts unchecked with type index "0"; nothing in this page changes that
        // index later.
        for (int i = 0; i < relationList.size(); i++) {
            String relation = relationList.get(i);
            relations.add(new String[]{"false", relation, "0"});
        }
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // The toolbar, the grid type label, the combo and the filter box fill the four cells of
        // the first row; the table starts on the next row.
        layout.numColumns = 4;
        container.setLayout(layout);

        ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);

        ToolItem toolItemAdd = new ToolItem(toolBar, SWT.PUSH);
        toolItemAdd.setText("全\u3000选");
        toolItemAdd.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // selectAll changes only the model arrays, so the refresh is what makes the check
                // icons and row colors follow.
                selectAll(true);
                viewer.refresh();
            }
        });

        ToolItem toolItemCancal = new ToolItem(toolBar, SWT.PUSH);
        toolItemCancal.setText("全取消");
        toolItemCancal.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                selectAll(false);
                viewer.refresh();
            }
        });

        //Grid类型
        Label gridTypeLabel = new Label(container, SWT.NONE);
        gridTypeLabel.setText(" Grid类型");
        gridTypeCombo = new Combo(container, SWT.READ_ONLY);
        if (this.quasarMode) {
            // The item list depends on quasarMode; item 0 becomes the default selection just
            // below.
            gridTypeCombo.setItems(new String[]{"dgridQ", "dtreeGridQ", "dtreeGridQ"});	
        } else {
            gridTypeCombo.setItems(new String[]{"dgrid", "dtreeGrid", "dtreeGrid"});
        }
        gridTypeCombo.select(0);
        // Seeds gridType so getGridType returns the default even if the user never touches the
        // combo.
        gridType = gridTypeCombo.getItems()[0];
        gridTypeCombo.addSelectionListener(new SelectionAdapter() {
        	
            @Override
        	public void widgetSelected(SelectionEvent e) {
            	gridType = gridTypeCombo.getText();
            }
        	
        });
        filterComposite = new TextFilterComposite(container, SWT.NONE, true) {

            @Override
            public void doFilter(String filterText) {
                // Takes the current text from the composite and hands it to applyFilter.
                applyFilter(filterComposite.getFilterText());
            }
        };
        GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, false);
        filterComposite.setLayoutData(messageData);

        // With SWT.VIRTUAL, rows are materialised as they are shown; the content comes straight
        // from the relations list through ArrayContentProvider.
        viewer = new TableViewer(container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
        table = viewer.getTable();

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1);
        table.setLayoutData(data);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new GridLabelProvider());

        table.addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                // Row height is the floor of 1.5 times the font height. For example, a 14-pixel
                // font gives floor(21.0) = 21-pixel rows.
                event.width = table.getGridLineWidth();
                event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
            }
        });
        TableColumn firstColumn = new TableColumn(table, SWT.NONE);
        firstColumn.setWidth(40);
        firstColumn.setText("选择");
        TableColumn table_column5 = new TableColumn(table, SWT.NONE);
        table_column5.setWidth(200);
        table_column5.setText("关系标识");
        TableColumn table_column6 = new TableColumn(table, SWT.NONE);
        table_column6.setWidth(200);
        table_column6.setText("关系名称");

        // The property names link each column to the cell modifier. Only index 0 gets an editor,
        // so the two relation columns cannot be edited even though canModify returns true.
        viewer.setColumnProperties(new String[]{"select_status", "relation_id", "relation_label"});
        CellEditor[] editors = new CellEditor[3];
        editors[0] = new CheckboxCellEditor(table);
        viewer.setCellEditors(editors);
        GridCellModifier gridCellModifier = new GridCellModifier();
        viewer.setCellModifier(gridCellModifier);

        // The list itself is the input, so edits made to its arrays appear after a refresh without
        // setting the input again.
        viewer.setInput(relations);
        table.select(0);
        setControl(container);
    }

    /**
     * Runs on every filter request; checked rows stay visible whatever the text.
     */
    private void applyFilter(String filterText) {
        if (null == relationFilter) {
            relationFilter = new GridRelationFilter();
        }
        relationFilter.setFilterText(filterText);
        viewer.addFilter(relationFilter);
    }

    /**
     * Returns the full raw relation text of every checked row in list order, or an empty list when
     * none is checked.
     */
    public List<String> getSelectRelations() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < relations.size(); i++) {
            String[] relation = relations.get(i);
            if (relation[0].equals("true")) {
                result.add(relation[1]);
            }
        }
        return result;
    }

    /**
     * Writes the same "true" or "false" string into cell 0 of every row, including rows the filter
     * currently hides; the caller must refresh.
     */
    private void selectAll(boolean select) {
        String val = (select == true ? "true" : "false");
        int size = relations.size();
        for (int i = 0; i < size; i++) {
            String[] data = relations.get(i);
            data[0] = val;
        }
    }

    //返回选中行的关系标识与类型序号拆分后的数组
    public List<String[]> getSelectedRelations() {
        List<String[]> ret = new ArrayList<String[]>();
        //构建关系标识
        int size = relations.size();
        for (int i = 0; i < size; i++) {
            String[] data = relations.get(i);
            if ("true".equals(data[0])) {
                // Joining and then splitting yields the relation's comma parts followed by the
                // type index. For example, "a,b,c" with index "0" gives ["a", "b", "c", "0"].
                String relationLabel = data[1] + "," + data[2];
                ret.add(relationLabel.split(","));
            }
        }
        return ret;
    }

    /**
     * Returns null if createControl has not run yet.
     */
    public String getGridType() {
        return this.gridType;
    }

    /**
     * Keeps a row when its relation text contains the filter text, ignoring case, or when the row
     * is checked, so checked rows never disappear while filtering. The initial empty text matches
     * every row.
     */
    class GridRelationFilter extends ViewerFilter {
        private String filterText = "";

        public void setFilterText(String filterText) {
            this.filterText = filterText;
        }

        public boolean select(Viewer viewer, Object parentElement, Object element) {
            String[] data = (String[]) element;
            boolean ret = false;
            if (data[1].toLowerCase().contains(filterText.toLowerCase()) || "true".equals(data[0])) {
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Connects the checkbox cell editor to the row arrays using the property names set in
     * setColumnProperties.
     */
    class GridCellModifier implements ICellModifier {

        public boolean canModify(Object element, String property) {
            return true;
        }

        public Object getValue(Object element, String property) {
            String[] data = (String[]) element;
            Object ret = "";
            if ("select_status".equals(property)) {
                // CheckboxCellEditor works with a Boolean, so the stored string is converted; any
                // other property gets an empty string.
                ret = ("true".equals(data[0]));
            }
            return ret;
        }

        public void modify(Object element, String property, Object value) {
            // For modify, JFace passes the table item rather than the row, so the row array is
            // taken from the item's data.
            Object data = ((TableItem) element).getData();
            String[] editData = (String[]) data;
            if ("select_status".equals(property)) {
                // The editor's Boolean becomes "true" or "false" through toString and is compared
                // with the stored text, so an unchanged value skips the refresh.
                if (!editData[0].equals(value.toString())) {
                    editData[0] = value.toString();
                    viewer.refresh();
                }
            }
        }
    }

    /**
     * Draws the check column as an icon, fills the two relation columns from comma parts 1 and 2
     * of the raw text, and tints checked rows.
     */
    class GridLabelProvider extends LabelProvider implements ITableColorProvider, ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            if (columnIndex == 0) {
                String[] data = (String[]) element;
                if ("true".equals(data[0])) {
                    return ImageManager.getIconByFileName("check.gif");
                } else {
                    return ImageManager.getIconByFileName("uncheck.gif");
                }
            }
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            String[] data = (String[]) element;
            if (columnIndex == 1) {
                // For "r,id,Name", column 1 shows "id" and column 2 shows "Name"; part 0 is not
                // displayed. A relation with fewer than three parts throws
                // ArrayIndexOutOfBoundsException here.
                return data[1].split(",")[1];
            }
            if (columnIndex == 2) {
                return data[1].split(",")[2];
            }
            return "";
        }

        public Color getBackground(Object element, int columnIndex) {
            String[] data = (String[]) element;
            if ("true".equals(data[0])) {
                // Fixed RGB background for checked rows; returning null keeps the default color.
                return SWTResourceManager.getColor(211, 226, 243);
            }
            return null;
        }

        public Color getForeground(Object element, int columnIndex) {
            return null;
        }
    }
}
