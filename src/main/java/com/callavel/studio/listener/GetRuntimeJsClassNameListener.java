/*
 * Answers editor queries by writing results back into the caller's params map, choosing the work
 * by event name. Four query events read StudioConfig or JsDocHelper. The event named LISTENER_NAME
 * resolves a component's runtime JS class name from the XUI data model held for a file. Callers
 * read their answers from the same map after fire returns.
 */
package com.callavel.studio.listener;

import com.callavel.studio.ui.editors.util.XuiDataModelManager;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.util.JsDocHelper;
import com.callavel.studio.util.StudioConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ICommonListener;

public class GetRuntimeJsClassNameListener implements ICommonListener {
	public static final String LISTENER_NAME = "getJsObjectName";

	public static final String COMPONENT_ID = "componentId";
	public static final String JSOBJECT_NAME = "jsObjectName";
	public static final String File_PATH = "filePath";


	public void fire(String eventName, Map<String, Object> params) {
		if ("getModelPath".equals(eventName)) {
			params.put("modelPath", StudioConfig.getModelPath());
			params.put("uiDirName", StudioConfig.getUIDirName());
		} else if ("getJsFunDoc".equals(eventName)) {
			params.put(
					"doc",
					JsDocHelper.getMethodDoc(
							(String) params.get("clsName"),
							(String) params.get("method")));
		} else if ("getClsContent".equals(eventName)) {
			// A missing oldClsSet is replaced by an empty set, so getClsContent always receives a
			// set to track the classes it has already visited.
			Set<String> nodeCache = (Set<String>) params.get("oldClsSet");
			if (nodeCache == null)
				nodeCache = new HashSet<String>();
			params.put("content", JsDocHelper.getClsContent((String) params.get("clsName"), nodeCache));
		} else if ("getProposal".equals(eventName)) {
			params.put("proposals",
					JsDocHelper.getProposal((String) params.get("clsName"),
							(String) params.get("path")));
		} else if ("isDebug".equals(eventName)) {
			params.put("isDebug", StudioConfig.isDebug());
		}
		// The query branches above also reach this check, and return here because their names
		// differ from LISTENER_NAME.
		if (!LISTENER_NAME.equals(eventName))
			return;

		// filePath and componentId must both be present; toString on a missing entry throws
		// NullPointerException.
		XuiDataModel m = XuiDataModelManager.getXuiDataMode(params.get(
				File_PATH).toString());
		if (m != null) {
			XuiElement elm = m.findElementById(params.get(COMPONENT_ID)
					.toString());
			if (elm != null) {
				String clsName = XuiDataModelManager.getRuntimeJsClassName(elm);
				// jsObjectName stays unset when there is no model, no matching element, or an
				// empty class name, so callers must check for its absence.
				if (clsName != null && !clsName.equals("")) {
					params.put(JSOBJECT_NAME, clsName);
				}
			}
		}
	}

}
