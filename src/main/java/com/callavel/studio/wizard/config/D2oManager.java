/*
 * Keeps one XMLConfig and a D2OConverter constructed with it, and rebuilds that config's database
 * settings from the wizard's model element when asked.
 */
package com.callavel.studio.wizard.config;

import com.callavel.d2o.config.XMLConfig;
import com.callavel.d2o.convert.D2OConverter;
import com.callavel.studio.wizard.D2oWizard;

import org.dom4j.Element;

public class D2oManager {
	
	/**
	 * Static, so every instance shares it; the constructor and resetConfig set it to true, and
	 * nothing here sets it to false.
	 */
	public static boolean loadable = true;
	
	private D2OConverter d2oConverter;
	private XMLConfig config;
	private D2oWizard wizard;
	
	public D2oManager(D2oWizard wizard){
		loadable = true;
		this.wizard = wizard;
		this.config = new XMLConfig();
		this.d2oConverter = new D2OConverter(this.config);
	}
	
	public void resetConfig(){
		Element databaseE = this.wizard.getD2oCfgModel().getDatabaseE();
		this.config.buildDatabaseConfig(databaseE);
		loadable = true;
	}
	
	public void setConfig(){
		Element databaseE = this.wizard.getD2oCfgModel().getDatabaseE();
		this.config.buildDatabaseConfig(databaseE);
	}

	public D2OConverter getD2oConverter() {
		return d2oConverter;
	}

	public XMLConfig getConfig() {
		return config;
	}
}
