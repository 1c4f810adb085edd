/*
 * Hosts the editors for one process model file as tabs: the XML source page, the design page, a
 * Java page for non-template models, and an include/reference page. The procedure and diagram
 * files are kept in editors that are never shown as pages. The source and design pages share one
 * source document: edits flag isChanged, and on the next switch to the design page that page is
 * reloaded from the source. Renames reported by the design page are gathered in two maps and, on
 * save, written into permission XML files before every page and side file is saved. A workspace
 * listener closes the editor when its project closes.
 */
package com.callavel.ui.editors.process;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.AndActivity;
import com.callavel.design.model.element.AutoActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ConditionActivity;
import com.callavel.design.model.element.IfElseActivity;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.editors.XmlEditor;
import com.callavel.studio.ui.editors.include.IncludeAndUseEditorPart;
import com.callavel.studio.util.StudioConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;

/**
 * 多页编辑器.
 */

public class ProcessMutiPageEditorPart extends MultiPageEditorPart implements IResourceChangeListener{

	private ProcessEditorPart processEditorPart;
	// -----------------source----------------//
	private XmlEditor sourceEditor;
	// -----------------java----------------//
	private JavaEditor javaEditor;
	//---------------------------------------//
	private XmlEditor procedureEditor;
	/**
	 * Initialised on the editor site but never added as a page; it holds the diagram file, whose
	 * text is rewritten from the design page on every save.
	 */
	private TextEditor diagramEditor;
	private IncludeAndUseEditorPart includeEditor;
	
	/**
	 * Starts true so that the first visit to the design page loads it from the source document.
	 */
	protected boolean isChanged = true;
	/**
	 * Parent folder of the edited file; refreshContainer refreshes it after the include page
	 * saves.
	 */
	private IContainer container;
	private boolean includeLoaded;

	/**
	 * All paths are absolute file-system strings with '/' separators; the Java and procedure paths
	 * are derived once by initFilePaths.
	 */
	private String filePath = "";
	private String diagramPath = "";
	private String procedurePath = "";
	private String javaClassName = "";
	private String javaFilePath = "";
	private boolean isTemplate = false;
	private String diagramSuffix = ".diagram";
	
	/**
	 * Page numbers follow the order of the addPage calls in createPages; for a template there is
	 * no Java page, so the include page moves to 2 and javaPageIndex becomes -1, which no page
	 * matches.
	 */
	private int sourcePageIndex = 0;
	private int designPageIndex = 1;
	private int javaPageIndex = 2;
	private int includePageIndex = 3;

	/**
	 * Both maps are keyed by element id, filled through addNameChangeElement and
	 * addLabelChangeElement, used by refreshPermissionFiles on save and then cleared.
	 */
	private Map<String,BaseMElement> nameChangedElements = new HashMap<String,BaseMElement>();//id、element
	private Map<String,BaseMElement> labelChangedElements = new HashMap<String,BaseMElement>();
	private boolean inExtSpace;

	/**
	 * Registered here and removed in dispose; until then resourceChanged receives every workspace
	 * change event.
	 */
	public ProcessMutiPageEditorPart() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}
	
	/**
	 * Switches to the source tab before returning its editor, so callers can act on the visible
	 * source.
	 */
	public XmlEditor activeSourceEditor(){
		setActivePage(sourcePageIndex);
		return sourceEditor;
	}
	
	/**
	 * Returns the live map, not a copy, so callers see later changes and the clearing done on
	 * save.
	 */
	public Map<String,BaseMElement> getNameChangedElements(){
		return nameChangedElements;
	}
	
	public Map<String,BaseMElement> getLabelChangedElements(){
		return labelChangedElements;
	}
	
	@Override
	protected void createPages() {
		try {
			// A model file counts as a template only when its path ends with ".template.m";
			// initFilePaths must run before the design page is given its files.
			filePath = ((FileEditorInput)getEditorInput()).getPath().makeAbsolute().toString();
			isTemplate = filePath.endsWith(".template.m");
			initFilePaths();
			
			sourceEditor = new XmlEditor();
			setPageText(addPage(sourceEditor, getEditorInput()), " 源 码 ");

			processEditorPart = new ProcessEditorPart(isTemplate);
			processEditorPart.setFiles(filePath, procedurePath, javaFilePath);
			processEditorPart.setParentEditorPart(this);
			setPageText(addPage(processEditorPart, getEditorInput()), " 设 计 ");

			// Only non-template models get a Java page and a procedure editor; getFileForLocation
			// maps the absolute path to a workspace file, and refreshLocal lets the workspace see
			// a file written outside it.
			if(!isTemplate){
				 IFile javaFile = StudioPlugin2.getWorkspace().getRoot()
						.getFileForLocation(new Path(javaFilePath));
				
				try {
					javaFile.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				FileEditorInput javaInput = new FileEditorInput(javaFile);

				javaEditor = new CompilationUnitEditor();
				setPageText(addPage(javaEditor, javaInput), " Java ");
				
				IFile procedureFile = StudioPlugin2.getWorkspace().getRoot()
						.getFileForLocation(new Path(procedurePath));
				try {
					procedureFile.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				FileEditorInput procedureInput = new FileEditorInput(procedureFile);
				
				// The procedure editor is initialised on this editor's site but not added as a
				// page; it is reached through getProcedureEditor and saved or reset by doSave and
				// dispose.
				procedureEditor = new XmlEditor();
				procedureEditor.init(getEditorSite(), procedureInput);
			}else{
				diagramSuffix = ".template.diagram";
				includePageIndex = 2;
				javaPageIndex = -1;
			}

			includeEditor = new IncludeAndUseEditorPart();
			setPageText(addPage(includeEditor, getEditorInput()), "包含/引用");
		
			IFile file = ((IFileEditorInput)getEditorInput()).getFile();
			try {
				file.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			container = file.getParent();
			// Added after the source page exists, because the listener is attached to that page's
			// document.
			addSourceDocumentListener();

			// Unless StudioPlugin2 reports isXuiLocator, the design tab is shown first; otherwise
			// the source tab, page 0, stays active.
			if(!StudioPlugin2.getDefault().isXuiLocator()){
				setActivePage(designPageIndex);
			}

			// The diagram path is computed after the design page exists, since a non-template path
			// uses its process name: for "/w/biz/a.m" with process "pay" it is
			// "/w/biz/pay.diagram", while a template "/w/t.template.m" gives
			// "/w/t.template.diagram".
			if (isTemplate) {
				diagramPath = filePath.replace(".m", ".diagram");
			} else {
				diagramPath = filePath.substring(0,filePath.lastIndexOf("/"))
				+ "/" + processEditorPart.getProcessName() + diagramSuffix;
			}
			IFile diagramFile = StudioPlugin2.getWorkspace().getRoot()
					.getFileForLocation(new Path(diagramPath));
			try {
				diagramFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			FileEditorInput diagramInput = new FileEditorInput(diagramFile);
			diagramEditor = new TextEditor();
			diagramEditor.init(getEditorSite(), diagramInput);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}
	
	private void addSourceDocumentListener(){
		// Any edit to the source text marks it changed, so pageChange re-parses it for the design
		// page on the next switch.
		sourceEditor.getDocumentProvider().getDocument(getEditorInput()).addDocumentListener(new IDocumentListener(){
			public void documentAboutToBeChanged(DocumentEvent event) {
			}
			public void documentChanged(DocumentEvent event) {
				isChanged = true;
			}
		});
	}

	@Override
	public void dispose() {
		// A Java file that is still zero bytes on disk while the editor holds unsaved text was
		// created empty by pageChange and never saved, so it is deleted on close.
		if(javaEditor != null && javaEditor.isDirty()){
			File f = new File(javaFilePath);
			
			if(f.exists() && f.length() == 0){
				try {
					((FileEditorInput) javaEditor.getEditorInput()).getFile().delete(true, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		// Unsaved procedure and diagram text is discarded by reloading the documents from disk,
		// since these editors are never shown and cannot prompt.
		if (procedureEditor != null && procedureEditor.isDirty()) {
			try {
				procedureEditor.getDocumentProvider().resetDocument(
						procedureEditor.getEditorInput());
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
		if (diagramEditor.isDirty()) {
			try {
				diagramEditor.getDocumentProvider().resetDocument(diagramEditor.getEditorInput());
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// The listener is removed before the pages are disposed, so no close request is queued for
		// a disposed editor.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();// 父类已经调用了sourceEditor的dispose，不需要对sourceEditor单独调用dispose
		includeEditor.dispose();
	}
	
	/**
	 * With flag true returns the new name of a renamed Process, with flag false its id, which
	 * serves as the old name; if several are recorded, the first in HashMap order, which is
	 * unspecified, is used. With no renamed process both calls return the first process name of
	 * the data model, or "" when there is none, so the two results match and no rename is applied.
	 */
	private String findProcessName(boolean flag){
		for(String id : nameChangedElements.keySet()){
			BaseMElement obj = nameChangedElements.get(id);
			
			if(obj instanceof Process){
				if(flag){
					return ((Process)obj).getName();
				}
				return id;
			}
		}
		// 变更元素中没有过程时，取模型中的第一个过程
		ProcessDataModel dataModel = processEditorPart.getDataModel();
		
		if(dataModel != null){
			List processes = dataModel.getProcessList();
			
			if(processes.size() > 0){
				return ((Process)processes.get(0)).getName();
			}
		}
		return "";
	}
	
	@SuppressWarnings("unchecked")
	private void updateReferencesInFile(File file){
		SAXReader saxReader = new SAXReader();
		
		try {
			String ref;
			boolean updated = false;
			String modelName = processEditorPart.getDataModel().getOwnerModelName();
			String oldProcessName = findProcessName(false);
			String processName = findProcessName(true);
			Document document = saxReader.read(file);
			// The process rename is applied first, so the activity and label queries below match
			// the rewritten "model/newProcess" values; for model "m" renamed from "p1" to "p2",
			// process="m/p1" becomes "m/p2".
			if(!processName.equals(oldProcessName)){
				ref = modelName+"/"+oldProcessName;
				List<Element> el = (List<Element>) (List) document.selectNodes("//*[@process='"+ref+"']");
				for(Element ele : el){
					ele.addAttribute("process", modelName+"/"+processName);
					updated = true;
				}
			}
			for(String id : nameChangedElements.keySet()){
				BaseMElement element = nameChangedElements.get(id);
				
				// The activity attribute still holds the element id, so it is replaced with the
				// element's current name; only the six activity types listed give a name, and any
				// other type yields "" and is skipped.
				if(!(element instanceof Process)){
					ref = modelName+"/"+processName;
					List<Element> el = (List<Element>) (List) document.selectNodes("//*[@process='"+ref+"' and @activity='"+id+"']");
					for(Element ele : el){
						String activity = "";
						
						if(element instanceof StaticActivity){
							activity = ((StaticActivity)element).getName();
						}else if(element instanceof BusinessActivity){
							activity = ((BusinessActivity)element).getName();
						}else if(element instanceof ConditionActivity){
							activity = ((ConditionActivity)element).getName();
						}else if(element instanceof IfElseActivity){
							activity = ((IfElseActivity)element).getName();
						}else if(element instanceof AutoActivity){
							activity = ((AutoActivity)element).getName();
						}else if(element instanceof AndActivity){
							activity = ((AndActivity)element).getName();
						}
						if(!"".equals(activity)){
							ele.addAttribute("activity", activity);
							updated = true;
						}
					}
				}
			}
			for(String id : labelChangedElements.keySet()){
				BaseMElement element = labelChangedElements.get(id);
				String activity = "";
				
				if(element instanceof StaticActivity){
					activity = ((StaticActivity)element).getName();
				}else if(element instanceof BusinessActivity){
					activity = ((BusinessActivity)element).getName();
				}else if(element instanceof ConditionActivity){
					activity = ((ConditionActivity)element).getName();
				}else if(element instanceof IfElseActivity){
					activity = ((IfElseActivity)element).getName();
				}else if(element instanceof AutoActivity){
					activity = ((AutoActivity)element).getName();
				}else if(element instanceof AndActivity){
					activity = ((AndActivity)element).getName();
				}
				// Matches nodes by current process and activity name, then changes only those
				// whose label attribute equals the element id, and only when the new local label
				// text is not empty.
				ref = modelName+"/"+processName;
				List<Element> el = (List<Element>) (List) document.selectNodes("//*[@process='"+ref+"' and @activity='"+activity+"']");
				for(Element ele : el){
					if(id.equals(ele.attributeValue("label"))){
						String label = element.getLocalLabelText();
						if(!"".equals(label)){
							ele.addAttribute("label", label);
							updated = true;
						}
					}
				}
			}
			if(updated){
				// The document is written back with a default OutputFormat over the original file,
				// so only changed files are rewritten.
				OutputFormat format = new OutputFormat();
				FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
				XMLWriter writer = new XMLWriter(fos,format);
				
				writer.write(document);
				writer.close();
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans only the top level of the permission "funs" folder under the root of this model's path
	 * and matches ".xml" in any case. Both change maps are cleared even when the folder is absent,
	 * so each rename is applied at most once.
	 */
	private void refreshPermissionFiles(){
		String rootPath = StudioConfig.getRootPath(filePath);
		String permissionFunDir = rootPath + "/system/service/permission/funs";
		File fd = new File(permissionFunDir);
		
		if(fd.exists()){
			File [] files = fd.listFiles();
			
			for(File f : files){
				String lcPath = f.getAbsolutePath().toLowerCase();
				
				if(f.isFile() && lcPath.endsWith(".xml")){
					updateReferencesInFile(f);
				}
			}
		}
		nameChangedElements.clear();
		labelChangedElements.clear();
	}
	
	/**
	 * Sets the diagram and source documents, then hands the source document to the design page so
	 * that both refer to the same text.
	 */
	public void setProcessContent(String source,String designContent) {
		diagramEditor.getDocumentProvider().
			getDocument(diagramEditor.getEditorInput()).set(designContent);
		sourceEditor.getDocumentProvider().
			getDocument(sourceEditor.getEditorInput()).set(source);
		processEditorPart.setDocument(sourceEditor.getDocumentProvider().
				getDocument(sourceEditor.getEditorInput()));
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Permission references are updated before anything is saved, and only when the model file
		// already exists on disk, since a new model cannot yet be referenced.
		if(new File(filePath).exists()){
			refreshPermissionFiles();
		}
		
		sourceEditor.doSave(monitor);
		processEditorPart.doSave(monitor);

		if (javaEditor != null && javaEditor.isDirty()) {
			boolean created = false;
			// Selection and text are captured first, because giving the editor a new input reloads
			// its document from the new, empty file.
			ISelection selection = javaEditor.getSelectionProvider().getSelection();
			String content = javaEditor.getDocumentProvider().getDocument(
					javaEditor.getEditorInput()).get();
			
			// In the extension space the Java file is saved in a "dsrc" folder next to the model,
			// not at the path resolved by initFilePaths.
			if(inExtSpace){
				javaFilePath = filePath.substring(0, filePath.lastIndexOf("/"))
					+ "/dsrc/" + javaClassName + ".java";
			}
			File f = new File(javaFilePath);
			if (!f.exists()) {
				try {
					File folder = new File(f.getParent());
					
					if(!folder.exists()){
						// mkdir creates only the last folder level, so creating the file fails
						// with an IOException if the parent of "dsrc" is missing, and the content
						// is then not restored.
						folder.mkdir();
					}
					f.createNewFile();
					IFile javaFile = StudioPlugin2.getWorkspace().getRoot()
					.getFileForLocation(new Path(javaFilePath));
					
					try {
						javaFile.refreshLocal(IResource.DEPTH_ZERO, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
					FileEditorInput javaInput = new FileEditorInput(javaFile);
	
					javaEditor.setInput(javaInput);
					created = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// After the switch to the newly created empty file, the captured text is put back so
			// the save writes it, and the caret position is then restored.
			if(created){
				javaEditor.getDocumentProvider().getDocument(
						javaEditor.getEditorInput()).set(content);
			}
			javaEditor.doSave(monitor);
			if(created){
				javaEditor.getSelectionProvider().setSelection(selection);
			}
		}
		
		// The include page clears its own dirty flag after saving; the container is refreshed in
		// full so that the workspace sees files it wrote.
		if (includeEditor.isDirty()) {
			includeEditor.doSave(monitor);
			includeEditor.setDirty(false);
			refreshContainer(monitor);
		}
		if (procedureEditor != null && procedureEditor.isDirty()) {
			if(inExtSpace){
				// In the extension space the procedure file is saved next to the model: the last
				// ten characters of the model path are replaced with ".procedure.m".
				procedurePath = filePath.substring(0, filePath.length() - 10) + ".procedure.m";
			}
			File f = new File(procedurePath);
			// A missing procedure file is first created from the editor's current text in UTF-8,
			// so that doSave has a file to write to.
			if (!f.exists()) {
				try {
					String content = procedureEditor.getDocumentProvider()
							.getDocument(procedureEditor.getEditorInput()).get();
					ByteArrayInputStream bis = new ByteArrayInputStream(
							content.getBytes("UTF-8"));
					((FileEditorInput) procedureEditor.getEditorInput()).getFile()
							.create(bis, IResource.NONE, monitor);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			procedureEditor.doSave(monitor);
		}
		
		// The diagram text is always taken fresh from the design page (or its last stored text)
		// and written to disk on every save.
		File diagramFile = new File(diagramPath);
		if (isTemplate) {
			String diagramContent = getFigureStyles();
			
			// A missing template diagram file is created with the text, and the editor is then
			// synchronised with it so the save does not report an outside change.
			if(!diagramFile.exists()){
				try {
					IFile diagram = StudioPlugin2.getWorkspace().getRoot()
							.getFileForLocation(new Path(diagramPath));
					FileEditorInput diagramInput = new FileEditorInput(diagram);
					diagramEditor.setInput(diagramInput);
					ByteArrayInputStream bis = new ByteArrayInputStream(
							diagramContent.getBytes("UTF-8"));
					((FileEditorInput) diagramEditor.getEditorInput()).getFile()
							.create(bis, IResource.NONE, monitor);
					// 文件建好后编辑器的文档按文件重新同步，保存时不再提示文件已在外部修改
					((IDocumentProviderExtension) diagramEditor.getDocumentProvider()).synchronize(diagramEditor.getEditorInput());
					diagramEditor.getDocumentProvider().getDocument(
							diagramEditor.getEditorInput()).set(diagramContent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			diagramEditor.getDocumentProvider().getDocument(
					diagramEditor.getEditorInput()).set(diagramContent);
		} else {
			// The non-template diagram file is named after the current process, so a renamed
			// process moves the diagram: the old file is deleted and diagramPath is pointed at the
			// new name.
			String diaPath = diagramFile.getParent() + "/"
					+ processEditorPart.getProcessName() + diagramSuffix;
			File newDiagramFile = new File(diaPath);
			String diagramContent = getFigureStyles();

			if(!newDiagramFile.getAbsolutePath().equals(diagramFile.getAbsolutePath())){
				if(diagramFile.exists()){
					diagramFile.delete();
				}
				diagramPath = diaPath;
			}
			if(!newDiagramFile.exists()){
				try {
					IFile diagram = StudioPlugin2.getWorkspace().getRoot()
							.getFileForLocation(new Path(diagramPath));
					
					FileEditorInput diagramInput = new FileEditorInput(diagram);
					diagramEditor.setInput(diagramInput);
					ByteArrayInputStream bis = new ByteArrayInputStream(diagramContent.getBytes("UTF-8"));
					((FileEditorInput) diagramEditor.getEditorInput()).getFile().create(bis, IResource.NONE, monitor);
					// 文件建好后编辑器的文档按文件重新同步，保存时不再提示文件已在外部修改
					((IDocumentProviderExtension) diagramEditor.getDocumentProvider()).synchronize(diagramEditor.getEditorInput());
					diagramEditor.getDocumentProvider().getDocument(diagramEditor.getEditorInput()).set(diagramContent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			diagramEditor.getDocumentProvider().getDocument(diagramEditor.getEditorInput()).set(diagramContent);
		}
		diagramEditor.doSave(monitor);
	}

	/**
	 * 设计页面的图形文件内容；页面没有连接或没有及时回答时，用页面上次送来的内容(图形文件编辑器中的)
	 */
	private String getFigureStyles() {
		String styles = processEditorPart.getDesigner().callJsFunction("getFigureStyles", null);
		return styles != null ? styles : diagramEditor.getDocumentProvider().getDocument(diagramEditor.getEditorInput()).get();
	}

	@Override
	public void doSaveAs() {
		// Save As runs on page 0, the source editor; its title and new input then become this
		// editor's tab text and input.
		IEditorPart editor = getEditor(0);
		editor.doSaveAs();
		setPageText(0, editor.getTitle());
		setInput(editor.getEditorInput());
	}

	/**
	 * Markers refer to the source XML, so the source tab is activated and the marker is revealed
	 * in page 0.
	 */
	public void gotoMarker(IMarker marker) {
		setActivePage(sourcePageIndex);
		IDE.gotoMarker(getEditor(0), marker);
	}

	@Override
	public void init(IEditorSite site, IEditorInput editorInput)
			throws PartInitException {
		// createPages casts the input to FileEditorInput and IFileEditorInput, so any other input
		// is rejected here, before any page is built.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException(
					"Invalid Input: Must be IFileEditorInput");
		setPartName(editorInput.getName());
		super.init(site, editorInput);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Returns null when the source page has no document provider. A blank source is seeded with a
	 * minimal UTF-8 model holding one process and one static activity, so the design page always
	 * gets a parsable model.
	 */
	private IDocument ensureSourceDocument() {
		IDocumentProvider provider = sourceEditor.getDocumentProvider();
		if (provider == null)
			return null;
		IDocument document = provider.getDocument(getEditorInput());
		if("".equals(document.get().trim())){
			document.set("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<model xmlns=\"http://www.callavel.com/model\">\r\n\t<process name=\"process1\">\r\n\t\t<static-activity name=\"mainActivity\"/>\n\t</process>\r\n</model>");
		}
		return document;
	}
	
	private void initFilePaths(){
		// Runs at most once per editor, since javaFilePath stays "" only until this sets it, and
		// never for templates.
		if(!isTemplate && "".equals(javaFilePath)){
			inExtSpace = ModelManager.isInExtSpace(filePath);
			
			if(!inExtSpace){
				// The procedure path replaces the last ten characters of the model path; the class
				// name is taken from the procedure file name without its 12-character
				// ".procedure.m" ending, e.g. "pay.procedure.m" gives "pay", passed through
				// CommonUtils.firstToUpperCase and placed in a "dsrc" folder beside it.
				procedurePath = filePath.substring(0, filePath.length() - 10)
						+ ".procedure.m";
				String procedureFileName = procedurePath.substring(procedurePath
						.lastIndexOf("/") + 1);
				javaClassName = CommonUtils.firstToUpperCase(procedureFileName
						.substring(0, procedureFileName.length() - 12));
				javaFilePath = procedurePath.substring(0, procedurePath
						.lastIndexOf("/"))
						+ "/dsrc/" + javaClassName + ".java";
			}else{
				// In the extension space the same names are formed, but each path is resolved with
				// ModelParser.getRealPath against StudioConfig.getBIZPath().
				procedurePath = ModelParser.getRealPath(StudioConfig.getBIZPath(), filePath.substring(0, filePath.length() - 10)
						+ ".procedure.m",true,true);

				String procedureFileName = procedurePath.substring(procedurePath
						.lastIndexOf("/") + 1);
				javaClassName = CommonUtils.firstToUpperCase(procedureFileName
						.substring(0, procedureFileName.length() - 12));
				
				javaFilePath = ModelParser.getRealPath(StudioConfig.getBIZPath(), procedurePath.substring(0, procedurePath
						.lastIndexOf("/"))
						+ "/dsrc/" + javaClassName + ".java",true,true);
			}
		}
	}

	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		if (newPageIndex == sourcePageIndex) {
			// Leaving the design tab with unsaved design changes clears the flag, so returning to
			// the design tab does not overwrite them by re-parsing the source, unless the source
			// is edited in between.
			if (processEditorPart.isDirty()) {
				isChanged = false;
			}
		} else if (newPageIndex == designPageIndex) {
			if (isChanged) {
				processEditorPart.setDocument(ensureSourceDocument());
				isChanged = false;
			}
		} else if (newPageIndex == javaPageIndex) {
			try {
				// If the Java file is missing and the editor is clean, an empty file is created
				// and the editor is given a class skeleton from JavaClass. The editor is then
				// dirty while the file is still empty, which is the state dispose deletes if the
				// user never saves.
				if (!javaEditor.isDirty()) {
					File f = new File(javaFilePath);
					
					if (!f.exists()) {
						StringBuffer buff = new StringBuffer();
						JavaClass jc = new JavaClass(buff, javaFilePath,
								javaClassName);
						try {
							File folder = new File(f.getParent());
							
							if(!folder.exists()){
								folder.mkdir();
							}
							f.createNewFile();
							IFile javaFile = StudioPlugin2.getWorkspace().getRoot()
								.getFileForLocation(new Path(javaFilePath));
							
							try {
								javaFile.refreshLocal(IResource.DEPTH_ZERO, null);
							} catch (CoreException e) {
								e.printStackTrace();
							}
							FileEditorInput javaInput = new FileEditorInput(javaFile);
							
							javaEditor.setInput(javaInput);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						javaEditor.getDocumentProvider().getDocument(
								javaEditor.getEditorInput()).set(jc.toString());
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(newPageIndex == includePageIndex){
			// The include page reloads its file each time its tab is activated.
			includeEditor.loadFile();

			if(!includeLoaded){
				includeLoaded = true;
			}
		}
	}
	
	/**
	 * The first element recorded for an id is kept; later calls for the same id change nothing
	 * unless null was stored.
	 */
	public void addNameChangeElement(String id,BaseMElement element){
		if(!nameChangedElements.containsKey(id) || nameChangedElements.get(id) == null){
			nameChangedElements.put(id, element);
		}
	}
	
	public void addLabelChangeElement(String id,BaseMElement element){
		if(!labelChangedElements.containsKey(id) || labelChangedElements.get(id) == null){
			labelChangedElements.put(id, element);
		}
	}
	
	public ProcessEditorPart getEditorPart(){
		return processEditorPart;
	}
	
	public JavaEditor getEventEditor() {
		return javaEditor;
	}

	public XmlEditor getProcedureEditor() {
		return procedureEditor;
	}
	
	public TextEditor getDiagramEditor(){
		return diagramEditor;
	}

	/**
	 * Only PRE_CLOSE events are handled; the work is posted to the UI thread with asyncExec, since
	 * workbench pages may not be touched from the thread that sends resource events.
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
					for (int i = 0; i<pages.length; i++){
						// The editor is closed, with a save prompt, on every workbench page when
						// the project that holds the source file is the one closing.
						if(((FileEditorInput)sourceEditor.getEditorInput()).getFile().getProject().equals(event.getResource())){
							IEditorPart editorPart = pages[i].findEditor(sourceEditor.getEditorInput());
							pages[i].closeEditor(editorPart,true);
						}
					}
				}            
			});
		}
	}
	
	/**
	 * Finds the method with JavaClass.findMethodPos. With complete set, the caret is placed
	 * methodName.length() + 8 characters past that offset (e.g. "run" at 100 gives 111); otherwise
	 * the method name is selected. The Java tab is activated afterwards, so callers must not use
	 * this for templates, where javaEditor is null.
	 */
	public void javaPageActive(String methodName,boolean complete){
		String javaContent = javaEditor.getDocumentProvider()
		.getDocument(javaEditor.getEditorInput()).get();
		int offset = JavaClass.findMethodPos(javaContent, methodName);
		
		if(complete){
			offset += methodName.length() + 8;
			
			javaEditor.selectAndReveal(offset, 0);
		}else{
			javaEditor.selectAndReveal(offset, methodName.length());
		}
		setActivePage(javaPageIndex);
	}
	
	@Override
	protected void setActivePage(int pageIndex) {
		super.setActivePage(pageIndex);
	}

	/**
	 * Refreshes the whole folder tree below the model file; a failure is printed and the save
	 * carries on.
	 */
	private void refreshContainer(IProgressMonitor monitor) {
		try {
			container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
