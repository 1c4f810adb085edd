/*
 * Creates a new business file in a workspace container from one wizard page, then opens it in an
 * editor. performFinish reads the page's container, file name, title and type, and runs createFile
 * on a forked, non-cancelable thread through the wizard container. createFile resolves the
 * container, refuses an existing file, writes the XML template from openContentStream and queues
 * the editor open on the UI thread. A CoreException from throwError comes back as an
 * InvocationTargetException and is shown in an error dialog.
 */
package com.callavel.studio.wizard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class NewMoreBizFileWizard extends Wizard {
	// 初始传入的选择对象
	private IStructuredSelection selection;
	/**
	 * Created in addPages and read in performFinish; it stays null until addPages has run.
	 */
	private NewMoreBizFileWizardPage page;

	@Override
	public boolean performFinish() {
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String title = page.getTitle();
		final String fileType = page.getFileType();
		// The page getters run here on the UI thread, and their results are captured in final
		// locals before the work is forked.
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					// The page's file type goes into createFile's title parameter and the page's
					// title into its fileType parameter, so the template choice and the task label
					// follow the file type.
					createFile(containerName, fileType, fileName, title, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					// done() runs even when creation fails, so the progress display is closed
					// either way.
					monitor.done();
				}
			}
		};

		try {
			// fork is true, so the work runs off the UI thread; cancelable is false, so the user
			// cannot stop it midway.
			getContainer().run(true, false, op);
			return true;
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			// Unwraps the exception to show the CoreException's own message, such as the
			// already-exists text built by throwError.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n" + realException.getMessage());
			return false;
		}
	}

	private void throwError(String s) throws CoreException {
		// Wraps the message in an ERROR status; throwing it stops createFile before any later
		// step.
		IStatus status = new Status(IStatus.ERROR, "新建BIZ文件向导", IStatus.OK, s, null);
		throw new CoreException(status);
	}

	private void createFile(String projectName, String title, String fileName, String fileType,
			IProgressMonitor monitor) throws CoreException {
		// Two units of work: one for creating the file and one for opening it.
		monitor.beginTask("创建" + title + "文件 " + fileName, 2);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(projectName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + projectName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;

		String s4 = fileName;

		// The name is used as given, relative to the container, and no extension is added.
		final IFile file = container.getFile(new Path(s4));

		if (file.exists())
			throwError("要创建的文件" + s4 + "已经存在!");

		InputStream stream = null;
		try {
			stream = openContentStream(title);
			// force is true, so creation does not fail when the workspace is out of sync with the
			// local file system.
			file.create(stream, true, monitor);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here, including a CoreException from create, is rethrown through
			// throwError with the file name in the message.
			throwError("创建文件" + s4 + "失败: " + e.getMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		monitor.worked(1);
		monitor.setTaskName("正在打开" + title + "文件：" + file.getName() + "...");
		// Editors must be opened on the UI thread, so the open is queued there; a
		// PartInitException is swallowed and the created file remains.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(2);
	}

	/**
	 * 创建内容
	 */
	public static InputStream openContentStream(String fileType) throws CoreException {
		StringBuffer contents = new StringBuffer();
		contents.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		contents.append("<model xmlns=\"http://www.callavel.com/model\">\n");
		// Only the exact string "Process" adds a process element with one static activity; any
		// other value, such as "Rule", yields just the declaration and an empty model element.
		if (fileType.equals("Process")) {
			contents.append("<process name=\"newProcess\">\n");
			contents.append("<static-activity name=\"mainActivity\"/>\n");
			contents.append("</process>\n");
		}
		contents.append("</model>");

		return new ByteArrayInputStream(contents.toString().getBytes());
	}

	@Override
	public void addPages() {
		// The selection stored by init is handed to the page, so init has to run before addPages
		// for the page to receive it.
		page = new NewMoreBizFileWizardPage(selection);
		addPage(page);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
