/*
 * Keeps a file of registered model paths, one per line. It reads the existing entries as a set,
 * adds a normalised path and rewrites the whole file.
 */
package com.callavel.studio.util;

import java.util.Iterator;
import java.util.Set;

/**
 * 记录当前工程模型变更信息
 * 
 */
public class ModuleModifiedCache {
	/**
	 * 缓存模型注册修改信息
	 * @param reg 注册路径
	 * @param dir 模型名称
	 */
	public static void cacheModelName(String reg,String dir){
		/*路径*/
		Set set = null;
		try {
			set = (Set)FileHelper.readFileAsSet(reg, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		/*去掉模型名称的_X后缀*/
		int index = dir.indexOf("/", 1);
		if(index == -1)
			return;
		
		String name = dir.substring(0, index);
		if(name.endsWith("_X"))
			dir = name.substring(0, name.length()-2) + dir.substring(index);
		
		set.add(dir);
		StringBuffer data = new StringBuffer();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			String obj = iterator.next().toString();
			data.append(obj+"\n");
		}
		FileHelper.saveFile(reg, data.toString());
	}
	
	/**
	 * 清空缓存记录数据
	 * @param reg
	 */
	public static void clearFileContent(String reg){
		FileHelper.saveFile(reg, "");
	}
}
