/*
 * For the selected folder or Java project, it generates a ".w" file for each business activity of
 * each process model (".process.m") found beneath it. The files go into a mirror of the model
 * folder structure inside the UI project. A selection outside the model path is first mapped to
 * the matching folder in the BIZ project, and the user is told if that folder does not exist. run
 * walks directories with a stack filtered by directoryFilter. generateProcessFiles creates missing
 * target folders, parses each model and writes each absent .w file from a template whose root gets
 * an "extends" attribute, leaving existing .w files untouched.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.Process;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CreateTaskSummaryAction extends Action {

	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public CreateTaskSummaryAction(ResourceExplorerPart part) {
		super("生成任务摘要");
		this.explorerPart = part;
	}

	@Override
	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		Object selectionItem=selection.getFirstElement();
		String modelPath = StudioConfig.getBIZPath();
		File file = null;
		// Only types 0 and 1 lead to generated files; with type 2 the walk runs but produces
		// nothing.
		int platformType = 0; // 0 模型目录 1 UI目录 2 其他目录
		if(selectionItem instanceof IFolder){
			file = ((IFolder)selectionItem).getLocation().toFile();
		}else{
			// Any selection that is not an IFolder is cast to JavaProject.
			file = ((JavaProject)selectionItem).getProject().getLocation().toFile();
		}
		String rebuildPath=CommonUtil.rebuildFilePath(file.getAbsolutePath());
		// Both sides are compared after CommonUtil.rebuildFilePath normalisation, so the selected
		// path and the configured model path share one format.
		if(!rebuildPath.startsWith(modelPath)){
			if(rebuildPath.startsWith(StudioConfig.getUIPath())){
				platformType = 1;
			}else{
				platformType = 2;
			}
			String pathSuffix=rebuildPath.replace(StudioConfig.getUIPath(), "");
			IWorkspaceRoot uiWorkspaceRoot = ((Workspace)ResourcesPlugin.getWorkspace()).getRoot();
			// An empty suffix means the UI project root itself was selected, so the whole BIZ
			// project is walked; otherwise e.g. suffix "/a/b" maps to the BIZ folder "/a/b".
			if(!pathSuffix.equals("")){
				IFolder  folderBizPath = uiWorkspaceRoot.getFolder(new Path("/"+StudioPlugin2.BIZ+pathSuffix));
				if(!folderBizPath.exists()){
					MessageDialog.openInformation(StudioPlugin2.getShell(),"提示",StudioPlugin2.BIZ+" 下不存在模型 "+pathSuffix+"！");
					return;
				}
				file = folderBizPath.getLocation().toFile();
			}else{
				IProject bizFolder = uiWorkspaceRoot.getProject(StudioPlugin2.BIZ);
				if(bizFolder==null||!bizFolder.exists()){
					MessageDialog.openInformation(StudioPlugin2.getShell(),"提示",StudioPlugin2.BIZ+" 不存在！");
					return;
				}
				file = bizFolder.getLocation().toFile();
			}
		}
		
		// Generated files always go into the UI project, whatever the platform type.
		String toModelPath = StudioPlugin2.UI;
		
		try {
			LinkedList<File> folders = new LinkedList<File>();
			folders.add(file);
			File currentFolder = null;
			while(!folders.isEmpty()){
				// Taking from the end makes the list a stack, so the walk is depth-first.
				currentFolder=folders.removeLast();
				File[] newFolders=currentFolder.listFiles(directoryFilter);
				for(File newFolder : newFolders){
					// The filter lets through only folders and .process.m files, so every
					// non-directory reaching the else branches is a process model.
					if(newFolder.isDirectory())
						folders.add(newFolder);
					else if(platformType == 0){
						generateProcessFiles(newFolder, modelPath,toModelPath, "newWInheritTemplate.xml" );
					}else if(platformType == 1){
						generateProcessFiles(newFolder, modelPath,toModelPath, "newWInheritTemplate.xml");
					}
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rejects directories named .svn, src, classes, dsrc, dclasses, lib or .settings, so their
	 * contents are never walked; accepts other directories and files ending in ".process.m".
	 */
	private FileFilter directoryFilter = new FileFilter() {
		public boolean accept(File pathname) {
			boolean ok = false;
			String fileName = pathname.getName();
			if(pathname.isDirectory()){
				if(fileName.equals(".svn")||fileName.equals("src")||fileName.equals("classes")||fileName.equals("dsrc")||fileName.equals("dclasses")||fileName.equals("lib")||fileName.equals(".settings")){
					
				}else{
					ok = true;
				}
			}else if(pathname.isFile()){
				if(fileName.endsWith(".process.m")){
					ok = true;
				}
			}
			return ok;
		}
	};
	@SuppressWarnings("unchecked")
	private void generateProcessFiles(File childFile, String modelPath,String toModelPath, String newWPCTemplate) throws CoreException, UnsupportedEncodingException {
		IWorkspaceRoot uiWorkspaceRoot = ((Workspace)ResourcesPlugin.getWorkspace()).getRoot();
		String childPath = CommonUtil.rebuildFilePath(childFile.getAbsolutePath());
		String newPath = childPath.replaceFirst(modelPath, "");
		// Example: "/a/b/x.process.m" splits into "", "a", "b", "x.process.m"; the loop skips the
		// leading empty part and the file name, creating "/UI/a" and then "/UI/a/b" when missing.
		String[] arrayStrings = newPath.split("/");
		String tempPath = "";
		for (int i = 1; i < arrayStrings.length - 1; i++) {
			tempPath += "/" + arrayStrings[i];
			IPath path = new Path("/" + toModelPath + tempPath);
			IFolder folder = uiWorkspaceRoot.getFolder(path);
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		}
		List<Process> lisProcesses = (List<Process>) (List<?>) ModelParser.parseFile(childPath).getProcessList();
		// After the loop, tempPath is the model's parent folder relative to the model path, so the
		// .w files land in its UI mirror.
		IPath path = new Path("/" + toModelPath + tempPath);
		IFolder folder = uiWorkspaceRoot.getFolder(path);
		for (Process process : lisProcesses) {
			List<BusinessActivity> actList = (List<BusinessActivity>) (List<?>) process.getBusinessActivityList();
			for (BusinessActivity act : actList) {
				// One .w file per activity name; when several activities share a name, only the
				// first is created and later ones find it existing.
				IFile file = folder.getFile(act.getName() + ".w");
				if (!file.exists()) {
					String templatePath = StudioConfig.getStudioConfigBasePath()+"/" + newWPCTemplate;
					// Every generated file extends the same taskSummary process.w inside the UI
					// project.
					String toFilePath = "/" + toModelPath + "/system/templates/taskSummary/process.w";
					String content = addExtendsAttribute(templatePath, toFilePath);
					System.out.println(file.getFullPath());
					LogUtil.info("生成W文件：" + file.getFullPath());
					file.create(stringToStream(content), true, null);
				}
			}
		}
	}
	/**
	 * Loads the template, sets "extends" on its root and pretty-prints it; on an IOException it
	 * falls back to the unformatted XML of the already modified document.
	 */
	private String addExtendsAttribute(String fromFile, String toFile) {
		Document doc = FileHelper.getXmlDocument(fromFile);
		try {
			Element element = doc.getRootElement();
			QName qname = new QName("extends");
			element.addAttribute(qname, toFile);
			OutputFormat format = OutputFormat.createPrettyPrint();
			StringWriter strWtr = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(strWtr, format);
			xmlWriter.write(doc);
			String xmlString = strWtr.getBuffer().toString();
			strWtr.flush();
			strWtr.close();
			xmlWriter.close();
			return xmlString;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc.asXML();
	}

	private InputStream stringToStream(String xmlContent) throws CoreException, UnsupportedEncodingException {
		StringBuffer buffer = new StringBuffer();
		buffer.append(xmlContent);
		// Content is encoded as UTF-8 for IFile.create.
		return new ByteArrayInputStream(buffer.toString().getBytes("UTF-8"));
	}
}
