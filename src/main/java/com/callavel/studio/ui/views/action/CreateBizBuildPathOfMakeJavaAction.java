/*
 * When run on the selected Java project whose name equals StudioPlugin2.BIZ (ignoring case), it
 * searches that project's folder on disk for directories named ".make". Each one becomes a
 * project-relative path, and "<path>/native/java" is added as a src entry to the project's
 * .classpath unless that exact entry already exists. The selection is then refreshed through a
 * RefreshAction that is created on first use. Errors from run are written to the console view,
 * while errors while editing .classpath are only printed.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.design.model.ModelUtil;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.ui.actions.RefreshAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * 创建模型层构建路径
 */
public class CreateBizBuildPathOfMakeJavaAction extends Action implements ISelectionChangedListener {
	public final static String ID = "org.eclipse.ui.CreateBizBuildPathOfMakeJavaAction";
	private ResourceExplorerPart explorerPart;
	RefreshAction refreshAction = null;
	IStructuredSelection selection;

	public CreateBizBuildPathOfMakeJavaAction(ResourceExplorerPart part) {
		super("创建构建路径");
		this.explorerPart = part;
	}
	
	
	public void run() {
		try {
			selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
			Object selectionItem=selection.getFirstElement();
			// Only the BIZ Java project as first selected element triggers the work; any other
			// selection does nothing.
			if (selectionItem instanceof JavaProject&&((JavaProject)selectionItem).getElementName().equalsIgnoreCase(StudioPlugin2.BIZ)){
				addClasspathEntries();
				runRefresh();
			}
		} catch (Exception e) {
			ConsoleView.println("检查出错：" + e.getMessage());
		}
	}
	private void addClasspathEntries() {
		File projFolder=new File(StudioConfig.getBIZPath());
		List<String> all = new ArrayList<String>();
		collectMakePaths(projFolder, all);
		String file = StudioConfig.getBIZPath()+"/.classpath";
		try {
			Document document = FileHelper.getDocumentByPath(new File(file));
			Element root = document.getRootElement();
			for(String path : all){
				// Backslashes become forward slashes so Windows paths match the .classpath format,
				// e.g. "a\b\.make" becomes "a/b/.make/native/java".
				path = (path+"/native/java").replaceAll("\\\\", "\\/");
				// The XPath lookup skips paths already present as src entries, so running the
				// action again adds no duplicates.
				if(root.selectSingleNode("classpathentry[@kind='src' and @path='"+path+"']")==null){
					Element element = DocumentHelper.createElement("classpathentry");
					element.addAttribute("kind", "src");
					element.addAttribute("path", path);
					root.add(element);
				}
			}
			FileHelper.saveFile(file, document.asXML());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Descent stops at a .make directory, so folders nested inside a .make are never searched;
	 * plain files are ignored.
	 */
	private void collectMakePaths(File projFolder,List<String> all){
		File[] list = projFolder.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				if(list[i].getName().equals(".make")){
					all.add(toModelPath(list[i].getAbsolutePath()));
				}else{
					collectMakePaths(list[i], all);
				}
			}
		}
	}
	private String toModelPath(String path){
		// Looks for the BIZ folder name between separators, Windows-style first and then
		// Unix-style.
		int pos = path.toLowerCase().indexOf("\\"+StudioPlugin2.BIZ.toLowerCase()+"\\");
		if(pos==-1){
			pos = path.toLowerCase().indexOf("/"+StudioPlugin2.BIZ.toLowerCase()+"/");
		}
		// When found, the first five characters from the match start are dropped (a match at index
		// 10 keeps text from index 15); otherwise ModelUtil's relative path is used minus its
		// first character.
		return pos == -1 ? ModelUtil.getRelativePath(path).substring(1) : path.substring(pos+5);
	}
	/**
	 * 刷新资源
	 */
	private void runRefresh() {
		// Created once and reused on later runs.
		if (refreshAction == null) {
			refreshAction = new RefreshAction(explorerPart.getSite());
		}
		// Refreshes the selection stored by run, so this must follow run's assignment of that
		// field.
		refreshAction.run(selection);
	}
	/**
	 * 选择变化时的回调方法
	 */
	public final void selectionChanged(SelectionChangedEvent event) {
		 ISelection nextSelection = event.getSelection();
		 if (nextSelection instanceof IStructuredSelection) {
		 }
	}
}
