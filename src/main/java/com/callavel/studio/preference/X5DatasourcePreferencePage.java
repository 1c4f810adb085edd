/*
 * Builds a preference page with two datasource tables, business (type code 1) and document (type
 * code 2), both read from and edited through one shared DatasourceModel. createContents fills each
 * table from the model and then attaches listeners. A click records the chosen element and enables
 * the buttons; a double-click or the modify button opens an info dialog through WidgetsUtil. Only
 * the business table gets add and delete. Apply and OK write the model's config file, push it into
 * the Tomcat server file named by the "tomcatConfigFile" preference, and point the DocServer
 * callavel.xml datasource entry at the document datasource's JNDI name.
 */
package com.callavel.studio.preference;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.preference.config.X5TomcatConfigManager;
import com.callavel.studio.ui.dialogs.DatasourceInfoDialog;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.widgets.DatasourceConfigComposite;
import com.callavel.studio.widgets.WidgetsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class X5DatasourcePreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
	DatasourceConfigComposite businessComposite;
	DatasourceConfigComposite documentComposite;
	DatasourceInfoDialog businessInfoDialog;
	DatasourceInfoDialog documentInfoDialog;
	/**
	 * Single model behind both tables; the constructor also hands it to the Tomcat config manager,
	 * so applyConfiguration sees the same edits the dialogs make.
	 */
	DatasourceModel datasourceModel;
	/**
	 * Set by click or double-click on a table row and read by the modify handlers; the business
	 * one is cleared after each modify.
	 */
	Element selectedBusinessDatasource;
	Element selectedDocumentDatasource;
	List<Element> businessDatasources = new ArrayList<Element>();
	List<Element> documentDatasources = new ArrayList<Element>();
	X5TomcatConfigManager tomcatConfigManager;

	/**
	 * Starts true and performApply sets it true again, so in this code performOk writes the
	 * configuration on every call.
	 */
	boolean pendingSave = true;

	public X5DatasourcePreferencePage() {
		setTitle("数据源配置");
		setPreferenceStore(StudioPlugin2.getDefault().getPreferenceStore());
		datasourceModel = new DatasourceModel();
		tomcatConfigManager = X5TomcatConfigManager.getInstance();
		// Must happen before any apply, since applyDocServerDatasource relies on the manager
		// already holding this model.
		tomcatConfigManager.setDsModel(datasourceModel);
	}

	@Override
	protected Control createContents(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayOut = new GridLayout(1, false);
		gridLayOut.marginWidth = 0;
		gridLayOut.verticalSpacing = 8;
		container.setLayout(gridLayOut);

		// 业务服务（类型 1）
		new Label(container, SWT.NONE).setText("业务服务数据源：");
		// The trailing 1 is the same type code later passed to openDsInfoDialog for business
		// datasources; the document composite uses 2.
		businessComposite = new DatasourceConfigComposite(container, SWT.NONE,
				1);
		businessComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		// 文档服务（类型 2）
		new Label(container, SWT.NONE).setText("文档服务数据源：");
		documentComposite = new DatasourceConfigComposite(container, SWT.NONE,
				2);
		documentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		
		// Tables are filled only after both composites exist, because refresh sets input on each
		// composite's dsTableViewer; listeners are bound afterwards.
		refreshBusinessTable();
		refreshDocumentTable();
		
		bindBusinessTable(businessComposite); 
		bindDocumentTable(documentComposite);
		
		return container;
	}

	private void bindDocumentTable(final Composite parent) { 
		// Row height is 1.5 times the font height, floored: a 15-pixel font gives floor(22.5) =
		// 22-pixel rows.
		documentComposite.dsTable.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = documentComposite.dsTable.getGridLineWidth();
				double fontHeight = event.gc.getFontMetrics().getHeight();
				event.height = (int) Math.floor(fontHeight * 1.5);
			}
		});
		
		// Looks the element up by the first-column text (the dsName), enables modify and opens the
		// edit dialog with the table viewer so the dialog can update the table; an empty selection
		// does nothing.
		documentComposite.dsTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TableItem[] tableItems = documentComposite.dsTable.getSelection();
				if(tableItems.length <1)return;
				String dsName = tableItems[0].getText();
				selectedDocumentDatasource = datasourceModel.getDatasourceDocInstanceByDsName(dsName);
				documentComposite.modifyBtn.setEnabled(true);
				documentInfoDialog = WidgetsUtil.openDsInfoDialog(parent, datasourceModel,
						selectedDocumentDatasource,documentComposite.dsTableViewer,2);
			}
		});

		// A single click only records the element and enables modify; no dialog opens until
		// double-click or the modify button.
		documentComposite.dsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] tableItem = documentComposite.dsTable.getSelection();
				String dsName = tableItem[0].getText();
				selectedDocumentDatasource = datasourceModel.getDatasourceDocInstanceByDsName(dsName);
				documentComposite.modifyBtn.setEnabled(true);
			}
		});
		
		documentComposite.modifyBtn.addListener(SWT.Selection, new Listener(){			
			public void handleEvent(Event e) {
				modifyDocumentDatasource(parent);
				// Clearing the viewer selection after the dialog means the next modify needs a
				// fresh click to pick a row.
				documentComposite.getDsTableViewer().setSelection(null);
			}
		});
	}
	
	private void bindBusinessTable(final Composite parent) { 
		businessComposite.dsTable.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = businessComposite.dsTable.getGridLineWidth();
				double fontHeight = event.gc.getFontMetrics().getHeight();
				event.height = (int) Math.floor(fontHeight * 1.5);
			}
		});
		
		businessComposite.dsTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TableItem[] tableItems = businessComposite.dsTable.getSelection();
				if(tableItems.length<1)return;
				String dsName = tableItems[0].getText();
				selectedBusinessDatasource = datasourceModel.getDatasourceInstanceByDsName(dsName);
				businessComposite.modifyBtn.setEnabled(true);
				// Unlike the document table, a business selection also enables delete.
				businessComposite.deleteBtn.setEnabled(true);
				businessInfoDialog = WidgetsUtil.openDsInfoDialog(parent, datasourceModel,
						selectedBusinessDatasource,businessComposite.dsTableViewer,1);
			}
		});

		businessComposite.dsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] tableItem = businessComposite.dsTable.getSelection();
				String dsName = tableItem[0].getText();
				selectedBusinessDatasource = datasourceModel.getDatasourceInstanceByDsName(dsName);
				businessComposite.modifyBtn.setEnabled(true);
				businessComposite.deleteBtn.setEnabled(true);
			}
		});

		// Passing a null element to openDsInfoDialog opens it for a new business datasource rather
		// than an existing one.
		businessComposite.addBtn.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				addBusinessDatasource(parent);
			}
		});
		
		businessComposite.deleteBtn.addListener(SWT.Selection, new Listener(){			
			public void handleEvent(Event e) {
				deleteBusinessDatasources(parent);
			}
		});
		
		businessComposite.modifyBtn.addListener(SWT.Selection, new Listener(){			
			public void handleEvent(Event e) {
				modifyBusinessDatasource(parent);
				// Delete is disabled along with the cleared selection, so it cannot act on rows no
				// longer selected.
				businessComposite.deleteBtn.setEnabled(false);
				businessComposite.getDsTableViewer().setSelection(null);
			}
		});
	}
	
	private void addBusinessDatasource(Composite parent) {
		businessInfoDialog = WidgetsUtil.openDsInfoDialog(parent, datasourceModel, null,
				businessComposite.dsTableViewer,1);
	}

	/**
	 * Names are copied out first, then each is resolved in the model; names the model no longer
	 * knows are skipped. Several selected rows are deleted in one call, then the table is rebuilt
	 * and both buttons disabled because the selection is gone.
	 */
	private void deleteBusinessDatasources(Composite parent) {
		TableItem[] tableItem = businessComposite.dsTable.getSelection();
		List<String> dsNames = new ArrayList<String>();
		for (int i = 0; i < tableItem.length; i++) {
			dsNames.add(tableItem[i].getText());
		}
		for (int i = 0; i < dsNames.size(); i++) {
			Element dsInstance = datasourceModel.getDatasourceInstanceByDsName(dsNames.get(i));			
			if(dsInstance!=null)
				datasourceModel.deleteOneDsInstance(dsInstance);
		}
		refreshBusinessTable();
		businessComposite.deleteBtn.setEnabled(false);
		businessComposite.modifyBtn.setEnabled(false);
	}

	private void modifyDocumentDatasource(Composite parent) {
		// Opens the dialog only when a row was picked earlier; either way the modify button ends
		// up disabled.
		if(selectedDocumentDatasource != null){
			documentInfoDialog = WidgetsUtil.openDsInfoDialog(parent, datasourceModel,
					selectedDocumentDatasource,documentComposite.dsTableViewer,2);
		}
		documentComposite.modifyBtn.setEnabled(false);
	}
	
	private void modifyBusinessDatasource(Composite parent) {
		if(selectedBusinessDatasource != null){
			businessInfoDialog = WidgetsUtil.openDsInfoDialog(parent, datasourceModel,
					selectedBusinessDatasource,businessComposite.dsTableViewer,1);
			// Reset so a later modify click without a new selection opens nothing.
			selectedBusinessDatasource = null;
		}
		businessComposite.deleteBtn.setEnabled(false);
		businessComposite.modifyBtn.setEnabled(false);
	}
	
	private void refreshBusinessTable(){
		// The list is replaced with whatever the model now returns, then set as the viewer input
		// and redrawn.
		businessDatasources = datasourceModel.getDatasourceInstances();
		businessComposite.dsTableViewer.setInput(businessDatasources);
		businessComposite.dsTableViewer.refresh();
	}
	
	private void refreshDocumentTable(){
		documentDatasources = datasourceModel.getDatasourceDocInstances();
		documentComposite.dsTableViewer.setInput(documentDatasources);
		documentComposite.dsTableViewer.refresh();
	}
	
	@Override
	protected void performDefaults() {		
	
	}
	
	/**
	 * Writes the model first, so the Tomcat and DocServer steps read the freshly saved
	 * configuration.
	 */
	@Override
	protected void performApply() {
		saveDatasourceConfig();
		applyDocServerDatasource();
		pendingSave = true;
	}

	@Override
	public boolean performOk() {
		if (pendingSave){
			saveDatasourceConfig();
			applyDocServerDatasource();
		}

		return true;
	}	

	private void applyDocServerDatasource() {
		String tomcatServerFile = StudioPlugin2.getDefault().getPreferenceStore().getString("tomcatConfigFile");
		// Proceeds when the configured file exists or its path ends with "server.xml"; any other
		// value only shows a prompt and leaves both the Tomcat and DocServer files untouched.
		if(new File(tomcatServerFile).exists() || tomcatServerFile.endsWith("server.xml")){
			// Tomcat is updated before the DocServer file is read, and stays updated even if the
			// later XML steps throw.
			tomcatConfigManager.applyConfiguration(tomcatServerFile);
			try {
				// 写文档服务器的数据源配置
				Document docServerDoc = FileHelper.readFileAsXML(StudioConfig.getRuntimePath() + "/DocServer/WEB-INF/callavel.xml");
				Document dscfg = FileHelper.readFileAsXML(StudioConfig.getStudioAppRootPath() + "/config/dscfg.xml");
				// Reads the dsName of the single datasource under doc-datasource-instance in
				// dscfg.xml.
				Element docElement = dscfg.getRootElement().element("doc-datasource-instance").element("datasource");
				
				Element configaration = docServerDoc.getRootElement();
				Element datasourceE = configaration.element("datasource");
				// Creates the datasource element when callavel.xml has none, so the write below
				// always has a target.
				if(datasourceE==null){
					datasourceE = configaration.addElement("datasource");
				}
				// The value is the JNDI lookup path: a dsName of "docDs" becomes
				// "java:comp/env/docDs".
				datasourceE.setText("java:comp/env/" + docElement.attributeValue("dsName"));
				FileHelper.writeformatXMLFile(StudioConfig.getRuntimePath() + "/DocServer/WEB-INF/callavel.xml", docServerDoc, "utf-8");
			} catch (Exception e) {
				// Failures reading or writing either XML file are only printed; the user sees no
				// message.
				e.printStackTrace();
			} 
		}else{
			WidgetsUtil.prompt(getShell(), "请先配置好tomcat！");
		}
	}

	private void saveDatasourceConfig() {
		datasourceModel.writeConfigFile();
	}
	
	public void init(IWorkbench workbench) {
	}
}
