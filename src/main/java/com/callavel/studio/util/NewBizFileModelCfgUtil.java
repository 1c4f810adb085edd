/*
 * Builds model configuration text for a resource path. Each method picks a model directory from
 * the path, removes "/BIZ" from it and passes it with a model kind ("ontology", "data" or
 * "action") to ApplicationWizard.buildModelConfigContent.
 */
package com.callavel.studio.util;

import com.callavel.studio.wizard.ApplicationWizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

public class NewBizFileModelCfgUtil {
	public static String getOntologyModelCfgContext(String dir){
		
		// Uses the parent directory of dir, e.g. "/BIZ/sales/ontology/x.m" gives
		// "/sales/ontology".
		String modelPath = dir.substring(0, dir.lastIndexOf("/"));
		if(modelPath.startsWith("/BIZ")) {
			modelPath = modelPath.replaceFirst("/BIZ", "");
		}
		
		StringBuffer context = new StringBuffer(ApplicationWizard.buildModelConfigContent("ontology", modelPath));
		return context.toString();
	}
	
	public static String getMappingModelCfgContext(String dir){
		String modelPath = dir.substring(0, dir.lastIndexOf("/"));
		if(modelPath.startsWith("/BIZ")) {
			modelPath = modelPath.replaceFirst("/BIZ", "");
		}
		
		StringBuffer context = new StringBuffer(ApplicationWizard.buildModelConfigContent("data", modelPath));
		return context.toString();
	}
	
	public static String getActionModelCfgContext(String dir){
		// Goes up two levels, e.g. "/BIZ/sales/logic/action/a.m" gives "/BIZ/sales/logic" and then
		// "/sales/logic".
		String tmp = dir.substring(0, dir.lastIndexOf("/"));
		String modelPath = tmp.substring(0,tmp.lastIndexOf("/"));
		if(modelPath.startsWith("/BIZ")) {
			modelPath = modelPath.replaceFirst("/BIZ", "");
		}
		
		StringBuffer context = new StringBuffer(ApplicationWizard.buildModelConfigContent("action", modelPath));
		return context.toString();
	}
	
	/**
	 * 获取存储过程模型data.cfg内容
	 * @param dir 当前资源路径
	 * @return data.cfg内容
	 */
	public static String getProcedureModelCfgContext(String dir){
		String modelPath = null;
		IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
		// A path that already contains "/ontology" skips the search, so modelPath stays null and
		// null is passed on.
		if(!dir.contains("/ontology")){//逐级向上查找含ontology的目录
			/*本次查找深度*/
			int maxDeep = 100,deep = 0;
			int index = dir.length();
			String name = null;
			// Walks up one directory per pass and stops at the first ancestor that has an
			// "ontology" child in the workspace. For "/BIZ/sales/data/p.m" it checks
			// "/BIZ/sales/data/ontology", then "/BIZ/sales/ontology", and so on until index
			// reaches 0.
			while(index != -1 && index != 0 || deep > maxDeep){
				/*本级父目录*/
				String path = dir.substring(0, index);
				int tmp = path.lastIndexOf("/");
				/*模型保存目录*/
				name = path.substring(0, tmp);
				Path iPath = new Path(name + "/" + "ontology");
				IResource f = workspace.findMember(iPath);
				if(f != null){
					modelPath = name;
					break;
				}
				
				index = dir.lastIndexOf("/", index-1);
				deep ++;
			}
		}
		
		// Removes the first "/BIZ" occurrence from the directory that was found.
		StringBuffer context = new StringBuffer(ApplicationWizard.buildModelConfigContent("data", modelPath == null?null:modelPath.replaceFirst("/BIZ", "")));
		return context.toString();
	}
}
