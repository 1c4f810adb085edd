/*
 * Shows parameter definitions, given as dom4j Elements, as rows of a tree table, each row with a
 * per-row value editor placed over its second column. setDataEntries turns each element into a
 * record of name, empty value, description and the element itself, then refreshEditors rebuilds
 * one EntryEditor per row. Each editor's choices and read-only flag come from that element. Values
 * chosen in the row editors come back through updateValue into the record's paramValue column, and
 * the owning dialog returns the whole data set.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ParametersEditor extends AbsTreeEditor {

	private DataSetTreeViewer treeViewer;
	
	private DataSet dataSet = null;

	private List<TreeEditor> entryEditors = new ArrayList<TreeEditor>();

	private String currentValue = "";

	public ParametersEditor(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new FillLayout());

		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(new FillLayout());

		treeViewer = new DataSetTreeViewer(container, SWT.BORDER);
		// The data set is built once here and reused; setDataEntries only clears and refills its
		// rows.
		dataSet = createDataSet();
		treeViewer.setDataset(dataSet);
		final Tree tree = treeViewer.getTree();
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
	}

	private DataSet createDataSet() {
		DataSet dataSet = new DataSet();
		dataSet.setDisplayStyle(1);
		// Data-changed events stay off while columns are defined and rows are loaded;
		// setDataEntries turns them on only after the tree and editors have been rebuilt.
		dataSet.setFireDataChangedEvent(false);
		DataColumn nameColumn = dataSet.addColumn("paramName", "参数名称", "string");
		nameColumn.setTreeColumn(true);
		nameColumn.setLength(140);
		nameColumn.setSort(true);

		dataSet.addColumn("paramValue", "参数值", "string").setLength(100);
		// Description and source element are stored but hidden; paramData keeps the Element object
		// itself so refreshEditors can read its choice list and read-only flag again.
		dataSet.addColumn("desc", "参数描述", "string").setVisible(false).setLength(280);
		dataSet.addColumn("paramData", "参数数据", "string").setVisible(false);
		return dataSet;
	}

	@Override
	public void setDataEntries(List entries) {
		// Clearing first makes a repeated call replace the rows instead of appending to them;
		// entries must not be null.
		dataSet.removeAll();
		for (Object o : entries) {
			// Anything other than an Element is skipped silently, so such entries produce no row.
			if (!(o instanceof Element))
				continue;
			Element selectNode = (Element) o;
			String attrParamName = selectNode.attributeValue("name");
			String attrParamValue = selectNode.attributeValue("value");
			String attrDesc = selectNode.attributeValue("desc");
			// "value" 属性是候选项列表，参数值初始为空
			attrParamValue = "";
			if (attrDesc == null) {
				attrDesc = "";
			}
			dataSet.addRecord(new Object[] { attrParamName, attrParamValue, attrDesc, selectNode });
		}
		treeViewer.setInput(dataSet.getData());
		refreshEditors();
		dataSet.setFireDataChangedEvent(true);
	}

	/**
	 * 刷新编辑器
	 */
	private void refreshEditors() {
		Tree tree = treeViewer.getTree();
		TreeItem[] item = tree.getItems();
		// Each earlier editor control and the tree item it sat on are disposed before the list is
		// cleared, so rebuilt rows get no stale controls.
		for (TreeEditor e : this.entryEditors) {
			if (e.getEditor() != null) {
				e.getEditor().dispose();
			}
			if (e.getItem() != null)
				e.getItem().dispose();
			e.setEditor(null, null, 1);
			e.dispose();
		}
		this.entryEditors.clear();

		try {
			// Only top-level items are visited; each gets an EntryEditor in column 1, the
			// paramValue column, bound to that row's record.
			for (TreeItem o : item) {
				DataRecord r = (DataRecord) o.getData();
				Element ie = (Element) r.getValue("paramData");
				TreeEditor editor = new TreeEditor(tree);
				EntryEditor eEditor = new EntryEditor(tree, SWT.NONE);

				eEditor.setFieldName(r.getString("paramName"));
				eEditor.setRecord(r);
				eEditor.setItems(this.parseItems(ie));
				eEditor.setReadOnly(isReadOnly(ie));

				editor.grabHorizontal = true;
				editor.setEditor(eEditor, o, 1);
				this.entryEditors.add(editor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isReadOnly(Element ie) {
		// The attribute is trimmed and compared without case: " FALSE " gives false, "true" gives
		// true, and a missing attribute or any other text such as "no" falls through to true.
		String tt = ie.attributeValue("readOnly");
		if (tt != null) {
			if ("true".equalsIgnoreCase(tt.trim()))
				return true;
			else if ("false".equalsIgnoreCase(tt.trim()))
				return false;
		}
		return true;
	}

	private List parseItems(Element ie) {
		List l = new ArrayList();
		if (ie != null) {
			String valueAttribute = ie.attributeValue("value");
			if (valueAttribute == null)
				return l;
			// Choices are comma separated, each optionally "first:second": "a:Apple,b" gives [a,
			// Apple] and [b, b], and "x:y:z" splits into three parts, so it is kept whole as
			// [x:y:z, x:y:z].
			String[] value = valueAttribute.split(",");
			for (String v : value) {
				String[] sp = v.split(":");
				if (sp.length == 2) {
					l.add(new String[] { sp[0], sp[1] });
				} else {
					l.add(new String[] { v, v });
				}
			}
		}
		return l;
	}

	@Override
	public void updateValue(String paramName, String value) {
		// Only the first editor whose field name matches is updated; an unknown name changes
		// nothing.
		for (TreeEditor te : this.entryEditors) {
			EntryEditor ve = (EntryEditor) te.getEditor();
			if (ve.getFieldName().equals(paramName)) {
				ve.getRecord().setValue("paramValue", value);
				break;
			}
		}
	}
	
	/**
	 * 返回绑定数据
	 */
	public DataSet getReurnData() {
		return dataSet;
	}
}
