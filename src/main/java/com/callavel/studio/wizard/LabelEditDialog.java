/*
 * Edits a list of multi-language labels in the inherited dialog. On OK, it copies the edited
 * labels back into the list the caller passed in.
 */
package com.callavel.studio.wizard;

import com.callavel.design.model.element.Label;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Shell;

/**
 * Process向导的多语言标签编辑对话框（由"多语言设置..."按钮的监听器owner打开），
 * 确定后把编辑结果写回传入的标签列表
 */
class LabelEditDialog extends MultyLanguageEditorDialog {
	private List<Label> labels;

	LabelEditDialog(SelectionAdapter owner, Shell parentShell, List<Label> labels) {
		super(parentShell, labels);
		this.labels = labels;
	}

	@Override
	public boolean okAction(List<Label> labelList) {
		// Cleared and refilled in place, so the list object handed to the constructor holds the
		// result for the caller.
		labels.clear();
		labels.addAll(labelList);
		return true;
	}
}
