/*
 * Hosts an embedded Chromium that loads the web form designer page and keeps it in step with the
 * XuiDataModel in both directions. Page events arrive on the websocket thread through
 * onBrowserEvent. They are moved to the UI thread, and handleBrowserEvent dispatches them to
 * selection sync, the undo manager, the context menu or a designer-side Java call. The results
 * travel back in the event's response map through the callback. Calls into the page go through
 * executeJSMethod and excuteCompMethod on the adapter captured from the latest page event. While
 * that adapter is null (after initData, reloadBrower or dispose, until the new page speaks), those
 * calls are silently dropped. Model change events come in through xuiDataModelChanged and are
 * pushed to the page as setProperty, removeComponent or selection calls.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.designer.util.JsCallJavaUtil;
import com.callavel.jetty.embedded.JettyServer;
import com.callavel.jetty.embedded.XuiAjaxServelet;
import com.callavel.jetty.embedded.XuiWebSocketAdapter;
import com.callavel.studio.ui.editors.xui.BaseComponent;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.CopyPasteManager;
import com.callavel.studio.ui.editors.xui.IComponent;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiDataModelChangedEvent;
import com.callavel.studio.ui.editors.xui.XuiDataModelChangedListener;
import com.callavel.studio.ui.editors.xui.XuiEditorPart;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.propeditor.EventEditor;
import com.callavel.studio.util.JSONUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.symelin.browser.BrowseEvent;
import org.symelin.browser.Chromium;

/**
 * 窗体(.w)设计面板：内嵌浏览器打开studio的web设计器页面(web-designer/xui/xuiIndex.html)，
 * 页面通过Jetty的/xuiwebsocket.do与设计器通讯：
 * <ul>
 * <li>页面发来的事件由XuiWebSocketAdapter转给{@link #onBrowserEvent}，处理后通过回调把responseMap送回页面；</li>
 * <li>设计器调用页面的方法用{@link #executeJSMethod}、{@link #excuteCompMethod}，经websocket发送并等待页面返回。</li>
 * </ul>
 * 模型(XuiDataModel)是组件的唯一来源，页面只按设计器给的模板绘制组件。
 */
public class WindowDesignPanel extends Composite implements IDesignPanel, XuiDataModelChangedListener {

	/**
	 * Component name matched against ancestor element names in isInExcel.
	 */
	private static final String EXCEL_LAYOUT = "$UI/system/components/callavel/excelLayout/excelLayout";

	private XuiEditorPart editorPart;
	private XuiDataModel dataModel;
	private Chromium browser;
	/** 当前页面的websocket连接，页面每次加载后第一次发来事件时记下 */
	private XuiWebSocketAdapter websocketAdapter;
	/**
	 * Holds the current selection; setXuiElements and selectionChanged store the given list itself
	 * rather than a copy, and removeByDIds removes from it.
	 */
	private List<XuiElement> currentElements = new ArrayList<XuiElement>();
	/** 工具箱中选中、等待创建的组件 */
	private String pendingPaletteItem;
	/**
	 * Last non-empty palette item, used as the component name when a createComponent event arrives
	 * after pendingPaletteItem has already been cleared.
	 */
	private String lastPaletteItem;
	private WebDesignerContextMenuManager contextMenuManager;

	public WindowDesignPanel(Composite parent, int style, XuiEditorPart editorPart) {
		super(parent, style);
		// FillLayout makes the single browser child fill the panel.
		setLayout(new FillLayout());
		setEditorPart(editorPart);
	}

	public void setEditorPart(XuiEditorPart editorPart) {
		// Returning early for the same part with a model already bound keeps the panel from
		// registering itself twice as a model listener.
		if (this.editorPart == editorPart && this.dataModel != null)
			return;
		this.editorPart = editorPart;
		if (editorPart != null && editorPart.getDataModel() != null) {
			this.dataModel = editorPart.getDataModel();
			if (dataModel.getDesigner() != this) {
				dataModel.setDesigner(this);
			}
			dataModel.addXuiDataChangedListener(this);
		}
	}

	public XuiEditorPart getEditorPart() {
		return editorPart;
	}

	public XuiDataModel getDataModel() {
		return dataModel;
	}

	public BasePropertyEditorPanel getPropertyEditorPanel() {
		return editorPart.getPropertyEditor();
	}

	public EventEditor getEventEditorPanel() {
		return editorPart.getEventEditor();
	}

	/**
	 * 运行时UI资源的地址，UI目录下的文件路径去掉UI目录后接在它后面即为该文件的url
	 */
	public String getBaseUrl() {
		return StudioConfig.getRuntimeBaseUrl() + "/" + StudioConfig.getUIDirName();
	}

	/**
	 * web设计器页面地址，参数：websocket端口、文件路径、运行时UI地址
	 */
	private String getDesignerUrl() {
		// The page is opened from the local file system as a file URI, and the query tells it
		// which Jetty port to open the websocket on.
		String page = new File(StudioConfig.getWebDesignerBasePath() + "/xui/xuiIndex.html").toURI().toString();
		try {
			// The file path and base URL are form-encoded as UTF-8, so separators and spaces
			// survive the query string; for example "a b/c.w" becomes "a+b%2Fc.w".
			return page + "?port=" + JettyServer.getPort() + "&filePath=" + URLEncoder.encode(dataModel.getFilePath(), "UTF-8")
					+ "&baseUrl=" + URLEncoder.encode(getBaseUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this wrapper only satisfies the checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * (重新)打开设计器页面，页面加载后发init事件取窗体内容
	 */
	public void initData() {
		if (isDisposed() || dataModel == null)
			return;
		// Dropping the old connection makes page calls return null until the freshly loaded page
		// sends its first event and onBrowserEvent stores the new adapter.
		websocketAdapter = null;
		if (browser == null || browser.isDisposed()) {
			browser = new Chromium(this, SWT.NONE);
			// layout() is needed so the FillLayout sizes a browser created after the panel was
			// first laid out.
			layout();
		}
		browser.setUrl(getDesignerUrl());
	}

	/**
	 * 模型整体重新加载后刷新页面
	 */
	public void reloadBrower() {
		// A missing or disposed browser needs the full create-and-load path; otherwise a refresh
		// reloads the same URL, and the adapter is cleared for the same reason as in initData.
		if (browser == null || browser.isDisposed()) {
			initData();
		} else {
			websocketAdapter = null;
			browser.refresh();
		}
	}

	/**
	 * 保存整个.w编辑器
	 */
	public void doSave() {
		if (editorPart != null && editorPart.getParentEditorPart() != null) {
			// The save goes to the parent multi-page editor with confirm=false, so no prompt is
			// shown.
			editorPart.getSite().getPage().saveEditor(editorPart.getParentEditorPart(), false);
		}
	}

	// ==================================================================== 选择

	public void setXuiElements(List<XuiElement> elements) {
		// A null selection becomes an empty list, which sends the page an empty ids list and
		// clears its selection.
		currentElements = elements == null ? new ArrayList<XuiElement>() : elements;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", getDesignIds(currentElements));
		params.put("async", true);
		// Type "0" addresses the designer object in the page, and async=true keeps the UI thread
		// from waiting for the page's answer.
		executeJSMethod("0", "selectComponent", params);
	}

	public List<XuiElement> getCurrentElements() {
		return currentElements;
	}

	/**
	 * 当前选中的元素
	 */
	public List<XuiElement> getSelections() {
		return currentElements;
	}

	private List<String> getDesignIds(List<XuiElement> elements) {
		List<String> ids = new ArrayList<String>();
		for (XuiElement e : elements) {
			ids.add(e.getDesignId());
		}
		return ids;
	}

	/**
	 * Accepts either a list of ids or a single id; ids with no matching element are skipped, so
	 * ["a","missing"] gives a one-element list and null gives an empty list.
	 */
	private List<XuiElement> findElements(Object ids) {
		List<XuiElement> elements = new ArrayList<XuiElement>();
		if (ids instanceof List) {
			for (Object id : (List) ids) {
				XuiElement e = dataModel.findElementByDesignId(id == null ? null : id.toString());
				if (e != null)
					elements.add(e);
			}
		} else if (ids != null) {
			XuiElement e = dataModel.findElementByDesignId(ids.toString());
			if (e != null)
				elements.add(e);
		}
		return elements;
	}

	/**
	 * 页面中选中了组件：同步组件树、属性和事件编辑器
	 */
	private void selectionChanged(List<XuiElement> elements) {
		currentElements = elements;
		// An empty selection is recorded but not pushed to the tree, property or event editors,
		// which keep showing the previous elements.
		if (elements.size() == 0)
			return;
		editorPart.getTreePanel().setSelections(elements);
		editorPart.getPropertyEditor().setXuiElements(elements);
		editorPart.getEventEditor().setXuiElements(elements);
	}

	// ==================================================================== 工具箱

	public void setSelectPalleteItem(String item) {
		pendingPaletteItem = item;
		// A null or empty item only clears the pending item; the page is not told, and
		// lastPaletteItem keeps its old value.
		if (item != null && !item.equals("")) {
			lastPaletteItem = item;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("componentName", item);
			params.put("async", true);
			executeJSMethod("0", "beginCreateComponent", params);
		}
	}

	// ==================================================================== 调用页面

	/**
	 * 调用页面的方法
	 * 
	 * @param type 方法所在：0 设计器，1 当前组件，2 组件的操作
	 * @param options 参数，async为true时不等待页面返回
	 * @return 页面的返回值，异步或页面未连接时为null
	 */
	public String executeJSMethod(String type, String methodName, Map options) {
		if (websocketAdapter == null)
			return null;
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("type", type);
		message.put("methodName", methodName);
		message.put("params", options);
		// Only a real Boolean TRUE under "async" makes the send fire-and-forget; a missing options
		// map or a string "true" means the call waits for the page.
		boolean async = options != null && Boolean.TRUE.equals(options.get("async"));
		return websocketAdapter.sendString(JSONUtil.serialize(message), async);
	}

	/**
	 * 调用页面中某个组件的方法，页面返回的结果(json对象)合并到params中
	 */
	public void excuteCompMethod(String dId, String methodName, Map params) {
		if (websocketAdapter == null)
			return;
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("type", "comp");
		message.put("d_id", dId);
		message.put("methodName", methodName);
		message.put("params", params);
		// Unlike executeJSMethod, params must be non-null here because it is read directly.
		boolean async = Boolean.TRUE.equals(params.get("async"));
		String result = websocketAdapter.sendString(JSONUtil.serialize(message), async);
		// Only a JSON object reply is merged, and its keys overwrite same-named entries in params,
		// which is how the caller receives the page's values; any other reply is discarded.
		if (result != null && result.trim().startsWith("{")) {
			Object o = JSONUtil.deserialize(result);
			if (o instanceof Map)
				params.putAll((Map) o);
		}
	}

	public void parseLayout(org.w3c.dom.Element e, StringBuffer sb) {
		dataModel.parseLayout(e, sb);
	}

	// ==================================================================== 组件操作(由UndoRedoManager中的操作调用)

	private IComponent getComponentOf(XuiElement element) {
		// Elements without their own component get a fresh BaseComponent on every call; it is not
		// stored on the element.
		IComponent component = element.getComponent();
		if (component == null) {
			BaseComponent base = new BaseComponent();
			base.setDesigner(this);
			base.setXuiElement(element);
			component = base;
		}
		return component;
	}

	public XuiElement createComponent(Map<String, Object> params) {
		// A missing paintComponent means paint; a present non-Boolean value would fail the cast.
		boolean paintComponent = params.get("paintComponent") == null ? true : (Boolean) params.get("paintComponent");
		return createComponent(params, paintComponent);
	}

	/**
	 * 按参数创建组件：componentName、parentElementId、before(插在该组件前)、templateContent(模板，没有时取组件配置的模板)、
	 * d_id(重做时沿用原来的设计id)
	 */
	public XuiElement createComponent(Map<String, Object> params, boolean paintComponent) {
		String componentName = (String) params.get("componentName");
		// A parent is required; when it cannot be found, nothing is added to the model.
		XuiElement parent = dataModel.findElementByDesignId((String) params.get("parentElementId"));
		if (parent == null) {
			LogUtil.warn("xui设计器：创建组件时找不到父组件，" + params.get("parentElementId"));
			return null;
		}
		XuiElement before = dataModel.findElementByDesignId((String) params.get("before"));
		// The before element's DOM node is the insertion reference, and the "before" position is
		// passed only when such a node exists; otherwise the position is null.
		org.w3c.dom.Node ref = before == null ? null : before.getOriginElement();
		String template = (String) params.get("templateContent");
		XuiElement element = dataModel.addElement(componentName, parent, ref, ref == null ? null : "before", template,
				(String) params.get("templateName"));
		if (element == null)
			return null;
		String dId = (String) params.get("d_id");
		// Reusing a supplied design id lets later operations that refer to that id still find the
		// recreated element.
		if (dId != null && !dId.equals("")) {
			element.setDesignerId(dId);
		}
		IComponent component = getComponentOf(element);
		// Only elements created without template content run the component's afterCreate and the
		// parent's afterAddChild hooks; elements built from a template skip both.
		if (template == null || template.equals("")) {
			// 从工具箱新建的组件
			component.afterCreate(element);
			IComponent parentComponent = parent.getComponent();
			if (parentComponent != null)
				parentComponent.afterAddChild(element);
		}
		if (paintComponent) {
			// The page needs the new d_id, its parent's d_id and, when present, the sibling it
			// goes before, plus any parentPath passed through unchanged.
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("d_id", element.getDesignId());
			p.put("parentId", parent.getDesignId());
			if (before != null)
				p.put("before", before.getDesignId());
			if (params.get("parentPath") != null)
				p.put("parentPath", params.get("parentPath"));
			component.paint(element, before, p);
		}
		// Refreshes only the parent's subtree in the outline so the new child appears.
		editorPart.getTreeViewer().refresh(parent);
		return element;
	}

	public void removeByDId(String dId, boolean paint) {
		List<String> ids = new ArrayList<String>();
		ids.add(dId);
		removeByDIds(ids, paint);
	}

	/**
	 * 从模型中删除组件，paint为true时同时从页面删除
	 */
	public void removeByDIds(List<String> dIds, boolean paint) {
		List<String> removed = new ArrayList<String>();
		// Unknown ids are skipped, so only ids actually deleted from the model are sent to the
		// page, and no page call is made when none were.
		for (String dId : dIds) {
			XuiElement e = dataModel.findElementByDesignId(dId);
			if (e == null)
				continue;
			dataModel.deleteElement(e);
			currentElements.remove(e);
			removed.add(dId);
		}
		if (paint && removed.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ids", removed);
			params.put("async", true);
			executeJSMethod("0", "removeComponent", params);
		}
		// The whole outline tree is refreshed even when nothing was removed.
		editorPart.getTreeViewer().refresh();
	}

	/**
	 * 在模型中移动组件：移到targetId下、refId之前(refId为空时放在最后)，有left、top、position时一并设置样式
	 */
	public void changeLocation(List<XuiElement> components, String targetId, String refId, String left, String top, String position) {
		// The model move runs first; afterwards each non-null position, left and top value is
		// written as a CSS style on every moved element, and the model is marked dirty.
		dataModel.changeLocation(components, targetId, refId, position, null, null);
		for (XuiElement e : components) {
			if (position != null)
				dataModel.setCssStyle(e, "position", position);
			if (left != null)
				dataModel.setCssStyle(e, "left", left);
			if (top != null)
				dataModel.setCssStyle(e, "top", top);
		}
		dataModel.setDirty(true);
	}

	public void repaintComponent(XuiElement target) {
		if (target == null)
			return;
		getComponentOf(target).repaint();
	}

	/**
	 * 组件样式改变后通知页面
	 */
	public void fireComponentStyleChangedEvent(ComponentStyleChangedEvent event) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", getDesignIds(event.getElements()));
		params.put("styles", event.getStyles());
		params.put("async", true);
		executeJSMethod("0", "changeStyle", params);
	}

	/**
	 * 元素是否在excel布局中
	 */
	public boolean isInExcel(List<XuiElement> elements) {
		// Only ancestors are tested, not the elements themselves; an empty list gives false, and
		// one element under an excel layout is enough for true.
		for (XuiElement e : elements) {
			XuiElement p = e.getParentElement();
			while (p != null) {
				if (EXCEL_LAYOUT.equals(p.getName()))
					return true;
				p = p.getParentElement();
			}
		}
		return false;
	}

	/**
	 * 右键菜单的配置：选中组件配置中context-menu下的item，再加上公共的编辑项。
	 * item的属性：name(动作)、label、icon、parameters；item下可以再有item(子菜单)，separator为分隔线。
	 */
	public org.dom4j.Element getActionItemConfig(List<XuiElement> selections) {
		// Menu items from the first selection's component config are copied ahead of the shared
		// edit items; with no component items the menu has seven children: cut, copy, paste,
		// delete, separator, undo, redo.
		org.dom4j.Element menu = DocumentHelper.createElement("context-menu");
		if (selections.size() > 0) {
			org.dom4j.Element config = selections.get(0).getConfigElement();
			org.dom4j.Element componentMenu = config == null ? null : config.element("context-menu");
			if (componentMenu != null && componentMenu.elements().size() > 0) {
				for (Object item : componentMenu.elements()) {
					menu.add(((org.dom4j.Element) item).createCopy());
				}
				menu.addElement("separator");
			}
		}
		addMenuItem(menu, "cut", "剪切");
		addMenuItem(menu, "copy", "复制");
		addMenuItem(menu, "paste", "粘贴");
		addMenuItem(menu, "delete", "删除");
		menu.addElement("separator");
		addMenuItem(menu, "undo", "撤销");
		addMenuItem(menu, "redo", "重做");
		return menu;
	}

	private void addMenuItem(org.dom4j.Element menu, String name, String label) {
		menu.addElement("item").addAttribute("name", name).addAttribute("label", label);
	}

	/**
	 * 执行菜单或页面快捷键的编辑动作，其他动作先交给组件(executeCommonToolbarAction)，组件不拦截时交给页面
	 */
	public void executeAction(String name, String parameters, List<XuiElement> selections) {
		// Client paths are built in selection order so they pair with the design ids passed
		// alongside them.
		List<String> clientPaths = new ArrayList<String>();
		for (XuiElement e : selections) {
			clientPaths.add(e.getClientPath());
		}
		if ("cut".equals(name)) {
			CopyPasteManager.getInstance().cut(selections, clientPaths, this);
		} else if ("copy".equals(name)) {
			// Copy happens only after copyValidate accepts the selection.
			if (CopyPasteManager.getInstance().copyValidate(selections, this))
				CopyPasteManager.getInstance().copy(selections, this);
		} else if ("paste".equals(name)) {
			CopyPasteManager.getInstance().paste(selections, this);
		} else if ("delete".equals(name)) {
			dataModel.getUndoRedoManager().deleteComponent(getDesignIds(selections), clientPaths);
		} else if ("undo".equals(name)) {
			dataModel.getUndoRedoManager().undo();
		} else if ("redo".equals(name)) {
			dataModel.getUndoRedoManager().redo();
		} else if ("save".equals(name)) {
			doSave();
		} else if (selections.size() > 0) {
			IComponent component = getComponentOf(selections.get(0));
			// The action is forwarded to the page under its own method name only when the first
			// selection's component returns true.
			if (component.executeCommonToolbarAction(name, parameters)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ids", getDesignIds(selections));
				params.put("parameters", parameters);
				params.put("async", true);
				executeJSMethod("0", name, params);
			}
		}
	}

	// ==================================================================== 页面事件

	/**
	 * 页面发来的事件(websocket线程)：在界面线程中处理，结果放入event的responseMap后回调送回页面。
	 * 事件名在event中；带className、methodName的是调用设计时java(designerCommon)。
	 */
	public void onBrowserEvent(final BrowseEvent event, XuiWebSocketAdapter adapter, final IBrowserEventCallback callback) {
		// Each event stores its adapter, so the connection that spoke last is the one the page
		// calls use.
		this.websocketAdapter = adapter;
		// The websocket thread does not wait; the work runs later on the UI thread, where the
		// panel may already be disposed, hence the check inside the runnable.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed() || dataModel == null)
					return;
				try {
					handleBrowserEvent(event);
				} catch (Exception e) {
					LogUtil.error("xui设计器：处理页面事件出错，" + event.getEventDataMap(), e);
					event.setErrorMsg(e.getMessage());
					event.addResponse("error", e.getMessage());
				}
				if (callback != null)
					callback.execute(event);
			}
		});
	}

	private void handleBrowserEvent(BrowseEvent event) {
		Map<String, Object> data = event.getEventDataMap();
		String name = (String) data.get("event");
		// An event without a name is a request to call designer-side Java.
		if (name == null) {
			callDesignerJava(event, data);
			return;
		}
		if ("init".equals(name)) {
			// 页面加载完成，取窗体内容
			XuiElement root = dataModel.getRootElement();
			// The init reply carries the rendered layout of the root, its CSS files, required
			// modules and the base URL; the dynamic require set is cleared once it has been sent.
			event.addResponse("template", root == null ? "" : dataModel.parseLayout(root));
			event.addResponse("cssFilePaths", dataModel.getCssFilePaths());
			event.addResponse("require", dataModel.getAllRequireSet());
			event.addResponse("baseUrl", getBaseUrl());
			dataModel.clearDynRequireSet();
		} else if ("selectionChanged".equals(name)) {
			selectionChanged(findElements(data.get("ids")));
		} else if ("createComponent".equals(name)) {
			// The event data minus its "event" key becomes the creation parameters.
			Map<String, Object> params = new HashMap<String, Object>(data);
			params.remove("event");
			if (params.get("componentName") == null || "".equals(params.get("componentName"))) {
				// Without a component name from the page, the pending palette item is used, and if
				// that is empty the last one chosen.
				params.put("componentName", pendingPaletteItem != null && !pendingPaletteItem.equals("") ? pendingPaletteItem : lastPaletteItem);
			}
			// The pending item is consumed by every create event, whether or not an element
			// results.
			pendingPaletteItem = null;
			XuiElement e = dataModel.getUndoRedoManager().createComponent(params);
			if (e != null) {
				event.addResponse("d_id", e.getDesignId());
				List<XuiElement> selections = new ArrayList<XuiElement>();
				selections.add(e);
				selectionChanged(selections);
			}
		} else if ("deleteComponent".equals(name)) {
			dataModel.getUndoRedoManager().deleteComponent(toStringList(data.get("ids")), toStringList(data.get("clientPaths")));
		} else if ("changeLocation".equals(name)) {
			dataModel.getUndoRedoManager().changeLocation((String) data.get("id"), (String) data.get("targetId"), (String) data.get("refId"),
					(String) data.get("clientPath"), (String) data.get("newClientPath"));
		} else if ("changeStyle".equals(name)) {
			List<String> ids = toStringList(data.get("ids"));
			List<Map<String, String>> styles = new ArrayList<Map<String, String>>();
			// The styles must be a list of maps; each value is turned into a string, a null value
			// becomes "", and any other shape throws, which onBrowserEvent reports as an error.
			for (Object s : (List) data.get("styles")) {
				Map<String, String> style = new HashMap<String, String>();
				for (Object o : ((Map) s).entrySet()) {
					Map.Entry entry = (Map.Entry) o;
					style.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : entry.getValue().toString());
				}
				styles.add(style);
			}
			dataModel.getUndoRedoManager().changeStyle(ids, styles);
		} else if ("changeProperty".equals(name)) {
			dataModel.getUndoRedoManager().changeProperty((String) data.get("id"), (String) data.get("name"), (String) data.get("value"));
		} else if ("dblclick".equals(name)) {
			// A double-click fires SOURCECODE_CHANGED, which xuiDataModelChanged answers by
			// switching to the excel or report panel or by selecting the element in the page.
			List<XuiElement> elements = findElements(data.get("id"));
			if (elements.size() > 0)
				dataModel.fireEvent(new XuiDataModelChangedEvent(dataModel, elements.get(0), XuiDataModelChangedEvent.SOURCECODE_CHANGED));
		} else if ("contextMenu".equals(name)) {
			List<XuiElement> elements = findElements(data.get("ids"));
			if (elements.size() > 0) {
				selectionChanged(elements);
				// The menu manager is created on first use and disposed with the panel.
				if (contextMenuManager == null)
					contextMenuManager = new WebDesignerContextMenuManager(this);
				Menu menu = contextMenuManager.getMenu(getActionItemConfig(elements), browser, elements);
				if (menu != null) {
					menu.setLocation(getDisplay().getCursorLocation());
					menu.setVisible(true);
				}
			}
		} else {
			// cut、copy、paste、delete、undo、redo、save等编辑动作
			List<XuiElement> elements = data.get("ids") == null ? currentElements : findElements(data.get("ids"));
			executeAction(name, (String) data.get("parameters"), elements);
		}
	}

	/**
	 * 调用设计时java：参数中加上当前元素和模型，返回值放在data中
	 */
	private void callDesignerJava(BrowseEvent event, Map<String, Object> data) {
		String className = (String) data.get("className");
		Object methodName = data.get("methodName");
		// Without a class or method name, nothing runs and no "data" response is added.
		if (className == null || className.equals("") || methodName == null)
			return;
		Map<String, Object> params = new HashMap<String, Object>(data);
		String designId = (String) data.get("d_id");
		XuiElement current = designId == null ? null : dataModel.findElementByDesignId(designId);
		// When the page gives no resolvable d_id, the first selected element stands in as the
		// current element.
		if (current == null && currentElements.size() > 0)
			current = currentElements.get(0);
		params.put("currentXuiElement", current);
		params.put("xuiDataModel", dataModel);
		String javaModelPath = (String) data.get("javaModelPath");
		if (javaModelPath == null) {
			javaModelPath = "/system/components/designerCommon";
		}
		// The Java model path must satisfy isInUIPath; otherwise the call is skipped without a
		// response.
		if (!XuiAjaxServelet.isInUIPath(javaModelPath))
			return;
		String result = JsCallJavaUtil.executeJavaMethod(StudioConfig.getUIPath() + javaModelPath, className, methodName.toString(), params);
		event.addResponse("data", result);
	}

	/**
	 * Converts a list or a single value to strings; null items stay null, and null input gives an
	 * empty list.
	 */
	private List<String> toStringList(Object o) {
		List<String> list = new ArrayList<String>();
		if (o instanceof List) {
			for (Object item : (List) o) {
				list.add(item == null ? null : item.toString());
			}
		} else if (o != null) {
			list.add(o.toString());
		}
		return list;
	}

	// ==================================================================== 模型事件

	public void xuiDataModelChanged(XuiDataModelChangedEvent event) {
		if (isDisposed())
			return;
		XuiElement element = event.getCurrentNode();
		// A property change with property data is pushed as type "1" setProperty on that element,
		// using the real property name.
		if (event.getEventType() == XuiDataModelChangedEvent.DATACHANGED && event.getPropData() != null && element != null) {
			// 属性修改后在页面中更新
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("d_id", element.getDesignId());
			params.put("name", event.getPropData().getRealPropName());
			params.put("value", event.getPropValue());
			params.put("async", true);
			executeJSMethod("1", "setProperty", params);
		} else if (event.getEventType() == XuiDataModelChangedEvent.REMOVED && element != null) {
			List<String> ids = new ArrayList<String>();
			ids.add(element.getDesignId());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ids", ids);
			params.put("async", true);
			executeJSMethod("0", "removeComponent", params);
		} else if (event.getEventType() == XuiDataModelChangedEvent.SOURCECODE_CHANGED && element != null) {
			// 双击组件：excel、报表布局切换到对应的设计面板，其他在页面中选中
			String designView = element.getDesignView();
			// Excel and report design views open their own panel; every other element is just
			// selected in the page.
			if ("excel".equals(designView) || "report".equals(designView)) {
				editorPart.getEditorContainerPanel().showDesignePanel(designView, element, element.getDesignId());
			} else {
				List<XuiElement> elements = new ArrayList<XuiElement>();
				elements.add(element);
				setXuiElements(elements);
			}
		}
	}

	public void dispose() {
		if (dataModel != null) {
			// Unregistering first stops model events from reaching a disposing panel; the nulled
			// fields make later page calls return without sending.
			dataModel.removeXuiDataChangedListener(this);
		}
		if (contextMenuManager != null) {
			contextMenuManager.dispose();
			contextMenuManager = null;
		}
		websocketAdapter = null;
		if (browser != null && !browser.isDisposed()) {
			browser.dispose();
		}
		browser = null;
		editorPart = null;
		dataModel = null;
		super.dispose();
	}
}
