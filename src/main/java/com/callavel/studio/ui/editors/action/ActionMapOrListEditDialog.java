/*
 * A modal editor lets the user view and edit a nested map/list/simple value tree that is loaded
 * from the child elements of a DOM element. loadFromDocument turns the first xbiz:map or xbiz:list
 * child into a tree of SuperElement nodes, and showRootElement then puts that tree into a JFace
 * tree viewer. Toolbar actions add or delete nodes. A map never takes children directly: each
 * child hangs under an item keyed by a database type, which is picked in the nested
 * DatabaseTypeDialog. A StyledText beside the tree edits the text of the selected simple node, or
 * shows the selected subtree as read-only XML. The static actionParamSubNode writes a finished
 * tree back into a DOM element.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.CommonUtil;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tree built here is reached through getRootElement once the dialog closes; DOM output is left
 * to actionParamSubNode.
 */
public class ActionMapOrListEditDialog extends Dialog {
	private TreeViewer treeViewer;
	private Tree tree;
	/**
	 * Holds the SimpleElement being edited under the data key "SimpleElement", or null when a map,
	 * list or item is shown.
	 */
	private StyledText textEditor;
	// toolItem
	private ToolItem addMapItem;
	private ToolItem addListItem;
	private ToolItem addSimpleItem;
	/**
	 * Only the exact string "Map" selects map mode; any other value, null excepted, is treated as
	 * list mode when a new root is created and when the toolbar is reset.
	 */
	private String mode;

	private ToolItem removeItem;
	/**
	 * Null until loaded or created, and set back to null when the root node itself is deleted.
	 */
	private SuperElement rootElement;
	private Element sourceElement;
	/**
	 * The four allowed item keys, in order; index 0 is the default key for items loaded without
	 * one, and the list size caps how many children a map may take.
	 */
	private static List<String> databaseTypes = new ArrayList<String>();
	static {
		databaseTypes.add("ORACLE");
		databaseTypes.add("MSSQL");
		databaseTypes.add("SYBASE");
		databaseTypes.add("DB2");
	}

	/**
	 * Never returns null: when the root has been deleted, it returns a new SimpleElement with its
	 * delete flag set in place of the missing root.
	 */
	public SuperElement getRootElement() {
		if (rootElement == null) {
			rootElement = new SimpleElement();
			rootElement.delete = true;
		}
		return rootElement;
	}

	public ActionMapOrListEditDialog(Shell parent, Element sourceElement,
			String mode) {
		super(parent);
		this.mode = mode;
		this.sourceElement = sourceElement;

	}

	/**
	 * Builds the toolbar, then a sash holding the tree on the left and the text editor on the
	 * right. The add-list, add-simple and delete handlers call saveTextContext before acting, so
	 * text typed into the editor is stored on its simple node before the selection moves.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		ToolBar toolbar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
		GridData data = new GridData();
		toolbar.setLayoutData(data);
		addMapItem = new ToolItem(toolbar, SWT.PUSH);
		addMapItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addMapItem.setText("添加map");
		addMapItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addMapElememt();
			}
		});
		addListItem = new ToolItem(toolbar, SWT.PUSH);
		addListItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addListItem.setText("添加list");
		addListItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveTextContext();
				addListElement();
			}
		});
		addSimpleItem = new ToolItem(toolbar, SWT.PUSH);
		addSimpleItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addSimpleItem.setText("添加simple");
		addSimpleItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveTextContext();
				addSimpleElement();
			}
		});
		removeItem = new ToolItem(toolbar, SWT.PUSH);
		removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeItem.setText("删除");
		removeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveTextContext();
				deleteElement();
			}
		});

		SashForm form = new SashForm(container, SWT.NONE);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 树形区域
		treeViewer = new TreeViewer(form, SWT.BORDER);
		treeViewer.setContentProvider(new ElementContentProvider());
		treeViewer.setLabelProvider(new ElementLabelProvider());
		tree = treeViewer.getTree();

		// A value of -1 equals AbstractTreeViewer.ALL_LEVELS, so every level is expanded whenever
		// the input is set.
		treeViewer.setAutoExpandLevel(-1);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) treeViewer
						.getSelection();
				// An empty selection leaves the toolbar and editor as they were; deleteElement
				// resets them itself when the tree is emptied.
				if (!selection.isEmpty()) {
					SuperElement element = (SuperElement) selection
							.getFirstElement();
					updateToolItemState(element);
				}
			}
		});
		// 文本编辑框
		textEditor = new StyledText(form, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		textEditor.setFont(SWTResourceManager.getFont("", 11, SWT.NONE));
		// Leaving the editor writes its text back to the simple node, so edits are kept without a
		// separate save step.
		textEditor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				saveTextContext();
			}
		});
		// Loading has to come first: showRootElement creates a fresh empty map or list only when
		// loading found no root.
		loadFromDocument();
		showRootElement();
		// The tree gets 2/7 of the width and the editor 5/7.
		form.setWeights(new int[] { 2, 5 });
		return container;
	}

	/**
	 * Returns null when the key dialog is cancelled. An OK still returns null when the dialog
	 * offered no type, because its selection is then never set.
	 */
	private String selectItemKey(MapElement mapElement) {
		DatabaseTypeDialog dialog = new DatabaseTypeDialog(getShell(),
				mapElement);
		int result = dialog.open();
		if (result == Dialog.CANCEL) {
			return null;
		} else {
			return dialog.getSelectedType();
		}
	}

	/**
	 * Only writes back when the editor's data points at a SimpleElement; for other nodes the
	 * editor is read-only and its data is null.
	 */
	private void saveTextContext() {
		SuperElement element = (SuperElement) textEditor
				.getData("SimpleElement");
		if (element != null && element instanceof SimpleElement) {
			((SimpleElement) element).setTextContext(textEditor.getText());
		}
	}

	/**
	 * Deleting the root clears the viewer and sets rootElement to null. Deleting any other node
	 * also removes the enclosing item when the parent is an item, so the map no longer carries
	 * that key, and the selection then moves to that map.
	 */
	protected void deleteElement() {
		SuperElement selectedElement = getSelectedElement();
		SuperElement parent = selectedElement.getParent();

		// Only the root has no parent.
		if (parent == null) {
			treeViewer.setInput(new ArrayList<Object>());
			treeViewer.refresh();
			updateToolItemState(null);
			rootElement = null;
		} else {
			parent.removeChild(selectedElement);
			// Here parent is reassigned to the map, so both the removal and the later selection
			// act on the map rather than on the dropped item.
			if (parent instanceof ItemElement) {
				ItemElement itemElement = (ItemElement) parent;
				parent = parent.getParent();
				parent.removeChild(itemElement);
			}
			this.treeViewer.refresh();
			this.treeViewer.setSelection(new StructuredSelection(parent));
		}
	}

	private SuperElement getSelectedElement() {
		IStructuredSelection selection = (IStructuredSelection) this.treeViewer
				.getSelection();
		SuperElement selectedElement = (SuperElement) selection
				.getFirstElement();
		return selectedElement;
	}

	// A map takes its children through an item keyed by database type
	private SuperElement resolveTarget(SuperElement selectedElement) {
		if (selectedElement instanceof MapElement) {
			SuperElement itemElement = null;
			MapElement mapElement = (MapElement) selectedElement;
			String selectType = selectItemKey(mapElement);
			if (selectType == null) {
				return null;
			}
			List<SuperElement> children = mapElement.getChildren();
			int childtCount = children.size();
			// An existing item is reused when its key matches the chosen type. DatabaseTypeDialog
			// only offers keys whose item is missing or empty, so a reused item has no children
			// yet.
			for (int i = 0; i < childtCount; i++) {
				if ((children.get(i) instanceof ItemElement)
						&& ((ItemElement) children.get(i)).getKey().equals(
								selectType)) {
					itemElement = ((ItemElement) children.get(i));
					break;
				}
			}
			// Example: a map holding only an ORACLE item, with DB2 chosen, gets a new DB2 item,
			// and the new child will be placed under that item.
			if (itemElement == null) {
				itemElement = ElementFactory.newItem(selectType);
				selectedElement.addChild(itemElement);
			}

			this.treeViewer.refresh();
			// The refresh must come before the expand, so the viewer knows the new item it has to
			// show.
			this.treeViewer.expandToLevel(selectedElement, AbstractTreeViewer.ALL_LEVELS);
			selectedElement = itemElement;
		}
		return selectedElement;
	}

	/**
	 * With a selection, the new map goes under the selected node, or under a keyed item when a map
	 * is selected, and is then selected itself. With no selection, the root is shown again and
	 * selected.
	 */
	protected void addMapElememt() {
		SuperElement selectedElement = getSelectedElement();
		if (selectedElement != null) {
			selectedElement = resolveTarget(selectedElement);
			if (selectedElement == null) {
				return;
			}
			MapElement mapElement = ElementFactory.newMap();
			selectedElement.addChild(mapElement);
			treeViewer.refresh();
			treeViewer.expandToLevel(selectedElement, 1);
			this.treeViewer.setSelection(new StructuredSelection(mapElement));
		} else {
			// Selecting the root again lets the next click add under it.
			showRootElement();
		}
	}

	/**
	 * Follows the same path as addMapElememt: resolve the target, add a new simple node, expand
	 * the parent and select the new node, which loads it into the editor.
	 */
	protected void addSimpleElement() {
		SuperElement selectedElement = getSelectedElement();
		selectedElement = resolveTarget(selectedElement);
		if (selectedElement == null) {
			return;
		}
		SimpleElement simpleElement = ElementFactory.newSimple();
		selectedElement.addChild(simpleElement);
		treeViewer.refresh();
		treeViewer.expandToLevel(selectedElement, 1);
		this.treeViewer.setSelection(new StructuredSelection(simpleElement));
	}

	/**
	 * Same flow as addMapElememt, but adds a new list node.
	 */
	protected void addListElement() {
		SuperElement selectedElement = getSelectedElement();

		if (selectedElement != null) {
			selectedElement = resolveTarget(selectedElement);
			if (selectedElement == null) {
				return;
			}
			ListElement listElement = ElementFactory.newList();
			selectedElement.addChild(listElement);
			treeViewer.refresh();
			treeViewer.expandToLevel(selectedElement, 1);
			this.treeViewer.setSelection(new StructuredSelection(listElement));
		} else {
			showRootElement();
		}
	}

	/**
	 * A null element marks an empty tree. Only the root type allowed by mode can then be added,
	 * and simple nodes or deletion are not offered.
	 */
	protected void updateToolItemState(SuperElement element) {
		if (element == null) {
			if (mode.equals("Map")) {
				addMapItem.setEnabled(true);
				addListItem.setEnabled(false);
			} else {
				addMapItem.setEnabled(false);
				addListItem.setEnabled(true);
			}
			addSimpleItem.setEnabled(false);
			removeItem.setEnabled(false);
			textEditor.setText("");
			return;
		}
		removeItem.setEnabled(true);
		if (element instanceof MapElement) {
			// Counts all of the map's children. Example: a map with ORACLE, MSSQL, SYBASE and DB2
			// items has 4 children, 4 < 4 is false, and every add button is disabled.
			boolean isEnabled = element.getChildren().size() < databaseTypes
					.size();
			addMapItem.setEnabled(isEnabled);
			addListItem.setEnabled(isEnabled);
			addSimpleItem.setEnabled(isEnabled);
		} else if (element instanceof ListElement) {
			addMapItem.setEnabled(true);
			addListItem.setEnabled(true);
			addSimpleItem.setEnabled(true);
		} else if (element instanceof ItemElement) {
			addMapItem.setEnabled(false);
			addListItem.setEnabled(false);
			addSimpleItem.setEnabled(false);
		} else if (element instanceof SimpleElement) {
			addMapItem.setEnabled(false);
			addListItem.setEnabled(false);
			addSimpleItem.setEnabled(false);
		}

		// Simple nodes are edited directly. For any other node the editor shows the subtree as
		// XML, and the data key is cleared so saveTextContext will not write that XML into a node.
		if (element instanceof SimpleElement) {
			String textContext = ((SimpleElement) element).getTextContext();
			textEditor.setText(textContext == null ? "" : textContext);
			textEditor.setData("SimpleElement", element);
			textEditor.setEditable(true);
		} else {
			StringBuffer xml = new StringBuffer();
			// Depth -1 makes indent return an empty string, so the top tag starts at column 0.
			appendXml(element, xml, -1);
			textEditor.setText(xml.toString());
			textEditor.setData("SimpleElement", null);
			textEditor.setEditable(false);
		}
	}

	/**
	 * Reads only the first xbiz:map or xbiz:list among the direct children of sourceElement. Each
	 * DOM element gets user data "superElement" pointing at its tree node, so that during the
	 * breadth-first walk a child can find the node of its DOM parent and attach to it.
	 */
	private void loadFromDocument() {
		if (sourceElement == null) {
			return;
		}
		// 只查询第一层
		NodeList childDefaultList = sourceElement.getChildNodes();
		int size = childDefaultList.getLength();
		for (int i = 0; i < size; i++) {
			Node defaultNode = childDefaultList.item(i);
			if (defaultNode.getNodeType() == Node.ELEMENT_NODE) {
				Element defaultElement = (Element) defaultNode;
				String eName = defaultElement.getNodeName();
				// The first match ends the scan, and later siblings are ignored. Only the root
				// node gets the DOM element as its data.
				if (eName.equals("xbiz:map")) {
					rootElement = new MapElement("xbiz:map",
							"http://www.callavel.com/xbiz#");
					rootElement.setData(defaultElement);
					defaultElement.setUserData("superElement", rootElement,
							null);
					break;
				} else if (eName.equals("xbiz:list")) {
					rootElement = new ListElement("xbiz:list",
							"http://www.callavel.com/xbiz#");
					rootElement.setData(defaultElement);
					defaultElement.setUserData("superElement", rootElement,
							null);
					break;
				}
			}

		}
		if (rootElement == null) {
			return;
		}

		Element mainMap = (Element) rootElement.getData();
		LinkedList<Element> list = new LinkedList<Element>();
		list.add(mainMap);
		// A queue gives breadth-first order, so every DOM parent already has its user data set by
		// the time its children are read.
		while (!list.isEmpty()) {
			Element e = list.removeFirst();
			childDefaultList = e.getChildNodes();
			int sd = childDefaultList.getLength();
			for (int i = 0; i < sd; i++) {
				Node defaultNode = childDefaultList.item(i);
				if (defaultNode == null) {
					continue;
				}
				// Child elements with any other name are skipped and never queued, so their whole
				// subtree is left out of the tree.
				if (defaultNode.getNodeType() == Node.ELEMENT_NODE) {
					Element defaultElement = (Element) defaultNode;
					if (defaultElement.getNodeName().equals("xbiz:map")) {
						MapElement simpleMapElement = new MapElement(
								"xbiz:map", "http://www.callavel.com/xbiz#");
						W3cDocumentHelper.asXML(defaultElement);
						defaultElement.setUserData("superElement",
								simpleMapElement, null);
						((SuperElement) e.getUserData("superElement"))
								.addChild(simpleMapElement);
						list.add(defaultElement);
					} else if (defaultElement.getNodeName().equals("xbiz:list")) {
						ListElement listElement = new ListElement("xbiz:list",
								"http://www.callavel.com/xbiz#");

						defaultElement.setUserData("superElement", listElement,
								null);
						((SuperElement) e.getUserData("superElement"))
								.addChild(listElement);
						list.add(defaultElement);
					} else if (defaultElement.getNodeName().equals("xbiz:simple")) {
						SimpleElement simpleElement = new SimpleElement(
								"xbiz:simple",
								"http://www.w3.org/2001/XMLSchema#String");
						defaultElement.setUserData("superElement",
								simpleElement, null);
						String simpleText = W3cDocumentHelper.getElementTextValue(defaultElement);
						simpleElement.setTextContext(simpleText);
						((SuperElement) e.getUserData("superElement"))
								.addChild(simpleElement);
						list.add(defaultElement);
					} else if (defaultElement.getNodeName().equals("item")) {
						String key = defaultElement.getAttribute("key");
						// An item without a key, or with an empty one, falls back to the first
						// database type.
						if (CommonUtil.isEmpty(key)) {
							key = ActionMapOrListEditDialog.databaseTypes.get(0);
						}
						ItemElement listElement = new ItemElement(
								"item", key);

						defaultElement.setUserData("superElement", listElement,
								null);
						((SuperElement) e.getUserData("superElement"))
								.addChild(listElement);
						list.add(defaultElement);
					}
				}
			}
		}
	}

	/**
	 * Wraps the root in a one-element list, because ElementContentProvider.getElements only
	 * accepts a List. It then selects tree item 0 and refreshes the toolbar and editor for it.
	 */
	private void showRootElement() {
		List<SuperElement> list = new ArrayList<SuperElement>();
		// When nothing was loaded or the root was deleted, a fresh empty map or list is created,
		// depending on mode.
		if (rootElement == null) {
			if (mode.equals("Map")) {
				rootElement = ElementFactory.newMap();
			} else {
				rootElement = ElementFactory.newList();
			}
		}
		list.add(rootElement);
		treeViewer.setInput(list);
		tree.setSelection(tree.getItem(0));
		updateToolItemState((SuperElement) tree.getItem(0).getData());
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// 创建buttonBar
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(650, 500);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("编辑");
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * Feeds the viewer from SuperElement children. getParent returns null, so the viewer cannot
	 * walk upward from a node on its own.
	 */
	class ElementContentProvider implements ITreeContentProvider {
		// 获取子节点
		public Object[] getChildren(Object parentElement) {
			List<SuperElement> list = ((SuperElement) parentElement)
					.getChildren();
			return list.toArray(new SuperElement[list.size()]);
		}

		// 获取要在树上显示的元素
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List<?>) {
				return ((List<?>) inputElement).toArray();
			} else {
				return new Object[0];
			}
		}

		// 判断某个节点是否还有子节点
		public boolean hasChildren(Object element) {
			Object[] children = getChildren(element);
			return children.length > 0;
		}

		public Object getParent(Object element) {
			return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	class ElementLabelProvider extends LabelProvider {
		// 获取要显示的内容
		public String getText(Object element) {
			return ((SuperElement) element).getDisplayName();
		}

		// 获取要显示的图标
		public Image getImage(Object element) {
			return ((SuperElement) element).getIcon();
		}
	}

	/**
	 * Returns null when no DocumentBuilder can be configured, after printing the exception.
	 */
	public static Document newDocument() {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
		return doc;
	}

	/**
	 * Gives depth + 1 groups of three spaces: depth -1 gives "", 0 gives 3 spaces, 2 gives 9.
	 */
	private String indent(int depth) {
		String ret = "";
		for (int i = 0; i <= depth; i++) {
			ret += "   ";
		}
		return ret;
	}

	/**
	 * Recursively renders the subtree as indented XML text, for display only. Map and list tags
	 * carry the xbiz namespace declaration, items carry their key, and simple nodes carry a fixed
	 * string type.
	 */
	private void appendXml(SuperElement element, StringBuffer xml, int depth) {
		List<SuperElement> children = element.getChildren();
		xml.append("\n" + indent(depth));
		if ((element instanceof MapElement)
				|| (element instanceof ListElement)) {
			xml.append("<" + element.getName() + " xmlns:"
					+ "xbiz" + "=\""
					+ "http://www.callavel.com/xbiz#" + "\"");
			if (children.size() > 0) {
				xml.append(">");
				for (int i = 0; i < children.size(); i++) {
					appendXml(children.get(i), xml, depth + 1);
				}
				xml.append("\n" + indent(depth) + "</" + element.getName()
						+ ">");
			} else {
				xml.append("/>");
			}
		} else if ((element instanceof ItemElement)) {
			ItemElement mapElement = (ItemElement) element;
			xml.append("<" + element.getName() + " key=\""
					+ mapElement.getKey() + "\"");
			if (children.size() > 0) {
				xml.append(">");
				for (int i = 0; i < children.size(); i++) {
					appendXml(children.get(i), xml, depth + 1);
				}
				xml.append("\n" + indent(depth) + "</" + element.getName()
						+ ">");
			} else {
				xml.append("/>");
			}
		} else {
			SimpleElement simpleElement = (SimpleElement) element;
			xml.append("<"
					+ element.getName()
					+ " type=\""
					+ "http://www.w3.org/2001/XMLSchema#String"
					+ "\"");
			String simpleText = simpleElement.getTextContext();
			// An empty or missing text is written as a self-closing tag. The text is appended as
			// it is, without escaping.
			if (CommonUtil.isEmpty(simpleText)) {
				xml.append("/>");
			} else {
				xml.append(">" + simpleText + "</" + element.getName() + ">");
			}
		}
	}

	/**
	 * Removes the element children of root, then rebuilds them from the tree breadth-first. Each
	 * node's data is replaced by its new DOM element, so its children can look up their DOM parent
	 * through getParent().getData().
	 */
	public static void actionParamSubNode(Element root, SuperElement mapList) {
		NodeList myList = root.getChildNodes();
		for (int i = 0; i < myList.getLength(); i++) {
			Node node = myList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				root.removeChild(node);
			}
		}

		// A null tree leaves root with its element children removed.
		if (mapList == null) {
			return;
		}
		Document doc = root.getOwnerDocument();
		Element rootItem = root;
		LinkedList<SuperElement> list = new LinkedList<SuperElement>();
		list.add(mapList);
		while (!list.isEmpty()) {
			SuperElement e = list.removeFirst();
			if (e.getParent() != null) {
				rootItem = (Element) e.getParent().getData();
			}
			Element simpleEle = null;

			if ((e instanceof MapElement) || (e instanceof ListElement)) {
				// Map and list elements are created in the xbiz namespace and also get an explicit
				// xmlns:xbiz attribute.
				simpleEle = doc.createElementNS(
						"http://www.callavel.com/xbiz#", e
								.getName());
				rootItem.appendChild(simpleEle);
				simpleEle
						.setAttribute("xmlns:xbiz",
								"http://www.callavel.com/xbiz#");

			} else if (e instanceof ItemElement) {
				simpleEle = doc.createElement(e.getName());
				rootItem.appendChild(simpleEle);
				simpleEle.setAttribute("key", ((ItemElement) e).getKey());
			} else {
				simpleEle = doc.createElement(e.getName());
				rootItem.appendChild(simpleEle);
				SimpleElement se = (SimpleElement) e;
				simpleEle.setAttribute("type", se.getType());
				simpleEle.appendChild(doc.createTextNode(se.getTextContext()));
			}

			// Overwrites whatever DOM element the node held before, so later children attach to
			// the newly built element.
			e.setData(simpleEle);
			List<SuperElement> children = e.getChildren();
			int childrenCount = children.size();
			for (int i = 0; i < childrenCount; i++) {
				list.add(children.get(i));
			}
		}
	}

	/**
	 * A small picker of radio buttons, one per database type that may still receive a child under
	 * the given map.
	 */
	class DatabaseTypeDialog extends org.eclipse.jface.dialogs.Dialog {

		private String selectedType = null;
		private Composite buttonContainer;
		private MapElement mapElement;

		public String getSelectedType() {
			return selectedType;
		}

		protected DatabaseTypeDialog(Shell parent, MapElement mapElement) {
			super(parent);
			this.mapElement = mapElement;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			buttonContainer = (Composite) super.createDialogArea(parent);
			Button sButton;
			List<SuperElement> children = this.mapElement.getChildren();

			// A type is skipped when the map already has an item with that key and the item has
			// children. A missing item or an empty item keeps the type available.
			l: for (String type : databaseTypes) {
				int childtCount = children.size();
				for (int i = 0; i < childtCount; i++) {
					if ((children.get(i) instanceof ItemElement)
							&& ((ItemElement) children.get(i)).getKey().equals(
									type)) {
						ItemElement itemEle = (ItemElement) children.get(i);
						if (itemEle.getChildren().size() > 0) {
							continue l;
						}
					}
				}
				sButton = new Button(buttonContainer, SWT.RADIO);
				sButton.setText(type);
				addTypeListener(sButton);
				// The first offered type starts selected, so pressing OK without clicking still
				// yields a key. When no type is offered, selectedType stays null.
				if (selectedType == null) {
					sButton.setSelection(true);
					selectedType = type;
				}
			}
			return buttonContainer;
		}

		private void addTypeListener(final Button sButton) {
			sButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					selectedType = sButton.getText();
				}
			});
		}

		/**
		 * Width is fixed at 300. Height is the container's preferred height (-1 is SWT.DEFAULT),
		 * which relies on createDialogArea having run first.
		 */
		@Override
		protected Point getInitialSize() {
			// 找到数据库后的容器的初始化大小
			Point size = buttonContainer.computeSize(-1, -1);
			return new Point(300, size.y);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("选择数据库类型");
		}

		protected boolean isResizable() {
			return true;
		}

		/**
		 * Only an OK button is added; closing the window is the way to cancel.
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID,
					IDialogConstants.OK_LABEL, true);
		}

		@Override
		protected void okPressed() {
			super.okPressed();
		}
	}
}
