/*
 * Lets the user pick a data source for one business module and prepares that module's db.config.m
 * XML for saving. The constructor fixes the config file path from the module path it is given.
 * createDialogArea builds the widgets, fills the combo from DatasourceModel, then calls
 * loadConfig, which reads or creates the document and sets the radio mode from the stored value.
 * The field dsName is shared by every widget listener and holds the name last typed or picked. On
 * OK the document, the file path and the final name are handed to the owning
 * ModuleDatasourceAction instead of being written here.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.ui.views.action.ModuleDatasourceAction;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Element;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 模块数据源设置
 */
public class ModuleDatasourceDialog extends Dialog {

	/**
	 * Source of the names listed in the combo; each data source instance element contributes its
	 * dsName attribute.
	 */
	DatasourceModel model;
	String modulePath;
	/**
	 * Current data source name, overwritten by the combo, the custom text and both radio buttons;
	 * okPressed validates it.
	 */
	String dsName;
	Combo datasourceCombo;
	Text modulePathText;
	Text customDatasourceText;
	Button selectDatasourceButton;
	Button customDatasourceButton;
	String configFilePath;
	/**
	 * Stays null until loadConfig parses or builds it; okPressed passes it to the action.
	 */
	Document configDocument;
	ModuleDatasourceAction action;

	
	public ModuleDatasourceDialog(Shell parentShell, String modulePath, ModuleDatasourceAction action) {
		super(parentShell);
		// title area with a close button, application-modal
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL
				| getDefaultOrientation());
		this.modulePath = modulePath;
		this.model = new DatasourceModel();
		// Computed once from the module path passed here, so later edits in the module path text
		// do not change which file is read or handed to the action.
		configFilePath = StudioConfig.getBIZPath() + modulePath + "/" + "db.config.m";
		this.action = action;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		((GridLayout) composite.getLayout()).numColumns = 2;

		// The grid has two columns, so each row is a label and its widget; the two radio buttons
		// at the end share one row.
		Label label = new Label(composite, SWT.WRAP);
		label.setText("模块路径：");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		modulePathText = new Text(composite, SWT.BORDER);
		modulePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		modulePathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// initFields' setText also fires this listener and reassigns the same value;
				// afterwards the text is read-only whenever a module path was passed in.
				modulePath = modulePathText.getText();
			}
		});
		
		
		Label label1 = new Label(composite, SWT.WRAP);
		label1.setText("选择数据源：");
		label1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Read-only, so only names added by initFields can be chosen.
		datasourceCombo = new Combo(composite, SWT.READ_ONLY);
		datasourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		datasourceCombo.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				dsName = datasourceCombo.getText();
			}

		});

		Label label2 = new Label(composite, SWT.WRAP);
		label2.setText("自定义数据源：");
		label2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		customDatasourceText = new Text(composite, SWT.BORDER);
		customDatasourceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Also fires when loadConfig calls setText, which is how a stored custom value reaches
		// dsName without user input.
		customDatasourceText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dsName = customDatasourceText.getText();
			}
		});

		selectDatasourceButton = new Button(composite, SWT.RADIO);
		selectDatasourceButton.setText("选 择");
		selectDatasourceButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Switching mode enables only the matching input and takes its current text as dsName,
			// so the name follows the active radio.
			public void widgetSelected(SelectionEvent e) {
				datasourceCombo.setEnabled(true);
				customDatasourceText.setEnabled(false);
				dsName = datasourceCombo.getText();
			}

		});

		customDatasourceButton = new Button(composite, SWT.RADIO);
		customDatasourceButton.setText("自定义");
		customDatasourceButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				datasourceCombo.setEnabled(false);
				customDatasourceText.setEnabled(true);
				dsName = customDatasourceText.getText();
			}
		});
		
		
		// Combo items must exist before loadConfig sets the combo text, because a read-only combo
		// only shows text that matches one of its items.
		initFields();
		loadConfig();
		
		return composite;
	}
	
	private void initFields(){
		if(modulePath != null){
			modulePathText.setText(modulePath);
			modulePathText.setEditable(false);
		}
		
		for (Element instance : model.getDatasourceInstances()) {
			String issDSName = instance.attributeValue("dsName");
			datasourceCombo.add(issDSName);
		}
	}
	
	private void loadConfig() {
		// A missing file is created empty; parsing it then fails and the default document below is
		// built. A failed creation is only printed.
		File file = new File(configFilePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		DocumentBuilder db = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Turns off external general and parameter entities; a parser that rejects either
			// feature name keeps its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}
		try {
			db = dbf.newDocumentBuilder();
			// Any parse error is swallowed and leaves configDocument null, which selects the
			// fallback branch below.
			configDocument = db.parse(new FileInputStream(configFilePath));
		} catch (Exception e) {
		}

		// Fallback structure: a model root carrying the xmlns attribute and one config element
		// named dataSource with an empty value.
		if (configDocument == null) {
			configDocument = db.newDocument();
			org.w3c.dom.Element root = configDocument.createElement("model");
			root.setAttribute("xmlns", "http://www.callavel.com/model");
			configDocument.appendChild(root);
			org.w3c.dom.Element config = configDocument.createElement("config");
			config.setAttribute("name", "dataSource");
			config.setAttribute("value", "");
			root.appendChild(config);
		}
		org.w3c.dom.Element docElement = configDocument.getDocumentElement();

		// getElementsByTagName searches all descendants, and only the first config element in
		// document order is read.
		NodeList nodes = docElement.getElementsByTagName("config");
		if (nodes != null && nodes.getLength() != 0) {
			String v = nodes.item(0).getAttributes().getNamedItem("value").getNodeValue().trim();
			// A value starting with java:comp/env/ is a selected data source; anything else,
			// including an empty value, is custom. Example: java:comp/env/jdbc/biz puts jdbc/biz
			// in the combo, while jdbc/biz alone goes to the custom text.
			if (!v.startsWith("java:comp/env/")) {
				customDatasourceText.setText(v);
				datasourceCombo.setEnabled(false);
				customDatasourceText.setEnabled(true);
				selectDatasourceButton.setSelection(false);
				customDatasourceButton.setSelection(true);
			} else {
				datasourceCombo.setText(v.replace("java:comp/env/", ""));
				datasourceCombo.setEnabled(true);
				customDatasourceText.setEnabled(false);
				selectDatasourceButton.setSelection(true);
				customDatasourceButton.setSelection(false);
			}
		} else {
			// A root with no config element gets one with an empty value, and neither radio button
			// is selected in this case.
			org.w3c.dom.Element config = configDocument.createElement("config");
			config.setAttribute("name", "dataSource");
			config.setAttribute("value", "");
			docElement.appendChild(config);
			datasourceCombo.setText("");
		}
	}

	protected void okPressed() {
		// Setting the combo text in loadConfig fires no selection event, so dsName is refreshed
		// from the combo here whenever combo mode is on.
		if (selectDatasourceButton.getSelection()) {
			dsName = datasourceCombo.getText();
		}
		
		// A missing module or an empty name shows the message and keeps the dialog open.
		if(modulePath == null || dsName == null || dsName.equals("")){
			MessageDialog.openInformation(getShell(), "提示", "请选择模块或者数据源！");
		}else{
			action.doc = configDocument;
			action.filePath = configFilePath;
			// Combo mode restores the prefix stripped in loadConfig, so jdbc/biz becomes
			// java:comp/env/jdbc/biz; a custom name is passed unchanged.
			if (selectDatasourceButton.getSelection()) {
				action.dsName = "java:comp/env/" + dsName;
			}else{
				action.dsName = dsName;
			}
			
			setReturnCode(OK);
			close();
		}
		
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected Point getInitialSize() {
		return new Point(450, 200);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("模块数据源设置");
	}
}
