/*
 * A modal dialog that edits the optional title, url, process, activity, params and refresh
 * settings of a DOM element. createDialogArea places every control at fixed pixel bounds and then
 * calls initControls. initControls fills the fields from the element's attributes or, when there
 * is no element, starts in "no" mode with editing disabled. The two "..." buttons open
 * WidgetSelectProcessDialog, one over the process tree and one over activities read from the
 * chosen process's model file. On OK, validateInput runs first, and only in "yes" mode are the
 * field values copied into resMap, which the caller reads through getResMap after the dialog
 * closes.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

public class WidgetEditMoreElementDlg extends Dialog {

	private Label settingLabel;

	private Label titleLabel;
	private Text titleText;

	private Label urlLabel;
	private Text urlText;

	private Label processLabel;
	private Text processText;

	private Label activityLabel;
	private Text activityText;
	
	private Label paramsLabel;
	private Text paramsText;

	private Label refreshLabel;
	private Combo refreshCombo;
	/**
	 * Stored refresh attribute values, parallel to the combo items set in createDialogArea: combo
	 * index 0 maps to "true" and index 1 to "false".
	 */
	private String[] refreshValues = new String[]{"true", "false"};

	private Button yesButton;
	private Button noButton;
	
	/**
	 * Source of the initial values; it is only read here, never written, and null means no
	 * existing setting.
	 */
	private Element element;

	/**
	 * Stays null unless OK is pressed with the "yes" radio selected.
	 */
	private Map<String, String> resMap;
	
	private Button processButton;
	private Button activityButton;

	public Map<String, String> getResMap() {
		return resMap;
	}

	/**
	 * Only stores the element; the widgets are built later, when the dialog opens and
	 * createDialogArea runs.
	 */
	protected WidgetEditMoreElementDlg(Shell parentShell, Element e) {
		super(parentShell);
		this.element = e;
	}

	/**
	 * Must run after every control exists, because setEditEnabled touches all of them;
	 * createDialogArea calls it as its last step.
	 */
	private void initControls() {
		if (element == null) {
			setEditEnabled(false);
			noButton.setSelection(true);
		} else {
			setEditEnabled(true);
			yesButton.setSelection(true);
			String title = element.getAttribute("title");
			String url = element.getAttribute("url");
			String process = element.getAttribute("process");
			String activity = element.getAttribute("activity");
			String params = element.getAttribute("params");
			String refresh = element.getAttribute("refresh");

			titleText.setText(title == null ? "" : title);
			urlText.setText(url == null? "" : url);
			processText.setText(process == null? "" : process);
			activityText.setText(activity == null? "" : activity);
			paramsText.setText(params == null? "" : params);
			// If the refresh attribute matches neither entry (for example it is absent), no combo
			// item is selected, and on OK getSelectionIndex returns -1 so refresh is saved as "".
			for (int i = 0; i < refreshValues.length; i++)
				if (refreshValues[i].equals(refresh))
					refreshCombo.select(i);
		}
	}

	/**
	 * Toggles the five value fields and both picker buttons together; the two radio buttons
	 * themselves stay enabled so the user can switch modes back.
	 */
	private void setEditEnabled(boolean enable) {
		titleText.setEnabled(enable);
		urlText.setEnabled(enable);
		processText.setEnabled(enable);
		activityText.setEnabled(enable);
		paramsText.setEnabled(enable);
		refreshCombo.setEnabled(enable);
		processButton.setEnabled(enable);
		activityButton.setEnabled(enable);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// A null layout means each control's setBounds gives absolute pixel coordinates, sized to
		// fit the 410x300 initial shell from getInitialSize.
		composite.setLayout(null);

		settingLabel = new Label(composite, SWT.NONE);
		settingLabel.setText("是否设置：");
		settingLabel.setBounds(15, 17, 60, 20);

		yesButton = new Button(composite, SWT.RADIO);
		yesButton.setText("是");
		yesButton.setBounds(90, 14, 67, 16);
		yesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setEditEnabled(true);
			}
		});

		noButton = new Button(composite, SWT.RADIO);
		noButton.setText("否");
		noButton.setBounds(163, 14, 93, 16);
		noButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setEditEnabled(false);
			}
		});

		titleLabel = new Label(composite, SWT.NONE);
		titleLabel.setText("标题(*)：");
		titleLabel.setBounds(15, 43, 60, 20);

		titleText = new Text(composite, SWT.BORDER);
		titleText.setBounds(90, 40, 280, 20);

		urlLabel = new Label(composite, SWT.NONE);
		urlLabel.setText("页面(*)：");
		urlLabel.setBounds(15, 69, 60, 20);

		urlText = new Text(composite, SWT.BORDER);
		urlText.setBounds(90, 66, 280, 20);

		processLabel = new Label(composite, SWT.NONE);
		processLabel.setText("流程(*)：");
		processLabel.setBounds(16, 95, 60, 20);

		processButton = new Button(composite, SWT.NONE);
		processButton.setText("...");
		processButton.setBounds(340, 92, 30, 22);
		processButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Tree-mode, single-select picker preloaded with the current process text;
				// processText is replaced only when the picker closes with OK.
				WidgetSelectProcessDialog dialog = new WidgetSelectProcessDialog(StudioPlugin2.getShell(), false, true, "编辑流程");
				dialog.setResult(processText.getText());
				dialog.setDataSet(ModelDataSourceManager.getProcessTreeDataSet());
				if (dialog.open() == Dialog.OK) {
					String result = dialog.getResult();
					processText.setText(result);
				}
			}
		});
		
		processText = new Text(composite, SWT.BORDER);
		processText.setBounds(90, 92, 244, 20);
		
		activityLabel = new Label(composite, SWT.NONE);
		activityLabel.setText("环节(*)：");
		activityLabel.setBounds(15, 122, 60, 20);

		activityButton = new Button(composite, SWT.NONE);
		activityButton.setText("...");
		activityButton.setBounds(340, 117, 30, 22);
		activityButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Table-mode picker; its two columns, name and label, are filled below from the
				// model file of the process currently typed in processText.
				WidgetSelectProcessDialog dialog = new WidgetSelectProcessDialog(StudioPlugin2.getShell(), false, false, "编辑活动");
				dialog.setResult(activityText.getText());
				DataSet dataSet = new DataSet();
				dataSet.setDisplayStyle(1);
				dataSet.addColumn("name", "活动", "string").setLength(300).setSearchField(true);
				dataSet.addColumn("label", "名称", "string").setLength(100);
				
				// only the first process of the first matching model file is inspected
				String result = processText.getText();
				// The process text is split at its last slash into a folder and a process name,
				// e.g. "a/b/order" gives folder getBIZPath()+"a/b" and name "order"; without a
				// slash no rows are added.
				if (result.contains("/")) {
					String path = StudioConfig.getBIZPath() + result.substring(0, result.lastIndexOf("/"));
					String processName = result.substring(result.lastIndexOf("/")+1, result.length());
					File directory = new File(path);
					if (directory.exists()) {
						File[] files = directory.listFiles();
						for (File file : files) {
							if (file.isFile() && file.getName().endsWith("process.m")) {
								Iterator iterator = ModelParser.parseFile(file.getAbsolutePath()).getProcessList().iterator();
								if (iterator.hasNext()) {
									com.callavel.design.model.element.Process process = (com.callavel.design.model.element.Process) iterator.next();
									if (process.getName().equals(processName)) {
										// Static activities are listed before business activities,
										// each as a row of [name, localized label] matching the
										// two columns added above.
										List<StaticActivity> staticList = process.getStaticActivityList();
										for (StaticActivity activity: staticList) {
											dataSet.addRecord(new Object[]{activity.getName(), activity.getLocalLabelText()});
										}
										List<BusinessActivity> businessList = process.getBusinessActivityList();
										for (BusinessActivity activity: businessList) {
											dataSet.addRecord(new Object[]{activity.getName(), activity.getLocalLabelText()});
										}
									} 
									break;
								}
							}
						}
					}
				}
				
				// The data set is handed over even when it is empty, so the picker opens with no
				// rows rather than being skipped.
				dialog.setDataSet(dataSet);
				
				if (dialog.open() == Dialog.OK) {
					result = dialog.getResult();
					activityText.setText(result);
				}
			}
		});
		
		activityText = new Text(composite, SWT.BORDER);
		activityText.setBounds(90, 119, 244, 20);

		paramsLabel = new Label(composite, SWT.NONE);
		paramsLabel.setText("参数：");
		paramsLabel.setBounds(15, 148, 60, 20);

		paramsText = new Text(composite, SWT.BORDER);
		paramsText.setBounds(90, 145, 280, 20);
		
		refreshLabel = new Label(composite, SWT.NONE);
		refreshLabel.setText("刷新：");
		refreshLabel.setBounds(15, 176, 60, 27);

		// READ_ONLY keeps the user to the two listed items, so any selection index is a valid
		// index into refreshValues.
		refreshCombo = new Combo(composite, SWT.READ_ONLY);
		refreshCombo.setItems(new String[] { "是", "否" });
		refreshCombo.setBounds(90, 173, 280, 50);

		initControls();
		return composite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(410, 300);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("更多设置");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// When validation fails, return skips super.buttonPressed, so the dialog stays open for
		// correction.
		if (buttonId == IDialogConstants.OK_ID) {
			if (!validateInput())
				return;
			// Values are read here, before super.buttonPressed closes the dialog and its widgets
			// are gone.
			if (yesButton.getSelection()) {
				resMap = new HashMap<String, String>();
				resMap.put("title", titleText.getText());
				resMap.put("url", urlText.getText());
				resMap.put("process", processText.getText());
				resMap.put("activity", activityText.getText());
				resMap.put("params", paramsText.getText());
				int refreshIndex = refreshCombo.getSelectionIndex();
				// An index of -1 means no refresh item was chosen, and it is stored as an empty
				// string.
				if (refreshIndex != -1)
					resMap.put("refresh", refreshValues[refreshIndex]);
				else
					resMap.put("refresh", "");
			}

			super.buttonPressed(buttonId);
		} else
			super.buttonPressed(buttonId);
	}

	/**
	 * Checks only in "yes" mode: title, url, process and activity are required, in that order, and
	 * the first empty one shows an error and stops the check. Params and refresh are optional, and
	 * a value of only spaces passes because the test compares with "" exactly.
	 */
	private boolean validateInput() {
		if (yesButton.getSelection()) {
			if (titleText.getText().equals("")) {
				MessageDialog.openError(getShell(), "提示", "标题不能为空！");
				return false;
			}
			if (urlText.getText().equals("")) {
				MessageDialog.openError(getShell(), "提示", "页面不能为空！");
				return false;
			}
			if (processText.getText().equals("")) {
				MessageDialog.openError(getShell(), "提示", "流程不能为空！");
				return false;
			}
			if (activityText.getText().equals("")) {
				MessageDialog.openError(getShell(), "提示", "环节不能为空！");
				return false;
			}
		}

		return true;
	}

}
