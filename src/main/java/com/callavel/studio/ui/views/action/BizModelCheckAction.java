/*
 * Checks the model folders under the BIZ root that match the explorer selection, in a background
 * job, and reports the result on the console, in the problems view and as workspace markers. run
 * calls startCheck, which resets the console and ModelProblemManager, turns the selection into
 * BIZ-relative paths and schedules a Job. The job walks each path with checkTree, then hands
 * showProblemsRunnable to the UI thread, which calls showProblems and then markProblems.
 * ModelProblemManager is the state shared by the job thread and the UI thread. The checking flag
 * stops a second run from starting while a job is active.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.ModelProblem;
import com.callavel.design.model.ModelProblemManager;
import com.callavel.design.model.ModelStaxParser;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.ui.views.ProblemsView;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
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

/**
 * 逻辑模型检查
 */
public class BizModelCheckAction extends Action implements ISelectionChangedListener {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;
	/**
	 * Wraps showProblems so the job thread can pass it to display.syncExec; exceptions are printed
	 * here instead of being thrown back to the caller of syncExec.
	 */
	private Runnable showProblemsRunnable = null;
	/**
	 * Taken once in the constructor from the active workbench window, so the action must be built
	 * while a window is active; the job uses it to reach the UI thread.
	 */
	private Display display = null;
	/**
	 * BIZ root on disk, read from StudioConfig on the first check; selected paths are appended to
	 * it and checkTree strips it off again.
	 */
	private String bizPath;
	/**
	 * Set inside the job and cleared when it ends; startCheck returns at once while it is true.
	 */
	private boolean checking = false;
	
	public BizModelCheckAction(ResourceExplorerPart explorerPart) {
		super("模型检查");
		this.explorerPart = explorerPart;
		display = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay();
		super.setAccelerator(SWT.ALT | 'B');
		super.setActionDefinitionId("x5.biz.model.check.command");

		//用于在异步线程中同步调用的方法
		showProblemsRunnable = new Runnable() {
			public void run() {
				try {
					showProblems();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private void startCheck() {
		if (checking)
			return;
		try {
			ConsoleView.clear();
			// Reset before the job starts, so the counts and the problem list cover only this run;
			// the root path set here is later put in front of each problem resource in
			// markProblems.
			ModelProblemManager.clear();
			ModelProblemManager.setRootPath(StudioPlugin2.BIZ);
			final List<String> paths = collectSelectedPaths();
			// No job is scheduled if nothing in the selection is a resource or a Java project.
			if (paths == null || paths.size() == 0)
				return;
		    if (this.bizPath == null || "".equals(this.bizPath)) this.bizPath = StudioConfig.getBIZPath();
			Job checkJob = new Job("正在进行模型检查......") {
				protected IStatus run(IProgressMonitor monitor) {
					checking = true;
					try {
						long start = System.currentTimeMillis();
						ConsoleView.output("开始检查......");
						Map<String, MDocument> allDocs = new HashMap<String, MDocument>();
						for (int index = 0; index < paths.size() && !monitor.isCanceled(); index++) {
							String path = paths.get(index);
							// Selected paths start with "/" or are "" for a whole project, e.g.
							// bizPath "/ws/BIZ" + "/sys" gives "/ws/BIZ/sys".
							String modelPath = bizPath + path;
							File parentFile = new File(modelPath);
							checkTree(parentFile, allDocs, monitor);
						}
						int errorCount = ModelProblemManager.getErrorCount();
						int warningCount = ModelProblemManager.getWarningCount();
						ConsoleView.output("检查结束!", false);
						ConsoleView.output("检查结果：" + errorCount + " 个错误，" + warningCount + " 个警告。", false);
						long end = System.currentTimeMillis();
						// Integer division truncates, so 2500 ms is reported as 2 seconds.
						ConsoleView.output("检查用时：" + (end - start) / (1000) + " 秒。", false);
						Thread.sleep(100);
						// syncExec blocks the job until the view is updated; when there are no
						// errors and no warnings the view is not touched.
						if (errorCount > 0 || warningCount > 0)
							display.syncExec(showProblemsRunnable);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						monitor.done();
						// The parser cache is cleared after every run, even a failed one, so the
						// next check reads the models from disk again.
						ModelStaxParser.clearChache();
					}
					// Reset after the try, so a caught exception also frees the action for the
					// next check.
					checking = false;
					return Status.OK_STATUS;
				}
			};
			checkJob.schedule();
		} catch (Exception e) {
			checking = false;
			e.printStackTrace();
		}
	}

	public void run() {
		startCheck();
	}

	/**
	 * Turns each selected resource's workspace path into the part after the BIZ folder, keeping
	 * its leading slash; the match is case-insensitive. With BIZ "BIZ", "/BIZ/sys/data" gives
	 * index 0 + 5 - 1 = 4, so "/sys/data". A selected Java project gives "", meaning the whole
	 * root. Other element types are ignored.
	 */
	private List<String> collectSelectedPaths() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		Iterator<?> iterator = selection.iterator();
		List<String> paths = new ArrayList<String>();
		try {
			while (iterator.hasNext()) {
				Object sourceElement = iterator.next();
				if (sourceElement instanceof IResource) {
					String filePath = ((IResource) sourceElement).getFullPath().toString();
					String rootDir = "/" + StudioPlugin2.BIZ + "/";
					paths.add(filePath.substring(filePath.toLowerCase().indexOf(rootDir.toLowerCase()) + rootDir.length() - 1));
				} else if (sourceElement instanceof JavaProject) {
					paths.add("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}

	private boolean isValidName(String path) {
		// True only for a letter or underscore followed by letters, digits or underscores: "_a1"
		// passes, while "1a" and "" fail.
		if (!path.matches("^[A-Za-z_]\\w*$")) {
			return false;
		}
		return true;
	}

	/**
	 * Walks the tree depth first, using the list as a stack. For each directory it checks that
	 * every path segment is a valid name. If they are, it parses and validates the model there; if
	 * not, it records an error and skips the whole subtree.
	 */
	private void checkTree(File file, Map<String, MDocument> allDocs, IProgressMonitor monitor) {
		try {
			List<File> files = new ArrayList<File>();
			files.add(file);
			while (!files.isEmpty() && !monitor.isCanceled()) {
				File thisFile = files.remove(files.size() - 1);
				if (thisFile.isDirectory()) {//判断文件路径合法性
					boolean isModelPathValid = true;
					// The path relative to the BIZ root uses forward slashes; it only matches when
					// bizPath is written with forward slashes too.
					String modelPath = thisFile.getAbsolutePath().replace("\\","/").replace(bizPath, "");
					// The empty path is the BIZ root itself, whose children are walked but which
					// is not parsed as a model.
					if (!"".equals(modelPath)) {
						ConsoleView.output("正在检查： "+modelPath, false);//返回控制台
						String namePath = modelPath.trim();
						if (namePath.startsWith("/")) namePath = namePath.substring(1);
						String[] pathNames = namePath.split("/");
						for (String name: pathNames) {
							if (!isValidName(name)) {
								isModelPathValid = false;
								break;
							}
						}
						if (isModelPathValid) { //合法性
							ModelStaxParser.parseModel(bizPath, modelPath).validate(true);
						} else {//路径非法
							ModelProblemManager.addProblem(null, "模型路径非法(命名只能是数字、字母和下划线，不能以数字开头): "+modelPath, ModelProblem.ERROR);
						}
					}
					if (isModelPathValid) {// 单个模型合法性
						List<String> processFiles = new ArrayList<String>();//收集流程文件,判断一个目录下的流程文件
						for (File f: thisFile.listFiles()) {
							// Hidden folders and the listed build folders are skipped here like
							// plain files; they fail isFile, so no marker work is done for them.
							if (!f.isDirectory() || f.getName().startsWith(".")//非目录或者被排除的目录
									|| f.getName().equals("src")
									|| f.getName().equals("dsrc")
									|| f.getName().equals("classes")
									|| f.getName().equals("dclasses")
									|| f.getName().equals("lib")
									|| f.getName().equals("bin")) {
								if (f.isFile()) {
									String relativePath = f.getAbsolutePath().replace("\\","/").replace(bizPath, "");
									String filePath = "";
									if (relativePath.startsWith("/")) {
										filePath = "/BIZ" + relativePath;
									} else {
										filePath = "/BIZ/" + relativePath;
									}
									// Files ending in ".process.m" are collected so the count per
									// directory can be checked below.
									if (filePath.endsWith(".process.m")) {
										processFiles.add(filePath);
									}
									//清除文件上的问题标记
									Path path = new Path(filePath);
									Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
									// newResource only makes a handle, so exists() is checked
									// before old problem markers are removed from the file.
									org.eclipse.core.internal.resources.File fileResource = (org.eclipse.core.internal.resources.File) workspace.newResource(path, IResource.FILE);
									if (fileResource.exists()) {
										fileResource.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
									}
								}
								continue;
							}
							files.add(f);
						}
						//处理同目录下多个流程文件的问题
						if (processFiles.size() > 1) {
							for (String filePath: processFiles) {
								ModelProblemManager.addProblem(modelPath, filePath, "每个目录下只能有一个流程文件", ModelProblem.ERROR, 0, 0);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread. It finds the problems view by id and opens it if it is not shown.
	 * When there are problems, it adds the markers, passes the list to the view and brings the
	 * view to the front.
	 */
	private void showProblems() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null) {
			ProblemsView problemsView = null;
			IViewPart view = page.findView("com.callavel.studio.ui.views.ProblemsView");
			if (view != null && view instanceof ProblemsView)
				problemsView = (ProblemsView) view;
			// With the view already open and no problems, addLog(null) clears the output of the
			// last check.
			if (problemsView != null && ModelProblemManager.getProblemCount() == 0)//清除上次检查
				problemsView.addLog(null);
			//显示
			if (problemsView == null) {
				try {
					problemsView = (ProblemsView) page.showView("com.callavel.studio.ui.views.ProblemsView");
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
			if (problemsView != null && ModelProblemManager.getProblemCount() > 0) {
				markProblems();
				problemsView.addLog(ModelProblemManager.getProblemList());
				page.bringToTop(problemsView);
			}
		}
	}
	
	/**
	 * Adds one PROBLEM marker for each problem that has a non-empty resource, on the file "/" +
	 * root path + resource. ERROR problems get error severity and all others get warning severity,
	 * each with the message and line number. Problems without a resource, such as an invalid path,
	 * get no marker.
	 */
	private void markProblems() {
		Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace(); 
		List<ModelProblem> problems = (List<ModelProblem>) (List) ModelProblemManager.getProblemList();
		for (ModelProblem problem: problems) {
			String resource = problem.getResource();
			if (resource != null && !"".equals(resource)) {
				String markerPath = "/"+ModelProblemManager.getRootPath() + resource;
				Path path = new Path(markerPath);
				org.eclipse.core.internal.resources.File file = 
					(org.eclipse.core.internal.resources.File) workspace.newResource(path, IResource.FILE);
				IMarker marker = null;
				try {
					int pType = problem.getType();
					if (ModelProblem.ERROR == pType) {
						marker = file.createMarker(IMarker.PROBLEM);
						marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
						marker.setAttribute(IMarker.MESSAGE, problem.getDescription());
						marker.setAttribute(IMarker.LINE_NUMBER, problem.getLineNum());
					} else {//警告
						marker = file.createMarker(IMarker.PROBLEM);
						marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
						marker.setAttribute(IMarker.MESSAGE, problem.getDescription());
						marker.setAttribute(IMarker.LINE_NUMBER, problem.getLineNum());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Selection events are ignored; the action reads the tree selection itself each time it runs.
	 */
	public final void selectionChanged(SelectionChangedEvent event) {
		
	}
	
}
