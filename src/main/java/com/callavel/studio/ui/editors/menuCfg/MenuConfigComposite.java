/*
 * Edits a menu configuration held as a W3C DOM tree of nested "item" elements, shown in a
 * multi-column SWT tree with a toolbar and a per-item context menu. The viewer's input is a
 * mutable List of the top-level item elements, while the content provider reads children straight
 * from the DOM. Each edit therefore changes the DOM first, mirrors top-level changes into the
 * input list, and then refreshes the viewer. Function items are built by parsing a business model
 * on a background thread while the UI thread polls inside a progress dialog, then merging that
 * model's activities under the selected item. setDocument must be called, and a List input set on
 * the viewer, before any add or remove action runs.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.StudioConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import swing2swt.layout.BorderLayout;

public class MenuConfigComposite extends Composite {
    /**
     * DOM that every item element belongs to; the add actions create their nodes with it so they
     * can be appended into the same tree. Null until setDocument is called.
     */
    private Document document;
    private TreeViewer treeViewer;
    Tree tree;
    TreeEditor treeEditor;
    /**
     * Read-only combo over displayTypes, so its value is an Integer index rather than the text.
     */
    private ComboBoxCellEditor displayEditor;
    /**
     * Position matters: toDisplayIndex and MenuCellModifier.modify map between the display
     * attribute and this index, and index 0 stands for "no display attribute".
     */
    private String[] displayTypes = new String[] { "无", "solid", "hide" };

    private ToolItem addRootItem;
    private ToolItem addChildItem;
    private ToolItem addFunctionItem;
    private ToolItem moveUpItem;
    private ToolItem moveDownItem;
    private ToolItem removeItem;

    private String modelName;
    /**
     * When true, the context menu gains a go-to-source entry, addFunctionItem asks the user for
     * the module, and moveItem marks the editor dirty.
     */
    private boolean inEditorPart;

    /**
     * Null when the two-argument constructor is used; gotoSource checks for that, but
     * selectModuleName and moveItem only touch it when inEditorPart is true and assume it is
     * present then.
     */
    private MenuConfigEditorPart editorPart;

    /**
     * Shared between the model-loading thread and the UI thread: the loader assigns model and then
     * sets modelLoaded, and waitForModelLoad polls modelLoaded. addFunctionItem resets both before
     * each load.
     */
    boolean modelLoaded = false;
    public Model model = null;

    /**
     * Create the composite
     */
    public MenuConfigComposite(Composite parent, int style, MenuConfigEditorPart editorPart) {
        // editorPart is still null while the delegated constructor runs; that is harmless because
        // no listener fires during construction.
        this(parent, style);
        this.editorPart = editorPart;
    }

    /**
     * Builds the eight-column tree, its cell editors and providers, and a toolbar with six
     * actions. buttonState is not called here, so the toolbar buttons keep their default enabled
     * state until the first selection change.
     */
    public MenuConfigComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new BorderLayout(0, 0));

        // SWT.VIRTUAL lets the tree create rows lazily as the content provider is asked for them.
        treeViewer = new TreeViewer(this, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        tree = treeViewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        TreeColumn name = new TreeColumn(tree, SWT.LEFT);
        name.setText("菜单项名称(*)");
        name.setWidth(240);

        // 图标
        TreeColumn icon = new TreeColumn(tree, SWT.LEFT);
        icon.setText("图标");
        // Zero width and no resizing hide the generic icon column, while its editor and label text
        // still exist.
        icon.setWidth(0);
        icon.setResizable(false);

        TreeColumn icon16 = new TreeColumn(tree, SWT.LEFT);
        icon16.setText("ICON16");
        icon16.setWidth(80);

        TreeColumn icon32 = new TreeColumn(tree, SWT.LEFT);
        icon32.setText("ICON32");
        icon32.setWidth(80);

        TreeColumn icon64 = new TreeColumn(tree, SWT.LEFT);
        icon64.setText("ICON64");
        icon64.setWidth(80);

        TreeColumn display = new TreeColumn(tree, SWT.LEFT);
        display.setText("展示类型");
        display.setWidth(80);

        TreeColumn activity = new TreeColumn(tree, SWT.LEFT);
        activity.setText("流程环节");
        activity.setWidth(100);

        TreeColumn process = new TreeColumn(tree, SWT.LEFT);
        process.setText("流程路径");
        process.setWidth(400);

        // Editor array index equals column index; slots 6 and 7 stay null, so activity and process
        // cannot be edited in place.
        CellEditor[] editors = new CellEditor[tree.getColumnCount()];
        editors[0] = new TextCellEditor(tree, SWT.NONE);
        editors[1] = new TextCellEditor(tree, SWT.NONE);
        editors[2] = new TextCellEditor(tree, SWT.NONE);
        editors[3] = new TextCellEditor(tree, SWT.NONE);
        editors[4] = new TextCellEditor(tree, SWT.NONE);
        displayEditor = new ComboBoxCellEditor(tree, displayTypes, SWT.READ_ONLY);
        editors[5] = displayEditor;

        treeViewer.setCellEditors(editors);
        // These names are what MenuCellModifier compares against; the name at position i is the
        // property of column i.
        String[] props = new String[] { "菜单项名称", "图标", "ICON16", "ICON32", "ICON64", "展示类型", "流程" };
        treeViewer.setColumnProperties(props);
        treeViewer.setCellModifier(new MenuCellModifier());
        treeViewer.setLabelProvider(new MenuLabelProvider());
        treeViewer.setContentProvider(new MenuContentProvider());

        // Any selection change recomputes which toolbar actions apply.
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                buttonState();
            }

        });

        treeEditor = new TreeEditor(tree);

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData("North");

        addRootItem = new ToolItem(toolBar, SWT.PUSH);
        addRootItem.setText("添加顶层菜单目录");
        addRootItem.setImage(ImageManager.getIconByFileName("add.gif"));
        addRootItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                addRootItem();
            }
        });

        addChildItem = new ToolItem(toolBar, SWT.PUSH);
        addChildItem.setText("添加子菜单目录");
        addChildItem.setImage(ImageManager.getIconByFileName("add.gif"));
        addChildItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only the first selected row is used; with nothing selected the click does
                // nothing.
                TreeItem[] items = tree.getSelection();
                if (items.length > 0) {
                    TreeItem item = items[0];
                    Element element = (Element) item.getData();
                    addChildItem(element, item);
                }
            }
        });
        
        addFunctionItem = new ToolItem(toolBar, SWT.PUSH);
        addFunctionItem.setText("添加功能菜单项");
        addFunctionItem.setImage(ImageManager.getIconByFileName("add.gif"));
        addFunctionItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                TreeItem[] items = tree.getSelection();
                if (items.length > 0) {
                    TreeItem item = items[0];
                    Element element = (Element) item.getData();
                    addFunctionItem(element, item);
                }
            }
        });

        moveUpItem = new ToolItem(toolBar, SWT.PUSH);
        moveUpItem.setText("上移");
        moveUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
        moveUpItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveItem(true);
            }
        });

        moveDownItem = new ToolItem(toolBar, SWT.PUSH);
        moveDownItem.setText("下移");
        moveDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
        moveDownItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveItem(false);
            }
        });

        removeItem = new ToolItem(toolBar, SWT.PUSH);
        removeItem.setText("删除");
        removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));
        removeItem.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            // buttonState runs again because the removed row may have been the selection.
            public void widgetSelected(SelectionEvent e) {
                TreeItem[] items = tree.getSelection();
                if (items.length > 0) {
                    TreeItem item = items[0];
                    Element element = (Element) item.getData();
                    removeItem(element, item);
                    buttonState();
                }
            }
        });

        treeEditor.horizontalAlignment = SWT.LEFT;
        treeEditor.grabHorizontal = true;

        addTreeMouseListener();
    }

    private void addTreeMouseListener() {
        tree.addMouseListener(new MenuTreeMouseListener(this));
    }

    /**
     * With self true a new menu is built, on the tree when menu is null or as a cascade under menu
     * otherwise; with self false the entries are appended to menu itself. The add and delete
     * entries act on the element and item captured here, not on whatever is selected when they are
     * clicked.
     */
    final Menu createContextMenu(final Element element, Menu menu, boolean self, final TreeItem item) {
        Menu subMenu = null;
        if (self) {
            if (menu == null) {
                subMenu = new Menu(tree);
            } else {
                subMenu = new Menu(menu);
            }
        } else {
            subMenu = menu;
        }

        MenuItem addChild = new MenuItem(subMenu, SWT.NONE);
        addChild.setImage(ImageManager.getIconByFileName("add.gif"));
        addChild.setText("增加子菜单目录");
        addChild.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                addChildItem(element, item);
            }
        });
        
        MenuItem addFunction = new MenuItem(subMenu, SWT.NONE);
        addFunction.setImage(ImageManager.getIconByFileName("add.gif"));
        addFunction.setText("增加功能菜单项");
        addFunction.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                addFunctionItem(element, item);
            }
        });

        MenuItem delete = new MenuItem(subMenu, SWT.NONE);
        delete.setImage(ImageManager.getIconByFileName("remove.gif"));
        delete.setText("删除");
        delete.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                removeItem(element, item);
            }
        });

        if (inEditorPart) {
            new MenuItem(subMenu, SWT.SEPARATOR);
            MenuItem gotoSource = new MenuItem(subMenu, SWT.NONE);
            gotoSource.setImage(ImageManager.getIconByFileName("element.gif"));
            gotoSource.setText("跳转源码");
            gotoSource.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    gotoSource();
                }
            });
        }
        return subMenu;
    }

    /**
     * Reads the current selection, not the element the context menu was built for, and passes the
     * element's start offset to the editor part.
     */
    private void gotoSource() {
        TreeItem[] selection = tree.getSelection();
        if (selection.length < 1) {
            return;
        }
        TreeItem item = selection[0];
        Element ele = (Element) item.getData();
        // The cast requires the DOM nodes to implement IndexedRegion, as nodes of a structured
        // source-editor model do.
        int sOffset = ((IndexedRegion) ele).getStartOffset();
        if (editorPart != null) {
            editorPart.gotoSource(sOffset);
        }
    }

    /**
     * Maps the display attribute to the combo index: "hide" gives 2, "solid" gives 1, and anything
     * else, including the empty string a missing attribute yields, gives 0.
     */
    private int toDisplayIndex(String display) {
        if ("hide".equals(display)) {
            return 2;
        }
        if ("solid".equals(display)) {
            return 1;
        }
        return 0;
    }

    /**
     * Add and remove need only a selection; move up and move down also depend on the selected
     * element's position among its sibling item elements.
     */
    public void buttonState() {
        TreeItem[] selection = treeViewer.getTree().getSelection();
        if (selection == null || selection.length == 0) {
            addChildItem.setEnabled(false);
            addFunctionItem.setEnabled(false);
            moveUpItem.setEnabled(false);
            moveDownItem.setEnabled(false);
            removeItem.setEnabled(false);

        } else {
            addChildItem.setEnabled(true);
            addFunctionItem.setEnabled(true);
            removeItem.setEnabled(true);

            // For a top-level row the DOM parent is the document element, so siblings are the
            // other top-level items.
            Element element = (Element) selection[0].getData();
            Element parent = (Element) element.getParentNode();
            List<Element> items = W3cDocumentHelper.getChildXmlElementList(parent, "item");
            int index = items.indexOf(element);
            // Example: with three siblings, index 1 enables both moves; index 2 gives 2 >= 3 - 1,
            // so only move up stays enabled; index 0 disables move up.
            if (index <= 0) {
                moveUpItem.setEnabled(false);
            } else {
                moveUpItem.setEnabled(true);
            }

            if (index >= items.size() - 1) {
                moveDownItem.setEnabled(false);
            } else {
                moveDownItem.setEnabled(true);
            }
        }
    }

    /**
     * Appends a new solid root item at the end of both the DOM and the input list, which keeps
     * their top-level order identical, as moveItem relies on.
     */
    private void addRootItem() {
        Element element = document.createElement("item");
        element.setAttribute("display", "solid");
        element.setAttribute("label", "顶级菜单目录");
        document.getDocumentElement().appendChild(element);

        // The input must be a mutable List, since the new element is added to it directly.
        @SuppressWarnings("unchecked")
        List<Element> items = (List<Element>) treeViewer.getInput();
        items.add(element);
        treeViewer.refresh();
        treeViewer.setSelection(null);
        // Finds the new row by identity among the top-level rows and selects it; Tree.select sends
        // no selection event, hence the explicit buttonState call below.
        for (TreeItem t : treeViewer.getTree().getItems()) {
            if (t.getData() == element) {
                treeViewer.getTree().select(t);
                break;
            }
        }

        buttonState();
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Appends a new solid child under element. The viewer's input list is not touched because only
     * top-level items live there; refresh rebuilds the children from the DOM through the content
     * provider.
     */
    private void addChildItem(Element element, TreeItem item) {
        Element subElement = document.createElement("item");
        subElement.setAttribute("display", "solid");
        subElement.setAttribute("label", "子菜单目录");
        element.appendChild(subElement);
        new TreeItem(item, SWT.NONE).setData(subElement);
        if (!item.getExpanded()) {
            item.setExpanded(true);
        }
        treeViewer.refresh();
    }

    /**
     * Detaches element, and with it all of its descendants, from its DOM parent. List.remove on
     * the input list only has an effect for top-level items and returns false otherwise.
     */
    private void removeItem(Element element, TreeItem item) {
        @SuppressWarnings("unchecked")
        List<Element> items = (List<Element>) treeViewer.getInput();
        items.remove(element);
        element.getParentNode().removeChild(element);
        // A child row also has its slot in the parent row cleared so that the refresh rebuilds it
        // from the DOM.
        if (item.getParentItem() != null) {
            item.getParentItem().clear(item.getParentItem().indexOf(item), true);
        }

        treeViewer.refresh();
    }
    
    /**
     * Lets the user pick a module and returns the "name" value of the first selected record, or
     * null if the dialog is cancelled or nothing is selected.
     */
    private String selectModuleName(){
        CommonSelectorDialog sDialog = new CommonSelectorDialog(StudioPlugin2.getShell(), false, true,"选择目录");
        String path = CommonUtil.rebuildFilePath(this.editorPart.getFilePath());
        // Derives the application name from the editor's file path: if the UI path is "/ws/UI" and
        // the file is "/ws/UI/app1/menu.xml", appPath becomes "app1/menu.xml" and appName "app1".
        String appPath = path.replace(StudioConfig.getUIPath(), "");
        appPath = appPath.substring(1);
        String appName = appPath.split("/")[0];
        if (path.startsWith(StudioConfig.getUIPath())) {
            sDialog.setDataSet(ModelDataSourceManager.getUIModelTreeDataSet(null,
                    StudioConfig.getUIPath(), appName));
        }
        // 0 is the JFace Window.OK return code.
        if (sDialog.open() == 0) {
            Iterator<DataRecord> it = sDialog.getSelections().iterator();
            if (it.hasNext()) {
                DataRecord record = it.next();
                return (String) record.getValue("name");
            }
        }
        return null;
    }

    /**
     * Fills the selected item with menu entries for every static and business activity of every
     * process in the module named by modelName, matching existing entries by their process and
     * activity attributes.
     */
    private void addFunctionItem(Element element, TreeItem item) {
        // Captured as a final local so the anonymous thread below can read it.
        final String bizPath = StudioConfig.getBIZPath();
        // Inside the editor the module comes from the selector dialog; cancelling it leaves the
        // DOM unchanged.
        if(inEditorPart){
            this.modelName = selectModuleName();
            if(this.modelName == null)return;
        }
        
        // Cleared before the thread starts so the wait loop cannot see a true value left over from
        // an earlier load.
        this.modelLoaded = false;
        this.model = null;
        new Thread(){
            @Override
            public void run() {
                HashMap<String,Object> context = new HashMap<String,Object>();
                try{
                    model = ModelParser.parseModel(bizPath, modelName, context, false, false,false, null,false);
                    modelLoaded = true;
                }catch(Exception e){
                    // A failing parse still ends the wait loop; model stays null and is reported
                    // as not found below.
                    modelLoaded = true;
                }
            }
        }.start();
        
        // Blocks here until the load finishes or the user cancels; if cancelled first, model is
        // usually still null and the not-found message is shown.
        waitForModelLoad();
        
        if(model==null){
            MessageDialog.openInformation(this.getShell(), "提示", "工程/BIZ下找不到模块"+this.modelName);
            return;
        }
        boolean hasActivitys = false;
        // items is a snapshot of the selected item's existing child entries; the loops below take
        // matched entries out of it, and what remains for a process is deleted at the end of that
        // process.
        List<com.callavel.design.model.element.Process> processes = model.getProcessList();
        Element itemElement = (Element) item.getData();
        List<Element> items = W3cDocumentHelper.getChildXmlElementList(itemElement, "item");
        for (com.callavel.design.model.element.Process process : processes) {
            String processName = process.getName();
            // Example: module "m1" with process "p1" and activity "a1" gives process path "m1/p1"
            // and url "m1/a1.a".
            String processPath = this.modelName +"/"+processName;
            List staticActivities = process.getStaticActivityList();
            String pLabel = process.getLocalLabelText();
            // A process without a label gives its activities a fixed fallback label.
            if(pLabel==null||"".equals(pLabel)){
                pLabel = "子菜单项";
            }

            // 静态环节总是新建菜单项，原有的同名项留在列表中，随后被删除
            for (StaticActivity sActivity : (List<StaticActivity>) staticActivities) {
                String activityName = sActivity.getName();
                String url = this.modelName +"/"+activityName+".a";
                String label = sActivity.getLocalLabelText();
                if(label==null || "".equals(label)){
                    label = pLabel;
                }
                Element ele = null;
                for(Element e : items){
                    if(processPath.equals(e.getAttribute("process")) && activityName.equals(e.getAttribute("activity"))){
                        break;
                    }
                }
                if(ele == null){
                    // display is passed as null, so the new entry has no display attribute and
                    // shows combo index 0.
                    ele=createItemElement(label, null, processPath, activityName, url);
                    element.appendChild(ele);
                    new TreeItem(item, SWT.NONE).setData(ele);
                }
                hasActivitys = true;
            }

            // Business activities reuse an existing entry with the same process path and activity
            // name, overwriting its attributes, and otherwise get a new one; either way their
            // display is "hide".
            for (BusinessActivity bActivity : (List<BusinessActivity>) (List) process.getBusinessActivityList()) {
                String activityName = bActivity.getName();
                String url = this.modelName +"/"+activityName+".a";
                String label = bActivity.getLocalLabelText();
                if(label==null || "".equals(label)){
                    label = pLabel;
                }
                String display = "hide";
                Element ele = null;
                // 原有元素，重新赋值
                for(Element e : items){
                    if(!processPath.equals(e.getAttribute("process")) || !activityName.equals(e.getAttribute("activity"))){
                        continue;
                    }
                    // The matched entry keeps its DOM position, so a reused item does not move.
                    ele = e;
                    ele.setAttribute("label", label);
                    ele.setAttribute("display", display);
                    ele.setAttribute("process", processPath);
                    ele.setAttribute("activity", activityName);
                    ele.setAttribute("url", url);
                    
                    // Taking it out of the snapshot protects it from the cleanup pass; the
                    // immediate break keeps the for-each from continuing over a modified list.
                    items.remove(e);
                    break;
                }
                // New entries are appended after all existing children of element.
                if(ele == null){//新元素
                    Element newEle=createItemElement(label, display, processPath, activityName, url);
                    element.appendChild(newEle);
                    new TreeItem(item, SWT.NONE).setData(newEle);
                }
                hasActivitys = true;
            }

            // 剔除该流程下未被重新赋值的配置项
            for(Element e : items){
                if(processPath.equals(e.getAttribute("process"))){
                    itemElement.removeChild(e);
                }
            }
        }
        // Only informs the user; the tree is still expanded and refreshed below.
        if(!hasActivitys){
            MessageDialog.openInformation(this.getShell(), "提示", this.modelName + "下没有可添加的菜单项！");
        }
        if (!item.getExpanded()) {
            item.setExpanded(true);
        }
        treeViewer.refresh();
    }

    /**
     * Swaps the selected element with its previous or next sibling item in the DOM and, for
     * top-level items, makes the same swap in the input list.
     */
    private void moveItem(boolean isUp) {
        TreeItem[] selection = treeViewer.getTree().getSelection();
        if (selection == null || selection.length == 0) {
            return;
        }

        Element element = (Element) selection[0].getData();
        Element parent = (Element) element.getParentNode();
        List<Element> items = W3cDocumentHelper.getChildXmlElementList(parent, "item");
        // indexOf counts only item siblings, so other child nodes such as whitespace text do not
        // shift the index.
        int index = items.indexOf(element);
        if (isUp) {
            if (index > 0) {
                // Example: top-level [A, B, C] with B selected moving up: B is inserted before A
                // in the DOM, and inputs.remove(1) followed by add(0, B) gives [B, A, C], matching
                // the DOM.
                Element nextChild = items.get(index - 1);
                parent.insertBefore(parent.removeChild(element), nextChild);
                // True only when parent is the document element, i.e. the moved item is top-level
                // and also lives in the input list.
                if (parent.getParentNode() == document) {
                    @SuppressWarnings("unchecked")
                    List<Element> inputs = (List<Element>) treeViewer.getInput();
                    inputs.add(index - 1, inputs.remove(index));
                }
                if (inEditorPart) {
                    this.editorPart.setDirty(true);
                }
            }
        } else {
            if (index < items.size() - 1) {
                // Moving down inserts the next sibling in front of the element, which is the same
                // swap seen from the other side.
                Element nextChild = items.get(index + 1);
                parent.insertBefore(parent.removeChild(nextChild), element);
                if (parent.getParentNode() == document) {
                    @SuppressWarnings("unchecked")
                    List<Element> inputs = (List<Element>) treeViewer.getInput();
                    inputs.add(index + 1, inputs.remove(index));
                }
                if (inEditorPart) {
                    this.editorPart.setDirty(true);
                }
            }
        }

        treeViewer.refresh();
        buttonState();
    }

    /**
     * The root rows are the input list; every deeper level is read from the DOM on each request,
     * so the viewer shows DOM changes after a refresh.
     */
    class MenuContentProvider implements IStructuredContentProvider, ITreeContentProvider {
        public void dispose() {
        }

        /**
         * A non-List input yields an empty tree.
         */
        public Object[] getElements(Object parent) {
            if (parent instanceof List<?>) {
                return ((List<?>) parent).toArray();
            }
            return new Object[0];
        }

        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        /**
         * Only item child elements become rows; other child nodes are not shown.
         */
        public Object[] getChildren(Object parent) {
            if (parent instanceof Element) {
                List<Element> children = W3cDocumentHelper.getChildXmlElementList((Element) parent, "item");
                if (children != null) {
                    return children.toArray();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * For a top-level item this is the document element, which is itself not a row.
         */
        public Object getParent(Object element) {
            if (element instanceof Element) {
                return ((Element) element).getParentNode();
            }
            return null;
        }

        /**
         * Decides whether a row shows an expand arrow from its current item children in the DOM.
         */
        public boolean hasChildren(Object element) {
            if (element instanceof Element) {
                List<Element> children = W3cDocumentHelper.getChildXmlElementList((Element) element, "item");
                if (children != null && children.size() > 0)
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }

    }

    /**
     * Column 0 gets a folder icon for items with item children and a screen icon for leaves;
     * columns 0 to 7 show label, icon, icon16, icon32, icon64, display, activity and process.
     */
    class MenuLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            Element ele = (Element) element;

            if (columnIndex == 0) {
                List<Element> children = W3cDocumentHelper.getChildXmlElementList(ele, "item");
                if (children != null && children.size() > 0) {
                    return ImageManager.getIconByFileName("folder.gif");
                } else {
                    return ImageManager.getIconByFileName("screen.gif");
                }
            }
            return null;
        }

        /**
         * Under the DOM standard a missing attribute reads as an empty string, so absent values
         * show as blank cells. Non-item elements get null text.
         */
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof Element) {
                Element ele = (Element) element;
                if (ele.getNodeName().equals("item")) {
                    if (columnIndex == 0) {
                        return ele.getAttribute("label") != null ? ele.getAttribute("label") : "";
                    } else if (columnIndex == 1) {
                        return ele.getAttribute("icon") != null ? ele.getAttribute("icon") : "";
                    } else if (columnIndex == 2) {
                        // A value of only whitespace is shown as blank.
                        String icon16 = ele.getAttribute("icon16");
                        if(icon16!=null &&!icon16.trim().equals("")){
                            return icon16;
                        }else{
                            return "";
                        }
                    } else if (columnIndex == 3) {
                        return ele.getAttribute("icon32") != null ? ele.getAttribute("icon32") : "";
                    } else if (columnIndex == 4) {
                        String icon64 = ele.getAttribute("icon64");
                        if(icon64!=null &&!icon64.trim().equals("")){
                            return icon64;
                        }else{
                            return "";
                        }
                    } else if (columnIndex == 5) {
                        return ele.getAttribute("display") != null ? ele.getAttribute("display") : "";
                    } else if (columnIndex == 6) {
                        return ele.getAttribute("activity") != null ? ele.getAttribute("activity") : "";
                    } else if (columnIndex == 7) {
                        return ele.getAttribute("process") != null ? ele.getAttribute("process") : "";
                    }
                }
            }
            return null;
        }

    }

    /**
     * Bridges the cell editors to the DOM attributes, addressed by the column property names set
     * in the constructor.
     */
    class MenuCellModifier implements ICellModifier {

        @Override
        public boolean canModify(Object element, String property) {
            // Every property is reported as editable, but only columns 0 to 5 have an editor to
            // open.
            return true;
        }

        @Override
        public Object getValue(Object element, String property) {
            Element e = (Element) element;
            if (property.equals("菜单项名称")) {
                return e.getAttribute("label") == null ? "" : e.getAttribute("label");
            } else if (property.equals("图标")) {
                return e.getAttribute("icon") == null ? "" : e.getAttribute("icon");
            } else if (property.equals("ICON16")) {
                String icon16 = e.getAttribute("icon16");
                if(icon16!=null &&!icon16.toString().trim().equals("")){
                    return icon16;
                }else{
                    return "";
                }
            } else if (property.equals("ICON32")) {
                return e.getAttribute("icon32") == null ? "" : e.getAttribute("icon32");
            } else if (property.equals("ICON64")) {
                String icon64 = e.getAttribute("icon64");
                if(icon64!=null &&!icon64.trim().equals("")){
                    return icon64;
                }else{
                    return "";
                }
            } else if (property.equals("展示类型")) {
                // The combo editor expects an Integer index, not the attribute text.
                return toDisplayIndex(e.getAttribute("display"));
            } else {
                return null;
            }
        }

        @Override
        public void modify(Object element, String property, Object value) {
            // JFace may hand modify a TreeItem rather than the row element, so it is unwrapped to
            // the Element first.
            if (element instanceof TreeItem) {
                element = ((TreeItem) element).getData();
            }
            Element e = (Element) element;
            if (property.equals("菜单项名称")) {
                // An existing label is overwritten even with an empty string; a missing label is
                // only created for non-empty text.
                String v = (String) value;
                Attr name = e.getAttributeNode("label");
                if (name != null) {
                    if (!v.equals(name.getValue())) {
                        name.setValue(v);
                    }
                } else {
                    if (!v.equals("")) {
                        e.setAttribute("label", v);
                    }
                }
            } else if (property.equals("图标")) {
                String v = (String) value;
                Attr icon = e.getAttributeNode("icon");
                if (icon != null) {
                    // For the icon attributes an empty value deletes the attribute instead of
                    // leaving it blank.
                    if (CommonUtil.isEmpty(v)) {
                        e.removeAttributeNode(icon);
                    } else {
                        if (!v.equals(icon.getValue())) {
                            icon.setValue(v);
                        }
                    }
                } else {
                    if (!CommonUtil.isEmpty(v)) {
                        e.setAttribute("icon", v);
                    }
                }
            } else if (property.equals("ICON16")) {
                String v = (String) value;
                Attr icon16 = e.getAttributeNode("icon16");
                if (icon16 != null) {
                    if (CommonUtil.isEmpty(v)) {
                        e.removeAttributeNode(icon16);
                    } else {
                        if (!v.equals(icon16.getValue())) {
                            icon16.setValue(v);
                        }
                    }
                } else {
                    if(!CommonUtil.isEmpty(v)){
                        e.setAttribute("icon16", v);
                    }
                }
            } else if (property.equals("ICON32")) {
                String v = (String) value;
                Attr icon32 = e.getAttributeNode("icon32");
                if (icon32 != null) {
                    if (CommonUtil.isEmpty(v)) {
                        e.removeAttributeNode(icon32);
                    } else {
                        if (!v.equals(icon32.getValue())) {
                            icon32.setValue(v);
                        }
                    }
                } else {
                    if(!CommonUtil.isEmpty(v)){
                        e.setAttribute("icon32", v);
                    }
                }
            } else if (property.equals("ICON64")) {
                String v = (String) value;
                Attr icon64 = e.getAttributeNode("icon64");
                if (icon64!= null) {
                    if (CommonUtil.isEmpty(v)) {
                        e.removeAttributeNode(icon64);
                    } else {
                        if (!v.equals(icon64.getValue())) {
                            icon64.setValue(v);
                        }
                    }
                } else {
                    if(!CommonUtil.isEmpty(v)){
                        e.setAttribute("icon64", v);
                    }
                }
            }else if (property.equals("展示类型")) {
                // Index 0 removes the display attribute; any other index writes the matching
                // displayTypes text. Example: choosing index 2 stores "hide".
                Integer display = (Integer) value;
                Attr displayAttr = e.getAttributeNode("display");
                if (display != 0) {
                    if (displayAttr == null) {
                        e.setAttribute("display", displayTypes[display]);
                    } else {
                        if (!displayTypes[display].equals(displayAttr.getValue())) {
                            displayAttr.setValue(displayTypes[display]);
                        }
                    }
                } else {
                    if (displayAttr != null) {
                        e.removeAttributeNode(displayAttr);
                    }
                }
            }
            // A null property array refreshes every column of the edited row.
            treeViewer.update(element, null);
        }
    }
    
    /**
     * Builds a detached item element; null or empty values are left out instead of being written
     * as blank attributes. The caller must append it.
     */
    private Element createItemElement(String label,String display,String process,String activity,String url){
        Element element = document.createElement("item");
        if (label != null&& !label.equals("")) {
            element.setAttribute("label", label);
        }
        if (display != null&& !display.equals("")) {
            element.setAttribute("display", display);
        }
        if (process != null&& !process.equals("")) {
            element.setAttribute("process", process);
        }
        if (activity != null&& !activity.equals("")) {
            element.setAttribute("activity", activity);
        }
        if (url != null&& !url.equals("")) {
            element.setAttribute("url", url);
        }
        return element;
    }
    
    public TreeViewer getTreeViewer(){
        return this.treeViewer;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public boolean isInEditorPart() {
        return inEditorPart;
    }

    public void setInEditorPart(boolean inEditorPart) {
        this.inEditorPart = inEditorPart;
    }
    
    // 轮询等待后台线程加载模型完成，可取消
    private void waitForModelLoad() {
        // Parent shell for the progress dialog, created as a child of this composite's shell.
        Shell _shell = new Shell(this.getShell(),
                SWT.DIALOG_TRIM);
        ProgressMonitorDialog m_dlgProgMonitor = new ProgressMonitorDialog(
                _shell);
        // With block-on-open off, opening the dialog does not start its own event loop; run below
        // drives the UI instead.
        m_dlgProgMonitor.setBlockOnOpen(false);
        IRunnableWithProgress waitRun = new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                // -1 is IProgressMonitor.UNKNOWN, so the dialog shows an indeterminate bar.
                monitor.beginTask("正在加载模型，并进行后台处理，请稍等.....", -1);
                try {
                    // Checks every 500 ms; stops as soon as the loader sets modelLoaded or the
                    // user presses cancel.
                    while (!modelLoaded && !monitor.isCanceled()) {
                        Thread.sleep(500);
                    }
                } finally {
                    monitor.done();
                }
            }
        };

        try {
            // fork=true polls on a worker thread while the UI thread keeps dispatching events, and
            // cancelable=true shows the cancel button; run returns only after the polling loop
            // ends.
            m_dlgProgMonitor.run(true, true, waitRun);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
