/*
 * Static entry points for parsing model files and model configuration files, all of which delegate
 * to ModelParser. Before a model is parsed or searched, the target path is resolved to its
 * original file name, and the parser is told whether the caller used an alias for it. The shared
 * fileSystemProvider, rooted at the BIZ path, answers whether a relative path lies in an extension
 * space.
 */
package com.callavel.studio.model;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelCfg;
import com.callavel.design.model.ModelParser;
import com.callavel.filesystem.ExtFileSystemProvider;
import com.callavel.studio.util.StudioConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelManager {
	/**
	 * Built once when the class loads, from StudioConfig.getBIZPath(), and shared by every caller
	 * of isInExtSpace.
	 */
	public static ExtFileSystemProvider fileSystemProvider = new ExtFileSystemProvider(
			StudioConfig.getBIZPath());

	/**
	 * Convenience overload that passes no shared model map and no demo models, with the cache,
	 * refresh-ignore and temporary flags all set to true.
	 */
	public static Model parseModel(String modelPath, String targetModelPath) {
		return parseModel(modelPath, targetModelPath, null, true, true, true,
				null);
	}

	public static Model parseModel(String modelPath, String targetModelPath,
			List<String> demoModels) {
		return parseModel(modelPath, targetModelPath, null, true, true, true,
				demoModels);
	}

	/**
	 * 解析一个模型文件
	 * 
	 * @param modelPath
	 *            模型文件的相对路径
	 * @param useCache
	 *            是否使用分析缓存
	 */
	public static Model parseModel(String modelPath, String targetModelPath,
			Map<String, Model> allModels, boolean useCache, boolean refreshIgnore, boolean iTemporary,
			List<String> demoModels) {
		// A null target returns a new empty Model instead of null and never reaches the parser.
		if (targetModelPath == null) {
			return new Model();
		}
		// A caller-supplied map is passed to the parser as is; only a missing map is replaced with
		// a fresh one.
		if (allModels == null) {
			allModels = new HashMap<String, Model>();
		}

		Model model = null;
		if (model == null) {
			// 取原始文件名，与传入路径不同时表示使用了别名
			String realModelPath = ModelParser.getOrgFileName(targetModelPath);
			// For example, if getOrgFileName returns a string that differs from targetModelPath,
			// the parser receives the original name with hasAliasName set to true; if the two are
			// equal, the flag is false.
			boolean hasAliasName = !realModelPath.equals(targetModelPath);
			model = ModelParser.parseModel(modelPath, realModelPath, allModels, useCache, refreshIgnore, iTemporary, demoModels, hasAliasName);
		}
		return model;
	}

	/**
	 * 解析一个模型配置文件
	 * 
	 * @param modelCfgPath
	 *            模型配置文件的相对路径
	 */
	public static ModelCfg parseModelCfg(String modelCfgPath,
			String defaultModelPath, Map<String, ModelCfg> modCfgs) {
		// This overload rewrites the configuration path with ModelParser.rewriteFilePath, while
		// the six-argument overload passes its path through unchanged.
		return parseModelCfg(ModelParser.rewriteFilePath(modelCfgPath), defaultModelPath, modCfgs, true, true, true);
	}

	public static ModelCfg parseModelCfg(String modelCfgPath, String defaultModelPath,
			Map<String, ModelCfg> modCfgs, boolean useCache, boolean refreshIgnore, boolean iTemporary){

		return ModelParser.parseModelCfg(modelCfgPath,
				defaultModelPath, modCfgs, useCache, refreshIgnore, iTemporary, true);
	
	}
	

	public static void findModelUseFn(String modelPath, String targetModelPath,
			Map<String, Model> allModels, List<String> demoModels,
			List<String> usefnPaths) {
		// Uses the same alias detection as parseModel, and passes null as the fifth parser
		// argument.
		String realmodelPath = ModelParser.getOrgFileName(targetModelPath);
		boolean hasAliasName = !realmodelPath.equals(targetModelPath);
		 ModelParser.findModelUseFn(
				modelPath, realmodelPath, allModels, demoModels, null, hasAliasName, true);
		
	}

	
	public static boolean isInExtSpace(String relatePath) {
		// By default the alias is kept when the level is looked up.
		return isInExtSpace(relatePath, true);
	}

	public static boolean isInExtSpace(String relatePath, boolean retainAlias) {
		// Any level above zero counts as inside the extension space, so a level of 1 gives true
		// and a level of 0 gives false.
		int l = fileSystemProvider.getLevel(relatePath, retainAlias);
		return l > 0;
	}

}
