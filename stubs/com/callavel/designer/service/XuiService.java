/*
 * Stand-in for the runtime's designer service com.callavel.designer.service.XuiService (a class of the UI components,
 * UI2/system/components/designerCommon/classes, not in this project). openPage shows a property or operation editor
 * page of the runtime (url, $UI/... on the runtime's UI server) in a modal WebDialog, with the page parameters in its
 * query (params=JSON), and hands back in "returnValue" what the page returned: the page posts {className: this class,
 * methodName: "returnValue", pageId, returnValue} to the studio's /xuiajax.do, which closes the dialog.
 */
package com.callavel.designer.service;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.WebDialog;
import com.callavel.studio.util.JSONUtil;
import com.callavel.studio.util.StudioConfig;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

public class XuiService {

	/** pageId -> 页面返回的值 */
	private static Map<String, String> returnValues = new HashMap<String, String>();

	private static int pageCount = 0;

	/** 打开编辑页面(模态)，关闭后把页面返回的值放入params的returnValue */
	public static void openPage(Map<String, Object> params) throws Exception {
		Map<String, Object> pageParams = new HashMap<String, Object>((Map<String, Object>) params.get("pageParams"));
		if (pageParams.get("pageId") == null)
			pageParams.put("pageId", "xuiServicePage" + (++pageCount));
		String pageId = (String) pageParams.get("pageId");
		String url = (String) params.get("url");
		if (url.startsWith("$UI/"))
			url = StudioConfig.getRuntimeBaseUrl() + "/" + StudioConfig.getUIDirName() + url.substring(3);
		url += (url.indexOf("?") == -1 ? "?" : "&") + "pageId=" + pageId + "&params=" + URLEncoder.encode(JSONUtil.serialize(pageParams), "UTF-8");
		new WebDialog(StudioPlugin2.getShell(), url, pageParams).open();
		params.put("returnValue", returnValues.remove(pageId));
	}

	/** 页面返回值，并关闭页面所在的对话框 */
	public static String returnValue(Map<String, Object> params) {
		final String pageId = (String) params.get("pageId");
		returnValues.put(pageId, (String) params.get("returnValue"));
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				WebDialog.closeDlg(pageId);
			}
		});
		return "";
	}
}
