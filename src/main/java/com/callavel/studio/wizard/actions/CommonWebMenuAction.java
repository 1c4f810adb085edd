/*
 * Opens a configured web page in a dialog for the item selected in the resource explorer tree.
 * When run, it picks a target folder from the selection and reads the URL, title and size from a
 * config element. It appends the server ports, a page id and the encoded target path to the URL,
 * then opens a WebDialog with matching settings.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.WebDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * 配置入口地址，弹出交互窗口
 */

public class CommonWebMenuAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;
	/**
	 * Used both in console messages and as the dialog title when the config gives none.
	 */
	private String label;
	/**
	 * Names the config element that holds the page path and its optional title, width and height
	 * attributes.
	 */
	private String configTagName;
	
	public CommonWebMenuAction(ResourceExplorerPart explorerPart, String label, String configTagName, String iconUrl) {
		super(label);
		this.label = label;
		this.configTagName = configTagName;
		setToolTipText(label);
		this.explorerPart = explorerPart;
		if (iconUrl != null) {
			setImageDescriptor(ImageManager.getImageDescriptor("icons/new_U.gif"));
		}
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
	}
	
	@SuppressWarnings("unchecked")
	public void run() {
		String defPath = "";
		// The selection is read fresh on each run, so the target follows whatever is selected in
		// the tree at that moment.
		selection = (IStructuredSelection) this.explorerPart.getTreeViewer().getSelection();
		Object o = selection.getFirstElement();
		String targetPath = "";
		// A selected Java project maps to the native directory under the workspace root; any other
		// selection is used as a resource and its own file location becomes the target.
		if (selection.getFirstElement() instanceof JavaProject) {
			targetPath = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path("/"+StudioConfig.nativeDirName)).getLocation().toFile().getAbsolutePath();
		} else {
			defPath = ((IResource)o).getLocation().toFile().getAbsolutePath();
			targetPath = defPath;
		}
		
		Element element = StudioConfig.getConfigElement(configTagName);
		// A missing element or blank text only logs a console message and returns, so no dialog
		// opens.
		if (element == null) {
			ConsoleView.println(label + "地址没有配置,配置标签名为" + configTagName);
			return;
		}
		String path = element.getTextTrim();
		if (path == null || path.equals("")) {
			ConsoleView.println(label + "地址没有配置,配置标签名为" + configTagName);
			return;
		}
		
		String title = element.attributeValue("title");
		if (title == null || title.equals("")) {
			title = label;
		}
		Integer width = null;
		Integer height = null;
		String w = element.attributeValue("width");
		String h = element.attributeValue("height");
		// Width and height stay null when absent; a non-numeric value makes parseInt throw
		// NumberFormatException.
		if (w != null) {
			width = Integer.parseInt(w);
		}
		if (h != null) {
			height = Integer.parseInt(h);
		}
		
		// The same timestamp id goes into both the URL and the dialog config, which links the page
		// to its dialog.
		String pageId = "page_" + System.currentTimeMillis();
		// 获取对应环境的服务
		boolean debugMode = StudioPlugin2.getDefault().getPreferenceStore().getBoolean("debugmode1");
		String url = (StudioConfig.getRuntimeBaseUrl() + "/" + StudioConfig.getUIDirName()) + path.substring(3);
		// The debug preference chooses between the configured Tomcat port and the embedded Jetty
		// UI port.
		String serverPort = debugMode ? StudioConfig.getTomcatPort() : (JettyServer.getUIServerPort()+"");
		// The separator is "&" when the configured path already has a query, for example
		// "a.html?x=1", and "?" otherwise.
		url += (url.contains("?") ? "&" : "?") + "UIServerPort=" + serverPort + "&pageId=" + pageId + 
				"&port=" + JettyServer.getPort() + "&targetPath=" + encodeParam(targetPath);
		Map config = new HashMap();
		config.put("width", width);
		config.put("height", height);
		config.put("pageId", pageId);
		config.put("title", title);
		new WebDialog(StudioPlugin2.getShell(), url, config, true).open();
	}

	public static String encodeParam(String value) {
		try {
			// Replacing "+" gives path-style spaces, so "C:\My Dir" becomes "C%3A%5CMy%20Dir".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so in practice this raw-value fallback is not
			// reached.
			return value;
		}
	}
}
