/*
 * Compiles the models under the selected BIZ paths in a background job and logs the start, the end
 * and the time taken. The job runs two passes over the same trees: the first with config true, the
 * second with false. The same allDocs and compilers maps are passed to both passes. compileTree
 * walks each tree depth first and hands every model path to CompileBizModelUtil.compiler, along
 * with a matching "_X" path when that directory exists.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.design.model.ModelCfg;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.CompileBizModelUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;

/**
 * 逻辑模型编译
 * 
 */
public class CompileBizModelAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;
	private String bizPath;
	/**
	 * Set inside the job; startCompile returns at once while it is true.
	 */
	private boolean compiling = false;

	public CompileBizModelAction(ResourceExplorerPart explorerPart) {
		super("模型编译");
		this.explorerPart = explorerPart;
		super.setAccelerator(SWT.CTRL | 'B');
		super.setActionDefinitionId("x5.biz.model.compile.command");
	}

	private void startCompile() {
		if (compiling)
			return;
		try {
		    // bizPath is loaded before collecting paths, because collectSelectedPaths compares
		    // resource locations with it.
		    if (this.bizPath == null || "".equals(this.bizPath)) this.bizPath = StudioConfig.getBIZPath();
			final List<String> paths = collectSelectedPaths();
			if (paths == null || paths.size() == 0)
				return;
			Job checkJob = new Job("正在进行模型编译......") {
				protected IStatus run(IProgressMonitor monitor) {
					try {
						String selectPathsForLog = "";
						int size = paths.size();
						// Joins the selected paths for the log, e.g. "/a" and "/b" with BIZ named
						// "BIZ" give "/BIZ/a,/BIZ/b".
						for (int i=0;i<size;i++){
							selectPathsForLog += "/" + StudioPlugin2.BIZ + paths.get(i);
							if (i<size-1)selectPathsForLog+=",";
						}
						LogUtil.info("开始编译： "+ selectPathsForLog);
						compiling = true;
						long start = System.currentTimeMillis();
						Map<String, ModelCfg> allDocs = new HashMap<String, ModelCfg>();// 存放模型配置
						Map<String, String> compilers = new HashMap<String, String>();
						//第一遍处理所有文件
						for (int index = 0; index < paths.size(); index++) {
							String path = paths.get(index);
							File parentFile = new File(bizPath + path);
							compileTree(parentFile, allDocs, compilers, monitor, true);
							if (monitor.isCanceled())
								break;
						}
						//第二遍处理所有文件
						for (int index = 0; index < paths.size(); index++) {
							String path = paths.get(index);
							File parentFile = new File(bizPath + path);
							compileTree(parentFile, allDocs, compilers, monitor, false);
							if (monitor.isCanceled())
								break;
						}
						long end = System.currentTimeMillis();
						LogUtil.info("编译结束： "+ selectPathsForLog);
						// Integer division, so partial seconds are dropped.
						LogUtil.info("编译用时：  " + (end - start) / (1000) + " 秒");
						compiling = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return Status.OK_STATUS;
				}
			};
			checkJob.schedule();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the tree depth first, using the list as a stack. Each entry is compiled under its path
	 * relative to bizPath, and only children that isModelFile accepts are pushed.
	 */
	private void compileTree(File file, Map<String, ModelCfg> allDocs, Map<String, String> compilers, IProgressMonitor monitor, boolean config) {
		try {
			List<File> files = new LinkedList<File>();
			files.add(file);
			while (!files.isEmpty() && !monitor.isCanceled()) {
				File thisFile = files.remove(files.size() - 1);
				// Assumes the rebuilt canonical path starts with bizPath; the root itself gives
				// "".
				String modelPath = CommonUtil.rebuildFilePath(thisFile.getCanonicalPath()).substring(bizPath.length());
				CompileBizModelUtil.compiler(modelPath, allDocs, compilers, bizPath, config);
				if (modelPath.length() > 0) {//生成文件前检测相关联的文件
					// For "/sys/data", relative is "sys/data" and sub is "sys", which becomes
					// "/sys_X/data". A first segment that already ends in "_X" is not mapped
					// again.
					String relative = modelPath.substring(1, modelPath.length());
					String sub = relative;
					if (relative.indexOf("/") != -1) {
						sub = relative.substring(0, relative.indexOf("/"));
					}
					if (!sub.endsWith("_X")) {
						sub = "/" + sub + "_X" + (relative.indexOf("/") != -1 ? relative.substring(relative.indexOf("/"), relative.length()) : "");
						File subFile = new File(bizPath + sub);
						if (subFile.isDirectory() && subFile.exists()) {
							CompileBizModelUtil.compiler(sub, allDocs, compilers, bizPath, config);
						}
					}
				}
				File[] children = thisFile.listFiles();
				// listFiles returns null for plain files, so an empty array is used in its place.
				for (File f: children != null ? children : new File[0]) {
					if (CompileBizModelUtil.isModelFile(f)) {//模型文件或者模型目录
						files.add(f);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only resources whose location on disk contains bizPath (case-insensitive), then takes
	 * the part of the workspace path after "/BIZ/": "/BIZ/sys/a" gives "/sys/a". A Java project
	 * gives "", meaning the whole root.
	 */
	private List<String> collectSelectedPaths() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		Iterator<?> iterator = selection.iterator();
		List<String> paths = new ArrayList<String>();
		try {
			while (iterator.hasNext()) {
				Object sourceElement = iterator.next();
				if (sourceElement instanceof IResource) {
					String filePath = ((IResource) sourceElement).getLocation().toString();
					if (filePath.toLowerCase().contains(bizPath.toLowerCase())) {
						String rootDir = "/" + StudioPlugin2.BIZ + "/";
						filePath = ((IResource) sourceElement).getFullPath().toString(); // 工作空间路径"/BIZ/..."，BIZ目录可以是model目录本身
						paths.add(filePath.substring(filePath.toLowerCase().indexOf(rootDir.toLowerCase()) + rootDir.length() - 1));
					}
				} else if (sourceElement instanceof JavaProject) {
					paths.add("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}

	public void run() {
		startCompile();
	}

}
