/*
 * Compiles the resources selected in the explorer tree by launching a separate Java VM that runs
 * com.callavel.tools.CompileUI. run reads CLASSPATH and COMPILE_JAVA_DEPEND_LIB from the compile
 * config and builds one argument string: the model path's parent, the selected paths, the compile
 * type and the dependency lib. It then configures and starts the VM through JavaVMManager.
 * Subclasses change the compile type and label by overriding getCompileType and getLabel.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.JavaVMManager;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;

/**
 * ui模型编译
 * 
 */
public class CompileUIModelAction extends Action {
	private static String defaultLabel = "源码编译";
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public CompileUIModelAction(ResourceExplorerPart explorerPart) {
		this(defaultLabel);
		this.explorerPart = explorerPart;
		super.setAccelerator(SWT.CTRL | 'U');
		super.setActionDefinitionId("x5.xui.compile.command");
	}

	/**
	 * This constructor leaves explorerPart null, so setResourceExplorerPart must be called before
	 * run; otherwise collectSelectedPaths fails outside its try block.
	 */
	public CompileUIModelAction(String label) {
		super(label);
	}

	public void setResourceExplorerPart(ResourceExplorerPart explorerPart) {
		this.explorerPart = explorerPart;
	}

	protected String getCompileType() {
		return "java";
	}

	protected String getLabel() {
		return defaultLabel;
	}

	public void run() {
		Map env = StudioConfig.getCompileConfigData();//参数配置
		String classpath = (String) env.get("CLASSPATH");
		String compileJavaDependLib = (String) env.get("COMPILE_JAVA_DEPEND_LIB");
		// Each collected path already starts with a space, so an empty selection still yields
		// "parent  type lib".
		String args = new File(StudioConfig.getModelPath()).getParent() + " " + this.collectSelectedPaths() + " " + this.getCompileType()+" "+ compileJavaDependLib ;
		// CLASSPATH is split on ';' into separate entries, so a missing CLASSPATH key fails here.
		JavaVMManager.configJavaVM(getLabel(), "com.callavel.tools.CompileUI", classpath.split(";"), new String[0], "-Xms64m -Xmx256m ", args);
		JavaVMManager.runJavaVM();
	}

	private String collectSelectedPaths() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		Iterator<?> iterator = selection.iterator();
		List<String> paths = new ArrayList<String>();
		StringBuffer pathsStr = new StringBuffer();
		try {
			while (iterator.hasNext()) {
				Object sourceElement = iterator.next();
				if (sourceElement instanceof IResource) {
					// The path is cut at the first case-insensitive "/"+UI+"/", so
					// "/ws/p/"+UI+"/a.w" becomes "/"+UI+"/a.w"; paths without that segment are
					// skipped.
					String filePath = ((IResource) sourceElement).getLocation().toString();
					String rootDir = "/" + StudioPlugin2.UI + "/";
					int indexOf = filePath.toLowerCase().indexOf(rootDir.toLowerCase());
					if(indexOf == -1){
						continue;
					}
					paths.add(filePath.substring(indexOf));
				} else if (sourceElement instanceof JavaProject) {
					String filePath = new File(StudioConfig.getUIPath()).getParent() + "/" + ((JavaProject) sourceElement).getProject().getName();
					// A project counts only when its path ends with "/"+UI, and then the whole
					// root "/"+UI is added.
					if (filePath.toLowerCase().indexOf("/" + StudioPlugin2.UI + "/") == -1) {
						if (filePath.endsWith("/" + StudioPlugin2.UI)) {
							paths.add("/" + StudioPlugin2.UI);
						}
					}
				}
			}
		} catch (Exception e) {
			// On failure, the paths gathered so far are still passed on.
			LogUtil.error("获取选择目录错误", e);
		}
		// Sorting gives the compiler a stable, lexicographic argument order regardless of
		// selection order.
		Collections.sort(paths);
		for (String path : paths) {
			pathsStr.append(" " + path);
		}
		return pathsStr.toString();
	}

	public void selectionChanged(SelectionChangedEvent event) {
	}

}
