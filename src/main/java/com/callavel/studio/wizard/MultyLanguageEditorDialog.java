/*
 * Base dialog that edits a list of language-tagged labels in a MultiLanguageComposite. OK
 * validates for duplicate languages, showing an error and staying open if one is found. Otherwise
 * it hands the edited list to the subclass's okAction and closes, ignoring okAction's result.
 * updateIMElementLabel merges an edited list into an element's existing labels.
 */
package com.callavel.studio.wizard;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.Label;
import com.callavel.studio.ui.commonpanel.MultiLanguageComposite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class MultyLanguageEditorDialog extends Dialog {

	private List<Label> labels;

	private MultiLanguageComposite languageComposite;

	protected MultyLanguageEditorDialog(Shell parentShell,
			List<Label> labels) {
		super(parentShell);
		this.labels = labels;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new FillLayout());

		languageComposite = new MultiLanguageComposite(composite,SWT.NONE,labels);

		return composite;
	}

	protected Point getInitialSize() {
		return new Point(500, 375);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("多语言设置");
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Duplicate languages block closing, and okAction is not called.
			if (!languageComposite.validate()) {
				MessageDialog.openError(getShell(), "提示", "不能含有重复的语言！");
				return;
			}

			okAction(languageComposite.getLabelList());
			this.close();
		} else if (buttonId == IDialogConstants.CANCEL_ID) {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * 点击确定时调用，参数为编辑后的标签列表。
	 * 
	 * @param labelList
	 */
	public abstract boolean okAction(List<Label> labelList);

	/**
	 * 根据传入的参数更新控件元素的子元素
	 * 
	 * @param imeObject
	 * @param labels
	 */
	@SuppressWarnings("unchecked")
	public void updateIMElementLabel(BaseMElement imeObject,
			List<Label> labels) {
		// Merges by language. Languages new to the element are added as children, languages in
		// both take the new text (null becomes ""), and old languages absent from the list are
		// removed. For example, old {zh_CN:"A", en:"B"} with new {zh_CN:"A", ja:"C"} adds ja,
		// keeps zh_CN and removes en.
		if (imeObject == null) {
			return;
		}
		List<Label> oldLabels = imeObject.getLabelList();
		Map<String, Label> newLabelsMap = new HashMap<String, Label>();
		Set<String> oldKey = new HashSet<String>();
		for (Label l : oldLabels) {
			oldKey.add(l.getLang());
		}

		for (Label label : labels) {
			if (!oldKey.contains(label.getLang())) {
				imeObject.addChild(label);
				label.setLang(label.getLang()); 
				label.setText(label.getText());
			}
			newLabelsMap.put(label.getLang(), label);
		}
		for (int i = 0; i < oldLabels.size(); i++) {
			Label oldLabel = oldLabels.get(i);
			Label newLabel = newLabelsMap.get(oldLabel.getLang());
			if (newLabel != null) {
				if (oldLabel.getText() == null) {
					oldLabel.setText(newLabel.getText() == null ? "" : newLabel.getText());
				} else if(!oldLabel.getText().equals(newLabel.getText())) {
					oldLabel.setText(newLabel.getText() == null ? "" : newLabel.getText());
				}
			} else {
				oldLabel.getParentMElement().removeChild(oldLabel);
				// Stepping back keeps the next label from being skipped when the removal shortens
				// oldLabels.
				i--;
			}
		}
	}
}
