/*
 * Stand-in for com.swtdesigner.FieldLayoutPreferencePage (the SWT Designer / WindowBuilder helper class that
 * its generated code ships with; not served by any registry). A PreferencePage whose subclass builds its own
 * controls in createPageContents and registers its field editors with addField; the page then loads, checks,
 * stores and restores those field editors against its preference store, as FieldEditorPreferencePage does.
 */
package com.swtdesigner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class FieldLayoutPreferencePage extends PreferencePage implements IPropertyChangeListener {

	// 页面上的字段编辑器
	private List<FieldEditor> fields = new ArrayList<FieldEditor>();

	// 第一个无效的字段编辑器
	private FieldEditor invalidFieldEditor;

	/**
	 * 子类在此创建页面控件，并用addField登记字段编辑器
	 */
	public abstract Control createPageContents(Composite parent);

	protected void addField(FieldEditor editor) {
		fields.add(editor);
	}

	protected Control createContents(Composite parent) {
		Control contents = createPageContents(parent);
		initialize();
		checkState();
		return contents;
	}

	/**
	 * 把字段编辑器连到本页与首选项存储，并载入当前值
	 */
	private void initialize() {
		for (Iterator<FieldEditor> it = fields.iterator(); it.hasNext();) {
			FieldEditor editor = it.next();
			editor.setPage(this);
			editor.setPropertyChangeListener(this);
			editor.setPreferenceStore(getPreferenceStore());
			editor.load();
		}
	}

	/**
	 * 所有字段编辑器都有效时页面才有效
	 */
	private void checkState() {
		boolean valid = true;
		invalidFieldEditor = null;
		for (Iterator<FieldEditor> it = fields.iterator(); it.hasNext();) {
			FieldEditor editor = it.next();
			valid = valid && editor.isValid();
			if (!valid) {
				invalidFieldEditor = editor;
				break;
			}
		}
		setValid(valid);
	}

	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals(FieldEditor.IS_VALID)) {
			boolean newValue = ((Boolean) event.getNewValue()).booleanValue();
			if (newValue) {
				checkState();
			} else {
				invalidFieldEditor = (FieldEditor) event.getSource();
				setValid(newValue);
			}
		}
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && invalidFieldEditor != null) {
			invalidFieldEditor.setFocus();
		}
	}

	protected void performDefaults() {
		for (Iterator<FieldEditor> it = fields.iterator(); it.hasNext();) {
			it.next().loadDefault();
		}
		checkState();
		super.performDefaults();
	}

	public boolean performOk() {
		for (Iterator<FieldEditor> it = fields.iterator(); it.hasNext();) {
			it.next().store();
		}
		return true;
	}

	public void dispose() {
		super.dispose();
		for (Iterator<FieldEditor> it = fields.iterator(); it.hasNext();) {
			FieldEditor editor = it.next();
			editor.setPage(null);
			editor.setPropertyChangeListener(null);
			editor.setPreferenceStore(null);
		}
	}
}
