/*
 * Runs a KSQL select against a business server on localhost and shows the rows in a resizable
 * dialog, with the query text above the result table. The constructor adds a row limit to the
 * query. createDialogArea builds the widgets and then calls runQuery. runQuery reads the Tomcat
 * port and data-source settings from XML files, logs in with credentials from the plugin
 * preference store, runs the query and fills the table. The session it opens is kept in invoAction
 * and ended in close.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.preference.X5PreferencePage;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class KSQLSelectTestDialog extends Dialog {
	private DataSetTableViewer tableViewer;
	private Table table;
	private DataSet dataSet;
	private InvoAction invoAction;
	private String ksql = "";//执行select时自动加上limit
	private Model model;
	private Label errorLabel;
	private KSQLTextArea textArea;
	private Composite messageComposite;
	/**
	 * The check is a case-insensitive substring test, so "select a from T" becomes "select a from
	 * T LIMIT 0, 50", while a query containing "limit" anywhere, even inside a name, is kept as
	 * given.
	 */
	protected KSQLSelectTestDialog(Shell parentShell, String ksql, Model model) {
		super(parentShell);
		
		if(!ksql.toLowerCase().contains("limit")){
			ksql += " LIMIT 0, 50";
		}
		this.ksql = ksql;
		this.model = model;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		//上下分割
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new FillLayout());
		// The sash stacks the message and query pane over the result table; the later weights of 1
		// and 3 give the table three quarters of the height.
		SashForm sash = new SashForm(composite, SWT.VERTICAL);
		//上
		Composite upComposite = new Composite(sash, SWT.NONE);
		upComposite.setLayout(new GridLayout(1, true));
		
		messageComposite = new Composite(upComposite, SWT.NONE);
		GridData gdMes = new GridData(SWT.FILL, SWT.CENTER, true, false);
		messageComposite.setLayoutData(gdMes);
		GridLayout glMes = new GridLayout(2, false);
		glMes.horizontalSpacing = 20;
		glMes.marginHeight = 0;
		messageComposite.setLayout(glMes);
		
		errorLabel = new Label(messageComposite, SWT.WRAP);
		errorLabel.setForeground(new Color(null, 230, 0, 0));
		GridData gdErrorLabel = new GridData(SWT.FILL, SWT.FILL, false, true);
		errorLabel.setLayoutData(gdErrorLabel);
		
		textArea = new KSQLTextArea(upComposite, SWT.READ_ONLY | SWT.BORDER);
		GridData gdArea = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdArea.heightHint = 40;
		textArea.setLayoutData(gdArea);
		textArea.setText(ksql);
		textArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		//下
		Composite downComposite = new Composite(sash, SWT.NONE);
		downComposite.setLayout(new GridLayout(1, false));
		tableViewer = new DataSetTableViewer(downComposite, SWT.MULTI|SWT.FULL_SELECTION|SWT.BORDER);
		 // 设置表格标题栏可见
		tableViewer.getTable().setHeaderVisible(true);
		// 设置表格线可见；
		tableViewer.getTable().setLinesVisible(true);
		table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sash.setWeights(new int[]{1, 3});
		//执行查询
		runQuery();
		return composite;
	}
	@Override
	public boolean close() {
		// Logout failures are only printed, so the dialog still closes.
		try {
			invoAction.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.close();
	}

	private void runQuery(){
		invoAction = new InvoAction();
		String ip = "localhost";
		invoAction.setBizServerURL("http://"+ip+":"+getTomcatPort()+"/BusinessServer");
		invoAction.setIp(ip);
		
		// Both names drop the "java:comp/env/" prefix so they can be compared with the dsName
		// attributes in dscfg.xml; the system name comes from parsing the "/system/data" model
		// under the business path.
		String ds = model.getDataSource().getText().replace("java:comp/env/", "");	
		String sysDs = ModelParser.parseModel(StudioConfig.getBIZPath(), "/system/data", new HashMap(), true, true, true, null, false).getDataSource().getText().replace("java:comp/env/", "");
		String dscfgPath = StudioConfig.getStudioAppRootPath()+ "/config/dscfg.xml" ;
		String templateRef = "ORACLE";
		String templateRefSys = "ORACLE";
		// Each datasource entry is checked against both names; a templateRef stays "ORACLE" when
		// no entry matches or the file cannot be read, since errors here are only printed.
		try{
			Document doc = FileHelper.readFileAsXML(dscfgPath);
			List l = doc.getRootElement().element("datasource-instance").elements("datasource");
			int size = l.size();
			for(int i=0; i < size; i++){
				Element e = (Element)l.get(i);
				if(e.attributeValue("dsName").equals(ds))
					templateRef = e.attributeValue("templateRef");
				if(e.attributeValue("dsName").equals(sysDs))
					templateRefSys = e.attributeValue("templateRef");
				
			}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		invoAction.setSysDatabase(CommonUtil.isEmpty(templateRef)?"ORACLE":templateRefSys);
		boolean error = false;
		try {
			//登录
			String username = StudioPlugin2.getDefault().getPreferenceStore().getString("runntimeUsername");
			String password = StudioPlugin2.getDefault().getPreferenceStore().getString("runntimePassword");
			// Missing credentials raise LoginHintException, so the catch block offers the settings
			// link without inspecting the message.
			if(CommonUtil.isEmpty(username) || CommonUtil.isEmpty(password)){
				throw new LoginHintException("请先在首选项 \"Studio配置\" 中设置运行时：用户名、密码。");
			}
			
			// The cookie stored under the returned token id is sent with the query so it runs in
			// the logged-in session.
			String tokenId = invoAction.Login(username, password);
			String cookie = (String)invoAction.getCookieMap().get(tokenId);
			//执行ksql
			dataSet =  invoAction.invokeActionByKSQL(ksql, "/SA/OPM/system/systemProcess", "queryDataTestAction", model.getName(), cookie);
			//表格显示
			tableViewer.setDataSet(dataSet);
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
			String errorMes = e.getMessage();
			errorLabel.setText("异常："+errorMes);
			boolean loginHint = false;
			if(e instanceof LoginHintException){
				loginHint = true;
			}else if(errorMes != null && (errorMes.contains("登录名") || errorMes.contains("密码"))){
				loginHint = true;
			}
			if(loginHint){
				Label loginHintLabel = new Label(messageComposite, SWT.NONE);
				FontData[] fontData = Display.getCurrent().getSystemFont().getFontData();
				FontData fd = fontData[0];
				fd.setStyle(4);
				loginHintLabel.setFont(new Font(null, fd));
				loginHintLabel.setText("点击设置登录名、密码");
				loginHintLabel.addMouseListener(new MouseAdapter() {
					
					@Override
					public void mouseUp(MouseEvent e) {
						// Opens a preference dialog holding only the Studio settings page so the
						// user can enter credentials; nothing reruns the query afterwards.
						IPreferencePage page = new X5PreferencePage();
						PreferenceManager mgr = new PreferenceManager();      
				        IPreferenceNode node = new PreferenceNode("studio",page);    
				        mgr.addToRoot(node);
				        PreferenceDialog dialog = new PreferenceDialog(getShell(), mgr);
				        dialog.create();
				        dialog.setMessage(page.getTitle());
						dialog.open();
					}
				});
				loginHintLabel.addMouseTrackListener(new MouseTrackAdapter() {
					
					@Override
					public void mouseHover(MouseEvent e) {
						// While the pointer hovers the link, the control under the pointer gets a
						// hand cursor.
						Cursor handCursor = new Cursor(null,SWT.CURSOR_HAND );
						Display.getCurrent().getCursorControl().setCursor(handCursor);
					}
				});
			}else{
				((GridData)errorLabel.getLayoutData()).grabExcessHorizontalSpace = true;
			}
		} 
		
		// On success, a height hint of 0 collapses the message row.
		if(!error){
			((GridData)messageComposite.getLayoutData()).heightHint = 0;
		}
	}

	/**
	 * Uses the configured Tomcat path, or else the "apache-tomcat" folder inside the parent
	 * directory of the Studio path, and reads conf/server.xml. The first Connector under Service
	 * with more than three attributes supplies the port; for example, one with port, protocol,
	 * connectionTimeout and redirectPort qualifies. If no Connector qualifies, "8080" is returned.
	 */
	private String getTomcatPort(){
		String tomcatPath = StudioConfig.getTomcatPath();
		if(CommonUtil.isEmpty(tomcatPath)){
			tomcatPath = new File(StudioConfig.getStudioPath()).getParent() + "/apache-tomcat";
		}
		tomcatPath += "/conf/server.xml";
		Document doc=FileHelper.getXmlDocument(tomcatPath);	
		List l = doc.getRootElement().element("Service").elements("Connector");
		int size = l.size();
		for(int i=0; i < size; i++){
			Element e = (Element)l.get(i);
			if(e.attributeCount() > 3){
				return e.attributeValue("port");
			}
		}
		return "8080";
	}
	@Override
	protected Point getInitialSize() {
		return new Point(720, 520);
	}
	@Override
	protected boolean isResizable() {
		return true;
	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("KSQL查询结果");
	}
	/**
	 * Marks missing runtime credentials so that runQuery shows the settings link.
	 */
	class LoginHintException extends Exception{

		public LoginHintException(String message){
			super(message);
		}
	}
}
