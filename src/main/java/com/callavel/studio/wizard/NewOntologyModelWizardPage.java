/*
 * A wizard page for new Ontology files that reuses the Action file page, passing Ontology-specific
 * text, the page name new_ontology and the ontology.m extension, and that also holds an include
 * map.
 */
package com.callavel.studio.wizard;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;

/**
 * 新建Ontology文件向导页：与Action文件的页面相同
 */
public class NewOntologyModelWizardPage extends NewActionFileWizardPage {
	// 引用的模型（model.config.xml由NewBizFileModelCfgUtil生成，本页不另外选择）
	private Map include = new HashMap();

	public NewOntologyModelWizardPage(ISelection selection) {
		super(selection, "Ontology文件", "创建一个新的Ontology文件。", "new_ontology", "ontology.m");
	}

	/**
	 * Returns the map itself, not a copy, so callers that change it change this page's state; the
	 * map starts empty and nothing here fills it.
	 */
	public Map getInclude() {
		return include;
	}
}
