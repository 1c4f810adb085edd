/*
 * Lets the user paste template text made of a process model, ending at the closing model tag,
 * optionally followed by form content. On OK the process part is parsed as XML, the user confirms
 * the overwrite, and both parts go to the editor stored in the data model under "editorPart".
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.ui.editors.process.ProcessDataModel;
import com.callavel.ui.editors.process.ProcessMutiPageEditorPart;
import com.swtdesigner.SWTResourceManager;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ImportTemplateDialog  extends Dialog {
	private StyledText contentText;
	private ProcessDataModel dataModel;
	
	public ImportTemplateDialog(Shell parentShell, ProcessDataModel d) {
		super(parentShell);
		dataModel = d;
	}
	
	/**
	 * The default grid layout is replaced by a FillLayout so the text area fills the whole dialog
	 * area.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) area.getLayout();
		layout.numColumns = 3;
		FillLayout fillLayout = new FillLayout();
		area.setLayout(fillLayout);

		contentText = new StyledText(area, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		contentText.setFont(SWTResourceManager.getFont("", 11, SWT.NONE));
		return area;
	}
	
	/**
	 * Splits the text just after the 8-character closing tag. For example, "<model>x</model> ,f"
	 * gives process "<model>x</model>" and form "f" after trimming and removing one leading comma.
	 * Returns false on missing tag, parse error or a declined confirmation.
	 */
	public boolean okAction() {
		String s = contentText.getText();
		int index = s.indexOf("</model>");
		if (index != -1) {
			String processContent = s.substring(0, index + 8);
			String formContent = s.substring(index + 8).trim();
			if (formContent.startsWith(",")) {
				formContent = formContent.substring(1);
			}
			try {
				DocumentHelper.parseText(processContent);
			} catch (DocumentException e) {
				e.printStackTrace();
				MessageDialog.openError(getShell(), "错误提示", "输入的数据不合法:" + e.getMessage());
				return false;
			}
			
			if (MessageDialog.openQuestion(getShell(), "提示", "导入内容将会覆盖当前内容，是否要继续？")) {
				ProcessMutiPageEditorPart ep = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");                                                                                   
				ep.setProcessContent(processContent, formContent);
				return true;
			}
		} else {
			MessageDialog.openError(getShell(), "错误提示", "输入的数据格式不正确!");
		}
		return false;
	}

	/**
	 * The dialog closes only when okAction succeeds; otherwise it stays open for correction.
	 */
	public void okPressed() {
		if (okAction()) {
			super.okPressed();
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}
	
	/**
	 * Fixed initial size in pixels.
	 */
	protected Point getInitialSize() {
		return new Point(600, 475);
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("输入模板内容");
	}
}
