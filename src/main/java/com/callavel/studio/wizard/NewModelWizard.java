/*
 * Wizard that creates a set of empty model files in one workspace folder: name.ste plus one
 * name.<type> file for each type chosen on NewModelWizardPage. performFinish copies the page
 * values on the UI thread and runs createModel in a forked operation. CoreExceptions come back
 * wrapped in InvocationTargetException and are shown in an error dialog. Every created file gets
 * the same empty model XML from openContentStream.
 */
package com.callavel.studio.wizard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * 新建模型向导：在选中的模块中创建模型文件（*.ste）及勾选的各类模型文件（如 xxx.ontology.m）
 */
public class NewModelWizard extends Wizard implements INewWizard {
	private NewModelWizardPage page;
	private ISelection selection;

	public NewModelWizard() {
		super();
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		page = new NewModelWizardPage(selection);
		addPage(page);
	}

	public boolean performFinish() {
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		// The type list is copied so the forked operation works on its own list, unaffected by
		// later changes on the page.
		final List fileTypes = new ArrayList(page.getFileTypes());
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createModel(containerName, fileName, fileTypes, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Forked and not cancelable. Returning false on failure keeps the wizard open.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n" + realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 创建模型文件name.ste，以及每种勾选类型的文件name.类型（如 name.ontology.m）
	 */
	private void createModel(String containerName, String fileName, List fileTypes, IProgressMonitor monitor)
			throws CoreException {
		// One work unit per file: the .ste file plus one per type.
		monitor.beginTask("Creating " + fileName, fileTypes.size() + 1);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		// A trailing .ste is stripped so it is not doubled. For example, order.ste and order both
		// give order.ste, and type ontology.m gives order.ontology.m.
		String name = fileName.endsWith(".ste") ? fileName.substring(0, fileName.length() - 4) : fileName;
		List fileNames = new ArrayList();
		fileNames.add(name + ".ste");
		for (int i = 0; i < fileTypes.size(); i++) {
			fileNames.add(name + "." + fileTypes.get(i));
		}
		// Every name is checked before any file is created, so a clash with an existing file stops
		// the wizard with nothing written.
		for (int i = 0; i < fileNames.size(); i++) {
			IFile file = container.getFile(new Path((String) fileNames.get(i)));
			if (file.exists()) {
				throwError("要创建的文件" + fileNames.get(i) + "已经存在!");
			}
		}
		for (int i = 0; i < fileNames.size(); i++) {
			IFile file = container.getFile(new Path((String) fileNames.get(i)));
			// A fresh stream is opened for each file because file.create consumes it.
			InputStream stream = openContentStream();
			try {
				file.create(stream, true, monitor);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			monitor.worked(1);
		}
	}

	/**
	 * 初始内容：空的模型
	 */
	private static InputStream openContentStream() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<model xmlns=\"http://www.callavel.com/model\">\n");
		buffer.append("</model>");
		// The text is plain ASCII, so the default charset used by getBytes yields the same bytes
		// as the declared UTF-8.
		return new ByteArrayInputStream(buffer.toString().getBytes());
	}

	private void throwError(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建模型向导", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
