/*
 * Holds one side of a module reference: the other module's name, use or include, the config file
 * and line where the reference appears, and a display path derived from that file.
 */
package com.callavel.studio.ui.views.provider;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.StudioConfig;

public class ReferModuleInfo {
	/**
	 * model名称
	 */
	private String name;
	/**
	 * 关系类型：use或者include
	 */
	private String referType;
	/**
	 * 引用所在的文件的路径
	 */
	private String filePath = "";
	/**
	 * 本来包含当前model的model配置文件
	 */
	private String fileName;
	/**引用所在的行号
	 * 
	 */
	private String  lineNum;
	private static final String bizPath = StudioConfig.getBIZPath();
	
	public String getFilePath() {
		return filePath;
	}
	/**
	 * 
	 * @param value 真实的 model名称为modelpath
	 * @param referType
	 * @param fileName
	 * @param lineNum
	 */
	public ReferModuleInfo(String value, String referType, String fileName, String lineNum){
		this.name = value;
		this.referType = referType;
		this.fileName = fileName;
		this.lineNum = lineNum;
		// An empty fileName leaves filePath empty. Otherwise every occurrence of bizPath is
		// removed and StudioPlugin2.BIZ is prefixed, so /ws/BIZ/model/main/model.config.xml with
		// bizPath /ws/BIZ keeps /model/main/model.config.xml after the prefix. setFileName does
		// not recompute filePath.
		if (fileName.length() != 0) {
			filePath = StudioPlugin2.BIZ + this.fileName.replace(bizPath, "");
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getReferType() {
		return referType;
	}
	public void setReferType(String referType) {
		this.referType = referType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getLineNum() {
		return lineNum;
	}
	public void setLineNum(String lineNum) {
		this.lineNum = lineNum;
	}
	
}
