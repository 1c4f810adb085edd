/*
 * Lists the "item" children of an XML document's root element as a flat tree beside a detail
 * panel, and lets the user add, rename and delete them or jump to their source. initDocumentData
 * stores the DOM, and loadTypes gathers the items into the elements list, which is also the
 * viewer's input. Add and delete change both the DOM and that list, then refresh the viewer so it
 * reads the list again. Each change of selection updates currentElement and then reloads the
 * detail panel. The toolbar and the context menu call the same methods, and both need
 * initDocumentData to have run first.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import swing2swt.layout.BorderLayout;

public class WidgetConfigComposite extends Composite {

	private Document document;
	private TreeViewer treeViewer;
	private Tree tree;
	private WidgetDetailPanel detailPanel;

	private ToolItem addItem;
	private ToolItem editItem;
	private ToolItem deleteItem;
	
	/**
	 * The element whose details the panel shows; it is set on tree selection, after add or delete,
	 * and when the types are loaded.
	 */
	private Element currentElement;

	/**
	 * Shared list of "item" elements: it is the tree viewer's input and the name list the dialog
	 * checks for duplicates, so it must change in step with the DOM.
	 */
	List<Element> elements = new ArrayList<Element>();

	/**
	 * Null when the two-argument constructor is used; gotoSource checks for this before jumping.
	 */
	public WidgetConfigEditorPart editorPart;



	public Document getDocument() {
		return document;
	}

	/**
	 * @wbp.parser.constructor
	 */
	public WidgetConfigComposite(Composite parent, int style,WidgetConfigEditorPart editorPart) {
		this(parent, style);
		this.editorPart = editorPart;
	}
	
	public WidgetConfigComposite(final Composite parent, final int style) {
		super(parent, style);
		// The swing2swt BorderLayout places children by the "North" and "Center" strings given as
		// their layout data below.
		this.setLayout(new BorderLayout(0, 0));
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData("North");
		this.addItem = new ToolItem(toolBar, SWT.PUSH);
		this.addItem.setText("添加类型");
		this.addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		this.addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WidgetConfigComposite.this.addType();
			}
		});
		this.editItem = new ToolItem(toolBar, SWT.PUSH);
		this.editItem.setText("修改类型");
		this.editItem.setImage(ImageManager.getIconByFileName("add.gif"));
		this.editItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WidgetConfigComposite.this.editType();
			}
		});
		this.deleteItem = new ToolItem(toolBar, SWT.PUSH);
		this.deleteItem.setText("删除");
		this.deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		this.deleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WidgetConfigComposite.this.deleteType();
			}
		});

		SashForm sashForm = new SashForm(this, SWT.NONE);
		sashForm.setLayoutData("Center");

		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new FillLayout());
		// The single tree column is fed by the flat content provider, so every item is a top-level
		// row.
		this.treeViewer = new TreeViewer(composite, SWT.BORDER | SWT.SINGLE | SWT.MULTI);
		treeViewer.setLabelProvider(new TreeLabelProvider());
		treeViewer.setContentProvider(new TreeContentProvider());

		tree = treeViewer.getTree();
		// A fresh context menu is built on each mouse press from the current selection and set on
		// the tree, so the menu always matches the latest selected row.
		tree.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				Element element = null;
				TreeItem[] selection = tree.getSelection();
				TreeItem item = null;
				if(selection !=null && selection.length>0){
					 item = selection[0];
					 element = (Element) item.getData();
				}
				Menu menu = WidgetConfigComposite.this.createContextMenu(element, null, true,item);
				if (menu != null) {
					tree.setMenu(menu);
				}  
			}
		});
		// Selecting a row makes its element current before the detail panel reloads, so the panel
		// loads the newly selected element.
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selection = tree.getSelection();
				if(selection !=null && selection.length>0){
					Element element = (Element) selection[0].getData();
					currentElement = element;
					detailPanel.loadData();
				}
			}
		});

		this.detailPanel = new WidgetDetailPanel(sashForm, SWT.NONE, this);
		// Relative widths: the tree gets 70 of 497 parts, about 14% of the width, and the detail
		// panel gets the rest.
		sashForm.setWeights(new int[] { 70, 427 });
	}

	/**
	 * Removes the selected item from the root element and from the list, then selects the row now
	 * at the same position. For example, deleting the third of three rows leaves two rows, and
	 * min(2, 1) selects the last one. When no rows remain, the current element is cleared.
	 */
	private void deleteType() {
		TreeItem[] selection = this.tree.getSelection();
		if (selection.length > 0) {
			Element element = (Element) selection[0].getData();
			document.getDocumentElement().removeChild(element);
			// The index must be read before the element leaves the list, because afterwards
			// indexOf would return -1.
			int index = this.elements.indexOf(element);
			this.elements.remove(element);
			this.treeViewer.refresh();
			TreeItem[] items = this.tree.getItems();
			if(items.length >0){
				int r = Math.min(index, items.length - 1);
				this.tree.select(items[r]);
				currentElement = (Element) items[r].getData();
			}else{
				currentElement = null;
			}
			detailPanel.loadData();
		}
		buttonState();
	}

	/**
	 * Renames the selected item through the name dialog. The label attribute is written, and the
	 * tree refreshed, only when the dialog returns a name that differs from the current one.
	 */
	private void editType() {
		TreeItem[] selection = this.tree.getSelection();
		if (selection.length > 0) {
			Element element = (Element) selection[0].getData();
			TypeNameDialog nameDialog = new TypeNameDialog(this.getShell(), "修改",
					this.elements, element);
			nameDialog.open();
			String name = nameDialog.typeName;
			if (name != null && !name.equals(element.getAttribute("label"))) {
				element.setAttribute("label", name);
				this.treeViewer.refresh();
			}
		}
	}

	/**
	 * Opens the dialog with no element, so any existing label counts as a duplicate. On OK it
	 * appends a new "item" to the root and to the list, then finds the new row by identity and
	 * makes it current.
	 */
	private void addType() {
		TypeNameDialog nameDialog = new TypeNameDialog(this.getShell(), "新建", this.elements,
				null);
		nameDialog.open();
		String name = nameDialog.typeName;
		if (name != null) {
			Element element = document.createElement("item");
			element.setAttribute("label", name);
			document.getDocumentElement().appendChild(element);
			this.elements.add(element);
			treeViewer.refresh();
			TreeItem[] items = this.tree.getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i].getData() == element) {
					this.treeViewer.setSelection(null);
					this.tree.setSelection(items[i]);
					currentElement = (Element) items[i].getData();
					detailPanel.loadData();
					break;
				}
			}
		}
		buttonState();
	}

	/**
	 * With isTree set, the menu is attached to the tree, or built under the given menu when one is
	 * passed. Otherwise the items are added straight into the given menu. The element and item
	 * arguments are not used here, because each action reads the tree selection when it runs.
	 */
	private Menu createContextMenu(Element element, Menu menu, boolean isTree, TreeItem item) {
		Menu contextMenu = null;
		if (isTree) {
			if (menu == null)
				contextMenu = new Menu(this.tree);
			else
				contextMenu = new Menu(menu);
		} else {
			contextMenu = menu;
		}  	
		MenuItem addItem = new MenuItem(contextMenu, SWT.NONE);
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.setText("增加类型");
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addType();
			}
		});
		MenuItem editItem = new MenuItem(contextMenu, SWT.NONE);
		editItem.setImage(ImageManager.getIconByFileName("add.gif"));
		editItem.setText("修改类型");
		editItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editType();
			}
		});
		MenuItem deleteItem = new MenuItem(contextMenu, SWT.NONE);
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		deleteItem.setText("删除");
		deleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteType();
			}
		});

		new MenuItem(contextMenu, SWT.SEPARATOR);

		MenuItem gotoSourceItem = new MenuItem(contextMenu, SWT.NONE);
		gotoSourceItem.setImage(ImageManager.getIconByFileName("element.gif"));
		gotoSourceItem.setText("跳转源码");
		gotoSourceItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				gotoSource();
			}
		});

		return contextMenu;
	}

	/**
	 * The selected element must also be an IndexedRegion. Its start offset, the position of the
	 * element in the source text, is passed to the editor part.
	 */
	private void gotoSource() {
		TreeItem[] selection = tree.getSelection();
		if(selection.length <1){
			return;
		}
		Element firstElement = (Element) selection[0].getData();
		IndexedRegion indexedRegion = (IndexedRegion) firstElement;
		int startOffset = indexedRegion.getStartOffset();
		if(this.editorPart !=null){
			this.editorPart.gotoSource(startOffset);
		}
	}
	
	/**
	 * Only the edit and delete items depend on the selection; the add item stays enabled.
	 */
	public void buttonState() {
		TreeItem[] selections = treeViewer.getTree().getSelection();
		if (selections == null || selections.length == 0) {
			deleteItem.setEnabled(false);
			editItem.setEnabled(false);
		} else {
			deleteItem.setEnabled(true);
			editItem.setEnabled(true);
		}
	}
	
	/**
	 * Replaces the list with the root's direct "item" children and selects the first one. If there
	 * are none, the current element keeps its previous value.
	 */
	private void loadTypes(){
		this.elements = W3cDocumentHelper.getChildXmlElementList(document.getDocumentElement(), "item" ); 
		this.treeViewer.setInput(this.elements); 
		TreeItem[] items = this.tree.getItems();
		if(items.length >0){
			this.tree.select(items[0]);
			this.currentElement = (Element) items[0].getData();
			detailPanel.loadData();
		}
		buttonState();
	}
	
	public Element getCurrentElement() {
		return currentElement;
	}

	/**
	 * Must be called before any add or delete, because those use the stored document.
	 */
	public void initDocumentData(Document dom) {
		this.document = dom;
		loadTypes();
	}
	
	/**
	 * Modal name prompt. typeName is null unless OK is pressed with a valid name, so callers open
	 * it and then read typeName to decide what to do.
	 */
	class TypeNameDialog extends Dialog {
		private Label typeLabel;
		private Text nameText;

		private String title;
		private List<Element> types;
		private Element element;

		public String typeName;

		protected TypeNameDialog(Shell parentShell, String title, List<Element> types,
				Element element) {
			super(parentShell);
			this.title = title;
			this.types = types;
			this.element = element;
		}

		protected Control createDialogArea(Composite container) {
			// The superclass returns a composite with a GridLayout; two columns put the label and
			// the text field on one row.
			Composite area = (Composite) super.createDialogArea(container);
			GridLayout layout = (GridLayout) area.getLayout();
			layout.numColumns = 2;
			this.typeLabel = new Label(area, SWT.NONE);
			this.typeLabel.setText("类型名称：");
			this.nameText = new Text(area, SWT.BORDER);
			this.nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			if (element != null) {
				nameText.setText(element.getAttribute("label"));
			}
			this.nameText.selectAll();
			 
			return area;
		}

		protected Point getInitialSize() {
			// Fixed width of 380 pixels, with the height taken from the shell's preferred size.
			return new Point(380, getShell().computeSize(-1, -1).y);
		}

		protected void createButtonsForButtonBar(Composite parent) {
			// Ids 0 and 1 are JFace's OK and Cancel ids, so the superclass still handles closing
			// the dialog and its return code.
			createButton(parent, 0, "确定", false);
			createButton(parent, 1, "取消", false);
		}

		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(this.title);
		}

		/**
		 * A failed check returns before the superclass handles OK, so the dialog stays open to let
		 * the user correct the name.
		 */
		protected void buttonPressed(int buttonId) {
			if (buttonId == 0) {
				if (!validateName())
					return;
				super.buttonPressed(buttonId);
			} else {
				this.typeName = null;
				super.buttonPressed(buttonId);
			}
		}

		/**
		 * Only the exact empty string is rejected, because the text is compared as typed without
		 * trimming. A name equal to another element's label fails; a match with the element being
		 * edited passes, so saving a rename unchanged is allowed.
		 */
		private boolean validateName() {
			String name = nameText.getText();
			if (name.equals("")) {
				MessageDialog.openError(getShell(), "提示", "请填写名称！");
				return false;
			}
			for (int i = 0; i < types.size(); i++) {
				if (name.equals(types.get(i).getAttribute("label"))) {
					if (types.get(i) != element) {
						MessageDialog.openError(getShell(), "提示", "名称重复！");
						return false;
					}
				}
			}
			this.typeName = name;
			return true;
		}
	}

	/**
	 * Flat provider: getElements turns the list input into an array, and no node has children or a
	 * parent.
	 */
	class TreeContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {

		public void dispose() {
			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}

		public Object[] getChildren(Object Object) {
			return null;
		}

		public Object getParent(Object Object) {
			return null;
		}

		public boolean hasChildren(Object Object) {
			return false;
		}

		public Object[] getElements(Object Object) { 
			if (Object instanceof List) {
				List<?> input = (List<?>) Object; 
				return input.toArray();
			} else {
				return new Object[0];
			}
		} 
	}

	class TreeLabelProvider extends LabelProvider implements IColorProvider,ILabelProvider { 
		public String getText(Object element) {
			// Objects that are not elements show the fixed text "item".
			String label = "item";
			if (element instanceof Element) {
				Element node = (Element) element;
				label =   node.getAttribute("label");
			} 
			return label;
		}

		public Image getImage(Object element) { 
			return ImageManager.getIconByFileName("screen.gif");
		}

		public Color getBackground(Object element) { 
			return null;
		}

		public Color getForeground(Object element) { 
			return null;
		}
	}

}
