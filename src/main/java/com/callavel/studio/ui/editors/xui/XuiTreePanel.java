/*
 * A Composite that shows the XuiElement tree of an XuiDataModel in a virtual JFace TreeViewer,
 * with a toolbar for back, show-single-node, expand-all and collapse-all. The content provider
 * flattens the model, hiding elements with at most one property and lifting their children up.
 * Drag and drop moves an element first through the model's undo-redo manager and then sends the
 * same move to the designer. The panel listens to the data model and refreshes, relabels or
 * rebuilds on its events. The history stack and the expandedElements list are shared by the
 * toolbar actions, the expansion listener and reloadRoot. setDataModel has to run before keys,
 * drops or clicks are handled, and setDesignPanel before double-clicks or context menus.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.designpanel.WebDesignerContextMenuManager;
import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;

import swing2swt.layout.BorderLayout;

public class XuiTreePanel extends Composite implements XuiDataModelChangedListener, IDesignViewer {
	private XuiDataModel dataModel;
	private TreeViewer treeViewer;
	private Tree tree;
	private Menu menu = null;
	/**
	 * Stack of viewer inputs pushed by showSingleNode; the back button pops the top and shows the
	 * new top, or the model root when the stack is empty.
	 */
	private List<List<XuiElement>> history = new ArrayList<List<XuiElement>>();
	/**
	 * Expansion state mirrored by the tree listener and reapplied with setExpandedElements after
	 * each input switch in the back and single-node actions.
	 */
	private List<Object> expandedElements = new ArrayList<Object>();

	public void reLoadEditor() {

	}

	private WindowDesignPanel designPanel;
	private WebDesignerContextMenuManager contextMenuManager;

	/**
	 * The drag source and drop target both use text transfer on this same tree, but a drop reads
	 * the dragged TreeItem from a shared slot, not the transferred text, so only items dragged
	 * from this tree can be moved.
	 */
	private void initDragAndDrop() {
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_COPY;
		// Drag Source
		DragSource source = new DragSource(tree, operations);
		source.setTransfer(types);
		// One-element array, so that both anonymous listeners can read and reassign the same
		// dragged item.
		final TreeItem[] dragItem = new TreeItem[1];
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				TreeItem[] selection = tree.getSelection();
				// Only the first selected item is dragged, and an item whose label is "Thing" can
				// never be dragged.
				if (selection.length > 0 && !"Thing".equals(selection[0].getText())) {
					event.doit = true;
					dragItem[0] = selection[0];
				} else {
					event.doit = false;
				}
			};

			public void dragSetData(DragSourceEvent event) {
				// Provide the data of the requested type.
				event.data = dragItem[0].getText();
			}
			public void dragFinished(DragSourceEvent event) {
				// After a move the slot is cleared, so a later drop with no new drag is refused by
				// the null check in drop.
				if (event.detail == DND.DROP_MOVE)
					dragItem[0] = null;
			}
		});

		// Drop Target
		DropTarget target = new DropTarget(tree, operations);
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
				if (event.item != null) {
					TreeItem item = (TreeItem)event.item;
					// The item is split into thirds by height: upper third shows an insert-before
					// line, lower third insert-after, middle selects the item as a new parent.
					// Example: bounds y=40, height 18 gives before below 46, after above 52,
					// select otherwise.
					Point pt = Display.getCurrent().map(null, tree, event.x-10, event.y);
					Rectangle bounds = item.getBounds();
					// 上1/3处
					if (pt.y < bounds.y + bounds.height / 3) {
						event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
					} else if (pt.y > bounds.y + 2 * bounds.height / 3) { // 下1/3处
						event.feedback |= DND.FEEDBACK_INSERT_AFTER;
					} else { // 中间1/3处
						event.feedback |= DND.FEEDBACK_SELECT;
					}
				}
			}
			public void drop(DropTargetEvent event) {
				// No transferred data, so the drop is refused.
				if (event.data == null) {
					event.detail = DND.DROP_NONE;
					return;
				}
				String type = (String)event.data;

				if (event.item != null) {
					TreeItem item = (TreeItem)event.item;
					Point pt = Display.getCurrent().map(null, tree, event.x, event.y);
					Rectangle bounds = item.getBounds();
					TreeItem parent = item.getParentItem();
					// Refused when nothing was dragged from this tree or the item is dropped onto
					// itself.
					if (dragItem[0] == null || dragItem[0] == item) {
						event.detail = DND.DROP_NONE;
						return;
					}
					if (parent != null) {
						TreeItem[] items = parent.getItems();
						int index = 0;
						// Position of the target among its siblings; stays 0 if the item is not
						// found.
						for (int i = 0; i < items.length; i++) {
							if (items[i] == item) {
								index = i;
								break;
							}
						}
						XuiElement _parent = (XuiElement)parent.getData();
						XuiElement targetElement = (XuiElement)dragItem[0].getData();
						String refId = null;
						// Upper third: the dragged element goes before the target, so the target
						// itself is the reference sibling.
						if (pt.y < bounds.y + bounds.height / 3) {
							String designId = ((XuiElement)items[index].getData()).getDesignId();
							refId = designId;
						} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
							// 下1/3处
							if (index < items.length - 1) {
								refId = ((XuiElement)items[index + 1].getData()).getDesignId();
							}
						} else { // 中间1/3处
							// Middle third: the target item becomes the new parent and no
							// reference sibling is passed.
							_parent = (XuiElement)item.getData();
							refId = null;
						}
						// The model is changed through the undo-redo manager, the tree is redrawn,
						// and then the same move is sent to the designer as an async
						// changeLocation call with id, targetId and refId when one exists.
						dataModel.getUndoRedoManager().changeLocation(targetElement.getDesignId(), _parent.getDesignId(), refId, null, null);
						getTreeViewer().refresh();
						
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("id", targetElement.getDesignId());
						params.put("targetId", _parent.getDesignId());
						if (refId != null) {
							params.put("refId", refId);
						}
						params.put("async", true);
						dataModel.getDesigner().executeJSMethod("0", "changeLocation", params);
					} else { // root
						// For a top-level target, the upper and lower thirds set DROP_NONE and no
						// band moves anything.
						TreeItem[] items = tree.getItems();
						int index = 0;
						for (int i = 0; i < items.length; i++) {
							if (items[i] == item) {
								index = i;
								break;
							}
						}

						if (pt.y < bounds.y + bounds.height / 3) {
							event.detail = DND.DROP_NONE;
						} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
							event.detail = DND.DROP_NONE;
						}
					}

				}
			}
		});
	}

	/**
	 * Static, so it is shared by all panels; setSelections resets it on each call.
	 */
	public static long time1 = System.currentTimeMillis();
	
	/**
	 * Builds the multi-select virtual tree in the centre and the toolbar on top. Drag and drop and
	 * the mouse listeners are wired before the providers are set.
	 */
	public XuiTreePanel(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new BorderLayout(0, 0));
		treeViewer = new TreeViewer(this, SWT.MULTI | SWT.BORDER | SWT.VIRTUAL);
		tree = treeViewer.getTree();
		tree.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Ctrl + s
				if (e.stateMask == SWT.CTRL && e.keyCode == 's') {
					dataModel.getDesigner().doSave();
				} else if (e.stateMask == SWT.CTRL && e.keyCode == 'z') {
					dataModel.getUndoRedoManager().undo();
				} else if (e.stateMask == SWT.CTRL && e.keyCode == 'y') {
					dataModel.getUndoRedoManager().redo();
				}
			}
			public void keyReleased(KeyEvent e) {
			}
		});

		initDragAndDrop();
		
		tree.setLayoutData("Center");

		initTreeListeners();
		initProviders(treeViewer);
		ToolBar toolbar = new ToolBar(this, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		toolbar.setLayoutData("North");
		ToolItem returnBack = new ToolItem(toolbar, SWT.PUSH);
		returnBack.setToolTipText("返回");
		returnBack.setImage(ImageManager
				.getIconByFileName("refer_backward.gif"));
		returnBack.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Pops the current entry and shows the previous one; once the history is empty,
				// every further press shows the model root again.
				int size = history.size();
				if (size > 0)
					history.remove(size - 1);
				size = history.size();
				if (size > 0)
					treeViewer.setInput(history.get(size - 1));
				else {
					List<XuiElement> list = new ArrayList<XuiElement>();
					list.add(dataModel.getXuiRoot());
					treeViewer.setInput(list);
				}
				treeViewer.setExpandedElements(expandedElements.toArray());

			}
		});
		ToolItem showSingleNode = new ToolItem(toolbar, SWT.PUSH);
		showSingleNode.setImage(ImageManager
				.getIconByFileName("refer_forward.gif"));
		showSingleNode.setToolTipText("单独显示");
		showSingleNode.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showSingleNode();
			}
		});
		ToolItem expandAll = new ToolItem(toolbar, SWT.PUSH);
		expandAll.setToolTipText("展开所有");
		expandAll.setImage(ImageManager.getIconByFileName("expandall.gif"));
		expandAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				treeViewer.expandAll();
			}
		});
		ToolItem collapseAll = new ToolItem(toolbar, SWT.PUSH);
		collapseAll.setToolTipText("收缩所有");
		collapseAll.setImage(ImageManager.getIconByFileName("collapseall.gif"));
		collapseAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				treeViewer.collapseAll();
			}
		});
	}

	/**
	 * Also builds the context menu manager from the panel; mouseDown uses both, so context menus
	 * need this call first.
	 */
	public void setDesignPanel(final WindowDesignPanel designPanel) {
		this.designPanel = designPanel;
		contextMenuManager = new WebDesignerContextMenuManager(designPanel);
	}

	/**
	 * Clears the selection and, for each element, expands its ancestors so its item exists, then
	 * searches from the first top-level item only. tree.select adds to the selection, so every
	 * element that is found ends up selected. A null or empty list just leaves the selection
	 * cleared.
	 */
	public void setSelections(List<XuiElement> xuiElements) {
		time1 = System.currentTimeMillis();
		treeViewer.setSelection(null);
		if (xuiElements == null || xuiElements.size() == 0)
			return;
		for (XuiElement element : xuiElements) {
			
			List<XuiElement> results = new ArrayList<XuiElement>();
			// Ancestor chain from the element up to the root, nearest first.
			XuiElement parentElement = element;
			while (parentElement != null) {
				results.add(parentElement);
				parentElement = parentElement.getParentElement();
			}
			// Walked from the root end down, so each parent is expanded before its child is
			// expanded.
			for (int i = results.size() - 1; i >= 0; i--) {
				if (results.get(i).getParentElement() != null) {
					this.treeViewer.expandToLevel(results.get(i)
							.getParentElement(), 1);
				}
			}
			TreeItem findTreeItem = findTreeItem(treeViewer.getTree()
					.getItems()[0], element);
			if (findTreeItem != null) {
				tree.select(findTreeItem);
				this.getTree().showItem(findTreeItem);
			}
		}
	}

	/**
	 * Returns the element and its ancestors, nearest first, stopping after the first non-dir
	 * ancestor whose original tag is "window", which is itself included.
	 */
	public List<XuiElement> getExpandElements(XuiElement element) {
		List<XuiElement> results = new ArrayList<XuiElement>();
		XuiElement parentElement = element;
		while (parentElement != null) {
			results.add(parentElement);
			if (!parentElement.isDir() && "window".equals(parentElement.getOriginalLocalTagName())) {
				return results;
			}
			parentElement = parentElement.getParentElement();
		}
		return results;
	}

	/**
	 * Depth-first search matching item data by identity; returns null when no item under root
	 * holds that exact object.
	 */
	private TreeItem findTreeItem(TreeItem root, XuiElement element) {
		if (root.getData() == element) {
			return root;
		}
		TreeItem[] items = root.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = findTreeItem(items[i], element);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	private void initTreeListeners() {
		this.tree.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				TreeItem[] treeItems = tree.getSelection();
				if (treeItems.length < 1)
					return;
				XuiElement element = (XuiElement) treeItems[0].getData();
				XuiElement parentElement = element.getParentElement();
				if (element.getName().equals("view") && parentElement != null
						&& parentElement.getName().equals("window")) {
					designPanel.initData();
					treeViewer.refresh(true);
					return;
				}
				if(element.isDir()) {
					@SuppressWarnings("unchecked")
					List<XuiElement> dElements = element.getChildren();
					if (dElements.size() > 0)
						element = dElements.get(0);
				}
				dataModel.fireEvent(new XuiDataModelChangedEvent(dataModel, element,
						5));
			}

			@Override
			public void mouseDown(MouseEvent e) {
				TreeItem[] treeItems = tree.getSelection();
				List<XuiElement> selections = new ArrayList<XuiElement>();
				for (TreeItem treeItem : treeItems) {

					XuiElement element = (XuiElement) treeItem.getData();
					selections.add(element);
				}
				if (treeItems.length >= 1) {
					if (((XuiElement) treeItems[0].getData()).isDir()) {
						return;
					}
					if(e.button == 1)
						return;
					
					{
						Element contextMenuConfig = designPanel
								.getActionItemConfig(selections);
						Menu menu = contextMenuManager.getMenu(
								contextMenuConfig, tree, selections);
						if (menu == null)
							return;
						if (menu != null) {
							tree.setMenu(menu);
						}
					}
				}
			}

			@Override
			public void mouseUp(MouseEvent e) {
			}
		});

		// Keeps expandedElements in step with what the user expands and collapses, so the toolbar
		// actions can restore it.
		treeViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				expandedElements.add(event.getElement());
			}
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				expandedElements.remove(event.getElement());
			}
		});
	}

	@Override
	protected void checkSubclass() {

	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	private void initProviders(TreeViewer viewer) {
		TreeContentProvider contentProvider = new TreeContentProvider();
		viewer.setLabelProvider(new TreeLabelProvider());
		viewer.setContentProvider(contentProvider);

	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public Tree getTree() {
		return tree;
	}

	/**
	 * Pushes the first selected element as a one-item input onto history, shows only that subtree,
	 * and reapplies the recorded expansion; does nothing when nothing is selected.
	 */
	private void showSingleNode() {
		TreeItem[] items = tree.getSelection();
		if (items.length > 0) {
			XuiElement element = (XuiElement) items[0].getData();
			List<XuiElement> results = new ArrayList<XuiElement>();
			results.add(element);
			history.add(results);
			treeViewer.setInput(results);
			treeViewer.setExpandedElements(expandedElements.toArray());
		}
	}

	/**
	 * Records the element once, then reapplies the whole expansion list to the viewer.
	 */
	public void addExpandElement(XuiElement element) {
		if (!expandedElements.contains(element))
			expandedElements.add(element);
		treeViewer.setExpandedElements(expandedElements.toArray());
	}

	@Override
	public void dispose() {
		super.dispose();
		treeViewer = null;
		if (!tree.isDisposed())
			tree.dispose();
		if (menu != null && !menu.isDisposed())
			menu.dispose();
		dataModel = null;
		history.clear();
		expandedElements.clear();
		designPanel = null;
		if (contextMenuManager != null)
			contextMenuManager.dispose();
	}

	class TreeContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {
		public void inputChanged(Viewer v1, Object v2, Object v3) {
		}

		public void dispose() {
		}

		/**
		 * Only a List input yields root elements; any other input shows an empty tree.
		 */
		public Object[] getElements(Object parent) {
			if (parent instanceof List) {
				return ((List<?>) parent).toArray();
			}
			return new Object[0];
		}

		/**
		 * Returns null for every child.
		 */
		public Object getParent(Object child) {
			return null;
		}

		@SuppressWarnings("unchecked")
		public Object[] getChildren(Object parent) {
			XuiElement element = (XuiElement) parent;
			List<XuiElement> childs = new ArrayList<XuiElement>();
			if (!element.getName().equals("resource"))
				childs = collectVisibleChildren(element);
			else
				childs = element.getVisibleChildren();
			if (childs == null || !element.isVisible()) {
				return new Object[0];
			}
			if (element.getPropertyList().size() == 1) {
				return new Object[0];
			}
			return childs.toArray();

		}

		@SuppressWarnings("unchecked")
		public boolean hasChildren(Object parent) {
			XuiElement element = (XuiElement) parent;
			if (!element.isVisible())
				return false;

			List<XuiElement> childs = new ArrayList<XuiElement>();
			if (!element.getName().equals("resource"))
				childs = collectVisibleChildren(element);
			else
				childs = element.getVisibleChildren();

			return childs != null && !childs.isEmpty();
		}

		@SuppressWarnings("unchecked")
		private List<XuiElement> collectVisibleChildren(XuiElement parentElement) {
			List<XuiElement> allList = parentElement.getChildren();
			List<XuiElement> results = new ArrayList<XuiElement>();
			for (XuiElement element : allList) {
				// A "default" element that is the only child is transparent: its collected
				// children are returned in place of the whole list.
				if (element.getName().equals("default")
						&& allList.size() == 1) {
					return collectVisibleChildren(element);
				}
				if (element.getPropertyList().size() > 1 && element.isVisible()) {
					results.add(element);
				} else if (element.getName().equals("resource")) {
					results.add(element);
				} else {
					if (element.isVisible()) {
						results.addAll(collectVisibleChildren(element));
					}
				}
			}
			return results;
		}
	}

	class TreeLabelProvider extends LabelProvider implements IColorProvider,
			ILabelProvider {
		public String getText(Object element) {
			XuiElement xuiElement = (XuiElement) element;
			return xuiElement.getDisplayName();
		}

		public Image getImage(Object element) {
			XuiElement xuiElement = (XuiElement) element;
			// The icon is looked up as basePath + "/img/" + icon through ImageManager.
			Image image = ImageManager.getIconByFileName(xuiElement.getBasePath() + "/img/" + xuiElement.getIcon());
			return image;
		}

		public Color getBackground(Object parent) {
			return null;
		}

		public Color getForeground(Object obj) {
			// New elements are drawn in blue; every other element uses the default colours.
			if (((XuiElement) obj).isNew()) {
				return Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
			}
			return null;
		}
	}

	public XuiDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Registers this panel for model events and rebuilds the tree from the root; the model must
	 * not be null.
	 */
	public void setDataModel(XuiDataModel dataModel) {
		this.dataModel = dataModel;
		this.dataModel.addXuiDataChangedListener(this);
		reloadRoot();
	}

	/**
	 * Resets history and expansion, shows the root as the only input with auto-expand level 3, and
	 * selects the first item. The root and its direct children are recorded as expanded, so the
	 * back and single-node actions restore the initial view. A null root leaves the previous input
	 * shown.
	 */
	private void reloadRoot() {
		history.clear();
		expandedElements.clear();
		XuiElement rootElement = this.dataModel.getXuiRoot();
		if (rootElement != null) {
			treeViewer.setAutoExpandLevel(3);
			List<XuiElement> list = new ArrayList<XuiElement>();
			list.add(rootElement);
			treeViewer.setInput(list);
			if (treeViewer.getTree().getItemCount() > 0)
				tree.select(tree.getItem(0));
			expandedElements.add(rootElement);
			@SuppressWarnings("unchecked")
			List<XuiElement> children = rootElement.getChildren();
			expandedElements.addAll(children);
		}
	}

	public void xuiDataModelChanged(XuiDataModelChangedEvent event) {
		// Type 2 relabels the node in place, type 4 rebuilds from the root and type 1 refreshes
		// the node's parent subtree; other types are ignored here.
		if (event.getEventType() == 2) {
			this.treeViewer.update(event.getCurrentNode(), null);
		} else if (event.getEventType() == 4) {
			reloadRoot();
		} else if (event.getEventType() == 1) {
			this.treeViewer.refresh(event.getCurrentNode().getParentElement());
		}
	}

	@Override
	public Control getControl() {
		// The IDesignViewer accessors return no control, no selection provider and an empty title.
		return null;
	}
	@Override
	public ISelectionProvider getSelectionProvider() {
		return null;
	}
	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void setDocument(IDocument domDocument) {
		// Borrows the existing shared read model for the document and hands its DOM document to
		// the data model; a document with no existing model or a non-DOM model is ignored.
		// dataModel must be set beforehand.
		IStructuredModel structuredModelForRead = null;
		try {
			structuredModelForRead = StructuredModelManager.getModelManager().getExistingModelForRead(domDocument);
			if (structuredModelForRead != null && structuredModelForRead instanceof IDOMModel) {
				Object contentNodeList = null;
				IDOMDocument itemDom = ((IDOMModel) structuredModelForRead).getDocument();
				dataModel.setXmlDocument(itemDom);
			}
		} finally {
			// The read is released in finally, so it is released even when setXmlDocument throws.
			if (structuredModelForRead != null) {
				structuredModelForRead.releaseFromRead();
			}
		}
	}
}
