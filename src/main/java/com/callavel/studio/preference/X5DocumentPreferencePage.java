/*
 * Lets the user pick a data source from the studio's dscfg.xml and writes it into Tomcat's
 * server.xml as the "doc" JDBC resource of the /DocServer context. init reads the datasource
 * elements into a name array and a name-to-element map. createContents fills a read-only combo
 * from that array and preselects the stored "docDatabase" value, so init must run first. performOk
 * and performApply rewrite server.xml from the chosen element and then store the name.
 */
package com.callavel.studio.preference;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class X5DocumentPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
	private Combo databaseCombo;
	private String[] dataSourceNames; // datasource 名称集合
	private Map<String, Element> dataSourceElements; // datasource Element 集合
		
	public X5DocumentPreferencePage() {
		// The "docDatabase" key in this store is read to preselect the combo and is written only
		// after server.xml has been saved.
		setPreferenceStore(StudioPlugin2.getDefault().getPreferenceStore());
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		composite.setLayout(new GridLayout(2, false));
		
		new Label(composite, SWT.NONE).setText("数据源 ");
		
		databaseCombo = new Combo(composite, SWT.READ_ONLY);
		databaseCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		databaseCombo.setItems(dataSourceNames);
		String curDB = getPreferenceStore().getString("docDatabase");
		int len = dataSourceNames.length;
		// There is no break, so if a name repeats, the last matching index stays selected; with no
		// match nothing is selected, getText returns "", and OK writes nothing.
		for(int i=0;i<len;i++){
			if(dataSourceNames[i].equals(curDB)){
				databaseCombo.select(i);
			}
		}
		
		return composite;
	}

	public void init(IWorkbench workbench) {		
		String config = StudioConfig.getStudioAppRootPath()+"/config/dscfg.xml";
		try {
			Document dscfg = FileHelper.readFileAsXML(config);
			List<Element> list = dscfg.getRootElement()
					.element("datasource-instance").elements("datasource");
			dataSourceNames = new String[list.size()];
			dataSourceElements = new HashMap<String, Element>();
			for(int i=0,size=list.size();i<size;i++){
				Element datasource = list.get(i);
				dataSourceNames[i] = datasource.attributeValue("dsName");
				// A repeated dsName appears twice in the combo, but the map keeps only the later
				// element.
				dataSourceElements.put(dataSourceNames[i],datasource);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dataSourceNames = new String[0];
			dataSourceElements = new HashMap<String, Element>();
		}
	}
	
	@Override
	protected void performDefaults() {
	}
	
	@Override
	protected void performApply() {
		performOk();
	}
	
	@Override
	public boolean performOk() {
		updateTomcatContext();
		return true;
	}

	private void updateTomcatContext() {
		String databaseName = databaseCombo.getText();
		// With no selection nothing is written and the preference keeps its old value.
		if(CommonUtil.isEmpty(databaseName)) return;
		String tomcatPath = StudioConfig.getTomcatPath();
		if(CommonUtil.isEmpty(tomcatPath)) 
			tomcatPath = new File(StudioConfig.getStudioPath()).getParent()+"/apache-tomcat";
		String serverFile = tomcatPath+"/conf/server.xml";
		Document doc = FileHelper.getXmlDocument(serverFile);		
		Element host = doc.getRootElement()
							.element("Service")
							.element("Engine")
							.element("Host");
		List<Element> contexts = host.elements("Context");

		Element docServerContext = null;
		// 判断是否存在 DocServer 上下文
		for(int i=0,size=contexts.size();i<size;i++){
			Element context = contexts.get(i);
			if("/DocServer".equals(context.attributeValue("path"))){
				docServerContext = contexts.get(i);
				break;
			}
		}
		if(docServerContext==null) {
			docServerContext = host.addElement("Context");
			docServerContext.addAttribute("processTlds", "false");
			docServerContext.addAttribute("docBase", "../../runtime/DocServer");
			docServerContext.addAttribute("path", "/DocServer");
			docServerContext.addAttribute("reloadable", "false");
			docServerContext.addAttribute("workDir", "work");
		}
		
		// The first Resource child is reused whatever its name, and its attributes are
		// overwritten.
		Element docServerDbs = docServerContext.element("Resource");
		if(docServerDbs==null){
			docServerDbs = docServerContext.addElement("Resource");
		}
		
		String dp_name = "doc";
		String dp_auth = "Container";
		String dp_type = "javax.sql.DataSource";
		String dp_maxActive  = "50";
		String dp_maxIdle  = "5";
		
		// dom4j's addAttribute replaces an existing attribute of the same name, so saving again
		// updates values instead of duplicating them.
		docServerDbs.addAttribute("name", dp_name);
		docServerDbs.addAttribute("auth", dp_auth);
		docServerDbs.addAttribute("type", dp_type);
		Element datasource = dataSourceElements.get(databaseName);
		docServerDbs.addAttribute("driverClassName", datasource.attributeValue("driver"));
		// The URL is dsType, then ":@", then ip, ":" and port, then ":xe"; for example dsType "t",
		// ip "h" and port "1521" give "t:@h:1521:xe".
		docServerDbs.addAttribute("url", datasource.attributeValue("dsType")+":@"+datasource.attributeValue("ip")
							+":"+datasource.attributeValue("port")+":xe");
		docServerDbs.addAttribute("username", datasource.attributeValue("user"));
		docServerDbs.addAttribute("password", datasource.attributeValue("password"));
		// maxActive is added only when it is missing or blank, while maxIdle is reset to 5 on
		// every save.
		if(docServerDbs.attributeValue("maxActive")==null || docServerDbs.attributeValue("maxActive").trim().equals("")){
			docServerDbs.addAttribute("maxActive", dp_maxActive);	// 原本有maxActive属性，保持，否则增加此属性
		}
		docServerDbs.addAttribute("maxIdle", dp_maxIdle);
		
		FileHelper.writeformatXMLFile(serverFile, doc, "utf-8");		
		getPreferenceStore().setValue("docDatabase",databaseName);
	}
	
}
