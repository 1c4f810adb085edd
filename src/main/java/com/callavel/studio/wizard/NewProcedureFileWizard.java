/*
 * A wizard for .procedure.m files: it adds one page built by createPage, fills the new file with
 * EMPTY_MODEL, and asks NewBizFileModelCfgUtil for the model config text of the chosen container.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.NewBizFileModelCfgUtil;

/**
 * 新建Procedure文件（*.procedure.m）向导，在logic/action目录下创建，
 * 并在缺少时创建model.config.xml。
 */
public class NewProcedureFileWizard extends NewModelFileWizard {
	public static final String PROCEDURE_EXT = "procedure.m";

	public NewProcedureFileWizard() {
		super("Procedure", PROCEDURE_EXT, PROCEDURE_EXT);
	}

	public void addPages() {
		addPage(createPage("创建一个新的Procedure文件。", "new_procedure"));
	}

	protected String getContents() {
		return EMPTY_MODEL;
	}

	protected String getModelConfigContext(String containerName) {
		return NewBizFileModelCfgUtil.getProcedureModelCfgContext(containerName);
	}
}
