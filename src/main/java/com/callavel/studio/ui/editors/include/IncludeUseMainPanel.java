/*
 * Edits the include and use lists stored as include and use elements in a model.config.xml file,
 * shown in two stacked tables. The model.config.xml path comes from setFilePath, so it must be set
 * before loadFile; loadFile then parses the XML into a DOM document and builds the IncludeEntry
 * and UseEntry lists the viewers display. Every add or remove changes the DOM and the matching
 * list together, refreshes the viewer and sets the dirty flag. save writes the DOM back to disk
 * and clears the flag. The editor field must be set before addModule reports a duplicate, because
 * the warning uses its shell.
 */
package com.callavel.studio.ui.editors.include;

import com.callavel.design.model.ModelParser;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import swing2swt.layout.BorderLayout;

/**
 * Panel that owns the parsed document and both entry lists; the tables only show the lists and are
 * never read back into the XML.
 */
public class IncludeUseMainPanel extends Composite {
	IncludeAndUseEditorPart editor;
	String filePath;
	
	/**
	 * Set by every successful add or remove and cleared only after a save writes without an
	 * exception.
	 */
	private boolean dirty = false;
	/**
	 * Chooses which list addModule appends to; the two selector methods overwrite it, so addModule
	 * follows whichever toolbar or menu add ran last.
	 */
	private boolean isInclude = true;
	TableViewer useViewer; 
	TableViewer includeViewer;
	Table useTable;
	Table includeTable;
	
	/**
	 * Guards loadFile so a second call keeps the in-memory document and its unsaved edits;
	 * reLoadFile ignores it.
	 */
	private boolean contentLoad = false;
	/**
	 * Live DOM of model.config.xml; it is null until loadFile or reLoadFile succeeds, and every
	 * add or remove call needs it.
	 */
	private Document document;
	/**
	 * These two lists are also the viewer inputs, so adding or removing here and then calling
	 * refresh updates the tables.
	 */
	private List<IncludeEntry> includeEntries;
	private List<UseEntry> useEntries;

	public boolean isContentLoad() {
		return contentLoad;
	}
	
	public void setContentLoad(boolean contentLoad) {
		this.contentLoad = contentLoad;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * Serialises the whole DOM as UTF-8, replacing the file; any exception is printed and dirty
	 * stays true.
	 */
	public void save(){
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			String realFilePath = filePath;
			// Paths in the extension space are mapped to a real path under the BIZ path before
			// writing, the same mapping loadFile and reLoadFile use.
			if(ModelManager.isInExtSpace(filePath)){
				realFilePath = ModelParser.getRealPath(StudioConfig.getBIZPath(), filePath, true, true);
			}
			transformer.transform(new DOMSource(document), new StreamResult(new File(realFilePath)));
			dirty = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create the composite.
	 */
	public IncludeUseMainPanel(Composite parent, int style) {
		// Builds a vertical sash with the use group on top and the include group below, each a
		// table with a toolbar above it.
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);

		SashForm sashForm = new SashForm(this, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		
		// 引用(USE)
		Group useGroup = new Group(sashForm, SWT.NONE);
		useGroup.setLayout(new BorderLayout(0, 0));
		useGroup.setText("引用(USE)");

		useViewer = new TableViewer(useGroup, SWT.BORDER | SWT.MULTI | SWT.VIRTUAL);
		useTable = useViewer.getTable();
		useTable.setLinesVisible(true);
		useTable.setHeaderVisible(true);
		
		useTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}	
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}			
			@Override
			public void mouseDown(MouseEvent e) {
				// Rebuilds the context menu on every mouse press from the first selected row; with
				// no selection the entry stays null and the menu offers only the add item.
				TableItem temp[]= useTable.getSelection();
				TableItem selTableItem = null;
				UseEntry entry = null;
				if(temp !=null && temp.length>0) {
					selTableItem = temp[0];
					Object selItem = selTableItem.getData();
					if(selItem instanceof UseEntry){
						entry = (UseEntry)selItem;
					}
				}
				Menu menu = createUseMenu(entry, null, true, selTableItem);
				if (menu != null)
					useTable.setMenu(menu);
			}
		});
		useTable.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		
		useViewer.setContentProvider(new ArrayContentProvider());
		useViewer.setLabelProvider(new ModuleLabelProvider());

		// 列标题
		TableColumn useColumn = new TableColumn(useTable, SWT.NONE);
		useColumn.setWidth(377);
		useColumn.setText("模块名称");

		//工具条
		ToolBar useToolBar = new ToolBar(useGroup, SWT.FLAT|SWT.RIGHT);
		// BorderLayout region name, placing the toolbar above the table.
		useToolBar.setLayoutData("North");

		ToolItem addUseItem = new ToolItem(useToolBar, SWT.PUSH);
		addUseItem.setText("添加");
		addUseItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addUseItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the model selector and adds the chosen models as use elements to the upper
				// table.
				addIncludeModulesFromSelector();
			}
		});

		ToolItem removeUseItem = new ToolItem(useToolBar, SWT.PUSH);
		removeUseItem.setText("删除");
		removeUseItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeUseItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelectedUses();
			}
		});

		useTable.addListener(SWT.MeasureItem,new Listener() {
			public void handleEvent(Event event) {
				// height cannot be per row, so set it any time
				event.width = useTable.getGridLineWidth();
				// Row height is one and a half font heights, rounded down; a font height of 15
				// gives 22 pixels.
				event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});

		// 包含(INCLUDE)
		Group includeGroup = new Group(sashForm, SWT.NONE);
		includeGroup.setLayout(new BorderLayout(0, 0));
		includeGroup.setText("包含(INCLUDE)");

		includeViewer = new TableViewer(includeGroup, SWT.BORDER | SWT.MULTI | SWT.VIRTUAL);
		includeTable = includeViewer.getTable();
		includeTable.setLinesVisible(true);
		includeTable.setHeaderVisible(true);
		
		includeTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				TableItem temp[]= includeTable.getSelection();
				TableItem selTableItem = null;
				IncludeEntry entry = null;
				if(temp !=null && temp.length>0) {
					selTableItem = temp[0];
					Object selItem = selTableItem.getData();
					if(selItem instanceof IncludeEntry){
						entry = (IncludeEntry)selItem;
					}
				}
				Menu menu = createIncludeMenu(entry, null, true, selTableItem);
				if (menu != null)
					includeTable.setMenu(menu);
			}
			@Override
			public void mouseUp(MouseEvent e) {
			}
		});
		
		includeViewer.setContentProvider(new ArrayContentProvider());
		includeViewer.setLabelProvider(new ModuleLabelProvider());
		
		// 列标题
		TableColumn includeColumn = new TableColumn(includeTable, SWT.NONE);
		includeColumn.setWidth(364);
		includeColumn.setText("模块名称");

		ToolBar includeToolBar = new ToolBar(includeGroup, SWT.FLAT|SWT.RIGHT);
		includeToolBar.setLayoutData("North");

		ToolItem addIncludeItem = new ToolItem(includeToolBar, SWT.PUSH);
		addIncludeItem.setText("添加");
		addIncludeItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addIncludeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the model selector and adds the chosen models as include elements to the
				// lower table.
				addUseModulesFromSelector();
			}
		});

		includeTable.addListener(SWT.MeasureItem,new Listener() {
			public void handleEvent(Event event) {
				// height cannot be per row, so set it any time
				event.width = includeTable.getGridLineWidth();
				event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});

		includeTable.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// 删除
		ToolItem deleteItem = new ToolItem(includeToolBar, SWT.PUSH);
		deleteItem.setText("删除");
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		deleteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelectedIncludes();
			}
		});

		// Gives the use and include groups equal height.
		sashForm.setWeights(new int[] { 1, 1 });
	}
	
	
	/**
	 * 设置文件相对全路径
	 */
	public void setFilePath(String path) {
		this.filePath = path;
		// Only literal double-backslash pairs are rewritten to a slash; single backslashes are
		// left alone.
		this.filePath = this.filePath.replace("\\\\", "/");
		// Drops the last path segment and puts model.config.xml in its place, so "a/b/editor.xml"
		// becomes "a/b/model.config.xml"; a path with no slash makes substring throw
		// StringIndexOutOfBoundsException.
		this.filePath = this.filePath.substring(0, this.filePath.lastIndexOf("/"));
		this.filePath += "/" + "model.config.xml";
	}	
	
	public void loadFile() {
		try {
			// Returns at once once content is loaded, so the file is read only once per panel
			// unless reLoadFile is called.
			if (contentLoad)
				return;
			
			String realFilePath = filePath;
			if(ModelManager.isInExtSpace(filePath)){
				realFilePath = ModelParser.getRealPath(StudioConfig.getBIZPath(), filePath, true, true);
			}
			File file = new File(realFilePath);
			// A missing file is created and filled with an empty model root element, so parsing
			// always finds a root element.
			if(!file.exists()){
				// 创建空文件
				file.createNewFile();
				FileHelper.writeFile(file.getAbsolutePath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<model xmlns=\"http://www.callavel.com/model\">\r\n" + "</model>", "UTF-8");
			}

			document = parseDocument(file);
			loadEntries();
			
			this.contentLoad = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Re-reads the file even when content is already loaded, discarding unsaved DOM changes, but
	 * does not touch the dirty flag.
	 */
	public void reLoadFile() {
		try {
			String realFilePath = filePath;
			if(ModelManager.isInExtSpace(filePath)){
				realFilePath = ModelParser.getRealPath(StudioConfig.getBIZPath(), filePath, true, true);
			}
			File file = new File(realFilePath);
			// Here the file is created empty; parseDocument then sees length zero and builds the
			// model root in memory only.
			if(!file.exists()){
				file.createNewFile();
			}

			document = parseDocument(file);

			loadEntries();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private boolean hasModule(String modulePath){
		// Checks both lists ignoring case, so one path cannot be in include and use at once, and
		// "/A" counts as a duplicate of "/a".
		for(IncludeEntry entry : includeEntries){
			if(entry.getModulePath().equalsIgnoreCase(modulePath))
				return true;
		}
		for(UseEntry entry : useEntries){
			if(entry.getModulePath().equalsIgnoreCase(modulePath))
				return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void addIncludeModule(String modulePath){
		Element node = document.createElement("include");
		node.setTextContent(modulePath);
		// The new element goes at the end of the root, so the file order follows the order of
		// adding.
		document.getDocumentElement().appendChild( node );
		
		IncludeEntry entry = new IncludeEntry(modulePath);
		includeEntries.add(entry);
	}
	
	@SuppressWarnings("unchecked")
	private void removeIncludeModules(List<String> modulePaths){
		List<Node> removeNodes = new ArrayList<Node>();

		Element root = document.getDocumentElement();
		NodeList includes = root.getElementsByTagName("include");
		for(int i=0; i<includes.getLength(); i++){
			// Element text is trimmed before comparison, so whitespace around a path in the file
			// still matches.
			if(modulePaths.contains(includes.item(i).getTextContent().trim())){
				removeNodes.add(includes.item(i));
			}
		}
		
		// Nodes are removed in a second pass because getElementsByTagName returns a live list
		// whose indices would shift if children were removed while walking it.
		for(int i=0; i<removeNodes.size(); i++){
			root.removeChild(removeNodes.get(i));
		}

        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from the list during a for-each would raise.
        Iterator iter = includeEntries.iterator();
        while(iter.hasNext()) {    
        	IncludeEntry entry = (IncludeEntry)iter.next();    
            if(modulePaths.contains(entry.getModulePath())) {    
                iter.remove();  //使用迭代器的删除方法删除    
            }    
        }    		
	}

	@SuppressWarnings("unchecked")
	private void removeUseModules(List<String> modulePaths){
		List<Node> removeNodes = new ArrayList<Node>();

		Element root = document.getDocumentElement();
		NodeList includes = root.getElementsByTagName("use");
		for(int i=0; i<includes.getLength(); i++){
			// Text is compared as is here, without a trim, so a use element with whitespace around
			// its path is not matched.
			if(modulePaths.contains(includes.item(i).getTextContent())){
				removeNodes.add(includes.item(i));
			}
		}
		
		for(int i=0; i<removeNodes.size(); i++){
			root.removeChild(removeNodes.get(i));
		}
		
        Iterator iter = useEntries.iterator();
        while(iter.hasNext()) {    
        	UseEntry entry = (UseEntry)iter.next();    
            if(modulePaths.contains(entry.getModulePath())) {    
                iter.remove();  //使用迭代器的删除方法删除    
            }    
        }    		
	}

	@SuppressWarnings("unchecked")
	private void addUseModule(String modulePath){
		Element node = document.createElement("use");
		node.setTextContent(modulePath);
		document.getDocumentElement().appendChild( node );
		
		UseEntry entry = new UseEntry(modulePath);
		useEntries.add(entry);		
	}
	
	/**
	 * Adds one path to the list chosen by isInclude; a path already in either list is not added,
	 * and a warning is shown instead.
	 */
	public void addModule(String modulePath){
		if(isInclude){
			if(!hasModule(modulePath)){
				addIncludeModule(modulePath);
				includeViewer.refresh(); 
				setDirty(true);
			}else{
				// Needs editor to be set, since the warning uses the editor site's shell.
				MessageDialog.openWarning(editor.getSite().getShell(), "提示", "模块["+modulePath+"]已经存在!");
			}
		}else{
			if(!hasModule(modulePath)){
				addUseModule(modulePath);
				useViewer.refresh(); 
				setDirty(true);
			}else{
				MessageDialog.openWarning(editor.getSite().getShell(), "提示", "模块["+modulePath+"]已经存在!");
			}
		}
	}

	
	/**
	 * 初始化XML
	 * 
	 * @param sourceFile
	 * 
	 * @return
	 */
	private Document parseDocument(File sourceFile) {
		Document doc = null;
		DocumentBuilder db = null;
		Element root = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁用外部实体
		try {
			// Turns off external entities and loading external DTDs; a parser that rejects a
			// feature throws, and that exception is ignored so parsing still goes ahead.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
		// 获得db
		try {
			db = factory.newDocumentBuilder();
			// A zero-length file is not parsed, because an empty document is not well-formed XML;
			// doc stays null and is built below.
			if (sourceFile.length() > 0)
				doc = db.parse(sourceFile);
		} catch (Exception e) {
			// Parse errors are rethrown unchecked, so loadFile and reLoadFile catch them, print
			// them and leave the previous document in place.
			throw new RuntimeException(e);
		}

		// The root is given an xmlns attribute set to the same namespace that loadFile writes into
		// a new file.
		if (doc == null) {
			doc = db.newDocument();
			root = doc.createElement("model");
			root.setAttribute("xmlns", "http://www.callavel.com/model");
			doc.appendChild(root);
		}
		return doc;
	}
	
	@SuppressWarnings("unchecked")
	private void addIncludeModulesFromSelector(){
		// Switches addModule to the use list to match the additions made here.
		isInclude = false;

		List<DataRecord> results = selectModels();
		if(results == null)
			return ;
		
		for(DataRecord r : results){
			String sName = (String) r.getValue("name");
			// Only names starting with a slash are taken, and each is checked against both lists,
			// so picking "/a/b" twice adds it once.
			if(sName.startsWith("/") && !hasModule(sName)){
				addUseModule(sName);
				setDirty(true);
			}
		}
		useViewer.refresh();
	}
	
	private List<DataRecord> selectModels(){
		// Opens a selector over the model tree; the two true flags are passed through to
		// CommonSelectorDialog as given.
		CommonSelectorDialog dlg = new CommonSelectorDialog(StudioPlugin2.getShell(), true, true, "选择模型");
		dlg.setDataSet(ModelDataSourceManager.getModelTreeDataSet(null));
		// Cancel gives null, which callers treat as nothing to add.
		if(dlg.open() == Window.CANCEL)
			return null;
		else{
			return dlg.getSelections();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addUseModulesFromSelector(){
		isInclude = true;

		List<DataRecord> results = selectModels();
		if(results == null)
			return ;
		
		for(DataRecord r : results){
			String sName = (String) r.getValue("name");
			if(sName.startsWith("/") && !hasModule(sName)){
				addIncludeModule(sName);
				setDirty(true);
			}
		}
		includeViewer.refresh();
	}	
	
	@SuppressWarnings("unchecked")
	private void removeSelectedIncludes(){
		TableItem[] tis = includeViewer.getTable().getSelection();
			
		List<String> removed = new ArrayList<String>();
		// Each selected row's path is added to the list, and removal runs on the whole list so far
		// after every addition; the cast needs every selected row's data to be an IncludeEntry.
		for(TableItem ti : tis){
			removed.add(((IncludeEntry)ti.getData()).getModulePath());
			removeIncludeModules(removed);
			setDirty(true);
		}
		includeViewer.refresh();
	}

	@SuppressWarnings("unchecked")
	private void removeSelectedUses(){
		TableItem[] tis = useViewer.getTable().getSelection();
			
		List<String> removed = new ArrayList<String>();
		for(TableItem ti : tis){
			removed.add(((UseEntry)ti.getData()).getModulePath());
			removeUseModules(removed);
			setDirty(true);
		}		
		
		useViewer.refresh();
	}	

	/**
	 * With top true a new pop-up menu is made on the include table, or a cascade under the given
	 * menu; with top false, items go straight into the menu passed in.
	 */
	private Menu createIncludeMenu(final Object e, Menu menu, boolean top, Item item) {
		MenuItem menuItem;
		if (top) {
			if (menu == null) {
				menu = new Menu(includeTable);
			} else {
				menu = new Menu(menu);
			}
		}
		
		menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setImage(ImageManager.getIconByFileName("add.gif"));
		menuItem.setText("添加模块");
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addUseModulesFromSelector();
			}
		});		
		
		// Remove and reveal items appear only when a row was selected at the moment the menu was
		// built.
		if(e != null){
			menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setImage(ImageManager.getIconByFileName("remove.gif"));
			menuItem.setText("删除模块");
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					removeSelectedIncludes();
				}
			});		
			new MenuItem(menu, SWT.SEPARATOR);

			menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setImage(ImageManager.getIconByFileName("element.gif"));
			menuItem.setText("跳转到目录");
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// Reveals the entry captured when the menu was built, not the row selected at
					// the time of the click.
					if(e instanceof IncludeEntry)
						revealModuleInProject(((IncludeEntry)e).getModulePath());
				}
			});		
		}

		return menu;
	}
	
	// 在工程中跳转到目录
	private void revealModuleInProject(String modulePath){
		// Module paths are resolved against this workspace project; a module path "/a/b" becomes
		// "BIZ/a/b".
		String workspaceProject = "BIZ";
		
		IWorkspaceRoot wsroot = ((Workspace) ResourcesPlugin.getWorkspace()).getRoot();
		IViewReference[] all = StudioPlugin2.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
		// Only the first view reference on the active page is checked; if it is neither the
		// resource explorer nor the package explorer, nothing happens.
		Class<?> currentViewClass = all[0].getView(true).getViewSite().getPart().getClass();
		if(currentViewClass == ResourceExplorerPart.class || currentViewClass == PackageExplorerPart.class){
			if(wsroot.getProject(workspaceProject) == null){
				MessageDialog.openInformation(null, "提示", "工作空间中找不到工程" + workspaceProject);
				return ;
			}
			
			String modulePathInWbench = workspaceProject + modulePath;
			IResource target = wsroot.findMember(new Path(modulePathInWbench));
			if(target != null){
				// The found member is cast to IFolder, so the module path must name a folder.
				IFolder tFolder = (IFolder) target;
				if(!tFolder.exists()){
					MessageDialog.openInformation(null, "提示", workspaceProject + " 下找不到对应的模块" + modulePath);
				}else{
					if(currentViewClass == ResourceExplorerPart.class){
						((ResourceExplorerPart)all[0].getView(true).getViewSite().getPart()).selectAndReveal(tFolder);
						((ResourceExplorerPart)all[0].getView(true).getViewSite().getPart()).setFocus();
					}else if(currentViewClass == PackageExplorerPart.class){
						((PackageExplorerPart)all[0].getView(true).getViewSite().getPart()).selectAndReveal(tFolder);
						((PackageExplorerPart)all[0].getView(true).getViewSite().getPart()).setFocus();
					}
				}
			}else
				MessageDialog.openInformation(null, "提示", workspaceProject + " 下找不到对应的模块" + modulePath);
		}
	}
	
	private Menu createUseMenu(final Object e, Menu menu, boolean top, Item item) {
		MenuItem menuItem;
		if (top) {
			if (menu == null) {
				menu = new Menu(useTable);
			} else {
				menu = new Menu(menu);
			}
		}

		menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setImage(ImageManager.getIconByFileName("add.gif"));
		menuItem.setText("添加模块");
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addIncludeModulesFromSelector();
			}
		});
		
		if(e != null){
			menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setImage(ImageManager.getIconByFileName("remove.gif"));
			menuItem.setText("删除模块");
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					removeSelectedUses();
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);

			menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setImage(ImageManager.getIconByFileName("element.gif"));
			menuItem.setText("跳转到目录");
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					if(e instanceof UseEntry)
						revealModuleInProject(((UseEntry)e).getModulePath());
				}
			});		
		}

		return menu;
	}
	
	/**
	 * 加载定义的属性
	 */
	private void loadEntries() {
		// Fresh lists are built from the DOM each time, so reloading drops entries that exist only
		// in memory; elements anywhere under the root are picked up, not only direct children.
		includeEntries = new ArrayList<IncludeEntry>();
		useEntries = new ArrayList<UseEntry>();
		
		Element root = document.getDocumentElement();
		NodeList includes = root.getElementsByTagName("include");
		for(int i=0; i<includes.getLength(); i++){
			includeEntries.add(new IncludeEntry(includes.item(i).getTextContent()));
		}
		NodeList uses = root.getElementsByTagName("use");
		for(int i=0; i<uses.getLength(); i++){
			useEntries.add(new UseEntry(uses.item(i).getTextContent()));
		}
		
		// Binds the new lists to the viewers; later refresh calls redraw from these same list
		// objects.
		useViewer.setInput(useEntries);
		includeViewer.setInput(includeEntries);
		useViewer.refresh();
		includeViewer.refresh();
	}
	
	public boolean isDirty() {
		return dirty;
	}

	class IncludeEntry{
		private String modulePath;
		public IncludeEntry(String modulePath){
			this.modulePath = modulePath;
		}
		
		public String getModulePath() {
			return modulePath;
		}
	}

	class UseEntry{
		private String modulePath;
		public UseEntry(String modulePath){
			this.modulePath = modulePath;
		}
		
		public String getModulePath() {
			return modulePath;
		}
	}
		
	/**
	 * Shows the module path of either entry type in the only column, with no image; any other
	 * element gets an empty string.
	 */
	class ModuleLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if(element instanceof IncludeEntry){
				return ((IncludeEntry)element).getModulePath();
			}else if(element instanceof UseEntry){
				return ((UseEntry)element).getModulePath();
			}
			return "";
		}
	}		
}
