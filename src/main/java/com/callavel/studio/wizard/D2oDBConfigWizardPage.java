/*
 * Collects connection settings for reverse-generating an ontology from a database. The form has a
 * read-only datasource combo and an owner (schema) field, plus an ExpandBar, created hidden, with
 * table/view checkboxes and a name converter class field. Each widget's listener writes straight
 * into the owning D2oWizard's d2o config model. Picking a different datasource copies its driver,
 * URL, user, password and catalog into that model and fires a datasource-changed event. Page
 * completion is set by validate and applySourceTypes through the shared updateMessage.
 */
package com.callavel.studio.wizard;

import com.callavel.d2o.DatabaseConfig;
import com.callavel.d2o.SimpleDatabaseConfig;
import com.callavel.studio.help.HelpUtil;
import com.callavel.studio.wizard.config.ModelEvent;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

public class D2oDBConfigWizardPage extends WizardPage {

	private Text nameConverterText;
	private Text ownerText;
	private Combo datasourceCombo;
	private Button viewButton;
	private Button tableButton;

	/**
	 * With currentDsName, holds the last two combo selections so applyDatasource can skip
	 * reloading when the same name is picked again; an empty string means none has been chosen.
	 */
	private String previousDsName = "";
	private String currentDsName = "";

	public D2oDBConfigWizardPage() {
		super("反向生成本体");
		setTitle("选择数据源");
		initDBConfigInfoOfConfig();
	}

	public void initDBConfigInfoOfConfig() {
		Element database = DocumentHelper.createElement("database");
		database.add(DocumentHelper.createElement("driver"));
	}

	/**
	 * Create contents of the wizard
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new BorderLayout(0, 0));
		setControl(container);
		final Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(BorderLayout.NORTH);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginTop = 20;
		gridLayout_1.marginLeft = 5;
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);
		final Label dsNameLabel = new Label(composite, SWT.NONE);
		dsNameLabel.setText("数据源名称：");
		// READ_ONLY limits the value to the listed datasource names.
		datasourceCombo = new Combo(composite, SWT.READ_ONLY);
		datasourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText("所有者名称：");
		ownerText = new Text(composite, SWT.BORDER);
		ownerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Composite compositeBar = new Composite(container, SWT.NONE);
		compositeBar.setLayout(new FillLayout());
		final ExpandBar expandBar = new ExpandBar(compositeBar, SWT.NONE);
		// The advanced options start hidden, but initListeners still applies their defaults to the
		// model.
		expandBar.setVisible(false);
		expandBar.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		final ExpandItem expandItem = new ExpandItem(expandBar, SWT.NONE);
		Composite compositeExpand = new Composite(expandBar, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		compositeExpand.setLayout(gridLayout);

		expandItem.setHeight(100);
		expandItem.setControl(compositeExpand);

		// Runs after setControl, because the help is attached to the control that getControl
		// returns.
		setupHelp();

		final Label typeLabel = new Label(compositeExpand, SWT.NONE);
		typeLabel.setText("来源类型：");
		final Composite composite_1 = new Composite(compositeExpand, SWT.NONE);
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 2;
		composite_1.setLayout(gridLayout_3);
		tableButton = new Button(composite_1, SWT.CHECK);
		tableButton.setText("物理表");
		viewButton = new Button(composite_1, SWT.CHECK);
		viewButton.setText("视图");

		final Label nameConverterLabel = new Label(compositeExpand, SWT.NONE);
		nameConverterLabel.setText("命名转换器类：");
		nameConverterText = new Text(compositeExpand, SWT.BORDER);
		nameConverterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		initListeners();
	}

	private void setupHelp() {
		HelpUtil.setHelp(this.getControl(), "com.callavel.studio.d2o1");
	}

	private void initListeners() {
		// Requires this page to belong to a D2oWizard; the cast fails otherwise.
		final D2oWizard wizard = (D2oWizard) getWizard();

		for (Element e : wizard.getDsModel().getDatasourceInstances()) {
			String dsName = e.attributeValue("dsName");
			datasourceCombo.add(dsName);
		}

		datasourceCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String dsName = datasourceCombo.getText();
				// The history is shifted before applyDatasource compares the two names.
				previousDsName = currentDsName;
				currentDsName = dsName;
				String driverClass = wizard.getDsModel().getDriverclasByDsname(dsName);
				String username = wizard.getDsModel().getUernameByDsname(dsName);
				// For an Oracle driver (class name containing "oracle" in any case), the login
				// user becomes the owner; other drivers get "dbo". Setting the text fires
				// ownerText's modify listener, which also updates the schema in the model.
				if (driverClass.toLowerCase().contains("oracle")) {
					ownerText.setText(username);
				} else {
					ownerText.setText("dbo");
				}

				applyDatasource(wizard);
				wizard.setDsName(dsName);
				validate();
			}
		});
		ownerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				applySchema(wizard);
			}

		});

		tableButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applySourceTypes(wizard);
			}
		});
		viewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applySourceTypes(wizard);
			}
		});
		nameConverterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				applyNameConverter(wizard);
			}
		});
		// These defaults come after listener registration so the modify listener writes "dbo" into
		// the model. setSelection fires no selection event, so applySourceTypes is called
		// explicitly.
		ownerText.setText("dbo");
		tableButton.setSelection(true);
		applySourceTypes(wizard);
		// No datasource is chosen yet, so this leaves the page incomplete with a prompt.
		validate();
	}

	public IWizardPage getNextPage() {
		return ((D2oWizard) getWizard()).getNextPage(this);
	}

	private void applyDatasource(D2oWizard wizard) {
		String currentDsName = this.currentDsName;
		// Reselecting the same name, such as "ds1" after "ds1", leaves the model unchanged and
		// fires no event.
		if (!currentDsName.equals(previousDsName)) {
			String driverClass = wizard.getDsModel().getDriverclasByDsname(currentDsName);
			String url = wizard.getDsModel().getUrlByDsname(currentDsName);
			String user = wizard.getDsModel().getUernameByDsname(currentDsName);
			String password = wizard.getDsModel().getPasswordByDsname(currentDsName);
			String catalog = wizard.getDsModel().getDbNameByDsname(currentDsName);

			// Oracle drivers get an empty catalog instead of the datasource's database name.
			if (driverClass.toLowerCase().contains("oracle")) {
				catalog = "";
			}

			wizard.getD2oCfgModel().setDriver(driverClass);
			wizard.getD2oCfgModel().setUrl(url);
			wizard.getD2oCfgModel().setUser(user);
			wizard.getD2oCfgModel().setPassword(password);
			wizard.getD2oCfgModel().setCatalog(catalog);
			wizard.getD2oCfgModel().fireModelChanged(
					new ModelEvent(this, ModelEvent.D2O_DS_CHANGED, this.currentDsName,
							previousDsName));
		}
	}

	private void applySchema(D2oWizard wizard) {
		String text = ownerText.getText();
		wizard.getD2oCfgModel().setSchema(text);
	}

	private void applySourceTypes(D2oWizard wizard) {
		// Types are rebuilt from scratch on every checkbox change, so unchecking a box drops its
		// type.
		wizard.getD2oCfgModel().delTypes();
		// With neither box checked, the model keeps no types, the database config is left as it
		// was, and the page becomes incomplete.
		if (!tableButton.getSelection() && !viewButton.getSelection()) {
			updateMessage("请选择一种来源类型！");
		} else {
			if (tableButton.getSelection()) {
				wizard.getD2oCfgModel().addType("TABLE");
				updateMessage((String) null);
			}
			if (viewButton.getSelection()) {
				wizard.getD2oCfgModel().addType("VIEW");
				updateMessage((String) null);
			}
			String[] types = wizard.getD2oCfgModel().getTypes();
			DatabaseConfig config = wizard.getD2oManager().getConfig().getDatabaseConfig();
			// Only a SimpleDatabaseConfig receives the types directly; other config kinds hold
			// them only through the model.
			if (config instanceof SimpleDatabaseConfig) {
				((SimpleDatabaseConfig) config).setTypes(types);
			}
		}
	}

	private void applyNameConverter(D2oWizard wizard) {
		String text = nameConverterText.getText();
		wizard.getD2oCfgModel().setNameConverter(text);
	}

	private void updateMessage(String message) {
		// The message is shown at information level, not as an error; null clears it and marks the
		// page complete.
		setMessage(message, INFORMATION);
		setPageComplete(message == null);
	}

	public void validate() {
		String currentDsName = this.currentDsName;
		if (currentDsName != null && !"".equals(currentDsName.trim())) {
			updateMessage((String) null);
		} else {
			updateMessage("请选择数据源！");
		}
	}

}
