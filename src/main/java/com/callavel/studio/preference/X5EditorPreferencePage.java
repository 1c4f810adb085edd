/*
 * Preference page with one XUI tab holding a shortcut tip and a two-column radio editor. The
 * editor stores "xui_src_tabpage" or "xui_ui_tabpage" under the key "xui_default_tabpage", using
 * the plugin preference store set in the constructor.
 */
package com.callavel.studio.preference;

import com.callavel.studio.StudioPlugin2;
import com.swtdesigner.FieldLayoutPreferencePage;

import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class X5EditorPreferencePage extends FieldLayoutPreferencePage
		implements IWorkbenchPreferencePage {

	public X5EditorPreferencePage() {
		setTitle("XUI设计器配置");
		setPreferenceStore(StudioPlugin2.getDefault().getPreferenceStore());
	}

	@Override
	public Control createPageContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout());
		TabFolder tabFolder = new TabFolder(container, SWT.NONE);

		TabItem tiXUI = new TabItem(tabFolder, SWT.NONE);
		tiXUI.setText("XUI设计器 ");
		Composite compositeXUI = new Composite(tabFolder, SWT.NONE);
		compositeXUI.setLayout(new GridLayout());
		tiXUI.setControl(compositeXUI);
		
		Group groupTips = new Group(compositeXUI, SWT.NONE);
		groupTips.setText("提示");
		groupTips.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		groupTips.setLayout(new GridLayout());
		Label lblxuiBizGeneratorNote  = new Label(groupTips, SWT.NONE);
		lblxuiBizGeneratorNote.setText("xui设计器编辑页面的切换快捷键（ctrl+t）");
		

		// Each inner pair is a shown label and the stored value; 2 lays the buttons out in two
		// columns and true draws them inside a titled group.
		RadioGroupFieldEditor defaultXUITypeEditor = new RadioGroupFieldEditor(
				"xui_default_tabpage", "默认页面", 2, 
				new String[][] { 
						{ "源码页面", "xui_src_tabpage" }, 
						{ "图形页面", "xui_ui_tabpage" } }, 
				compositeXUI, true);
		// The editor is registered with the base page, which handles loading and saving it;
		// without this call the choice would never be stored.
		addField(defaultXUITypeEditor);

		return container;
	}

	public void init(IWorkbench workbench) {
		
	}

}
