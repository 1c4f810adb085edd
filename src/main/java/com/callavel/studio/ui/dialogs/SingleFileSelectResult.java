/*
 * Callback that receives the picker's result string and supplies the current file's path.
 */
package com.callavel.studio.ui.dialogs;

public interface SingleFileSelectResult {
	void setResultData(String resultData);// 设置选择结果

	String getSelfFilePath();// 获取当前文件的路径
}
