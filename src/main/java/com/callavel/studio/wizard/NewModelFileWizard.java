/*
 * Base wizard that creates a new model file in a workspace container chosen on a page, then opens
 * it in an editor. Subclasses supply the initial text through getContents and may supply
 * model.config.xml contents; they build the page with createPage, which must run before
 * performFinish because the container and file names are read from that page. performFinish runs
 * createFile as a forked progress operation, turns its CoreException into an error dialog, and the
 * editor is opened later on the UI thread.
 */
package com.callavel.studio.wizard;

import java.io.ByteArrayInputStream;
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
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * 新建模型文件向导的公共部分：在选中的目录下创建文件(需要时再创建model.config.xml)，然后打开编辑器
 */
public abstract class NewModelFileWizard extends Wizard implements INewWizard {
	/** 空的模型文件 */
	protected static final String EMPTY_MODEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<model xmlns=\"http://www.callavel.com/model\">\n</model>";

	protected ISelection selection;
	/**
	 * Set only by createPage; getContainerName and getFileName dereference it, so calling them
	 * before createPage throws NullPointerException.
	 */
	private NewActionFileWizardPage page;
	/**
	 * Used in the page title, progress task names and the status id of thrown errors.
	 */
	private final String kind;
	private final String suffix;
	private final String extension;

	/**
	 * @param kind 文件种类(用于提示)
	 * @param suffix 文件名没有以它结尾时加上扩展名
	 */
	protected NewModelFileWizard(String kind, String suffix, String extension) {
		super();
		// Needed because performFinish runs createFile through the container's progress monitor.
		setNeedsProgressMonitor(true);
		this.kind = kind;
		this.suffix = suffix;
		this.extension = extension;
	}

	/** 新文件的初始内容 */
	protected abstract String getContents();

	/** 目录中没有model.config.xml时为它创建的内容，为null时不创建 */
	protected String getModelConfigContext(String containerName) {
		// The default null means no subclass is required to create model.config.xml.
		return null;
	}

	protected NewActionFileWizardPage createPage(String description, String defaultName) {
		// Reads the selection stored by init, so init must have run first for the page to see it.
		page = new NewActionFileWizardPage(selection, kind + "文件", description, defaultName, extension);
		return page;
	}

	protected String getContainerName() {
		return page.getContainerName();
	}

	protected String getFileName() {
		return page.getFileName();
	}

	public boolean performFinish() {
		// Both names are read on the UI thread before forking, since the page widgets cannot be
		// read from the worker thread.
		final String containerName = getContainerName();
		final String fileName = getFileName();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createFile(containerName, fileName, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork=true runs op off the UI thread and cancelable=false shows no cancel button; the
			// call blocks until op finishes.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			// The target is the CoreException from createFile, whose message is the text passed to
			// throwError, so the dialog shows that text.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n" + realException.getMessage());
			return false;
		}
		return true;
	}

	private void createFile(String containerName, String fileName, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("创建" + kind + "文件 " + fileName, 2);
		// containerName is a workspace-relative path such as "/proj/model"; findMember returns
		// null when nothing exists there.
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		// throwError always throws, so the cast below is reached only for an existing container
		// such as a project or folder.
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		// For example, with suffix ".m" and extension "m", "order" becomes "order.m" while
		// "order.m" is kept unchanged.
		if (!fileName.endsWith(suffix)) {
			fileName = fileName + "." + extension;
		}
		final IFile file = container.getFile(new Path(fileName));
		// An existing file is never overwritten; the user gets this message in the dialog instead.
		if (file.exists()) {
			throwError("要创建的文件" + fileName + "已经存在!");
		}
		try {
			// Any failure, including one from getContents, is rewrapped by throwError so
			// performFinish reports it the same way.
			file.create(new ByteArrayInputStream(getContents().getBytes()), true, monitor);
		} catch (Exception e) {
			e.printStackTrace();
			throwError("创建文件" + fileName + "失败: " + e.getMessage());
		}
		IFile modelConfigFile = container.getFile(new Path("model.config.xml"));
		String context = getModelConfigContext(containerName);
		// Created only when the subclass gives content and the container has no model.config.xml
		// yet, so an existing one is never replaced.
		if (context != null && !modelConfigFile.exists()) {
			modelConfigFile.create(new ByteArrayInputStream(context.getBytes()), true, monitor);
		}
		monitor.worked(1);
		monitor.setTaskName("正在打开" + kind + "文件：" + file.getName() + "...");
		// createFile runs on the worker thread, so opening the editor is posted to the display
		// thread and happens after this method returns.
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

	private void throwError(String message) throws CoreException {
		// CoreException takes its message from the status, which is why the dialog text equals
		// message.
		throw new CoreException(new Status(IStatus.ERROR, "新建" + kind + "文件向导", IStatus.OK, message, null));
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Called by the workbench with the current selection, which createPage later hands to the
		// page.
		this.selection = selection;
	}
}
