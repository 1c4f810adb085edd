package com.callavel.studio.ui.views.action;

import com.callavel.design.model.ModelCfg;
import com.callavel.studio.CallavelProjectManager;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.CompileBizModelUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.wizards.NewWizardMessages;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.newsourcepage.BuildpathModifierAction;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

public class SetFolderAsProjectAction extends BuildpathModifierAction {

	private ResourceExplorerPart resourceExplorerPart;
	private IStructuredSelection selection;
	private String bizPath;

	/**
	 * Only this constructor sets resourceExplorerPart, which run reads the selection from; it uses
	 * the workbench progress service and no selection target.
	 */
	public SetFolderAsProjectAction(IWorkbenchSite site,
			ResourceExplorerPart resourceExplorerPart) {
		this(site, null, PlatformUI.getWorkbench().getProgressService());
		this.resourceExplorerPart = resourceExplorerPart;
	}

	/**
	 * Leaves resourceExplorerPart unset, so run needs it assigned some other way before it is
	 * called.
	 */
	public SetFolderAsProjectAction(IRunnableContext context,
			ISetSelectionTarget target) {
		this(null, target, context);
	}

	/**
	 * Shared setup: passes site and target to the superclass and sets the icon, tooltip and the
	 * label "设置为java工程".
	 */
	private SetFolderAsProjectAction(IWorkbenchSite site,
			ISetSelectionTarget target, IRunnableContext context) {
		super(site, target, 0);
		setImageDescriptor(ImageDescriptor
				.createFromImage(ImageManager.getIconByFileName("javaProject.gif")));
		setToolTipText(NewWizardMessages.NewSourceContainerWorkbookPage_ToolBar_AddSelSFToCP_tooltip);
		setText("设置为java工程");
	}

	@Override
	public String getDetailedDescription() {
		return null;
	}
	
	@Override
	public void run() {
		// The listener stays detached for the whole build, so events raised while projects are
		// created do not reach it.
		StudioPlugin2.getDefault().removeResourceChangeListener();
		try {
			if(bizPath == null || "".equals(bizPath)){
				bizPath = StudioConfig.getBIZPath();
			}
			selection = (IStructuredSelection)resourceExplorerPart.getTreeViewer().getSelection();
			Iterator iter = selection.iterator();
			Map<String, ModelCfg> modelCfgs = new HashMap<String, ModelCfg>();
			Map<String, String> modelPaths = new HashMap<String, String>();
			while (iter.hasNext()) {
				Object o = iter.next();
				// Selected files and other non-folder items are skipped.
				if (o instanceof IFolder) {
					IResource selectedFolder = (IResource) o;
					Map<String, List<?>> buildInfo = collectBuildInfo(selectedFolder.getLocation().toFile(),modelCfgs,modelPaths);
					// null means no src or dsrc folder was found or the scan failed, so no project
					// is built for this folder.
					if(buildInfo != null){
						String selectedFolderPath = selectedFolder.getLocation().toString();
						String dottedPath = toDottedPath(selectedFolderPath);
						CallavelProjectManager.getInstance().buildJavaProject(dottedPath, selectedFolderPath, buildInfo,modelPaths);						
					}
				}
			}
		}finally{
			try {
				// The 800 ms pause runs before the listener is re-added; an interrupt only prints
				// its trace and the listener is still restored.
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			StudioPlugin2.getDefault().addResourceChangeListener();
		}
	}
	
	/**
	 * Depth-first walk that uses the LinkedList as a stack via removeLast. modelCfgs and
	 * modelPaths are filled by CompileBizModelUtil across every folder visited in one run. Returns
	 * "classpathentity" with {source, output, classes} triples and "lib" with unique jar paths.
	 */
	private Map<String, List<?>> collectBuildInfo(File rootFolder, Map<String, ModelCfg> modelCfgs, Map<String, String> modelPaths){
		try {
			List<String[]> classpathList = new ArrayList<String[]>();
			List<String> libList = new ArrayList<String>();
			String rootPath = rootFolder.getCanonicalPath();
			rootPath = CommonUtil.rebuildFilePath(rootPath);
			// Path relative to bizPath, e.g. bizPath "/ws/BIZ" and root "/ws/BIZ/app" give "app".
			String rootBizPath = rootPath.substring(bizPath.length() + 1);
			LinkedList<File> folderList = new LinkedList<File>();
			folderList.add(rootFolder);
			while(!folderList.isEmpty()){
				File targetFolder = folderList.removeLast();
				String targetPath = targetFolder.getCanonicalPath();
				targetPath = CommonUtil.rebuildFilePath(targetPath);
				String targetBizPath = targetPath.substring(bizPath.length() + 1);				
				CompileBizModelUtil.unCompiler(targetBizPath, modelCfgs,
						modelPaths, bizPath);
				// src源码文件夹
				File srcFolder = new File(targetPath+"/src");
				if(srcFolder.exists()){
					// For target "app/mod" under root "app": "/mod/src" becomes "mod/src", with
					// output ".output_mod_src" and classes at targetPath/classes. For the root
					// itself it yields "src" and ".output_src".
					String sourceFolderPath = targetBizPath.replaceFirst(rootBizPath, "")+"/src"; 
					sourceFolderPath = sourceFolderPath.substring(1,sourceFolderPath.length());
					String outputFolderBizPath = "."+ "output_"+sourceFolderPath.replace("/", "_");					
					String classPath = targetPath+"/classes";
					classpathList.add(new String[]{sourceFolderPath,outputFolderBizPath,classPath});
				}
				// dsrc源码文件夹
				File dsrcFolder = new File(targetPath+"/dsrc");
				if(dsrcFolder.exists()){
					String sourceFolderPath = targetBizPath.replaceFirst(rootBizPath, "")+"/dsrc"; 
					sourceFolderPath = sourceFolderPath.substring(1,sourceFolderPath.length());
					String outputFolderBizPath = "."+ "output_"+sourceFolderPath.replace("/", "_");					
					String classPath = targetPath+"/dclasses";
					classpathList.add(new String[]{sourceFolderPath,outputFolderBizPath,classPath});
				}
				// lib jar包文件夹
				File libFolder = new File(targetPath+"/lib");
				if(libFolder.exists()){
					List<String> jarPaths = getLib(libFolder);
					for(int i=0;i<jarPaths.size();i++){
						// A jar path that is already listed from another lib folder is added only
						// once, in discovery order.
						if(!libList.contains(jarPaths.get(i)))
							libList.add(jarPaths.get(i));
					}
				}
				// listFiles returns null on an I/O error; the resulting exception is caught below
				// and the whole scan returns null.
				File[] subFolders = targetFolder.listFiles();
				for(File subFolder : subFolders){
					if(subFolder.isDirectory() && !subFolder.getName().startsWith(".")){
						// Hidden folders and the src, dsrc, classes, dclasses and lib folders are
						// not descended into.
						if(!subFolder.getName().equals("src") && !subFolder.getName().equals("dsrc") && !subFolder.getName().equals("classes") && !subFolder.getName().equals("dclasses")&& !subFolder.getName().equals("lib")){
							folderList.add(subFolder);
						}
					}
				}
			}
			if(classpathList.size() == 0){
				return null;
			}else{
				Map<String, List<?>> buildInfo = new HashMap<String, List<?>>();
				buildInfo.put("classpathentity", classpathList);
				buildInfo.put("lib", libList);
				return buildInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
    
    /**
     * Collects canonical paths of the .jar files directly inside the folder, without recursing.
     */
    public static List<String> getLib(File file) throws Exception {
    	List<String> fileNames = new ArrayList<String>();
    	File[] files = file.listFiles();
    	for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".jar")) {
				fileNames.add(CommonUtil.rebuildFilePath(files[i].getCanonicalPath()));
			}
    	}
    	return fileNames;
    }
	
	/**
	 * Cuts the path at the first StudioPlugin2.BIZ match, or else at the configured root directory
	 * name, and turns separators into dots, so "X/app/mod" becomes "X.app.mod". Returns null if
	 * neither name is found.
	 */
	private String toDottedPath(String path) {
		String dottedPath = null;
		int i = path.indexOf(StudioPlugin2.BIZ);
		if (i == -1) {
			i = path.indexOf(StudioConfig.getRootDirName(path));
		}
		if (i != -1) {
			dottedPath = path.substring(i);
			dottedPath = dottedPath.replace("\\", "/");
			dottedPath = dottedPath.replace("/", ".");
		}
		return dottedPath;
	}
	
	/**
	 * Reports false for every selection.
	 */
	@Override
	protected boolean canHandle(IStructuredSelection selection) {
		return false;
	}
}
