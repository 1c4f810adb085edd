/*
 * Loads the datasource configuration XML and keeps the parsed dom4j document in memory, writing a
 * default file first if none exists. It offers lookups and edits over the document's sections:
 * field labels, URL templates, datasource templates, and the datasource-instance and
 * doc-datasource-instance lists. The constructor must create the file before parsing it, then
 * caches each URL template's name and pattern. getUrl combines that cache with an instance's
 * attributes through UrlTemplateProcessorManager. Add, delete and clear calls change only the
 * in-memory tree until writeConfigFile saves it to the studio path, and also to a runtime copy
 * when one exists.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.util.EnDecipher;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DatasourceModel {
	/**
	 * Fixed when the class loads, from the studio base path; both the constructor and
	 * writeConfigFile read and write this one path.
	 */
	public final static String DS_CONFIG_FILE = StudioConfig.getStudioConfigBasePath() + "/dscfg.xml";

	public final static String CONFIG = "config";
	public final static String FIELDS = "fields";
	public final static String FIELD = "field";
	

	/**
	 * Section element name as spelled in the default XML; getUrlTemplateE selects the same
	 * literal, so both must change together or template lookups find nothing.
	 */
	public final static String URL_TEMPLATE = "url-emplate";
	public final static String TEMPLATE = "template";
	public final static String URL = "url";

	public final static String DATABASE_TEMPLATE = "datasource-template";
	public final static String DATASOURCE = "datasource";
	public final static String DATASOURCE_INSTANCE = "datasource-instance";
	public final static String DATASOURCE_INSTANCE_DOC = "doc-datasource-instance";
	public final static String NAME = "name";
	public final static String TEXT = "text";
	public final static String DS_TYPE = "dsType";
	public final static String DS_TYPE_DISPLAY_NAME = "displayName";
	public final static String DS_NAME = "dsName";
	public final static String DB_TYPE = "dbType";
	public final static String DRIVER = "driver";
	public final static String SERVER_IP = "ip";
	public final static String DB_NAME = "dbName";
	public final static String PORT = "port";
	public final static String USER = "user";
	public final static String PASSWORD = "password";
	/**
	 * Instance attribute holding a URL template name; getUrl uses it as the key into urlTemplates.
	 */
	public final static String TEMPLATE_REF = "templateRef";
	public final static String INSTANCE1 = "instance1";
	public final static String INSTANCE2 = "instance2";
	public final static String DB_PREFIX = "dbPrefix";
	
	
	/**
	 * Parsed config shared by every accessor; all add, delete and attribute edits mutate this tree
	 * in place.
	 */
	Document doc;
	/**
	 * Maps each template name to its URL pattern and is filled once in the constructor, so getUrl
	 * does not see templates added to doc afterwards.
	 */
	HashMap urlTemplates = new HashMap();
	public DatasourceModel() {
		// Must run before parsing: on first use it writes the default XML so getXmlDocument has a
		// file to read.
		ensureConfigFile();
		doc = FileHelper.getXmlDocument(DS_CONFIG_FILE);

		// Needs doc already set, since it reads the template elements from it.
		loadUrlTemplates();
	}

	/**
	 * Duplicate template names keep the last pattern read, because HashMap.put overwrites the
	 * earlier entry.
	 */
	private void loadUrlTemplates() {
		List<Element> templateEs = getUrlTemplates();
		for (Element te : templateEs) {
			String tmpName = te.attributeValue(DatasourceModel.NAME);
			String tmpUrl = te.attributeValue(DatasourceModel.URL);
			urlTemplates.put(tmpName, tmpUrl);
		}
	}

	/**
	 * Acts only when the file is absent; an existing file is left as it is even if it lacks
	 * sections. An IOException is printed and swallowed, so the constructor goes on to parse
	 * whatever is on disk.
	 */
	private void ensureConfigFile() {
		File configFile = new File(DS_CONFIG_FILE);
		try {
			if (!configFile.exists()) {
				configFile.createNewFile();

				String configXml = defaultConfigXml();
				FileHelper.writeFile(DS_CONFIG_FILE, configXml, "UTF-8");
				FileHelper.formatXMLFile(DS_CONFIG_FILE, "UTF-8");

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the first-run XML as one unformatted string, and formatXMLFile indents it afterwards.
	 * Each datasource's templateRef must equal a template name defined here for getUrl to return
	 * anything but an empty string.
	 */
	private String defaultConfigXml() {
		String configXml = "";
		configXml += "<config>";
		configXml += "<fields>";
		configXml += "<field name=\"dsName\" text=\"数据源名称\" />";
		configXml += "<field name=\"dsType\" text=\"数据源类型\" />";
		configXml += "<field name=\"dbType\" text=\"数据库类型\" />";
		configXml += "<field name=\"driver\" text=\"驱动类名\" />";
		configXml += "<field name=\"ip\" text=\"服务器IP\" />";
		configXml += "<field name=\"dbName\" text=\"数据库名称\" />";
		configXml += "<field name=\"port\" text=\"端口号\" />";
		configXml += "<field name=\"user\" text=\"用户名\" />";
		configXml += "<field name=\"password\" text=\"密码\" />";
		configXml += "<field name=\"instance1\" text=\"实例名称\" />";
		configXml += "<field name=\"instance2\" text=\"实例名称\" />";
		configXml += "<field name=\"sid\" text=\"实例标识\"/>";
		configXml+="</fields>";
		configXml += "<url-emplate>";
		// Brace placeholders name instance attributes such as ip or port; filling them in is done
		// by the processor returned from UrlTemplateProcessorManager.
		configXml += "<template name=\"MSSQL\" url=\"{dsType}://{ip}{/instance1}:{port}/{{;dbPrefix}=}{dbName}{;instance={instance2}}\"/>";
		configXml += "<template name=\"ORACLE\" url=\"{dsType}:@{ip}:{port}:{sid}\"/>";
		configXml += "</url-emplate>";
		configXml += "<datasource-template>";
		configXml += "<datasource dsName=\"X5_HR\" dsType=\"jdbc:jtds:sqlserver\" dbType=\"sqlserver2000\" driver=\"net.sourceforge.jtds.jdbc.Driver\" ip=\"192.168.1.186\" dbName=\"x5_hr\" port=\"1433\" user=\"sa\" password=\"\" templateRef=\"MSSQL\" instance2=\"sampleinst\" />";
		configXml += "<datasource dsName=\"X5_OA\" dsType=\"jdbc:microsoft:sqlserver\" dbType=\"sqlserver2000\" driver=\"com.microsoft.jdbc.sqlserver.SQLServerDriver\" ip=\"192.168.1.186\" dbName=\"x5_oa\" port=\"1433\" user=\"sa\" password=\"\" templateRef=\"MSSQL\" instance1=\"sampleinst\" dbPrefix=\"DatabaseName\"/>";
		configXml += "<datasource dsName=\"X5_CRM\" dsType=\"jdbc:oracle:thin\" dbType=\"oracle9i/former\" driver=\"oracle.jdbc.driver.OracleDriver\" ip=\"192.168.1.186\" port=\"1521\" user=\"sa\" password=\"\" templateRef=\"ORACLE\" sid=\"orcl\"/>";
		configXml += "<datasource dsName=\"X5_CRM\" dsType=\"jdbc:oracle:oci\" dbType=\"oracle9i\" driver=\"oracle.jdbc.driver.OracleDriver\" user=\"sa\" password=\"\" templateRef=\"ORACLE\" sid=\"x5_dev\"/>";
		configXml += "</datasource-template>";
		configXml += "<datasource-instance>";
		configXml += "</datasource-instance>";
		configXml+="</config>";
		return configXml;
	}

	public Element getRootE() {
		return (Element) doc.selectSingleNode("config");
	}
	
	public Element getFieldsE() {
		return (Element) getRootE().selectSingleNode("fields");
	}
	
	public Element getFieldByName(String name) {
		// Returns the first field whose name attribute matches, or null when none does.
		return (Element) getFieldsE().selectSingleNode("field[@name='"+name+"']");
	}
	
	public String getFieldTextByName(String name) {
		Element fieldElement = getFieldByName(name);
		// Fallback label used only for an unknown field; a field that exists but has no text
		// attribute yields null instead.
		String fieldText = "自定义标签";
		if (fieldElement != null) {
			fieldText = fieldElement.attributeValue(TEXT);
		}
		return fieldText;
	}
	
	/**
	 * Keeps, in document order, the field definitions whose names pass isSelfField; with the
	 * default XML that leaves ip, dbName, port, instance1, instance2 and sid.
	 */
	@SuppressWarnings("unchecked")
	public List<Element> getSelfFields() {
		List<Element> selfFields = new ArrayList<Element>();
		List<Element> fields = getFieldsE().selectNodes("field");
		for (Element element : fields) {
			String name = element.attributeValue(NAME);
			if (isSelfField(name)) {
				selfFields.add(element);
			}
		}
		return selfFields;
	}
	
	/**
	 * Returns true for any name outside DS_NAME, DS_TYPE, DB_TYPE, DRIVER, USER, PASSWORD,
	 * TEMPLATE_REF, DB_PREFIX and DS_TYPE_DISPLAY_NAME, so unknown attribute names also count. A
	 * null name throws NullPointerException.
	 */
	public static boolean isSelfField(String filedName) {
		if (filedName.equals(DS_NAME) || filedName.equals(DS_TYPE)
				|| filedName.equals(DB_TYPE) || filedName.equals(DRIVER)
				|| filedName.equals(USER) || filedName.equals(PASSWORD)
				|| filedName.equals(TEMPLATE_REF)|| filedName.equals(DB_PREFIX)
				|| filedName.equals(DS_TYPE_DISPLAY_NAME)) {
			return false;
		}
		else {
			return true;
		}
	}

	public Element getUrlTemplateE() {
		return (Element) getRootE().selectSingleNode("url-emplate");
	}

	public List<Element> getUrlTemplates() {
		List<Element> templates = new ArrayList<Element>();
		// selectNodes replaces the empty list created above, so the result is whatever dom4j
		// returns for the section.
		templates = getUrlTemplateE().selectNodes("template");
		return templates;
	}

	public Element getUrlTemplateByName(String name) {
		return (Element) getUrlTemplateE().selectSingleNode(
				"template[@name='" + name + "']");
	}

	public Element getDatasourceTemplateE() {
		return (Element) getRootE()
				.selectSingleNode("datasource-template");
	}

	public List<Element> getDatasourceTemplates() {
		List<Element> templates = null;
		templates = getDatasourceTemplateE().selectNodes(
				"datasource");
		return templates;
	}

	/**
	 * Linear scan that returns the first template with an equal dsType, or null; a template
	 * lacking the dsType attribute throws at equals.
	 */
	public Element getDatasourceTemplateByDsType(String dsType) {
		List<Element> templates = getDatasourceTemplates();
		for (Element element : templates) {
			String tmpDsType = element.attributeValue(DS_TYPE);
			if (tmpDsType.equals(dsType)) {
				return element;
			}
		}
		return null;
	}
	
	public Element getDatasourceInstanceE() {
		return (Element) getRootE().selectSingleNode("datasource-instance");
	}
	
	/**
	 * Unlike the other section getters, this creates doc-datasource-instance on demand, so it
	 * never returns null; the new element reaches disk only when writeConfigFile runs.
	 */
	public Element getDatasourceDocInstanceE() {
		Element docInstanceE = (Element) getRootE().selectSingleNode("doc-datasource-instance");
		if (docInstanceE == null) {
			docInstanceE = getRootE().addElement(DATASOURCE_INSTANCE_DOC);
		}
		return docInstanceE;
	}
	
	public List<Element> getDatasourceInstances() {
		List<Element> instances = new ArrayList<Element>();
		instances = getDatasourceInstanceE().selectNodes("datasource");
		return instances;
	}
	public List<Element> getDatasourceDocInstances() {
		List<Element> instances = new ArrayList<Element>();
		instances = getDatasourceDocInstanceE().selectNodes("datasource");
		return instances;
	}
	
	/**
	 * Returns the first instance with that dsName; later instances with the same name are
	 * reachable only through getDatasourceInstances.
	 */
	public Element getDatasourceInstanceByDsName(String dsName) {
		List<Element> instances = getDatasourceInstances();
		for (Element element : instances) {
			String tmpDsName = element.attributeValue(DS_NAME);
			if (tmpDsName.equals(dsName)) {
				return element;
			}
		}
		return null;
	}
	public Element getDatasourceDocInstanceByDsName(String dsName) {
		List<Element> instances = getDatasourceDocInstances();
		for (Element element : instances) {
			String tmpDsName = element.attributeValue(DS_NAME);
			if (tmpDsName.equals(dsName)) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Counts instances sharing dsName: 0 means the name is unused, and two instances both named A
	 * give 2.
	 */
	public int getDatasourceInstanceByDsNameNum(String dsName) {
		int num = 0;
		List<Element> instances = getDatasourceInstances();
		for (Element element : instances) {
			String tmpDsName = element.attributeValue(DS_NAME);
			if (tmpDsName.equals(dsName)) {
				num++;
			}
		}
		return num;
	}
	
	/**
	 * Returns null both for an unknown name and for an instance without a dsType attribute.
	 */
	public String getDsTypeByDsName(String dsName) {
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			String dsType = dsInstanceElement.attributeValue(DS_TYPE);
			return dsType;
		}
		return null;
	}
	
	public String getDbTypeByDsName(String dsName) {
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			String dbType = dsInstanceElement.attributeValue(DB_TYPE);
			return dbType;
		}
		return null;
	}
	
	/**
	 * Removes only the datasource children; the datasource-instance element itself stays, so later
	 * adds still have a parent.
	 */
	public void clearAllDsInstances() {
		Element dsInstances = getDatasourceInstanceE();
		List<Element> dsInlist = getDatasourceInstances();
		for (Element e : dsInlist) {
			dsInstances.remove(e);
		}
	}
	
	/**
	 * Removes by identity from datasource-instance; an element held by another parent is not
	 * removed.
	 */
	public void deleteOneDsInstance(Element ele) {
		getDatasourceInstanceE().remove(ele);
	}
	
	public void deleteOneDocDsInstance(Element ele) {
		getDatasourceDocInstanceE().remove(ele);
	}
	
	/**
	 * dom4j refuses to add an element that already has a parent, so pass a detached element or a
	 * copy.
	 */
	public void addOneDsInstance(Element ele) {
		getDatasourceInstanceE().add(ele);
	}
	
	public void addOneDocDsInstance(Element ele) {
		getDatasourceDocInstanceE().add(ele);
	}
	
	/**
	 * Parses children, an XML fragment, by wrapping it in a temporary root element, then moves
	 * each node matching path (relative to that root) under e. For example, "<datasource
	 * dsName='A'/><datasource dsName='B'/>" with path "datasource" appends A and then B to e. Each
	 * node is detached from the temporary root first because dom4j will not add a node that still
	 * has a parent. A parse error is printed and nothing is added.
	 */
	@SuppressWarnings("unchecked")
	public static void addChild(Element e, String children, String path) {
		String header = "<root ";
		header += ">";
		String tail = "</root>";
		String xml = header + children + tail;
		
		try {
			Document doc = DocumentHelper.parseText(xml);
			Element rootE = (Element) doc.selectSingleNode("root");
			List<Element> parts = rootE.selectNodes(path);
			for (Element e1 : parts) {
				rootE.remove(e1);
				e.add(e1);
			}
			
		} catch (DocumentException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Saves doc to the studio config path, creating the file if missing. It then mirrors the same
	 * content to the runtime dscfg.xml next to the studio folder, but only when that file already
	 * exists.
	 */
	public void writeConfigFile() {
		File f = new File(DS_CONFIG_FILE);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileHelper.writeformatXMLFile(DS_CONFIG_FILE, doc, "UTF-8");
		
		// 写入运行环境目录
		String runtimeDsCfgFile = new File(StudioConfig.getStudioPath()).getParent() + "/studio5.2/dropins/studio-app/config/dscfg.xml";
		File f1 = new File(runtimeDsCfgFile);
		if (f1.exists()) {
			FileHelper.writeformatXMLFile(runtimeDsCfgFile, doc, "UTF-8");
		}
	}
	
	/**
	 * Keeps only attributes whose names pass isSelfField, keyed by name; the values are the live
	 * Attribute objects, so setting them edits doc.
	 */
	public HashMap<String, Attribute> getSelfAttrsMap(Element ele) {
		HashMap<String, Attribute> attrs = new HashMap<String, Attribute>();
		Iterator atts = ele.attributeIterator();
		while (atts.hasNext()) {
			Attribute att = (Attribute)atts.next();
			String attName = att.getName();
			if (DatasourceModel.isSelfField(attName)) {
				attrs.put(attName,att);
			}
		}
		return attrs;
	}
	
	public List<Attribute> getAllAttributes(Element ele)
	{
		List<Attribute> attrs = new ArrayList<Attribute>();
		Iterator atts = ele.attributeIterator();
		while (atts.hasNext()) {
			Attribute att = (Attribute)atts.next();
			attrs.add(att);	
		}
		return attrs;
	}
	
	/**
	 * Copies every attribute's name and value; getUrl passes this map to the processor as the
	 * substitution values.
	 */
	public HashMap<String, String> getAttrMap(Element ele) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		Iterator atts = ele.attributeIterator();
		while (atts.hasNext()) {
			Attribute att = (Attribute)atts.next();
			String attName = att.getName();
			String attvalue = att.getValue();
			attrs.put(attName,attvalue);	
		}
		return attrs;
	}

	/**
	 * Looks up the instance's templateRef in the cached patterns and gives the pattern plus all
	 * instance attributes to the processor chosen by the manager. A missing or unknown templateRef
	 * yields an empty string rather than null.
	 */
	public String getUrl(Element ele) {
		String url = "";
		String templateRef = ele.attributeValue(DatasourceModel.TEMPLATE_REF);
		String templateStr = (String) urlTemplates.get(templateRef);

		if (templateStr != null) {
			HashMap<String, String> attrs = getAttrMap(ele);
			UrlTemplateProcessor urlProcessor = UrlTemplateProcessorManager.getUrlProcessor(templateRef, templateStr, attrs);
			url = urlProcessor.run();
		}
		
		return url;
	}
	
	public String getUrlByDsname(String dsName) {
		String url = "";
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			url = getUrl(dsInstanceElement);
		}
		
		return url;
	}
	
	/**
	 * Like the other ByDsname getters below, this returns an empty string for an unknown name but
	 * null when the instance lacks the attribute.
	 */
	public String getUernameByDsname(String dsName) {
		String username = "";
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			username = dsInstanceElement.attributeValue(DatasourceModel.USER);
		}
		return username;
	}
	
	public String getPasswordByDsname(String dsName) {
		String pwd = "";
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			pwd = dsInstanceElement.attributeValue(DatasourceModel.PASSWORD);
		}
		return pwd;
	}
	
	/**
	 * Deciphers with EnDecipher only when the stored value is non-empty, so an empty password is
	 * returned as it is.
	 */
	public String getDecodePasswordByDsname(String dsName)
	{
		String pwd = this.getPasswordByDsname(dsName);
		if(!pwd.equals(""))
		{
			pwd = EnDecipher.decipher(pwd);
		}
		return pwd;
	}
	
	public String getDriverclasByDsname(String dsName) {
		String driverClass = "";
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			driverClass = dsInstanceElement.attributeValue(DatasourceModel.DRIVER);
		}
		return driverClass;
	}
	
	public String getDbNameByDsname(String dsName) {
		String dbName = "";
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			dbName = dsInstanceElement.attributeValue(DatasourceModel.DB_NAME);
		}
		return dbName;
	}
	
	/**
	 * sid has no constant, so this literal must match the attribute name used by the ORACLE
	 * template and the default field list.
	 */
	public String getSidByDsname(String dsName) {
		String sid = "";
		Element dsInstanceElement = getDatasourceInstanceByDsName(dsName);
		if (dsInstanceElement != null) {
			sid = dsInstanceElement.attributeValue("sid");
		}
		return sid;
	}
	
	/**
	 * Adds one entry per instance in document order, so repeated names appear more than once, and
	 * an instance without dsName adds null.
	 */
	public List<String> getDsNameList() {
		List<String> dsNames = new ArrayList<String>();
		List<Element> dsInstances = getDatasourceInstances();
		for (Element dsInstance : dsInstances) {
			String dsName = dsInstance.attributeValue(DatasourceModel.DS_NAME);
			dsNames.add(dsName);
		}
		return dsNames;
	}
}
