/*
 * Wizard page that lists relation strings in a checkable table, where each row also carries a
 * component type chosen in a combo cell editor. Each relation is a three-cell String array: the
 * check state, the raw comma-separated relation and an index into the paired type label and code
 * arrays. The filter, the cell modifier and the label provider all act on these same arrays. The
 * toolbar buttons and cell edits change the arrays and then refresh the viewer.
 * getSelectedRelations turns each checked row into its relation parts followed by the matching
 * component type code.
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
import org.eclipse.jface.viewers.ComboBoxCellEditor;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 *  用于选择生成布局的关系及其组件类型
 *
 */
public class MobileGenerateLayoutWizardPage extends WizardPage {
	private TableViewer viewer;
	private LayoutRelationFilter relationFilter;
	private Table table;
	private List<String[]> relations = new ArrayList<String[]>();
	/**
	 * Labels shown in the type combo; position i corresponds to editTypeCodes[i], and the index
	 * stored in each row points into both arrays.
	 */
	private String[] editTypeLabels = {"文本输入框", "文本输出框", "下拉列表", "单选框", "复选框", "富文本输入框"};
	/**
	 * Codes returned by getSelectedRelations. For example, a stored index of 2 maps to "select".
	 */
	private String[] editTypeCodes = {"input", "output", "select", "radio", "checkbox", "textarea"};
	private TextFilterComposite filterComposite;
	public MobileGenerateLayoutWizardPage(List<String> relationList) {
		super("wizardPage");//$NON-NLS-1$
		setTitle("选择关系");
		setDescription("请选择需要显示的关系并修改关系对应的组件类型");
        for (int i = 0; i < relationList.size(); i++) {
            String relation = relationList.get(i);
            // Each row starts unchecked with type index "0", which is the first label and the
            // first code.
            relations.add(new String[] { "false", relation, "0" });
        }
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// The toolbar and the filter box share the first row; the table starts below them.
		layout.numColumns = 2;
		container.setLayout(layout);

        ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);

        ToolItem toolItemAdd = new ToolItem(toolBar, SWT.PUSH);
        toolItemAdd.setText("全\u3000选");
        toolItemAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Changes only the model arrays; the refresh redraws the icons and row colors,
				// including for rows the filter currently hides.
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

		filterComposite = new TextFilterComposite(container, SWT.NONE, true) {

			@Override
			public void doFilter(String filterText) {
				applyFilter(filterComposite.getFilterText());
			}
		};
		GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, false);
		filterComposite.setLayoutData(messageData);
		
		viewer = new TableViewer(container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		table = viewer.getTable();

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LayoutLabelProvider());
		
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = table.getGridLineWidth();
				// Row height is the floor of 1.5 times the font height. For example, a 14-pixel
				// font gives 21-pixel rows.
				event.height = (int)Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});
        TableColumn firstColumn = new TableColumn(table, SWT.NONE);
        firstColumn.setWidth(40);
        firstColumn.setText("选择");
        TableColumn table_column5 = new TableColumn(table, SWT.NONE);
        table_column5.setWidth(150);
        table_column5.setText("关系标识");
        TableColumn table_column6 = new TableColumn(table, SWT.NONE);
        table_column6.setWidth(150);
        table_column6.setText("关系名称");
        TableColumn table_column7 = new TableColumn(table, SWT.NONE);
        table_column7.setWidth(130);
        table_column7.setText("组件类型");


        // Only columns 0 and 3 get editors, so the two relation columns cannot be edited even
        // though canModify returns true.
        viewer.setColumnProperties(new String[] { "select_status", "relation_id", "relation_label", "edit_type"});
        CellEditor[] editors = new CellEditor[4];
        editors[0] = new CheckboxCellEditor(table);
        // ComboBoxCellEditor works with Integer positions in editTypeLabels, which is why cell 2
        // of each row holds an index string.
        editors[3] = new ComboBoxCellEditor(table, editTypeLabels, SWT.READ_ONLY);
        viewer.setCellEditors(editors);
        LayoutCellModifier layoutCellModifier = new LayoutCellModifier();
        viewer.setCellModifier(layoutCellModifier);

		viewer.setInput(relations);
		table.select(0);
		setControl(container);
	}

	/**
	 * Creates one filter on the first request and reuses it; checked rows stay visible whatever
	 * the text.
	 */
	private void applyFilter(String filterText) {
		if(null == relationFilter){
			relationFilter = new LayoutRelationFilter();
		}
		relationFilter.setFilterText(filterText);
		viewer.addFilter(relationFilter);
	}

	/**
	 * Sets cell 0 of every row, whether visible or filtered out; callers refresh afterwards.
	 */
	private void selectAll(boolean select){
    	String val = (select == true ? "true" : "false");
        int size = relations.size();
        for (int i = 0; i < size; i++) {
            String[] data = relations.get(i);
            data[0] = val;
        }
    }
	
	//返回list[[关系标识,组件类型代码]]
	public List<String[]> getSelectedRelations() {
		List<String[]> ret = new ArrayList<String[]>();
		//构建关系标识
		int size = relations.size();
        for (int i = 0; i < size; i++) {
            String[] data = relations.get(i);
            if("true".equals(data[0])){
            	// The stored index picks the code. For example, relation "a,b,c" with index "3"
            	// becomes "a,b,c,radio", which splits into ["a", "b", "c", "radio"].
            	String relationLabel = data[1] + "," + editTypeCodes[Integer.valueOf(data[2])];
            	ret.add(relationLabel.split(","));
            }
        }
		return ret;
	}
	
	/**
	 * Keeps rows whose relation text contains the filter text, ignoring case, or rows that are
	 * checked; the initial empty text matches all rows.
	 */
	class LayoutRelationFilter extends ViewerFilter{
		private String filterText = "";
		public void setFilterText(String filterText){
			this.filterText = filterText;
		}
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			String[] data = (String[])element;
			boolean ret = false;
			if(data[1].toLowerCase().contains(filterText.toLowerCase()) || "true".equals(data[0])){
				ret = true;
			}
			return ret;
		}
	}

    class LayoutCellModifier implements ICellModifier {

		public boolean canModify(Object element, String property) {
			return true;
		}

		public Object getValue(Object element, String property) {
			String[] data = (String[])element;
			Object ret = "";
			if("select_status".equals(property)){
				ret = ("true".equals(data[0]));
			}else if("edit_type".equals(property)){
				// The combo editor expects an Integer selection index, so the stored string is
				// parsed.
				ret = (Integer)Integer.valueOf(data[2]);
			}
			return ret;
		}

		public void modify(Object element, String property, Object value) {
			Object data = ((TableItem) element).getData();
			String[] editData = (String[])data;
			if("select_status".equals(property)){
				if(!editData[0].equals(value.toString())){
					// The Boolean from the checkbox editor is stored as "true" or "false", and the
					// viewer refreshes only when the value differs.
					editData[0] = value.toString();
					viewer.refresh();
				}
			}else if("edit_type".equals(property)){
				if(!editData[2].equals(value)){
					// The Integer index from the combo editor is stored as text, so 4 becomes "4";
					// the refresh lets column 3 show the new label.
					editData[2] = value.toString();
					viewer.refresh();
				}
			}
		}
    }

    /**
     * Draws the check icon, relation parts 1 and 2, the component type label, and the tint on
     * checked rows.
     */
    class LayoutLabelProvider extends LabelProvider implements ITableColorProvider, ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				String[] data = (String[])element;
				if("true".equals(data[0])){
					return ImageManager.getIconByFileName("check.gif");
				}else{
					return ImageManager.getIconByFileName("uncheck.gif");
				}
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			String[] data = (String[])element;
			if (columnIndex == 1) {
				// For "r,id,Name", column 1 shows "id" and column 2 shows "Name"; a relation with
				// fewer than three parts throws ArrayIndexOutOfBoundsException.
				return data[1].split(",")[1];
			}
			if (columnIndex == 2) {
				return data[1].split(",")[2];
			}
			if (columnIndex == 3) {
				int i = Integer.valueOf(data[2]);
				// Indices outside the label array, such as -1, are shown as blank text.
				if(i >= 0 && i < editTypeLabels.length){
					return editTypeLabels[i];
				}
				return "";
			}
			return "";
		}

		public Color getBackground(Object element, int columnIndex) {
			String[] data = (String[])element;
			if("true".equals(data[0])){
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
