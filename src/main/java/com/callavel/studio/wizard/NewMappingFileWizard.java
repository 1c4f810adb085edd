/*
 * Wizard for .mapping.m files. It has one generated page, uses an empty model as content, and
 * supplies model.config.xml text for the target folder, built by NewBizFileModelCfgUtil.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.NewBizFileModelCfgUtil;

/**
 * 新建Mapping文件（*.mapping.m）向导，在data目录下创建，
 * 并在缺少时创建model.config.xml（include本模块的ontology）。
 */
public class NewMappingFileWizard extends NewModelFileWizard {
	public static final String MAPPING_EXT = "mapping.m";

	public NewMappingFileWizard() {
		super("Mapping", MAPPING_EXT, MAPPING_EXT);
	}

	public void addPages() {
		addPage(createPage("创建一个新的Mapping文件。", "new_mapping"));
	}

	protected String getContents() {
		return EMPTY_MODEL;
	}

	/**
	 * Receives the folder the new file goes into and returns the config text for that folder.
	 */
	protected String getModelConfigContext(String containerName) {
		return NewBizFileModelCfgUtil.getMappingModelCfgContext(containerName);
	}
}
