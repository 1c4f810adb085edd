/*
 * Runs a new-business-module wizard launched on a selected workspace resource. init records the
 * full path of that resource, the page supplies the module name and data source, and performFinish
 * checks the name, builds the module in the progress container and selects it in the explorer view
 * passed to the constructor. createBizModule lays out data, ontology, process, logic, logic/action
 * and logic/code folders under the selected path, writing model.config.xml files from
 * ApplicationWizard's builders, and then mirrors the module under the UI project.
 * stripProjectPrefix cuts off as many characters as "/"+BIZ has, so the UI paths are right only
 * when the selection lies inside the BIZ project.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class BizModuleWizard extends Wizard implements INewWizard {
	private BizModuleWizardPage page;
	protected IStructuredSelection selection;
	protected IWorkbench workbench;
	private String selectedPath;
	private ResourceExplorerPart explorerPart;
	
	/**
	 * 通过挂接向导到IDE中来构造向导
	 */
	public BizModuleWizard(ResourceExplorerPart explorerPart){
		// revealModuleFolder calls this view without a null check, so a non-null view is required.
		this.explorerPart = explorerPart;
	}
	
	/**
	 * 判断模块名称是否合法，即名称是否重复.
	 */
	private boolean isModuleNameAvailable(String moduleName){
		// With selectedPath "/"+BIZ+"/sales" and module "order", this first checks .../sales/order
		// in the BIZ tree, where a clash fails with a page status message. It then checks
		// "/"+UI+"/sales/order", where a clash asks the user and only Cancel returns false.
		boolean b = true;
		IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
		//路径转换
		String bizPath = selectedPath + "/" + moduleName;
		IResource bizRes = wsRoot.findMember(new Path(bizPath));
		if(bizRes != null && bizRes.exists()){
			page.updateStatus(selectedPath + "下新建业务模块" + moduleName + "已经存在!");
			b = false;
		}else{
			String moduleRootPath = stripProjectPrefix(selectedPath);
			String uiPath = "/" + StudioPlugin2.UI + moduleRootPath + "/" + moduleName;
			IResource uiRes = wsRoot.findMember(new Path(uiPath));
			if(uiRes != null && uiRes.exists()){
				boolean opt = MessageDialog.openConfirm(getShell(), "提示", "/" + StudioPlugin2.UI + moduleRootPath + "下新建功能模块" + moduleName + "已经存在!");
				if(!opt){
					b = false;
				}
			}else{
				b = true;
			}
		}
		return b;
	}

	/**
	 * 此方法在向导中点击“完成”时调用. 将创建一个操作并在此（作为执行上下文）的向导中执行它
	 */
	public boolean performFinish() {
		final String moduleName = page.getBizModuleText();
		final String datasource = page.getDatasource();
		// Returning false keeps the wizard open for another name.
		if(!isModuleNameAvailable(moduleName)){
			return false;
		}

		// The exception is wrapped so getContainer().run rethrows it below, and done() in finally
		// ends the task on both paths.
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createBizModule(moduleName, datasource, monitor);
				} catch (Exception e1) {
					e1.printStackTrace();
					throw new InvocationTargetException(e1);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "新建业务模块失败!\n"
					+ realException.getMessage());
			return false;
		}
		//选定新增加的模块
		revealModuleFolder(moduleName);
		return true;
	}

	/**
	 * This creates parentPath first when it is missing, so the first layer call also creates the
	 * module folder itself. Only one missing level is filled in, which means the parent of
	 * parentPath must already exist.
	 */
	private IPath createFolder(IWorkspaceRoot wsRoot, String parentPath,
			String folderName, IProgressMonitor monitor) throws CoreException {
		// 检查目录是否已经存在！
		IFolder fd = wsRoot.getFolder(new Path(parentPath));
		if (!fd.exists()) {
			fd.create(true, true, monitor);
		}
		Path path = new Path(parentPath + "/" + folderName);
		IFolder fd2 = wsRoot.getFolder(path);
		if (!fd2.exists()) {
			fd2.create(true, true, monitor);
		}
		return path;
	}

	private void createFile(IWorkspaceRoot wsRoot, String parentPath,
			String fileName, String fileContent, IProgressMonitor monitor)
			throws CoreException {
		Path path = new Path(parentPath + "/" + fileName);
		IFile ifile = wsRoot.getFile(path);
		InputStream is = openContentStream(fileContent);
		ifile.create(is, true, monitor);
	}

	private String stripProjectPrefix(String path){
		String root = "/" + StudioPlugin2.BIZ;
		// For example, "/"+BIZ+"/sales" becomes "/sales". A path shorter than the prefix makes
		// substring throw.
		return path.substring(root.length());
	}
	
	/**
	 * 创建业务模块
	 */
	private void createBizModule(String moduleName, String datasource, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("正在创建业务模块" + moduleName, 2);
		IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();

		// 业务模块层
		IPath parentPath = new Path(this.selectedPath);
		IResource parent = wsRoot.findMember(parentPath);
		if (parent.exists() && (parent instanceof IContainer)) {
			String parPath = this.selectedPath;
			String bizPath = parPath + "/" + moduleName;
			// bizName is the module path without the project, e.g. "/sales/order", and it is used
			// as the module root inside the model configs. The data config therefore includes
			// "/sales/order/ontology".
			String bizName = bizPath.substring(("/" + StudioPlugin2.BIZ).length());
			String moduleRootPath = this.stripProjectPrefix(selectedPath);
			
			// data 层
			IPath dataPathIPath = createFolder(wsRoot, bizPath, "data", monitor);
			//创建具体内容
			createFile(wsRoot, dataPathIPath.toPortableString(), "model.config.xml", ApplicationWizard.buildModelConfigContent("data", bizName),
					monitor);
			// An empty data source skips db.config.m, as in ApplicationWizard.
			if(!"".equals(datasource)){
				createFile(wsRoot, dataPathIPath.toPortableString(), "db.config.m", ApplicationWizard.addContentForDataDbconc(datasource), monitor);
			}
			
			// ontology 层
			IPath ontoPath= createFolder(wsRoot, bizPath, "ontology", monitor);
			//创建具体内容
			createFile(wsRoot, ontoPath.toPortableString(), "model.config.xml", ApplicationWizard.buildModelConfigContent(
					"ontology", bizName), monitor);
			
			// process 层
			IPath procPath = createFolder(wsRoot, bizPath, "process", monitor);
			// logic 层
			IPath logicPath = createFolder(wsRoot, bizPath, "logic", monitor);
			// action 层
			IPath actionPath = createFolder(wsRoot, bizPath, "logic/action", monitor);
			// 创建具体内容
			String actionPathStr = actionPath.toPortableString();
			// logic/action and logic/code come after the logic folder because createFolder fills
			// in only one missing level. The action config uses the data folder of this module.
			createFile(wsRoot, actionPathStr, "model.config.xml", ApplicationWizard.buildModelConfigContent("action", bizName),
					monitor);
			 //code 层
			IPath codePath = createFolder(wsRoot, bizPath, "logic/code", monitor);
			// 创建具体内容
			String codePathStr = codePath.toPortableString();
			createFile(wsRoot, codePathStr, "model.config.xml", ApplicationWizard.buildModelConfigContent("code", bizName),
					monitor);

			monitor.worked(1);
			
			// 用户界面层
			String uiPaStr = "/" + StudioPlugin2.UI;
			IPath uiPath = new Path(uiPaStr + moduleRootPath);
			IResource ui = wsRoot.findMember(uiPath);
			// The UI folder that matches the selection's parent must already exist, otherwise a
			// CoreException aborts after the BIZ layers were already written.
			if ((ui instanceof IContainer) && ui.exists()) {
				createFolder(wsRoot, uiPaStr + moduleRootPath, moduleName, monitor);
				createFolder(wsRoot, uiPath.toPortableString(), moduleName, monitor);
				// The UI module gets only a process subfolder, and no config files.
				createFolder(wsRoot, uiPaStr + moduleRootPath + "/" + moduleName, "process", monitor);
			} else {
				throwCoreException(uiPath + "不存在！", IStatus.ERROR, true);
			}

			monitor.worked(2);
		} else {
			// A missing selected folder fails before anything is created.
			throwCoreException(parentPath.toPortableString() + "不存在！",IStatus.ERROR, true);
		}
	}

	/**
	 * Converts the given content to a UTF-8 input stream.
	 */

	public InputStream openContentStream(String fileContent)
			throws CoreException {
		StringBuffer contents = new StringBuffer();
		contents.append(fileContent);
		try {
			return new ByteArrayInputStream(contents.toString().getBytes(
					"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new ByteArrayInputStream(contents.toString().getBytes());
		}
	}

	private void throwCoreException(String message, int code,
			boolean isDislpayDialog) throws CoreException {
		IStatus status = new Status(code, "新建业务模块向导",
				IStatus.OK, message, null);
		if (isDislpayDialog) {
			throw new CoreException(status);
		}
	}

	/**
	 * 我们将接受（从选择中接收的）工作台索引选择
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		// If the first selected element is not an IResource, or the selection is empty,
		// selectedPath stays null, and every later path is built from it.
		Object o = this.selection.getFirstElement();
		if (o instanceof IResource) {
			IPath path = ((IResource) o).getFullPath();
			this.selectedPath = path.toPortableString();
		}
	}

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		page = new BizModuleWizardPage();
		addPage(page);
	}

	public boolean canFinish() {
		if (page.isPageComplete()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 选定业务模块.
	 */
	private void revealModuleFolder(String moduleName) {
		String bizName = StudioPlugin2.BIZ;
		Workspace wsRoot = (Workspace) ResourcesPlugin.getWorkspace();
		IWorkspaceRoot wSpace = wsRoot.getRoot();
		// 查找项目
		IProject pj = wSpace.getProject(bizName);
		if (pj == null) {
			MessageDialog.openInformation(null, "提示", "工作空间中找不到工程"
					+ bizName);
			return;
		}
		// The module is looked up under the same selectedPath that createBizModule used.
		String bizModulePath = selectedPath + "/" + moduleName;
		IResource resource = wSpace.findMember(new Path(bizModulePath));
		if (bizName.startsWith("/")) {
			bizName = bizName.replaceFirst("/", "");
		}
		if (resource != null) {
			IFolder moduleFd = (IFolder) resource;
			if (!moduleFd.exists()) {
				MessageDialog.openInformation(null, "提示", bizName + " 下找不到对应的模块"
						+ moduleName);
				return;
			}
			this.explorerPart.selectAndReveal(moduleFd);
		} else {
			MessageDialog.openInformation(null, "提示", bizName + " 下找不到对应的模块"
					+ moduleName);
			return;
		}
	}

}
