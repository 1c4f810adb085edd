/*
 * Runs a model check over the resources selected in the resource explorer tree and reports the
 * results. run calls startCheck, which clears the console and the problem store, turns the
 * selection into paths relative to a root directory through collectCheckPaths, and then schedules
 * a background Job. The job walks each path's directory tree with checkFiles, passes every .w file
 * to XuiFileChecker through checkFile, and prints error and warning counts with the elapsed
 * seconds. When problems were found, showProblems runs on the UI thread to fill the problems view
 * and to add workspace markers. rootPath and checking are shared between the UI-thread setup and
 * the job thread.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.design.model.ModelProblem;
import com.callavel.design.model.ModelProblemManager;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.check.XuiFileChecker;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.ui.views.ProblemsView;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class UICheckAction extends Action 
implements ISelectionChangedListener{
	
	public static final String ID = "org.eclipse.ui.SetDatabaseParamsAction";
	private ResourceExplorerPart explorer;
	/**
	 * Wraps showProblems so that display.syncExec can run it on the UI thread; exceptions are
	 * printed instead of being passed into the job.
	 */
	private Runnable showProblemsRunnable = null;
	private Display display = null;
	private String rootPath;
	/**
	 * Set while the job runs; startCheck returns at once while it is true, so invoking the action
	 * during a check does nothing.
	 */
	private boolean checking = false;

	/** 无需检查的路径 */
	private static String[] excludedPaths = new String[] {
		  "/" + StudioPlugin2.UI + "/system"
	};
	/**
	 * Returns false when the lowercased path starts with any lowercased excluded prefix; for
	 * example a .w file under the system folder of the UI project, in any letter case, is skipped.
	 */
	public static boolean isValidatePath(String path) {
		String lowPath = path.toLowerCase();
		boolean result = true;
		for (String epath : excludedPaths) {
			if (lowPath.startsWith(epath.toLowerCase())) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	public UICheckAction(final ResourceExplorerPart explorer) {
		super("\u6a21\u578b\u68c0\u67e5");
		this.explorer = explorer;
		// The display is taken at construction, so the action has to be created on the UI thread
		// while a workbench window is active.
		display = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay();
		super.setAccelerator(SWT.ALT | 'U');
		super.setActionDefinitionId("x5.xui.check.command");
		
		this.showProblemsRunnable = new Runnable(){
			public void run() {
				try{
					UICheckAction.this.showProblems();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
	}
	private void startCheck(){
		if(checking) return;
		
		try{
			// The console and the shared problem store are cleared before paths are collected, so
			// results from an earlier run never mix with this one.
			ConsoleView.clear();
			ModelProblemManager.clear();
			final List<String> paths = collectCheckPaths();
			// A selection with no resources or Java projects leaves nothing to check, and no job
			// is scheduled.
			if(paths == null || paths.size() == 0){
				return;
			}
			Job job = new Job("\u6b63\u5728\u8fdb\u884c\u6a21\u578b\u68c0\u67e5......"){
				protected IStatus run(IProgressMonitor monitor){
					checking = true;
					try{
						long start = System.currentTimeMillis();
						ConsoleView.output("\u5f00\u59cb\u68c0\u67e5......");
						// Each entry is appended to rootPath, so an entry of "" checks the whole
						// root directory; the loop stops early when the user cancels.
						for(int i=0; i<paths.size() && !monitor.isCanceled(); i++){
							String tempPath = paths.get(i);
							String path = rootPath + tempPath;
							File file = new File(path);
							checkFiles(file, monitor);
						}
						int errCount = ModelProblemManager.getErrorCount();
						int warningCount = ModelProblemManager.getWarningCount();
						ConsoleView.output("\u68c0\u67e5\u7ed3\u675f\uff01",false);
						ConsoleView.output("\u68c0\u67e5\u7ed3\u679c\uff1a"+errCount+" \u4e2a\u9519\u8bef\uff0c"+warningCount+" \u4e2a\u8b66\u544a\u3002",false);
						long end = System.currentTimeMillis();
						ConsoleView.output("\u68c0\u67e5\u7528\u65f6\uff1a"+((end-start)/1000L)+" \u79d2\u3002",false);
						Thread.sleep(100L);
						if(errCount>0 || warningCount>0){
							// syncExec blocks the job thread until showProblems has finished on
							// the UI thread.
							display.syncExec(showProblemsRunnable);
						}
						
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						monitor.done();
					}
					// checking is reset only after the try block, and OK is returned even when the
					// check failed or was cancelled.
					checking = false;
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}catch(Exception e){
			checking = false;
			e.printStackTrace();
		}
		
	}
	
    public void run(){
    	this.startCheck();
    }
    IStructuredSelection selection;
	public final void selectionChanged(SelectionChangedEvent event) {
	}
	/**
	 * 收集需要检查的项目路径
	 */
	private List<String> collectCheckPaths(){
    	// The tree is refreshed first so the selection refers to the current resources.
    	explorer.getTreeViewer().refresh();
    	selection = (IStructuredSelection) explorer.getTreeViewer().getSelection();
    	
    	Iterator iterator = selection.iterator();
		ArrayList<String> paths = new ArrayList<String>();
		try{
			while (iterator.hasNext()) {
				Object obj = iterator.next();
		    	// For a resource, the kept path is the tail of its location after the root
		    	// directory name; if getRootDirName gives "proj" for "/ws/proj/mod/page.w", prjDir
		    	// is "/proj/", pos is 3, and substring(8) gives "/mod/page.w". Each element
		    	// overwrites rootPath, so the last selected element sets the root for the whole
		    	// job.
		    	if(obj instanceof IResource){
					IResource res = (IResource) obj;
					String path = res.getLocation().toString();
					this.rootPath = StudioConfig.getRootPath(path);
					if(this.rootPath.endsWith("/"+StudioPlugin2.UI)){
						ModelProblemManager.setRootPath(StudioPlugin2.UI);
					}
					String prjDir = "/"+StudioConfig.getRootDirName(path)+"/";
					int pos = path.toLowerCase().indexOf(prjDir.toLowerCase());
					path = path.substring(pos + prjDir.length() - 1);
					paths.add(path);
		    	}else if(obj instanceof JavaProject){
		    		JavaProject jp = (JavaProject) obj;
		    		String projectName = jp.getPath().toString();
		    		if(projectName.endsWith("/"+StudioPlugin2.UI)){
		    			this.rootPath = StudioConfig.getUIPath();
		    			ModelProblemManager.setRootPath(StudioPlugin2.UI);
		    		}
		    		paths.add("");
		    	}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return paths;
	}
	/**
	 * 检查指定目录下的文件
	 */
	private void checkFiles(File file,IProgressMonitor monitor){
		try{
			// removeLast makes the list act as a stack, so folders are walked depth first; hidden
			// folders and the named source, class, library and bin folders are not entered, and a
			// start path that is a plain file is checked directly.
			LinkedList<File> queue = new LinkedList<File>();
			queue.add(file);
			
			while(!queue.isEmpty() && !monitor.isCanceled()){
				File current = queue.removeLast();
				if(current.isDirectory()){
					File[] files = current.listFiles();
					for(File subFile : files){
						if(subFile.isDirectory() 
								&& !subFile.getName().startsWith(".") 
		    					&& !subFile.getName().equals("src") 
		    					&& !subFile.getName().equals("dsrc") 
		    					&& !subFile.getName().equals("classes") 
		    					&& !subFile.getName().equals("dclasses")
		    					&& !subFile.getName().equals("lib") 
		    					&& !subFile.getName().equals("bin")){
			    					queue.add(subFile);
			    				
						}else {
							if(subFile.isFile()){
								checkFile(subFile);
							}
						}
					}
				}else{
					if(current.isFile()){
						checkFile(current);
					}
				}
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 检查 .w 文件
	 */
	private void checkFile(File file){
		// Backslashes become slashes so that Windows paths can match rootPath and the ".w" suffix
		// test.
		String path = file.getAbsolutePath().replace("\\", "/");
		if(path.endsWith(".w")){
			String projectName = StudioConfig.getRootDirName(path);
			// Removing rootPath leaves the path inside the root; for example, rootPath "/ws/UI"
			// and path "/ws/UI/mod/page.w" give "/mod/page.w", which resPath then prefixes with
			// "/" and the project name to form a workspace path.
			String modelPath = path.replace(this.rootPath, "");//模型路径 XX模块/操作/动作.w
			if(!modelPath.startsWith("/")){
				modelPath = "/" + modelPath;
			}
			String resPath = "/" + projectName + modelPath;
			if(UICheckAction.isValidatePath(resPath)){
				ConsoleView.output("\u6b63\u5728\u68c0\u67e5\uff1a "+resPath, false);
				
				Path tempPath = new Path(resPath);
				Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
				org.eclipse.core.internal.resources.File res = (org.eclipse.core.internal.resources.File) (Object)workspace.newResource(tempPath, IResource.FILE);
				
				try {
					// Old problem markers on the file are removed before it is checked again, so
					// they do not remain next to the markers that createProblemMarkers adds later.
					res.deleteMarkers(IMarker.PROBLEM,true,IResource.DEPTH_INFINITE);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				
				XuiFileChecker.check(path);
				
				
			}
		}
	}
	private void showProblems(){
		// An open problems view is reused and gets a null log when the store holds no problems;
		// otherwise the view is opened. Markers are created and the view is brought to the front
		// only when problems exist.
		IWorkbenchPage page= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null) {
			ProblemsView tempView = null;
			IViewPart view= page.findView("com.callavel.studio.ui.views.ProblemsView");
			if (view != null && view instanceof ProblemsView) {
				tempView = (ProblemsView) view;
				tempView.setCaption("XUI\u95ee\u9898\u5217\u8868");
			}
			if(tempView != null){
				if(ModelProblemManager.getProblemCount() == 0){
					tempView.addLog(null);
				}
			}
			
			if(tempView == null){
				try {
					tempView = (ProblemsView) page.showView("com.callavel.studio.ui.views.ProblemsView");
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
			if(tempView != null && ModelProblemManager.getProblemCount()>0){
				this.createProblemMarkers();
				
				tempView.addLog(ModelProblemManager.getProblemList());

				page.bringToTop(tempView);
			}
		}	

	}
	/**
	 * 创建问题标志
	 */
	private void createProblemMarkers(){
		Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
		ModelProblem problem = null;
		// Problems with no resource path get no marker; every other problem is mapped to the
		// workspace file "/" + the manager's root path + its resource path.
		for (Iterator<ModelProblem> it = ((List<ModelProblem>) (List) ModelProblemManager.getProblemList()).iterator(); it.hasNext();) {
			problem = it.next();
			String modelPath = problem.getResource();
			if(modelPath != null && !"".equals(modelPath)){
				modelPath = "/" + ModelProblemManager.getRootPath() + modelPath;
				Path tempPath = new Path(modelPath);
				org.eclipse.core.internal.resources.File modelFile = (org.eclipse.core.internal.resources.File) (Object)workspace.newResource(tempPath, IResource.FILE);
				Object file = null;
				try{
					int level = problem.getType();
					// Only the ERROR type gives error severity, and every other type becomes a
					// warning; both kinds carry the description and the line number.
					if(ModelProblem.ERROR == level){
						IMarker errorMarker = modelFile.createMarker(IMarker.PROBLEM);
						
						errorMarker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
						errorMarker.setAttribute(IMarker.MESSAGE, problem.getDescription());
						errorMarker.setAttribute(IMarker.LINE_NUMBER,problem.getLineNum());
						
					}else{
						
						IMarker errorMarker = modelFile.createMarker(IMarker.PROBLEM);
						errorMarker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
						errorMarker.setAttribute(IMarker.MESSAGE, problem.getDescription());
						errorMarker.setAttribute(IMarker.LINE_NUMBER,problem.getLineNum());
						
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}//end for
	}
}
