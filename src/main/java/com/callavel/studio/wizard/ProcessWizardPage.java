/*
 * Builds a wizard page where the user types a folder path, from which a read-only process name is
 * derived, plus a display label kept per locale in a shared list of Label objects. Typing in the
 * folder field runs onFolderChanged, which sets the error message and page completion through
 * updateStatus and then rewrites the process name. The label field keeps a Label for the default
 * locale up to date, and the multi-language button hands the same list to LabelEditDialog. Callers
 * read the results through the getters once createControl has built the widgets.
 */
package com.callavel.studio.wizard;

import com.callavel.design.model.element.Label;
import com.callavel.studio.StudioPlugin2;
import com.callavel.ui.editors.process.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ProcessWizardPage extends WizardPage {
	private Text processNameText; // 流程文件名称
	Text processLabelText; // 流程显示标签
	private Text folderText;
	
	/**
	 * Live list that getLabelList returns and LabelEditDialog receives; the label field's listener
	 * edits or appends entries in it.
	 */
	List<Label> labels = new ArrayList<Label>();

	/**
	 * 创建对话框页面。
	 */
	public ProcessWizardPage() {
		super("Process文件");
		setTitle("Process文件");
		setDescription("创建一个新的Process文件。");
	}

	/**
	 * 创建界面控件。
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		container.setLayout(layout);
		setControl(container);
		GridData gridData;
		// 文件路径文本
		new org.eclipse.swt.widgets.Label(container, SWT.NULL)
				.setText("功能目录(不支持中文)：");
		folderText = new Text(container, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		folderText.setLayoutData(gridData);
		folderText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onFolderChanged();
			}
		});
		// Filters each insertion before it lands: backspace always passes, DEL leaves doit
		// unchanged, and any other text is accepted only if all of it matches the pattern, so an
		// empty field must start with a letter, underscore or dollar sign, e.g. typing "1" first
		// is rejected while "a1" is allowed.
		folderText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				if (e.keyCode == SWT.DEL) {

				} else {
					e.doit = false;
					if (e.keyCode == SWT.BS) {
						e.doit = true;
					} else {
						String inputStr = e.text;
						Text textInput = (Text) e.widget;
						if (textInput.getText().equals("")) {
							Pattern p = Pattern.compile("[a-zA-Z_$]*");
							if (p.matcher(inputStr).matches()) {
								e.doit = true;
							}
						} else {
							Pattern p = Pattern.compile("[a-zA-Z0-9_$]*");
							if (p.matcher(inputStr).matches()) {
								e.doit = true;
							}
						}
					}
				}
			}
		});

		// 文件文本
		new org.eclipse.swt.widgets.Label(container, SWT.NULL)
				.setText("Process名称： ");
		processNameText = new Text(container, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		processNameText.setLayoutData(gridData);
		// Disabled because its value comes only from updateProcessName.
		processNameText.setEnabled(false);

		// 标签文本
		new org.eclipse.swt.widgets.Label(container, SWT.NULL).setText("显示名称：");
		processLabelText = new Text(container, SWT.BORDER);
		processLabelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,true, false));
		// 标签编辑事件监听
		processLabelText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				// On each edit, the first Label whose getLanguage equals the default locale string
				// (e.g. "zh_CN") gets the new text; when none matches, a Label tagged with that
				// locale through setLang is appended.
				boolean flag = false;
				for(Label label : labels){
					if(Locale.getDefault().toString().equals(label.getLanguage())){
						label.setText(processLabelText.getText());
						flag = true;
						break;
					}
				}
				if(!flag){
					Label label = new Label();
					label.setLang(Locale.getDefault().toString());
					label.setText(processLabelText.getText());
					labels.add(label);
				}
			}
		});
		// 多语言设置入口
		Button multyLanguageBtn = new Button(container, SWT.NONE);
		multyLanguageBtn.setText("多语言设置...");
		multyLanguageBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				LabelEditDialog dialog = new LabelEditDialog(this, StudioPlugin2.getShell(), labels);
				dialog.open();
			}
		});
		// The page starts incomplete; only updateStatus(null), reached once the folder field is
		// non-empty, marks it complete.
		setPageComplete(false);
	}

	private String toProcessName(String processName) {
		return CommonUtils.firstToLowerCase(processName) + "Process";
	}

	/**
	 * 根据文件的路径 初始化 文件的名字
	 * 
	 * @param filePath
	 */
	private void updateProcessName(String filePath) {
		// Takes the last "/" segment, so "sales/Order" yields "Order", which toProcessName passes
		// to CommonUtils.firstToLowerCase before appending "Process"; a blank path clears the
		// name.
		if (!"".equals(filePath.trim())) {
			String[] foldersplit = filePath.split("/");
			String processName =  foldersplit[foldersplit.length -1];
			String realProcessName = toProcessName(processName);
			this.processNameText.setText(realProcessName);
		} else {
			this.processNameText.setText("");
		}
	}

	// 当选择的文件夹变化时回调此方法。
	private void onFolderChanged() {
		String text = this.folderText.getText();
		if (text.length() == 0 || text.equals("")) {
			this.updateStatus("Process所在的目录是空的。");
		} else {
			this.updateStatus(null);
		}
		this.updateProcessName(text);
	}

	/**
	 * 更新提示信息。
	 * 
	 * @param message
	 */
	public void updateStatus(String message) {
		this.setErrorMessage(message);
		// A null message means no error, and that is the only case that marks the page complete.
		this.setPageComplete(message == null);
	}

	/**
	 * 取文件目录。
	 * 
	 * @return
	 */
	public String getFolderText() {
		return this.folderText.getText();
	}

	/**
	 * 取文件名。
	 * 
	 * @return
	 */
	public String getProcessName() {
		return this.processNameText.getText();
	}

	/**
	 * 取标签文本。
	 * 
	 * @return
	 */
	public String getProcessLabelText() {
		return this.processLabelText.getText();
	}
	
	/**
	 * Returns the field itself, so changes made through it affect the page's list.
	 */
	public List<Label> getLabelList() {
		return this.labels;
	}
}
