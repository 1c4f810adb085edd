/*
 * Prepares copied component templates for pasting into a form. Copied xids that already exist in
 * the target form get freshly generated ones. Quoted references to them are then rewritten in
 * every template, including nested subComs. excludeAttr lists the internal attributes that are
 * left out when a template is recorded.
 */
package com.callavel.studio.ui.editors.util;

import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 组件模版相关的辅助方法
 */
public class ComponentHelper {

	/** 记录组件模版时不保留的内部属性 */
	public static List<String> excludeAttr = new ArrayList<String>();

	static {
		excludeAttr.add(XuiDataModel.TEMP_ID);
		excludeAttr.add(XuiDataModel.UPDATE_MODE_ATTR);
		excludeAttr.add(XuiDataModel.INDEX_ATTR);
		excludeAttr.add(XuiDataModel.PARENT_ATTR);
		excludeAttr.add(XuiDataModel.BEFORE_ATTR);
	}

	/**
	 * 构建粘贴用的组件模版列表：复制的xid在当前窗体中已存在时换成新生成的xid，
	 * 模版(含单元格布局的子组件)中对旧xid的引用一并替换
	 * 
	 * @param components 复制的组件，含componentName、templateContent，单元格布局还有subComs
	 * @param xidNames 复制的xid与组件名的映射
	 * @param dataModel 要粘贴到的窗体
	 * @return 新的组件列表，结构与components相同
	 */
	public static List<Map<String, Object>> buildNewComXmlList(List<Map<String, Object>> components, Map<String, String> xidNames,
			XuiDataModel dataModel) {
		// Only xids that clash with the target form are remapped; the rest keep their values.
		Map<String, String> newXids = new HashMap<String, String>();
		// Seeding with every copied xid, and adding each new one, means a new xid never equals any
		// copied or previously assigned xid. This keeps the replacements from chaining into one
		// another.
		Set<String> used = new HashSet<String>(xidNames.keySet());
		for (Map.Entry<String, String> entry : xidNames.entrySet()) {
			String xid = entry.getKey();
			if (dataModel.existId(xid)) {
				String newXid = dataModel.genaId(entry.getValue());
				while (used.contains(newXid)) {
					// Retries rely on genaId returning a different value on each call for the same
					// name.
					newXid = dataModel.genaId(entry.getValue());
				}
				used.add(newXid);
				newXids.put(xid, newXid);
			}
		}
		return rebuild(components, newXids);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rebuild(List<Map<String, Object>> components, Map<String, String> newXids) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> component : components) {
			// Shallow copy: the input maps are left unchanged, but their other values are shared
			// with the result.
			Map<String, Object> newComponent = new HashMap<String, Object>(component);
			String template = (String) component.get("templateContent");
			if (template != null) {
				newComponent.put("templateContent", replaceXids(template, newXids));
			}
			List<Map<String, Object>> subComs = (List<Map<String, Object>>) component.get("subComs");
			if (subComs != null) {
				// Nested components are rebuilt recursively with the same mapping.
				newComponent.put("subComs", rebuild(subComs, newXids));
			}
			result.add(newComponent);
		}
		return result;
	}

	/**
	 * 替换用引号括起来的旧xid
	 */
	private static String replaceXids(String template, Map<String, String> newXids) {
		for (Map.Entry<String, String> entry : newXids.entrySet()) {
			// Only whole quoted values are replaced, in both quote styles. For example, with a1
			// mapped to a2, xid="a1" becomes xid="a2", but xid="a10" stays as it is.
			template = template.replace("\"" + entry.getKey() + "\"", "\"" + entry.getValue() + "\"");
			template = template.replace("'" + entry.getKey() + "'", "'" + entry.getValue() + "'");
		}
		return template;
	}
}
