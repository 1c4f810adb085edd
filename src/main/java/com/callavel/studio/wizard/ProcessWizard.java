/*
 * An Eclipse new-resource wizard collects a folder path, a process name and localized labels from
 * its single page. It rejects a folder that already exists in the BIZ project, and asks for
 * confirmation if it exists in the UI project. A progress operation then mirrors the folder path
 * under both projects. It writes a process model file and a diagram file, plus a model config file
 * if none exists, into the BIZ tree only, then opens the model file in an editor. The workbench
 * calls init, then addPages, before performFinish, which reads the page and the selection.
 */
package com.callavel.studio.wizard;

import com.callavel.design.model.element.Label;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class ProcessWizard extends Wizard implements INewWizard {
	private ProcessWizardPage page = null;
	protected IStructuredSelection selection; // 选中的资源，新建Process文件的目录为选中的目录。
	protected IWorkbench workbench; // 工作台对象。
	private String processName;
	private String folder;
	private List<Label> labels;

	/**
	 * 构造方法。
	 * 
	 */
	public ProcessWizard() {
	}

	/**
	 * 点击finish时回调。
	 * 
	 * @return
	 */
	public boolean performFinish() {
		// The page values are copied into fields here, before the operation starts, so the
		// worker-thread runnable only reads plain strings and lists.
		this.folder = page.getFolderText();
		this.processName = page.getProcessName();
		this.labels = page.getLabelList();
		// Validation may open a dialog, so it runs here on the UI thread, before the forked
		// operation starts.
		if (!this.validateFolder(this.folder)) {
			return false;
		}
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createProcessFile(folder, processName, labels,
							monitor);
				} catch (Exception e) {
					// Wrapping lets the container rethrow the failure to the catch below, which
					// shows its message.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// The operation is forked to a separate thread and cannot be cancelled by the user.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误",
					"新建Process文件失败!\n" + realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 初始时回调，参数workbenck与目录有关，参数selection与选中文件有关。
	 * 
	 * @param workbench
	 * @param selection
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	/**
	 * 添加新向导页。
	 */
	public void addPages() {
		page = new ProcessWizardPage();
		addPage(page);
	}

	/**
	 * 检验目录是否已经存在。
	 * 
	 * @param filePath
	 * @return
	 */
	private boolean validateFolder(String filePath) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// If the first selected element is not a resource, no check is made and validation passes.
		Object firstSelect = selection.getFirstElement();
		if (firstSelect instanceof org.eclipse.core.resources.IResource) {
			// Only the project-relative part of the selection is used, so the same relative path
			// is looked up under the BIZ and UI projects. For example, selecting "app/process"
			// with folder "x" checks "/<BIZ>/app/process/x".
			String dirName = ((org.eclipse.core.resources.IResource) firstSelect)
					.getProjectRelativePath().toPortableString();
			String bizFolderName = "/" + StudioPlugin2.BIZ + "/" + dirName
					+ "/" + filePath;
			IResource bizResource = workspaceRoot.findMember(new Path(
					bizFolderName));
			// An existing BIZ folder blocks finishing, and the message is shown on the page.
			if (bizResource != null && bizResource.exists()) {
				page.updateStatus("/" + StudioPlugin2.BIZ + "/" + dirName
						+ "下新建目录" + filePath + "已经存在!");
				return false;
			}
			String uiFolderName = "/" + StudioPlugin2.UI + "/" + dirName + "/"
					+ filePath;
			IResource uiResource = workspaceRoot.findMember(new Path(
					uiFolderName));
			// An existing UI folder only asks the user, and confirming lets creation go on.
			if (uiResource != null && uiResource.exists()) {
				if (MessageDialog.openConfirm(getShell(), "提示", "/"
						+ StudioPlugin2.UI + "/" + dirName + "下新建目录" + filePath
						+ "已经存在!")) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	private void createProcessFile(String folder, String processName, List<Label> labels,
			IProgressMonitor monitor) throws CoreException {
		// Each slash-separated segment becomes one nested folder, so "a/b" creates "a", then
		// "a/b", and completePath ends with "/a/b".
		String[] foldersplit = folder.split("/");
		String fileName = processName;
		// For a process named "order", this gives "order.process.m".
		String realfileName = fileName + "." + "process" + "." + "m";
		monitor.beginTask("正在创建Process文件" + folder + "/" + realfileName, 2);
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		Object firstSelect = selection.getFirstElement();
		if (firstSelect instanceof org.eclipse.core.resources.IResource) {
			String dirName = ((org.eclipse.core.resources.IResource) firstSelect)
					.getProjectRelativePath().toPortableString();
			String bizRoot = "/" + StudioPlugin2.BIZ;
			String completePath = bizRoot + "/" + dirName;
			for (String path : foldersplit) {
				ensureFolder(workspaceRoot, completePath, path, monitor);
				completePath += "/" + path;
			}
			String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
					+ "<model xmlns=\"http://www.callavel.com/model\">\r\n" // 模型约束
					+ "\t<process name=\"" + processName + "\">\r\n";
			// 新建时将本地化信息写入
			String labelContent = "";
			String labelInStatic = "";
			// Each label adds one label element to the process. A label with empty text falls back
			// to the folder string. The same labels are collected for the static activity.
			if (labels != null && labels.size() != 0) {
				for (Label label : labels) {
					String labelText = label.getText();
					if (CommonUtil.isEmpty(labelText)) {
						labelText = folder;
					}
					labelContent = "\t\t<label language=\"" + label.getLang()
							+ "\">" + labelText + "</label>\r\n";
					labelInStatic += labelContent;
					content += labelContent;
				}
			} else {
				// With no labels, the process gets a single zh_CN label holding the folder string,
				// and labelInStatic stays empty.
				labelContent = "\t\t<label language=\"zh_CN\">" + folder
						+ "</label>\r\n";
				content += labelContent;
			}
			if (labelContent.equals("")) {
				content += "\t\t<static-activity name=\"mainActivity\"/>\n"
						+ "\t</process>\r\n" + "</model>\r\n";
			} else {
				content += "\t\t<static-activity name=\"mainActivity\">\r\n\t"
						+ labelInStatic + "\t\t</static-activity>\n"
						+ "\t</process>\r\n" + "</model>\r\n";
			}
			// An existing file is left unchanged, but its handle is still returned and opened at
			// the end.
			final IFile processFile = createFileIfAbsent(workspaceRoot,
					completePath, realfileName, content, monitor);
			monitor.worked(1);
			String uiRoot = "/" + StudioPlugin2.UI;
			String uiPath = uiRoot + "/" + dirName;
			// The UI project only gets the same folder chain, with no files inside it.
			for (String path : foldersplit) {
				ensureFolder(workspaceRoot, uiPath, path, monitor);
				uiPath += "/" + path;
			}
			// The config file sits in the innermost BIZ folder and is only written when absent.
			IFile modelConfigFile = workspaceRoot.getFolder(new Path(completePath)).getFile(new Path("model.config.xml"));
			if(!modelConfigFile.exists()){
				String newRel = dirName;
				// A trailing "/process" segment is dropped, so "app/process" becomes "app". A bare
				// "process" with no slash stays as it is.
				if(newRel.endsWith("/" + "process")){
					newRel = newRel.substring(0,newRel.lastIndexOf("/"));
				}
				StringBuffer config = new StringBuffer(ApplicationWizard.buildModelConfigContent("process", "/" + newRel));
				modelConfigFile.create(new ByteArrayInputStream(config.toString().getBytes()), true, monitor);
			}
			// The diagram refers to the model file by name, for example
			// "processFile":"order.process.m", and is saved as "order.diagram".
			String processDiaContent = "{\"shapeStyle\":{},\"scale\":1,\"processFile\":\""
					+ realfileName + "\"}";
			createFileIfAbsent(workspaceRoot, completePath, processName
					+ ".diagram", processDiaContent, monitor);

			// This code runs on the worker thread, so opening the editor is posted to the display
			// thread without waiting for it.
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					try {
						IDE.openEditor(page, processFile, true);
					} catch (PartInitException e) {
					}
				}
			});
			monitor.worked(2);
		} else {
			// With a non-resource selection nothing is created, and performFinish still returns
			// true.
			return;
		}
	}

	private IFile createFileIfAbsent(IWorkspaceRoot workspaceRoot,
			String folder, String filename, String content,
			IProgressMonitor monitor) throws CoreException {
		// The first path segment names the project, and the rest is the folder chain plus the file
		// name.
		IFile file = workspaceRoot.getFile(new Path(folder + "/" + filename));
		if (!file.exists()) {
			file.create(openContentStream(content), true, monitor);
		}
		return file;
	}

	/**
	 * 取文件输入流。
	 * 
	 * @return
	 */
	public InputStream openContentStream(String content) throws CoreException {
		StringBuffer sb = new StringBuffer();
		sb.append(content);
		try {
			// UTF-8 matches the encoding declared in the generated XML header.
			return new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new ByteArrayInputStream(sb.toString().getBytes());
	}

	/**
	 * 自动创建文件夹。
	 * 
	 * @param root
	 * @param folder
	 * @param packageName
	 * @param monitor
	 * @return
	 * @throws CoreException
	 */
	private IPath ensureFolder(IWorkspaceRoot root, String folder,
			String packageName, IProgressMonitor monitor) throws CoreException {
		Path folderPath = new Path(folder + "/" + packageName);
		IFolder pkgFolder = root.getFolder(folderPath);
		// For a missing folder, the parent's segments after the project are rejoined and ensured
		// first, so ancestors are created top-down. For "/P/a/b/c" with only "/P" present, the
		// recursion creates "/P/a", then "/P/a/b", then "/P/a/b/c". It stops once the parent is
		// the project itself, which has a single segment.
		if (!pkgFolder.exists()) {
			IContainer container = pkgFolder.getParent();
			if (container != null) {
				IPath path = container.getFullPath();
				String[] paths = path.segments();
				if (paths.length > 1) {
					String packageNameTemp = "";
					for (int i = 1; i < paths.length; i++) {
						if (i == 1) {
							packageNameTemp += paths[i];
						} else {
							packageNameTemp += "/" + paths[i];
						}
					}
					ensureFolder(root, "/" + paths[0], packageNameTemp, monitor);
				}
			}
			pkgFolder.create(true, true, monitor);
		}
		// The path is returned whether or not anything was created.
		return folderPath;
	}

}
