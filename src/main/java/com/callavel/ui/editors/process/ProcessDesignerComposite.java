/*
 * Hosts the browser-based process diagram page and keeps it in step with the process data model.
 * Each instance registers itself in a static map keyed by file name, so it can be looked up by
 * file path. Page events arrive on the websocket thread through onBrowserEvent, move to the UI
 * thread, are grouped into one undo batch, and are dispatched by handleEvent to helpers that add
 * or remove figures and connections, change the selection, or write the page's diagram styles into
 * the diagram editor. callJsFunction needs an adapter set with setWebsocketApdater and a connected
 * page.
 */
package com.callavel.ui.editors.process;

import com.alibaba.fastjson.JSONObject;
import com.callavel.design.model.element.AndActivity;
import com.callavel.design.model.element.Arc;
import com.callavel.design.model.element.AutoActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ConditionActivity;
import com.callavel.design.model.element.Connection;
import com.callavel.design.model.element.FalseOutput;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.IfElseActivity;
import com.callavel.design.model.element.Input;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Output;
import com.callavel.design.model.element.Place;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.design.model.element.TrueOutput;
import com.callavel.design.model.element.XorActivity;
import com.callavel.jetty.embedded.JettyServer;
import com.callavel.jetty.embedded.ProcessWebSocketAdapter;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.designpanel.IBrowserEventCallback;
import com.callavel.studio.util.Base64;
import com.callavel.studio.util.JSONUtil;
import com.callavel.ui.editors.process.dialog.ImportTemplateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.editors.text.TextEditor;
import org.symelin.browser.BrowseEvent;
import org.symelin.browser.Chromium;

/**
 * 流程图设计器：浏览器里的&lt;WebDesignerBasePath&gt;/process/processIndex.html。
 * <p>
 * 页面地址带参数filePath(流程文件，URL编码)、port(studio的websocket端口)和template(是否流程模板)，
 * 页面连到ws://localhost:port/processwebsocket.do，和studio之间都是JSON文本：
 * <ul>
 * <li>studio调用页面的函数(callJsFunction)：发送{"jsFunc":函数名,"params":参数}，页面执行后先把函数的返回值作为文本送回，
 * 再发送函数引起的事件；</li>
 * <li>页面的事件：发送{"eventType":事件,"filePath":流程文件,"jsFunc":回调函数,...}，studio处理后把事件连同结果字段送回。</li>
 * </ul>
 * 事件(eventType)：
 * <ul>
 * <li>init：页面加载完成，返回processContent(流程文件内容)、diagramContent(图形文件内容)、template、selected；</li>
 * <li>figureAdded：新建了图形，newType为businessActivity、autoActivity、conditionActivity、conditionBranch、and、xor、start、end，
 * 另有name(可为空)、label、ref(模板中引用的环节)，返回name(模型中的名称)；</li>
 * <li>figureRemoved：删除了图形，removeids为逗号分隔的名称，连线为"来源|目标"，types为对应的图形类型；</li>
 * <li>connectionAdded：连了线，from、to为两端的名称；</li>
 * <li>selectionChanged：选择变化，selected为逗号分隔的名称(连线为"来源|目标")，空为选中流程；</li>
 * <li>stylesChanged：图形位置、大小等变化；</li>
 * <li>contextMenu：右键菜单，selected表示是否选中了图形；</li>
 * <li>undo、redo：撤销、重做；</li>
 * <li>importTemplate：导入模板内容。</li>
 * </ul>
 * 事件中的styles为页面当前的图形文件内容(即getFigureStyles的结果)，不为空时写到图形文件(.diagram)编辑器中。
 */
public class ProcessDesignerComposite extends Composite {

	// 打开的设计器，按流程文件
	private static Map<String, ProcessDesignerComposite> instances = new HashMap<String, ProcessDesignerComposite>();

	/**
	 * The model that the page edits; the event handlers and setFiles read it, so setDataModel must
	 * be called first.
	 */
	ProcessDataModel designer;// 设计的流程数据模型
	private ProcessEventsComposite eventsComposite;
	private ProcessPropertiesComposite propertiesComposite;
	private ProcessWebSocketAdapter websocketAdapter;
	private Chromium browser;
	private String fileName;
	/**
	 * Sent to the page both in the URL and in the init reply.
	 */
	private boolean template;

	public ProcessDesignerComposite(Composite parent, int style, String fileName, boolean template) {
		super(parent, style);
		this.fileName = fileName;
		this.template = template;
		setLayout(new FillLayout());
		browser = new Chromium(this, SWT.NONE);
		// The key is fileName as given, while getInstance turns backslashes into slashes before
		// looking up, so only names written with forward slashes match.
		synchronized (instances) {
			instances.put(fileName, this);
		}
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				synchronized (instances) {
					// A designer opened later for the same file replaces this one in the map, so
					// on dispose the entry is removed only if it still points here.
					if (instances.get(ProcessDesignerComposite.this.fileName) == ProcessDesignerComposite.this) {
						instances.remove(ProcessDesignerComposite.this.fileName);
					}
				}
			}
		});
	}

	/**
	 * 流程文件对应的设计器
	 */
	public static ProcessDesignerComposite getInstance(String filePath) {
		synchronized (instances) {
			return instances.get(filePath.replace("\\", "/"));
		}
	}

	public void setWebsocketApdater(ProcessWebSocketAdapter websocketAdapter) {
		this.websocketAdapter = websocketAdapter;
	}

	public void setEventsComposite(ProcessEventsComposite eventsComposite) {
		// Links both ways, so the events panel can reach this designer.
		this.eventsComposite = eventsComposite;
		if (eventsComposite != null) {
			eventsComposite.setDesignerComposite(this);
		}
	}

	public void setPropertiesComposite(ProcessPropertiesComposite propertiesComposite) {
		this.propertiesComposite = propertiesComposite;
		// Unlike the events panel, this panel must not be null, because showElements uses it
		// without a check.
		propertiesComposite.setDesignerComposite(this);
	}

	/**
	 * @param templateModel 流程模板引用的流程，由导航树(环节列表)使用，设计页面只用流程数据模型
	 */
	public void setDataModel(ProcessDataModel processModel, ProcessDataModel templateModel) {
		this.designer = processModel;
	}

	/**
	 * 设置编辑设计器时要用到的三个文件：流程文件、过程文件(.procedure.m)和事件的java文件，
	 * 过程和java文件记到数据模型中(事件面板按它生成事件方法)
	 */
	public void setFiles(String filePath, String entryPath, String basePath) {
		designer.setProcedureFile(entryPath);
		designer.setJavaFile(basePath);
	}

	/**
	 * 打开设计页面(文档重新加载了，以前的撤销记录不再有效)
	 * 
	 * @param url 设计页面文件
	 */
	public void initData(String url) {
		designer.getUndoManager().clear();
		String encodedPath = fileName;
		try {
			// If encoding fails, the raw file name stays in the URL.
			encodedPath = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// URLEncoder also encodes slashes and turns spaces into plus signs, so "/p/a b" is sent as
		// filePath=%2Fp%2Fa+b.
		browser.setUrl(new File(url).toPath().toUri().toString() + "?filePath=" + encodedPath + "&port=" + JettyServer.getPort() + "&template="
				+ template);
	}

	/**
	 * 调用页面中的函数，等待页面返回(最多3秒)
	 * 
	 * @return 函数的返回值，页面没有连接或没有及时返回时为null
	 */
	public String callJsFunction(String name, Map params) {
		// Copied to a local variable so that the null check and the send use the same adapter even
		// if the field is replaced meanwhile.
		ProcessWebSocketAdapter adapter = websocketAdapter;
		if (adapter == null || !adapter.isConnected()) {
			return null;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("jsFunc", name);
		data.put("params", params);
		return adapter.aynSend(JSONUtil.serialize(data));
	}

	/**
	 * 页面的事件(在websocket的线程中调用)，在界面线程中处理，处理完后回调
	 */
	public void onBrowserEvent(final BrowseEvent event, final IBrowserEventCallback callback) {
		// The model, the editor and the SWT widgets are only touched on the UI thread, so the work
		// is posted with asyncExec and the websocket thread returns at once.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed()) {
					return;
				}
				// 页面的一个事件引起的模型变化合成一步撤销(连同图形文件的位置)
				designer.getUndoManager().startBatch(getDiagramDocument());
				try {
					handleEvent(event, JSONObject.parseObject(event.getEventData()));
				} catch (Exception e) {
					e.printStackTrace();
					event.addResponse("errorMsg", e.getMessage());
				} finally {
					designer.getUndoManager().endBatch();
				}
				// The callback runs after the batch closes, even after an error, but not when the
				// composite was already disposed.
				callback.execute(event);
			}
		});
	}

	private void handleEvent(BrowseEvent event, JSONObject data) {
		String eventType = data.getString("eventType");
		Process process = getProcess();
		if ("init".equals(eventType)) {
			event.addResponse("processContent", designer.toString());
			event.addResponse("diagramContent", getDiagramDocument().get());
			event.addResponse("template", template);
			// The init reply carries the model text, the diagram text, the template flag and the
			// current selection, so the page can draw and then reselect.
			event.addResponse("selected", designer.getSelectedFigureName());
		} else if ("figureAdded".equals(eventType)) {
			IMElement element = addFigure(process, data);
			// The page needs the final name, which addFigure may have changed to keep it unique.
			event.addResponse("name", element.getProperty("name"));
		} else if ("figureRemoved".equals(eventType)) {
			removeFigure(process, data);
		} else if ("connectionAdded".equals(eventType)) {
			addConnection(process, data.getString("from"), data.getString("to"));
			// addConnection only changes the model; the styles, the CHANGED event and the dirty
			// flag are updated here.
			updateStyles(data.getString("styles"));
			designer.fireEvent(new ProcessDataModelChangedEvent(designer, process, ProcessDataModelChangedEvent.CHANGED));
			getEditorPart().updateDirty();
		} else if ("selectionChanged".equals(eventType)) {
			select(process, data.getString("selected"));
		} else if ("stylesChanged".equals(eventType)) {
			updateStyles(data.getString("styles"));
			getEditorPart().updateDirty();
		} else if ("contextMenu".equals(eventType)) {
			// selected tells the editor part whether a figure was under the pointer; the menu is
			// shown at the cursor position.
			Menu menu = getEditorPart().getContextMenu(browser, data.getBooleanValue("selected"), false);
			menu.setLocation(getDisplay().getCursorLocation());
			menu.setVisible(true);
		} else if ("undo".equals(eventType) || "redo".equals(eventType)) {
			if ("undo".equals(eventType)) {
				designer.getUndoManager().undo();
			} else {
				designer.getUndoManager().redo();
			}
			designer.fireEvent(new ProcessDataModelChangedEvent(designer, process, ProcessDataModelChangedEvent.CHANGED));
			getEditorPart().reNavTreeItemName();
			getEditorPart().updateDirty();
			// Undo or redo may remove the selected element, so the selection falls back to the
			// process and its properties are rebuilt from the model.
			designer.setSelectedFigureName("");
			designer.setSelectedStaticActivity(false);
			updateEditor(process, true);
			// 回复页面后，页面按模型重画
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!browser.isDisposed()) {
						browser.refresh();
					}
				}
			});
		} else if ("importTemplate".equals(eventType)) {
			// 回复页面后再打开对话框(导入后页面会重新加载)
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!isDisposed()) {
						new ImportTemplateDialog(getShell(), designer).open();
					}
				}
			});
		}
	}

	private ProcessEditorPart getEditorPart() {
		// The multi-page editor is stored in the model's user data under "editorPart"; both this
		// method and getDiagramDocument need it set.
		return ((ProcessMutiPageEditorPart) designer.getUserData("editorPart")).getEditorPart();
	}

	private Process getProcess() {
		List<Process> processList = designer.getProcessList();
		// The first process of the model, or null when the model holds none.
		return processList.size() > 0 ? processList.get(0) : null;
	}

	private IDocument getDiagramDocument() {
		TextEditor diagramEditor = ((ProcessMutiPageEditorPart) designer.getUserData("editorPart")).getDiagramEditor();
		return diagramEditor.getDocumentProvider().getDocument(diagramEditor.getEditorInput());
	}

	/**
	 * 页面送来的图形文件内容写到图形文件编辑器中，保存流程时一起保存
	 */
	private void updateStyles(String styles) {
		// An empty or missing styles value leaves the diagram unchanged.
		if (styles == null || styles.equals("")) {
			return;
		}
		IDocument document = getDiagramDocument();
		// Setting the text only when it differs avoids marking the model dirty when nothing
		// changed.
		if (!styles.equals(document.get())) {
			document.set(styles);
			designer.setDirty(true);
		}
	}

	/**
	 * 新建图形对应的模型元素
	 */
	private IMElement addFigure(Process process, JSONObject data) {
		String type = data.getString("newType");
		BaseMElement element;
		String prefix;
		// Start and end are both Place elements and use the plain type as their name prefix, e.g.
		// start1.
		if ("start".equals(type) || "end".equals(type)) {
			element = new Place();
			prefix = type;
		} else {
			if ("businessActivity".equals(type)) {
				element = new BusinessActivity();
			} else if ("autoActivity".equals(type)) {
				element = new AutoActivity();
			} else if ("conditionActivity".equals(type)) {
				element = new ConditionActivity();
			} else if ("conditionBranch".equals(type)) {
				element = new IfElseActivity();
			} else if ("and".equals(type)) {
				element = new AndActivity();
			} else if ("xor".equals(type)) {
				element = new XorActivity();
			} else {
				throw new IllegalArgumentException("未知的图形类型：" + type);
			}
			// Other prefixes come from the class name with its first letter in lower case:
			// BusinessActivity gives businessActivity1 and IfElseActivity gives ifElseActivity1.
			String simpleName = element.getClass().getSimpleName();
			prefix = simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1);
		}

		// 名称在流程中要唯一
		String name = data.getString("name");
		// A missing or already taken name is replaced by the first free prefix-plus-number, e.g.
		// start2 when start1 exists.
		if (name == null || name.equals("") || process.findChildByProperty("name", name) != null) {
			// If 1 to 9998 are all taken, the last name tried, prefix9998, is kept.
			for (int i = 1; i < 9999; i++) {
				name = prefix + String.valueOf(i);
				if (process.findChildByProperty("name", name) == null) {
					break;
				}
			}
		}
		element.setProperty("name", name);
		String labelText = data.getString("label");
		if (labelText != null && !labelText.equals("")) {
			Label label = new Label();
			// The label is stored under the default locale's string, e.g. zh_CN.
			label.setLanguage(Locale.getDefault().toString());
			label.setText(labelText);
			element.addChild(label);
		}
		process.addChild(element);
		// 模板中引用的环节(元素加入文档后再设，才会写到文档中)
		String ref = data.getString("ref");
		if (ref != null && !ref.equals("")) {
			element.setProperty("ref", ref);
		}
		if ("start".equals(type) || "end".equals(type)) {
			// 流程的start、end属性记到撤销管理中，撤销新建的开始、结束时一起恢复
			designer.getUndoManager().cacheProperty(process, type, name, (String) process.getProperty(type), false);
			// A new start or end replaces the process's previous start or end name.
			process.setProperty(type, name);
		}
		updateStyles(data.getString("styles"));

		// Listeners hear about the new element first; then the navigation tree gains and selects
		// the item, and the panels show the element rebuilt from the model.
		designer.fireEvent(new ProcessDataModelChangedEvent(designer, element, ProcessDataModelChangedEvent.ADD));
		getEditorPart().addNavTreeItem();
		getEditorPart().updateNavTree(name);
		designer.setSelectedFigureName(name);
		designer.setSelectedStaticActivity(false);
		updateEditor(element, true);
		getEditorPart().updateDirty();
		return element;
	}

	/**
	 * 连线：来源环节的输出和目标环节的输入(库所没有输入输出，条件分支的输出由属性true-output、false-output指定)，
	 * 一端是库所时流程中还有一条弧
	 */
	private void addConnection(Process process, String from, String to) {
		IMElement source = process.findChildByProperty("name", from);
		IMElement target = process.findChildByProperty("name", to);
		// An arc is added only when one end is a place, and only once for each from/to pair.
		if (source instanceof Place || target instanceof Place) {
			boolean exists = false;
			for (Arc arc : process.getArcList()) {
				if (from.equals(arc.getFrom()) && to.equals(arc.getTo())) {
					exists = true;
				}
			}
			if (!exists) {
				Arc arc = new Arc();
				arc.setFrom(from);
				arc.setTo(to);
				process.addChild(arc);
			}
		}
		if (source != null && !(source instanceof Place) && !(source instanceof IfElseActivity)
				&& findChild(source, Output.class, to) == null) {
			// New outputs and inputs are named x, and the unit is the name at the other end:
			// linking a1 to a2 gives a1 an output with unit a2 and a2 an input with unit a1.
			Output output = new Output();
			output.setName("x");
			output.setUnit(to);
			((BaseMElement) source).addChild(output);
		}
		if (target != null && !(target instanceof Place) && findChild(target, Input.class, from) == null) {
			Input input = new Input();
			input.setName("x");
			input.setUnit(from);
			((BaseMElement) target).addChild(input);
		}
	}

	/**
	 * 找unit为指定节点的输入、输出
	 */
	private IMElement findChild(IMElement owner, Class type, String unit) {
		for (Object child : owner.getAllChild()) {
			// Only the first matching child is returned; a child with no unit never matches.
			if (type.isInstance(child) && unit.equals(((IMElement) child).getProperty("unit"))) {
				return (IMElement) child;
			}
		}
		return null;
	}

	/**
	 * 删除连线：弧，以及来源的输出和目标的输入
	 */
	private void removeConnection(Process process, String from, String to) {
		// A copy is iterated because removeChild changes the arc list during the loop.
		for (Arc arc : new ArrayList<Arc>(process.getArcList())) {
			if (from.equals(arc.getFrom()) && to.equals(arc.getTo())) {
				process.removeChild(arc);
			}
		}
		IMElement source = process.findChildByProperty("name", from);
		if (source != null) {
			// For the source, outputs pointing at the target are removed; for the target, inputs
			// pointing at the source are removed.
			removeUnitChildren(source, to, false);
		}
		IMElement target = process.findChildByProperty("name", to);
		if (target != null) {
			removeUnitChildren(target, from, true);
		}
	}

	/**
	 * 删除指向unit的输入(input为true)或输出
	 */
	private void removeUnitChildren(IMElement owner, String unit, boolean input) {
		// A copy is iterated for the same reason as above; output mode also matches TrueOutput and
		// FalseOutput, so condition-branch links are removed as well.
		for (Object child : new ArrayList<Object>(owner.getAllChild())) {
			boolean match = input ? child instanceof Input
					: (child instanceof Output || child instanceof TrueOutput || child instanceof FalseOutput);
			if (match && unit.equals(((IMElement) child).getProperty("unit"))) {
				owner.removeChild((IMElement) child);
			}
		}
	}

	/**
	 * 删除图形对应的模型元素(环节和连线)，以及其他环节对它的引用
	 * 
	 * @param data removeids(逗号分隔的名称，连线为"来源|目标")、types、styles
	 */
	public void removeFigure(Process process, JSONObject data) {
		// removeids must be present; all ids are handled inside one undo batch, so deleting
		// several figures undoes in one step.
		String removeIds = data.getString("removeids");
		designer.getUndoManager().startBatch();
		try {
			for (String id : removeIds.split(",")) {
				id = id.trim();
				if (id.equals("")) {
					continue;
				}
				int idx = id.indexOf("|");
				// An id containing a bar is a connection, e.g. "a1|a2" removes the link from a1 to
				// a2.
				if (idx != -1) {
					removeConnection(process, id.substring(0, idx), id.substring(idx + 1));
					continue;
				}
				IMElement removed = designer.remove(process, id);
				// A null result skips the cleanup below for that id.
				if (removed == null) {
					continue;
				}
				// After the element is gone, arcs that touch it are removed, and so are every
				// other element's inputs and outputs that name it as their unit.
				for (Arc arc : new ArrayList<Arc>(process.getArcList())) {
					if (id.equals(arc.getFrom()) || id.equals(arc.getTo())) {
						process.removeChild(arc);
					}
				}
				for (Object child : new ArrayList<Object>(process.getAllChild())) {
					removeUnitChildren((IMElement) child, id, true);
					removeUnitChildren((IMElement) child, id, false);
				}
				// If the removed element was the process's start or end, that attribute is cleared
				// and the old name is cached so undo can restore it.
				String type = id.equals(process.getStart()) ? "start" : id.equals(process.getEnd()) ? "end" : null;
				if (type != null) {// 撤销删除时一起恢复流程的start、end
					designer.getUndoManager().cacheProperty(process, type, "", id, false);
					process.setProperty(type, "");
				}
				if (id.equals(designer.getSelectedFigureName())) {
					designer.setSelectedFigureName("");
					designer.setSelectedStaticActivity(false);
				}
			}
		} finally {
			designer.getUndoManager().endBatch();
		}
		// The styles, the CHANGED event and the navigation tree are updated once, after the batch,
		// for all the ids.
		updateStyles(data.getString("styles"));
		designer.fireEvent(new ProcessDataModelChangedEvent(designer, process, ProcessDataModelChangedEvent.CHANGED));
		getEditorPart().reNavTreeItemName();
		getEditorPart().updateDirty();
	}

	/**
	 * 页面中选择变化：同步导航树、属性和事件面板
	 */
	private void select(Process process, String selected) {
		// Reset first; a later plain id sets the flag again if its element is static.
		designer.setSelectedStaticActivity(false);
		// An empty selection means the process itself: the tree selection is cleared and the
		// process's cached properties are shown.
		if (selected == null || selected.equals("")) {
			designer.setSelectedFigureName("");
			getEditorPart().updateNavTree("");
			updateEditor(process, false);
			return;
		}
		List<IDesignerElement> elements = new ArrayList<IDesignerElement>();
		String name = "";
		// With several ids, name ends up as the last plain id and the static flag follows that
		// element, e.g. "a1,a1|a2,a2" gives name a2.
		for (String id : selected.split(",")) {
			IMElement element;
			int idx = id.indexOf("|");
			if (idx != -1) {
				element = buildConnection(process, id.substring(0, idx), id.substring(idx + 1));
			} else {
				element = process.findChildByProperty("name", id);
				name = id;
				// 页面中也可以选中静态环节
				designer.setSelectedStaticActivity(element instanceof StaticActivity);
			}
			if (element != null) {
				// Connections are always rebuilt with buildConnection, while elements reuse their
				// cached ProcessElement when one exists.
				elements.add(getProcessElement(element, idx != -1));
			}
		}
		designer.setSelectedFigureName(name);
		// A selection made only of connections leaves the navigation tree as it was.
		if (!name.equals("")) {
			getEditorPart().updateNavTree(name);
		}
		showElements(elements);
	}

	/**
	 * 连线的属性对象：两端和变量(来源的输出名、目标的输入名)
	 */
	private Connection buildConnection(Process process, String from, String to) {
		Connection connection = new Connection();
		connection.setSourceNode(from);
		connection.setTargetNode(to);
		IMElement source = process.findChildByProperty("name", from);
		IMElement target = process.findChildByProperty("name", to);
		if (source != null) {
			IMElement output = findChild(source, Output.class, to);
			if (output != null) {
				// inputVariable takes the source's output name and outputVariable takes the
				// target's input name; both are x for links made by addConnection.
				connection.setPropertyValue("inputVariable", output.getProperty("name"));
			}
		}
		if (target != null) {
			IMElement input = findChild(target, Input.class, from);
			if (input != null) {
				connection.setPropertyValue("outputVariable", input.getProperty("name"));
			}
		}
		return connection;
	}

	private ProcessElement getProcessElement(IMElement element, boolean rebuild) {
		ProcessElement processElement = null;
		if (!rebuild) {
			// The cached ProcessElement lives in the element's user data; buildProcessElement is
			// called when it is missing or a rebuild is requested.
			processElement = (ProcessElement) element.getUserData(ProcessDataModel.PROCESSELEMENT);
		}
		if (processElement == null) {
			processElement = designer.buildProcessElement(element);
		}
		return processElement;
	}

	private void showElements(List<IDesignerElement> elements) {
		// The events panel is optional; the properties panel is not.
		propertiesComposite.setXuiElements(elements);
		if (eventsComposite != null) {
			eventsComposite.setXuiElement(elements);
		}
	}

	/**
	 * 在属性和事件面板中显示元素
	 * 
	 * @param rebuild 是否按模型重新生成元素的属性(否则用上次生成的)
	 */
	public void updateEditor(IMElement element, boolean rebuild) {
		List<IDesignerElement> elements = new ArrayList<IDesignerElement>();
		elements.add(getProcessElement(element, rebuild));
		showElements(elements);
	}

	/**
	 * 把流程图保存为图片：流程文件所在目录下的"流程名.png"，图片由页面的getPicture函数给出(data:image/png;base64,...)
	 */
	public void savePicture() {
		String data = callJsFunction("getPicture", null);
		String prefix = "data:image/png;base64,";
		// No connection, no reply in time, or anything other than a PNG data URL leaves the disk
		// untouched.
		if (data == null || !data.startsWith(prefix)) {
			return;
		}
		// For example, fileName /w/p/a.process.m with process name Order writes /w/p/Order.png.
		String path = new File(fileName).getParent().replace("\\", "/") + "/" + getProcess().getName() + ".png";
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				// The Base64 text after the prefix is decoded and written unchanged.
				out.write(Base64.decode(data.substring(prefix.length())));
			} finally {
				out.close();
			}
			// Refreshing the resource makes the workspace see the new image; a path outside the
			// workspace has no IFile and is skipped.
			IFile file = StudioPlugin2.getWorkspace().getRoot().getFileForLocation(new Path(path));
			if (file != null) {
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
