/*
 * Supplies text, icons and foreground color for rows of a DataSetTableViewer or a
 * DataSetTreeViewer, whichever the constructor received. Each column index is mapped through that
 * viewer to a DataColumn of the viewer's DataSet, and text and image lookups are driven by that
 * column and the DataRecord row. Foreground colors are created on demand, one per RGB, and cached,
 * so dispose must run to release them.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * DataSetTableViewer、DataSetTreeViewer的标签提供类：
 * 按表格列取对应的DataColumn，显示记录中该字段的值；
 * 树型列(或第一列)显示记录的image字段对应的图标；记录设置了displayColor时用作前景色。
 * 子类可以覆盖getForeground、getBackground、getFont、getColumnText。
 */
public class DatasetTableLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider, IFontProvider {

	/**
	 * The chosen constructor sets exactly one of these two fields; the other stays null.
	 */
	private DataSetTableViewer tableViewer;
	private DataSetTreeViewer treeViewer;
	/**
	 * Keyed by RGB so that rows sharing a display color share one Color instance; the colors are
	 * owned here and freed in dispose.
	 */
	private Map<RGB, Color> colors = new HashMap<RGB, Color>();

	public DatasetTableLabelProvider(DataSetTableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}

	public DatasetTableLabelProvider(DataSetTreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	private DataSet getDataSet() {
		if (tableViewer != null)
			return tableViewer.getDataSet();
		if (treeViewer != null)
			return treeViewer.getDataset();
		return null;
	}

	/**
	 * 表格列对应的数据列
	 */
	protected DataColumn getDataColumn(int columnIndex) {
		DataSet dataSet = getDataSet();
		if (dataSet == null)
			return null;
		try {
			if (tableViewer != null) {
				return dataSet.getDataColumn(tableViewer.getDataColumnIndex(columnIndex));
			}
			// Reached only when there is no table viewer and getDataSet returned non-null, so
			// treeViewer is set at this point.
			return dataSet.getDataColumn(treeViewer.getDataColumnIndex(columnIndex));
		} catch (RuntimeException e) {
			// 只显示树时没有列映射，第一列为树型列
			if (columnIndex == 0) {
				String treeColumn = dataSet.getTreeColumnName();
				if (treeColumn != null)
					return dataSet.getDataColumn(treeColumn);
			}
			return null;
		}
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (!(element instanceof DataRecord))
			return null;
		DataRecord record = (DataRecord) element;
		DataColumn dataColumn = getDataColumn(columnIndex);
		String image = null;
		// A column that names its own image field takes priority, and the row's value in that
		// field is used as the icon file name. Otherwise, column 0 or the tree column use the
		// row's "image" field.
		if (dataColumn != null && dataColumn.getImage() != null && !dataColumn.getImage().equals("")) {
			image = record.getString(dataColumn.getImage());
		} else if (columnIndex == 0 || (dataColumn != null && dataColumn.isTreeColumn())) {
			image = record.getString("image");
		}
		// A null or empty file name gives no icon.
		if (image == null || image.equals(""))
			return null;
		return ImageManager.getIconByFileName(image);
	}

	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof DataRecord))
			return element == null ? "" : element.toString();
		DataColumn dataColumn = getDataColumn(columnIndex);
		if (dataColumn == null || !dataColumn.isShowText())
			return "";
		DataRecord record = (DataRecord) element;
		// Boolean columns show a check mark for true and empty text for false, instead of the raw
		// value.
		if (dataColumn.isBoolType()) {
			return record.getBoolean(dataColumn.getFieldName()) ? "√" : "";
		}
		return record.getString(dataColumn.getFieldName());
	}

	/**
	 * Callers that ask for a single label, such as a plain tree, get column 0.
	 */
	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	public Color getForeground(Object element, int columnIndex) {
		if (element instanceof DataRecord) {
			int[] c = ((DataRecord) element).getDisplayColor();
			// Needs at least three entries, read as red, green and blue. For example, {255,0,0}
			// creates one red Color, which later rows reuse from the cache.
			if (c != null && c.length >= 3) {
				RGB rgb = new RGB(c[0], c[1], c[2]);
				Color color = colors.get(rgb);
				if (color == null) {
					color = new Color(Display.getDefault(), rgb);
					colors.put(rgb, color);
				}
				return color;
			}
		}
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	public Font getFont(Object element) {
		return null;
	}

	/**
	 * The cached colors are freed before the superclass dispose runs.
	 */
	public void dispose() {
		for (Color color : colors.values()) {
			color.dispose();
		}
		colors.clear();
		super.dispose();
	}
}
