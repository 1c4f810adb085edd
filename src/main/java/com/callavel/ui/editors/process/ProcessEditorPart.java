/*
 * Provides one page of a multi-page process editor. It lays out a navigation tree, a
 * properties/events tab folder and a web-based designer, and binds all of them to a shared
 * ProcessDataModel. The workbench calls createPartControl first. setFiles must then run before
 * setDocument, because setDocument loads the XML DOM into the model, resolves template processes
 * in template mode, and ends in initData, which uses those file paths to start the designer page.
 * Dirty state lives in processModel. Context-menu items carry a "menuId" that a single shared
 * listener dispatches on, mostly forwarding commands to the designer's JavaScript functions.
 */
package com.callavel.ui.editors.process;

import com.alibaba.fastjson.JSONObject;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.design.model.element.Template;
import com.callavel.studio.ui.editors.XmlEditor;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;

public class ProcessEditorPart extends EditorPart {
    /**
     * The parent multi-page editor. It is also stored in processModel's user data under
     * "editorPart", and menuListener and goToSource read it back from there rather than from this
     * field.
     */
    ProcessMutiPageEditorPart editorPart;
    ProcessTreePanel treePanel;
    ProcessDesignerComposite designerComposite;
    ProcessEventsComposite eventsComposite;
    String filePath;
    String processName;
    String entryPath;
    String basePath;
    /**
     * The model being edited; templateModel only receives the XML of a process that
     * loadTemplateDocuments finds for a Template element.
     */
    ProcessDataModel processModel;
    ProcessDataModel templateModel;
    boolean templateLoaded = false;
    /**
     * True when editing a template: no events tab, no figure-creation menu, and template processes
     * are resolved when the document is set.
     */
    boolean template = false;

    public ProcessEditorPart(boolean template) {
        super();
        this.template = template;
        // Only processModel carries the template flag; templateModel is always built as a
        // non-template model.
        processModel = new ProcessDataModel(false, template);
        templateModel = new ProcessDataModel(false, false);
    }

    /**
     * Saves the contents of this part.
     */
    public void doSave(IProgressMonitor monitor) {
        // The dirty flag is cleared and PROP_DIRTY fired before the picture step, so the workbench
        // shows the part as saved. The picture is written at most once, and only when some process
        // has at least one business activity.
        processModel.setDirty(false);
        updateDirty();
        List<com.callavel.design.model.element.Process> processList = processModel.getProcessList();
        if (processList.size() > 0) {
            for (com.callavel.design.model.element.Process pcs : processList) {
                if (pcs.getBusinessActivityList().size() > 0) {
                    designerComposite.savePicture();
                    break;
                }
            }
        }
    }

    /**
     * Notifies listeners that the dirty state has changed.
     */
    public void updateDirty() {
        // The workbench re-reads isDirty, which reports processModel's flag.
        ProcessEditorPart.this.firePropertyChange(PROP_DIRTY);
    }

    /**
     * get Event panel
     */
    public ProcessEventsComposite getEventPanel() {
        return eventsComposite;
    }

    /**
     * The parent is pushed into the model only if a model exists; setDocument pushes it again
     * after the XML is loaded. Call this before createPartControl so the events panel gets a
     * non-null parent.
     */
    public void setParentEditorPart(ProcessMutiPageEditorPart editorPart) {
        this.editorPart = editorPart;
        if (processModel != null) {
            processModel.setUserData("editorPart", this.editorPart);
        }
    }

    /**
     * Saves the contents of this part to another object.
     */
    public void doSaveAs() {
    }

    public ProcessDataModel getDataModel() {
        return processModel;
    }

    /**
     * Replacing the model here does not rebind the tree and properties panels already bound in
     * createPartControl.
     */
    public void setDataModel(ProcessDataModel processModel) {
        this.processModel = processModel;
    }

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
    }

    /**
     * With no model, the part is reported as clean.
     */
    public boolean isDirty() {
        if (processModel != null) {
            return processModel.isDirty();
        } else {
            return false;
        }
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Creates the SWT controls for this workbench part.
     * <p>
     * Clients should not call this method (the workbench calls this method when it needs to, which may be never).
     * </p>
     * <p>
     * For implementors this is a multi-step process:
     * <ol>
     * <li>Create one or more controls within the parent.</li>
     * <li>Set the parent layout as needed.</li>
     * <li>Register any global actions with the <code>IActionService</code>.</li>
     * <li>Register any popup menus with the <code>IActionService</code>.</li>
     * <li>Register a selection provider with the <code>ISelectionService</code> (optional).
     * </ol>
     * </p>
     *
     * @param parent
     *        the parent control
     */
    public void createPartControl(Composite parent) {
        // The outer horizontal sash splits into a left column and the designer at 1:3. The left
        // column is a vertical sash holding the tree above the tabs at 1:1.
        parent.setLayout(new FillLayout());
        SashForm composite = new SashForm(parent, SWT.NONE);
        SashForm comp = new SashForm(composite, SWT.NONE);
        comp.setOrientation(SWT.VERTICAL);
        treePanel = new ProcessTreePanel(comp, SWT.NONE, template);
        TabFolder attribTab = new TabFolder(comp, SWT.NONE);
        TabItem tabItem = new TabItem(attribTab, SWT.NONE);
        tabItem.setText(template ? "属性" : "属性");
        ProcessPropertiesComposite pp = new ProcessPropertiesComposite(attribTab, SWT.NONE, this);
        tabItem.setControl(pp);

        // In template mode eventsComposite stays null, and that null is what the designer receives
        // a few lines below.
        if (!template) {
            // 事件面板
            tabItem = new TabItem(attribTab, SWT.NONE);
            tabItem.setText("事件");
            eventsComposite = new ProcessEventsComposite(attribTab, SWT.NONE);
            eventsComposite.setParentEditorPart(editorPart);
            tabItem.setControl(eventsComposite);
        }

        comp.setWeights(new int[]{1, 1});
        // The editor input is assumed to be a FileEditorInput. Backslashes become forward slashes,
        // for example C:\biz\a.process.m becomes C:/biz/a.process.m, and the same string goes to
        // the designer and the model.
        String fileName = ((FileEditorInput)getEditorInput()).getPath().makeAbsolute().toString().replace("\\", "/");
        designerComposite = new ProcessDesignerComposite(composite, SWT.NONE, fileName, template);
        designerComposite.setEventsComposite(eventsComposite);
        designerComposite.setPropertiesComposite(pp);
        composite.setWeights(new int[]{1, 3});

        // The model is bound to the tree and properties panels only after the designer exists,
        // since the properties panel was given the designer's counterparts above.
        processModel.setFileName(fileName);
        treePanel.setDataModel(processModel, templateModel);
        pp.setDataModel(processModel);

    }

    /* 导航树同步 */
    /**
     * 属性设置将图形名称修改影响 ：1. 导航树选中效果；2. 导航条内容
     */
    public void updateNavTree(String figureName) {
        treePanel.select(figureName);
    }

    /**
     * 属性设置将图形增加影响 ：1. 导航条内容
     */
    public void addNavTreeItem() {
        treePanel.refreshTreeItem();
    }

    /**
     * 属性设置将图形删除影响 ：1. 导航条内容
     */
    public void removeNavTreeItem(String figureName) {
        treePanel.remove(figureName);
    }

    /**
     * 属性设置将图形的名称修改影响 ：1. 导航条内容
     */
    public void reNavTreeItemName() {
        treePanel.refreshTreeItem();
    }

    /**
     * 获取process的name(元素的name)
     */
    public String getProcessName() {
        // The name of the first process is cached in processName; when the model has no processes,
        // the last cached value (initially null) is returned.
        if (processModel != null) {
            List<com.callavel.design.model.element.Process> processList = processModel.getProcessList();
            if (processList != null && processList.size() > 0) {
                processName = processList.get(0).getName();
            }
        }
        return processName;
    }

    /**
     * Requires createPartControl (designerComposite) and setFiles (paths) to have run. The
     * designer page URL is the configured web designer base path plus
     * "/process/processIndex.html".
     */
    public void initData() {
        designerComposite.setDataModel(processModel, templateModel);

        // 设置编辑设计器时要用到的三个文件的路径
        designerComposite.setFiles(filePath, entryPath, basePath);

        String url = StudioConfig.getWebDesignerBasePath();
        designerComposite.initData(url + "/process/processIndex.html");
    }

    public void setFiles(String fileName, String entryFileName, String baseFilePath) {
        this.filePath = fileName;
        this.entryPath = entryFileName;
        this.basePath = baseFilePath;
    }

    /**
     * Asks this part to take focus within the workbench.
     * <p>
     * Clients should not call this method (the workbench calls this method at appropriate times). To have the workbench activate a part, use
     * <code>IWorkbenchPage.activate</code> instead.
     * </p>
     * <p>
     * For implementors this is a multi-step process:
     * <ol>
     * <li>Call <code>control.setFocus()</code> on one of the controls created in <code>createPartControl(Composite)</code>. Typically, this
     * is the one that last had focus or the main one.</li>
     * </ol>
     * </p>
     */
    public void setFocus() {
    }

    /**
     * The shared structured model is taken for read and released in the finally block even if
     * initialisation throws. initData runs whether or not a DOM model was found.
     */
    public void setDocument(IDocument document) {
        IStructuredModel model = null;
        try {
            model = StructuredModelManager.getModelManager().getExistingModelForRead(document);
            if (model != null && model instanceof IDOMModel) {
                // The DOM must be set before loadTemplateDocuments, which walks the process list
                // parsed from it.
                processModel.setXmlDocument(((IDOMModel)model).getDocument());
                loadTemplateDocuments();
                processModel.setUserData("editorPart", editorPart);
            }
            initData();
        } finally {
            if (model != null) model.releaseFromRead();
        }
    }

    /**
     * For each Template process, finds the file declaring the process it refers to and loads that
     * file's XML into templateModel. A reference starting with "/" is resolved under the BIZ path
     * and split into directory and file name; for example "/x/y/Base" searches BIZ/x/y for "Base".
     * Any other reference is searched in this editor's own directory under its full text.
     */
    private void loadTemplateDocuments() {
        if (template && !templateLoaded) {
            for (com.callavel.design.model.element.Process process : processModel.getProcessList()) {
                // Casting through Object lets the instanceof test and cast compile regardless of
                // how Process and Template are related statically.
                if ((Object)process instanceof Template) {
                    String templateProcess = ((Template)(Object)process).getProcess();
                    File dir;
                    if (templateProcess.startsWith("/")) {
                        File f = new File(StudioConfig.getBIZPath() + templateProcess);
                        dir = new File(f.getParent());
                        templateProcess = f.getName();
                    } else {
                        File f = new File(this.filePath);
                        dir = new File(f.getParent());
                    }

                    // listFiles returns null when the directory does not exist or is not a
                    // directory; in that case nothing is loaded for this template.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().endsWith(".process.m")) {
                                // Each candidate file is parsed as a model to test for a child
                                // whose name matches; only a file where that child is a Process is
                                // read again as a W3C document.
                                Object pcs = ModelParser
                                        .parseFile(file.getAbsolutePath()).findChildByProperty("name", templateProcess);
                                if (pcs instanceof com.callavel.design.model.element.Process) {
                                    templateModel.setXmlDocument(W3cDocumentHelper.readFileAsXML(file.getAbsolutePath()));
                                    // Stops at the first matching file in this directory. A later
                                    // Template in the list can still overwrite templateModel.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The tree is rebuilt once, after all templates are processed, and only in template
            // mode.
            treePanel.initTreeData();
        }
    }

    public ProcessDesignerComposite getDesigner() {
        return designerComposite;
    }

    /**
     * Shared by every context-menu item. The item's "menuId" selects the action, and every action
     * runs inside one undo batch, so it undoes as a single step.
     */
    SelectionListener menuListener = new SelectionListener() {
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        public void widgetSelected(SelectionEvent e) {
            designerComposite.designer.getUndoManager().startBatch();
            // The parent editor comes from the model's user data, as set by setParentEditorPart or
            // setDocument.
            ProcessMutiPageEditorPart pe = (ProcessMutiPageEditorPart)processModel.getUserData("editorPart");
            String menuId = (String)((Item)e.getSource()).getData("menuId");
            // The creation ids map to designer figure types: business→businessActivity,
            // auto→autoActivity, condition→conditionActivity, ifElse→conditionBranch; and, xor,
            // end and start pass through unchanged.
            if ("business".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "businessActivity");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("auto".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "autoActivity");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("condition".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "conditionActivity");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("ifElse".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "conditionBranch");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("and".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "and");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("xor".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "xor");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("end".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "end");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("start".equals(menuId)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("newType", "start");
                pe.getEditorPart().getDesigner().callJsFunction("newFigure", paramMap);
            } else if ("selectAll".equals(menuId)) {
                pe.getEditorPart().getDesigner().callJsFunction("selectAll", null);
            } else if ("horzAlign".equals(menuId)) {
                pe.getEditorPart().getDesigner().callJsFunction("horzAlignFigures", null);
            } else if ("vertAlign".equals(menuId)) {
                pe.getEditorPart().getDesigner().callJsFunction("vertAlignFigures", null);
            } else if ("addStatic".equals(menuId)) {
                // Static activities are added only to the first process; with no process the item
                // does nothing.
                List<com.callavel.design.model.element.Process> processList = processModel.getProcessList();
                if (processList.size() > 0) {
                    com.callavel.design.model.element.Process pcs = processList.get(0);
                    // 取第一个未被使用的静态环节名称
                    String staticName = "";
                    // Takes the lowest free numbered name. For example, if staticActivity1 and
                    // staticActivity2 exist, the loop stops at i=3 and yields staticActivity3.
                    for (int i = 1; i < 9999; i++) {
                        staticName = "staticActivity" + String.valueOf(i);
                        if (pcs.findChildByProperty("name", staticName) == null) {
                            break;
                        }
                    }

                    StaticActivity staticActivity = new StaticActivity();
                    staticActivity.setName(staticName);
                    pcs.addChild(staticActivity);
                    // The tree is refreshed before selecting so that the new node exists when
                    // updateNavTree looks for it.
                    reNavTreeItemName();
                    updateNavTree(staticName);
                    Map<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("selected", staticName);
                    // Recording the selection as a static activity is what makes a later "remove"
                    // take the Java-side branch below.
                    processModel.setSelectedFigureName(staticName);
                    processModel.setSelectedStaticActivity(true);
                    pe.getEditorPart().getDesigner().callJsFunction("selectStaticActivity", paramMap);
                    pe.getEditorPart().getDesigner().updateEditor(staticActivity, true);
                }
            } else if ("remove".equals(menuId)) {
                // A selected static activity is removed on the Java side by handing the designer a
                // synthetic figureRemoved event naming it; selection then moves to the process.
                // Other selections are removed by the JavaScript side.
                if (processModel.isStaticActivitySelected()) {
                    List<com.callavel.design.model.element.Process> processList = processModel.getProcessList();
                    if (processList.size() > 0) {
                        String figureName = processModel.getSelectedFigureName();
                        JSONObject jso = JSONObject
                                .parseObject("{\"eventType\":\"figureRemoved\",\"jsFunc\":\"\",\"removeids\":\"" + figureName + "\",\"types\":\"DojoRectangle\",\"styles\":\"\"}");
                        pe.getEditorPart().getDesigner().removeFigure(processList.get(0), jso);
                        Map<String, String> paramMap = new HashMap<String, String>();
                        pe.getEditorPart().getDesigner().callJsFunction("selectProcess", paramMap);
                    }
                } else {
                    pe.getEditorPart().getDesigner().callJsFunction("removeSelections", null);
                }

            } else if ("gotoSrc".equals(menuId)) {
                // Switches to the source page and places the caret at the start of the tag whose
                // name attribute equals the selected figure, falling back to the first process's
                // name. Without a match the caret goes to offset 0.
                XmlEditor editor = pe.activeSourceEditor();
                IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
                String sourceText = document.get();
                int iCaretPos = 0;
                String selectedFigureName = processModel.getSelectedFigureName();
                if (selectedFigureName == null || "".equals(selectedFigureName.trim())) {
                    List<com.callavel.design.model.element.Process> processList = processModel.getProcessList();
                    if (processList.size() > 0) {
                        selectedFigureName = processList.get(0).getName();
                    }
                }
                // Matches "<", then any run without "<", whitespace and a quoted name attribute.
                // For the name start1, `<start name="start1"` matches and m.start() is the offset
                // of that "<".
                String strPattern = "<[^<]*\\s+name\\s*=\\s*['\\\"]" + selectedFigureName + "['\\\"]\\s*";
                Pattern pt = Pattern.compile(strPattern, Pattern.MULTILINE);
                Matcher m = pt.matcher(sourceText);
                if (m.find()) {
                    iCaretPos = m.start();
                }
                editor.selectAndReveal(iCaretPos, 0);
            }
            // Reached after every branch, so each startBatch above is paired with this call.
            designerComposite.designer.getUndoManager().endBatch();

        }
    };

    /**
     * Builds the popup for a designer control. "selected" means figures are selected; "options"
     * swaps the creation cascade for "add static activity" and drops select-all and alignment.
     * Outside template mode, either the creation cascade or the static item comes first. With no
     * selection come select-all (unless options), a separator and view-source; with a selection
     * come remove, alignment (unless options), a separator and view-source.
     */
    public Menu getContextMenu(Control c, boolean selected, boolean options) {
        Menu popMenu = new Menu(c);
        if (!template) {
            if (!options) {
                MenuItem item;
                item = new MenuItem(popMenu, SWT.CASCADE);
                item.setText("新建　　　");
                // SWT requires a cascade item's submenu to be a DROP_DOWN menu on the shell.
                Menu addMenu = new Menu(c.getShell(), SWT.DROP_DOWN);
                item.setMenu(addMenu);
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("开始");
                item.addSelectionListener(menuListener);
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/start.png"));
                // The "menuId" value is the key menuListener dispatches on; a new item needs both
                // this data and a matching branch there.
                item.setData("menuId", "start");
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("活动环节");
                item.setData("menuId", "business");
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/biz.png"));
                item.addSelectionListener(menuListener);
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("自动环节");
                item.setData("menuId", "auto");
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/autoactivity.png"));
                item.addSelectionListener(menuListener);
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("条件环节");
                item.setData("menuId", "condition");
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/cond.png"));
                item.addSelectionListener(menuListener);
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("条件分支环节");
                item.setData("menuId", "ifElse");
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/fork.png"));
                item.addSelectionListener(menuListener);
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("AND逻辑环节");
                item.setData("menuId", "and");
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/and.png"));
                item.addSelectionListener(menuListener);
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("XOR逻辑环节");
                item.setData("menuId", "xor");
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/xor.png"));
                item.addSelectionListener(menuListener);
                item = new MenuItem(addMenu, SWT.PUSH);
                item.setText("结束环节");
                item.setData("menuId", "end");
                item.setImage(ImageManager.getIconByFileName("/icons/process_icons/end.png"));
                item.addSelectionListener(menuListener);
            } else {
                MenuItem item = new MenuItem(popMenu, SWT.PUSH);
                item.setText("增加静态环节(&A)");
                item.setData("menuId", "addStatic");
                item.setImage(ImageManager.getIconByFileName("add.gif"));
                item.addSelectionListener(menuListener);
            }
        }
        if (!selected) {
            if (!options) {
                MenuItem item = new MenuItem(popMenu, SWT.PUSH);
                item.setText("全选(&A)");
                item.setData("menuId", "selectAll");
                item.addSelectionListener(menuListener);
            }
            new MenuItem(popMenu, SWT.SEPARATOR);
            MenuItem item = new MenuItem(popMenu, SWT.PUSH);
            item.setText("查看源码");
            item.setData("menuId", "gotoSrc");
            item.setImage(ImageManager.getIconByFileName("element.gif"));
            item.addSelectionListener(menuListener);
        } else {
            MenuItem item = new MenuItem(popMenu, SWT.PUSH);
            item.setText("删除(&R)");
            item.setData("menuId", "remove");
            item.setImage(ImageManager.getIconByFileName("remove.gif"));
            item.addSelectionListener(menuListener);
            if (!options) {
                new MenuItem(popMenu, SWT.SEPARATOR);
                item = new MenuItem(popMenu, SWT.PUSH);
                item.setText("水平对齐(&H)");
                item.setData("menuId", "horzAlign");
                item.setImage(ImageManager.getIconByFileName("align_v_top.gif"));
                item.addSelectionListener(menuListener);
                item = new MenuItem(popMenu, SWT.PUSH);
                item.setText("垂直对齐(&V)");
                item.setData("menuId", "vertAlign");
                item.setImage(ImageManager.getIconByFileName("align_h_left.gif"));
                item.addSelectionListener(menuListener);
            }

            new MenuItem(popMenu, SWT.SEPARATOR);
            item = new MenuItem(popMenu, SWT.PUSH);
            item.setText("查看源码");
            item.setData("menuId", "gotoSrc");
            item.setImage(ImageManager.getIconByFileName("element.gif"));
            item.addSelectionListener(menuListener);
        }
        return popMenu;
    }

    /**
     * Locates the selected element's tag just as the gotoSrc menu action does. It then moves to a
     * nested tag when actionName contains a hyphen, after mapping "action" to "has-action"; for
     * example, "action" moves the caret to the first "<has-action" after the element's start.
     */
    public void goToSource(String actionName) {
        ProcessMutiPageEditorPart pe = (ProcessMutiPageEditorPart)processModel.getUserData("editorPart");
        XmlEditor editor = pe.activeSourceEditor();
        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        String sourceText = document.get();
        int iCaretPos = 0;
        String selectedFigureName = processModel.getSelectedFigureName();
        if (selectedFigureName == null || "".equals(selectedFigureName.trim())) {
            List<com.callavel.design.model.element.Process> processList = processModel.getProcessList();
            if (processList.size() > 0) {
                selectedFigureName = processList.get(0).getName();
            }
        }
        String strPattern = "<[^<]*\\s+name\\s*=\\s*['\\\"]" + selectedFigureName + "['\\\"]\\s*";
        Pattern pt = Pattern.compile(strPattern, Pattern.MULTILINE);
        Matcher m = pt.matcher(sourceText);
        if (m.find()) {
            iCaretPos = m.start();

            if ("action".equals(actionName)) {
                actionName = "has-action";
            }
            if (actionName.contains("-")) {
                iCaretPos = sourceText.indexOf("<" + actionName, iCaretPos);
            }
        }
        editor.selectAndReveal(iCaretPos, 0);
    }
}
