/*
 * Runs a new-application wizard. One page collects an application name and a data-source name.
 * performFinish checks the name against the workspace, runs createApplication in the wizard's
 * progress container, and then selects the new folder in the resource explorer view.
 * createApplication creates a folder under the BIZ project (skipped in open-source mode) with an
 * optional db.config.m, and then a folder under the UI directory, which outside open-source mode
 * gets a config folder with three XML files. The static builders addContentForDataDbconc and
 * buildModelConfigContent are also called by BizModuleWizard. addPages must run before
 * performFinish or canFinish, since both read the page field.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class ApplicationWizard extends Wizard implements INewWizard, IWorkbenchWizard {
	/**
	 * 新建应用向导的页面
	 */
	private ApplicationWizardPage page;
	protected IStructuredSelection selection;
	protected IWorkbench workbench;
	protected ResourceExplorerPart expPart;

	/**
	 * 通过挂接向导到IDE中来构造向导(如通过菜单项).
	 */
	public ApplicationWizard() {
		// Any exception from findView or from the cast is swallowed, which leaves expPart null;
		// revealAppFolder checks for that before selecting.
		IWorkbenchPage activePage = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		try {
			this.expPart = (ResourceExplorerPart) activePage
					.findView("com.callavel.studio.internal.ui.resourceview.ResourceExplorerPart");
		} catch (Exception e1) {
		}
	}

	/**
	 * 向导对应的另一个构造函数，用于烛光其它方式直接调用向导
	 * 
	 * @param expPart
	 *            资源管理器视图
	 */
	public ApplicationWizard(ResourceExplorerPart expPart) {
		super();
		this.expPart = expPart;
	}

	/**
	 * 判断应用名称是否重复.
	 */
	private boolean isAppNameAvailable(String appName) {
		// A name clash under the BIZ project blocks creation and is reported on the page status. A
		// clash under the UI project only asks the user: OK lets creation go on into the existing
		// folder, and Cancel returns false.
		boolean b = true;
		IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();

		String bizPath = "/" + StudioPlugin2.BIZ + "/" + appName;
		IResource bizRes = wsRoot.findMember(new Path(bizPath));
		if (bizRes != null && bizRes.exists()) {
			page.updateStatus("/" + StudioPlugin2.BIZ + "下应用名：" + appName
					+ "已经存在!");
			b = false;
		} else {
			String uiPath = "/" + StudioPlugin2.UI + "/" + appName;
			IResource uiRes = wsRoot.findMember(new Path(uiPath));
			if (uiRes != null && uiRes.exists()) {
				b = MessageDialog.openConfirm(getShell(), "提示", "/"
						+ StudioPlugin2.UI + "下应用名：" + appName + "已经存在!");
			} else {
				b = true;
			}
		}
		return b;
	}

	/**
	 * 选择新建应用对应的文件夹.
	 */
	private void revealAppFolder(String appName) {
		// In open-source mode createApplication makes no BIZ folder, so there is nothing to
		// reveal.
		if(StudioConfig.isOpenSourceMode()){
			return;
		}
		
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
		// The path has no leading slash; findMember resolves it against the workspace root.
		String appPath = bizName + "/" + appName;
		IResource resource = wSpace.findMember(new Path(appPath));
		// The stripped name is used only in the messages below.
		if (bizName.startsWith("/")) {
			bizName = bizName.replaceFirst("/", "");
		}
		if (resource != null) {
			// The member at this path was created as a folder by createApplication, which is why
			// the cast is expected to hold.
			IFolder appFd = (IFolder) resource;
			if (!appFd.exists()) {
				MessageDialog.openInformation(null, "提示", bizName + " 下找不到对应的模块"
						+ appName);
				return;
			}
			if (expPart != null)
				expPart.selectAndReveal(appFd);
		} else {
			MessageDialog.openInformation(null, "提示", bizName + " 下找不到对应的模块"
					+ appName);
			return;
		}
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		final String appName = page.getAppText();
		final String datasource = page.getDatasource();
		// Returning false keeps the wizard open so the user can enter another name.
		if (!isAppNameAvailable(appName)) {
			return false;
		}

		// Any exception is wrapped in InvocationTargetException so the container rethrows it to
		// the catch below, where its message is shown. monitor.done in finally closes the task
		// even when creation fails.
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createApplication(appName, datasource, monitor);
				} catch (Exception e1) {
					e1.printStackTrace();
					throw new InvocationTargetException(e1);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork=true runs the operation off the UI thread; cancelable=false hides the Cancel
			// button while resources are created.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "新建应用失败!\n"
					+ realException.getMessage());
			return false;
		}
		// 选定此应用下的文件夹
		revealAppFolder(appName);
		return true;
	}

	/**
	 * 添加文件内容信息.
	 */
	public static String addContentForDataDbconc(String datasource) {
		// For example, datasource "orderDS" yields a dataSource config whose value is
		// "java:comp/env/orderDS".
		String value = "java:comp/env/" + datasource;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		sb.append("<model xmlns=\"http://www.callavel.com/model\">\r\n");
		sb.append("	<config name=\"dataSource\" value=\"" + value + "\"/>\r\n");
		sb.append("</model>");
		return sb.toString();
	}

	/**
	 * The type picks the use/include elements placed inside the model element, and an unrecognised
	 * type gives an empty model. For example, type "action" with bizPath "/sales" yields a use of
	 * /system/logic/action and a use of /sales/data. Type "data" with a null bizPath also gives an
	 * empty model.
	 */
	public static String buildModelConfigContent(String type, String bizPath) {
		StringBuffer sb = new StringBuffer();
		if (type.equals("ontology")) {
			sb.append("	<use>/system/logic/fn</use>\n");
			sb.append("	<include>/system/ontology</include>\n");
		} else if (type.equals("data")) {
			if (bizPath != null) {
				sb.append("	<include>" + bizPath + "/ontology</include>\n");
			}
		} else if (type.equals("action")) {
			sb.append("	<use>/system/logic/action</use>\n");
			sb.append("	<use>" + bizPath + "/data</use>\n");
		} else if (type.equals("code")) {
			sb.append("	<use>/system/logic/code</use>\n");
		} else if (type.equals("process")) {
			sb.append("	<use>" + bizPath + "/data</use>\n");
			sb.append("	<use>" + bizPath + "/logic/action</use>\n");
			sb.append("	<use>" + bizPath + "/logic/code</use>\n");

			sb.append("	<use>/system/logic/fn</use>\n");
			sb.append("	<use>/system/logic/action</use>\n");
			sb.append("	<use>/system/logic/code</use>\n");
		}

		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<model xmlns=\"http://www.callavel.com/model\">\r\n"
				+ sb.toString() + "</model>";
	}

	/**
	 * An existing folder is left alone, so repeated calls do not fail. IFolder.create needs the
	 * parent to exist, so callers create outer folders first.
	 */
	private IPath createFolder(IWorkspaceRoot wsRoot, String parentPath,
			String folderName, IProgressMonitor monitor) throws CoreException {
		Path path = new Path(parentPath + "/" + folderName);
		IFolder fd = wsRoot.getFolder(path);
		if (!fd.exists()) {
			fd.create(true, true, monitor);
		}

		return path;
	}

	/**
	 * IFile.create throws CoreException when the file already exists; performFinish then shows
	 * that message in its error dialog.
	 */
	private void createFile(IWorkspaceRoot wsRoot, String parentPath,
			String fileName, String fileContent, IProgressMonitor monitor)
			throws CoreException {
		Path path = new Path(parentPath + "/" + fileName);
		IFile ifile = wsRoot.getFile(path);
		InputStream is = openContentStream(fileContent);
		ifile.create(is, true, monitor);
	}

	/**
	 * 创建应用
	 */
	private void createApplication(String appName, String datasource,
			IProgressMonitor monitor) throws CoreException {
		// The task is declared as 2 units, and the single worked(2) at the end completes it.
		monitor.beginTask("正在创建应用" + appName, 2);
		IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();

		// 业务应用
		if(!StudioConfig.isOpenSourceMode()){
			String parentPath = "/" + StudioPlugin2.BIZ;
			IResource parent = wsRoot.findMember(new Path(parentPath));
			if (parent.exists() && (parent instanceof IContainer)) {
				String bizPath = parentPath + "/" + appName;
				createFolder(wsRoot, parentPath, appName, monitor);
				// An empty data source skips db.config.m, leaving only the folder.
				if(!"".equals(datasource)){
					createFile(wsRoot, bizPath, "db.config.m", addContentForDataDbconc(datasource), monitor);
				}
			} else {
				throwCoreException("/" + StudioPlugin2.BIZ + "不存在！",
						IStatus.ERROR, true);
			}
		}
		
		// 用户界面
		String uiPath = "/" + StudioConfig.getUIDirName();
		IResource ui = wsRoot.findMember(new Path(uiPath));
		// The UI directory must already exist as a container, otherwise a CoreException ends the
		// operation.
		if (ui.exists() && (ui instanceof IContainer)) {
			createFolder(wsRoot, uiPath, appName, monitor);
			
			//开源版本不自动创建
			if(!StudioConfig.isOpenSourceMode()){
				// For the name "crm", this produces config/crm.function.xml, config/crm.widget.xml
				// and config/application.xml under the UI application folder.
				createFolder(wsRoot, uiPath + "/" + appName, "config", monitor);
				String cfgPath = uiPath + "/" + appName + "/config";
				createFile(wsRoot, cfgPath, appName + "." + "function.xml", emptyRootXml(),
						monitor);
				createFile(wsRoot, cfgPath, appName + "." + "widget.xml", emptyRootXml(), monitor);
				createFile(wsRoot, cfgPath, "application.xml", getAppXml(), monitor);
			}
			
		} else {
			throwCoreException("/" + StudioPlugin2.UI + "不存在！",
					IStatus.ERROR, true);
		}

		monitor.worked(2);
	}

	private String emptyRootXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<root></root>");

		return sb.toString();
	}

	private String getAppXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<app>\n");
		sb.append("	<version>1.0</version>\n");
		sb.append("</app>");

		return sb.toString();
	}

	/**
	 * Converts the given content to a UTF-8 input stream.
	 */

	public InputStream openContentStream(String fileContent)
			throws CoreException {
		StringBuffer contents = new StringBuffer();
		contents.append(fileContent);
		try {
			// Content is encoded as UTF-8, the encoding declared in the XML headers built above.
			return new ByteArrayInputStream(contents.toString().getBytes(
					"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new ByteArrayInputStream(contents.toString().getBytes());
		}
	}

	private void throwCoreException(String message, int code,
			boolean isDislpayDialog) throws CoreException {
		// The severity comes from code, and IStatus.OK is passed as the status code; performFinish
		// displays only the message.
		IStatus status = new Status(code, "新建应用向导",
				IStatus.OK, message, null);
		if (isDislpayDialog) {
			// The exception is raised only when the flag is true, and every call in this class
			// passes true.
			throw new CoreException(status);
		}
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		// The page must exist before performFinish and canFinish run, because both dereference it.
		page = new ApplicationWizardPage();
		addPage(page);
	}

	/**
	 * Finishing is allowed exactly when the single page reports itself complete.
	 */
	public boolean canFinish() {
		if (page.isPageComplete()) {
			return true;
		}
		return false;
	}

}
