package com.callavel.studio.ui.editors;

public interface AddModuleNotifier {
	/**通知模块 name 已经添加*/
	public void addModule(String moduleName);
}
