/*
 * Value holder for one parser token: its text, its start offset in the source, the file it came
 * from and a string map of extra attributes. JsParser sets the path, and sets the "modelVarName"
 * attribute on return tokens; JsModelClass reads both.
 */
package com.callavel.studio.ui.editors.xui.js;

import java.util.HashMap;
import java.util.Map;

/**
 * 表示js中的一个token
 *
 */
public class Token {
	// js字符串
	private String text;
	// 在js中的位置
	private int idx;
	// 所属文件
	private String filePath;
	// 自定义参数，比如method,prop等 引用说明
	private Map<String,String> customParams;
	

	public Token(String text, int idx) {
		// Each token gets its own empty map, so getCusParam returns null for any key that was
		// never added.
		customParams = new HashMap<String,String>();
		this.text = text;
		this.idx = idx;
	}
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void addCusParam(String key,String value){
		customParams.put(key, value);
	}

	public String getCusParam(String key){
		return customParams.get(key);
	}


	@Override
	public String toString() {
		return text;
	}
}
