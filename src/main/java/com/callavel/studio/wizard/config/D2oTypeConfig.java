/*
 * Reads the studio's d2otype.xml and returns the mapping elements listed under either the ORACLE
 * or the MS-SQLSERVER database entry, chosen by a type name.
 */
package com.callavel.studio.wizard.config;

import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class D2oTypeConfig {
	public static final String d2oCfgFile = StudioConfig.getStudioConfigBasePath() + "/d2otype.xml";
	/**
	 * Parsed once for each instance, when the instance is constructed.
	 */
	private Document document = FileHelper.getXmlDocument(D2oTypeConfig.d2oCfgFile);
	private Element getSqlServerDatabase() {
		return (Element) document.selectSingleNode("config/database[@name='MS-SQLSERVER']");
	}

	private Element getOracleDatabase() {
		return (Element) document.selectSingleNode("config/database[@name='ORACLE']");
	}
	
	/**
	 * Matches dbType ignoring case, so "Oracle" selects the ORACLE entry; any other value, null
	 * included, falls through to the empty list.
	 */
	public List<Element> getMappings(String dbType) {
		
		List<Element> result = new ArrayList<Element>();
		if ("oracle".equalsIgnoreCase(dbType)) {
			return (List<Element>) getOracleDatabase().selectNodes("mapping-list/mapping");
		}
		if ("sqlserver".equalsIgnoreCase(dbType)) {
			return (List<Element>) getSqlServerDatabase().selectNodes("mapping-list/mapping");
		}
		
		return result;
	}
	
}
