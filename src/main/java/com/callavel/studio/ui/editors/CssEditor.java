/*
 * A CSS text editor with an "add" toolbar above the normal structured text area. The button loads
 * a style dialog class at run time and appends the rule the user builds to the end of the
 * document. The parent uses a BorderLayout, with the toolbar in "North" and the editor in
 * "Center".
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.editors.xui.IPropertyDialog;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.StudioConfig;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

import swing2swt.layout.BorderLayout;

public class CssEditor extends StructuredTextEditor  {

	/**
	 * Kept only through the getter and setter below; none of the code here reads it.
	 */
	private String cssFilePath;

	public CssEditor() {
		super();
	}
	
	public String getCssFilePath() {
		return cssFilePath;
	}

	public void setCssFilePath(String cssFilePath) {
		this.cssFilePath = cssFilePath;
	}

	public void createPartControl(Composite parent) {
		parent.setLayout(new BorderLayout());

		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData("North");
		composite.setLayout(new BorderLayout());

		final ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData("Center");

		final ToolItem newItemToolItem = new ToolItem(toolBar, SWT.PUSH);
		newItemToolItem.setText("添加");
		newItemToolItem.setImage(ImageManager.getIconByFileName("add.gif"));
		newItemToolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Takes the whole current text, so that the dialog can see the existing rules and
				// the new rule can be appended to it.
				String text = getDocumentProvider().getDocument(getEditorInput()).get();
				// The dialog class is loaded from the designer's classes directory under the UI
				// path and built with the shell and the current text. It must implement
				// IPropertyDialog.
				IPropertyDialog dialog = (IPropertyDialog) XuiDynJavaManager.newInstance(
	        			StudioConfig.getUIPath() + "/system/components/designerCommon/classes",
	        			"com.callavel.studio.ui.editors.stylepage.CSSEditStyleDialog",
	        			new Class[] { Shell.class, String.class },
	        			new Object[] { StudioPlugin2.getShell(), text });
				dialog.open();
                dialog.getClass().getDeclaredMethods();
				// The return value is read as a list holding the selector at index 0 and the
				// declaration body at index 1.
				List returnValue = (List) dialog.getReturnValue();
        		String cssSelect = (String)returnValue.get(0);
        		String cssContent = (String)returnValue.get(1);
				// A rule is added only when the selector is non-empty and not a bare "." For
				// example, "a{}" plus selector ".btn" and body "color:red" gives
				// "a{}.btn{color:red}", and the caret moves to the end.
				if (!CommonUtil.isEmpty(cssSelect) && !cssSelect.equals(".")) {
					text += cssSelect + "{" + cssContent + "}";
					getDocumentProvider().getDocument(getEditorInput()).set(text);
					selectAndReveal(text.length(), 0);
				}
				
			}
		});

		Composite editorComposite = new Composite(parent, SWT.NONE);
		editorComposite.setLayoutData("Center");
		FillLayout fl_editorComposite = new FillLayout(SWT.HORIZONTAL);
		editorComposite.setLayout(fl_editorComposite);
		
		// The base editor builds its text widget inside the Center composite, below the toolbar.
		super.createPartControl(editorComposite);
	}

}
