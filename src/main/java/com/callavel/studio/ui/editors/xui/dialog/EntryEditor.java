/*
 * Edits one entry's value with a flat CCombo whose candidates are {value, label} string pairs.
 * setRecord and setItems both call showValue, which pushes the record's paramValue into the combo.
 * Each change to the combo's text goes back through getValue into the record's paramValue, so the
 * record and the combo stay in step in both directions.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import com.callavel.studio.data.DataRecord;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 树中一个数据项的值编辑器：下拉框列出候选项（{值, 显示名}），选中或输入的值写回记录的paramValue
 */
public class EntryEditor extends Composite {

	private CCombo combo;

	private String fieldName;

	private DataRecord record;

	/** 候选项，每项为 {值, 显示名} */
	private List items = new ArrayList();

	public EntryEditor(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		combo = new CCombo(this, SWT.FLAT);
		// Does nothing until setRecord has supplied a record; after that, every typed or selected
		// change rewrites the record's paramValue.
		combo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (record != null)
					record.setValue("paramValue", getValue());
			}
		});
	}

	/**
	 * 下拉框当前文字对应的值：是某候选项的显示名时取该项的值，否则取文字本身
	 */
	private String getValue() {
		String text = combo.getText();
		// The selection index is trusted only if its label still equals the text, because typing
		// can leave an outdated index. Otherwise the labels are searched in order. For example,
		// with item {"1","Yes"}, the text "Yes" gives "1" and the text "abc" gives "abc".
		int index = combo.getSelectionIndex();
		if (index >= 0 && index < items.size() && ((String[]) items.get(index))[1].equals(text))
			return ((String[]) items.get(index))[0];
		for (int i = 0; i < items.size(); i++) {
			String[] item = (String[]) items.get(i);
			if (item[1].equals(text))
				return item[0];
		}
		return text;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public DataRecord getRecord() {
		return record;
	}

	public void setRecord(DataRecord record) {
		this.record = record;
		showValue();
	}

	/**
	 * Every element must be a String[] pair. The combo's list is rebuilt from the labels, and the
	 * record's current value is shown again against the new items.
	 */
	public void setItems(List items) {
		this.items = items;
		combo.removeAll();
		for (int i = 0; i < items.size(); i++)
			combo.add(((String[]) items.get(i))[1]);
		showValue();
	}

	/**
	 * 只读时只能从候选项中选择
	 */
	public void setReadOnly(boolean readOnly) {
		combo.setEditable(!readOnly);
	}

	/**
	 * 显示记录中的参数值（有对应候选项时显示其显示名）
	 */
	private void showValue() {
		if (record == null)
			return;
		// Matches by value, not by label. For example, paramValue "1" with item {"1","Yes"}
		// selects "Yes"; a value with no matching item is shown as raw text.
		String value = record.getString("paramValue");
		for (int i = 0; i < items.size(); i++) {
			String[] item = (String[]) items.get(i);
			if (item[0].equals(value)) {
				combo.select(i);
				return;
			}
		}
		combo.setText(value);
	}
}
