/*
 * Validates a selection by checking whether its lowercased string form ends with one of the
 * configured suffixes.
 */
package com.callavel.studio.ui.dialogs;

import org.eclipse.ui.dialogs.ISelectionValidator;

/**
 * 文件选择的时候的校验器
 *
 */
public class SelectionValidatorimpl implements ISelectionValidator {
	String[] fileTypes = new String[0] ;

	public SelectionValidatorimpl(String[] fileTypes) {
		super();
		this.fileTypes = fileTypes;
	}
	
	public void setEnableFileTypes(String[] fileTypes) {
		this.fileTypes = fileTypes;
	}

	@Override
	public String isValid(Object selection) {
		// Returning null means no error, so an empty selection passes.
		if(selection == null)return null;
		String aName = selection.toString().toLowerCase();
		for (int i = 0; i < fileTypes.length ; i++) {
			// Only the name is lowercased, so suffixes must be lowercase to match.
			if(aName.endsWith(fileTypes[i])){
				return null;
			}
		}
		return "只能选择功能模块！";
	}
}
