/*
 * Cell editor that replaces the default label with an editable Text beside the dialog button.
 * Enter commits the typed text and Escape cancels. doGetValue, updateContents and doSetFocus work
 * through the text while it exists and fall back to the superclass otherwise.
 */
package com.callavel.studio.ui.exjface;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 对话框单元格编辑器：左边是可以直接输入的文本框，右边的按钮打开对话框(openDialogBox由子类实现)
 */
public abstract class DialogCellEditorExt extends DialogCellEditor {

	private Text text;

	public DialogCellEditorExt(Composite parent) {
		super(parent);
	}

	protected Control createContents(Composite cell) {
		text = new Text(cell, SWT.LEFT);
		text.setFont(cell.getFont());
		text.setBackground(cell.getBackground());
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Keys are handled on release. For Enter, the editor is marked dirty and the text
				// stored as its value before the apply event fires, so listeners read the new
				// value.
				if (e.character == '\r') {
					// 回车时提交输入的值
					markDirty();
					doSetValue(text.getText());
					fireApplyEditorValue();
				} else if (e.character == '\u001b') {
					fireCancelEditor();
				}
			}
		});
		return text;
	}

	protected void updateContents(Object value) {
		if (text == null || text.isDisposed())
			return;
		text.setText(value == null ? "" : value.toString());
	}

	protected Object doGetValue() {
		if (text != null && !text.isDisposed()) {
			return text.getText();
		}
		return super.doGetValue();
	}

	protected void doSetFocus() {
		if (text != null && !text.isDisposed()) {
			text.setFocus();
			text.selectAll();
		} else {
			super.doSetFocus();
		}
	}
}
