/*
 * Holds a model name with lists of the model configurations it includes and uses. It forms a tree
 * of ModelCfg nodes that callers fill through the returned mutable lists.
 */
package com.callavel.design.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型配置(model.config.xml)：模型包含(include)和引用(use)的其他模型
 */
public class ModelCfg {
	private String modelName;
	private List<ModelCfg> includeList = new ArrayList<ModelCfg>();
	private List<ModelCfg> useList = new ArrayList<ModelCfg>();

	public ModelCfg(String modelName) {
		this.modelName = modelName;
	}

	public String getModelName() {
		return modelName;
	}

	public List<ModelCfg> getIncludeList() {
		return includeList;
	}

	public List<ModelCfg> getUseList() {
		return useList;
	}
}
