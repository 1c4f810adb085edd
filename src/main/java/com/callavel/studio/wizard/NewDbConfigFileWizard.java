/*
 * A workbench "new" wizard that creates a DB config file with an empty XML model skeleton inside a
 * workspace container. performFinish reads the page's container name, file name and title on the
 * UI thread, then runs createDbConfigFile in a forked, non-cancelable operation. That method
 * creates the file, adds a model.config.xml beside it if none exists, and opens the new file in an
 * editor. Failures travel back as a CoreException wrapped in an InvocationTargetException and are
 * shown in an error dialog.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.NewBizFileModelCfgUtil;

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
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class NewDbConfigFileWizard extends Wizard implements INewWizard {
	private NewDbConfigFileWizardPage page;
	/**
	 * Set by init, which the workbench calls before addPages, so the page receives it on
	 * construction.
	 */
	private ISelection selection;
	public static final String DB_CFG_FILE = "db.config.m";

	/**
	 * Constructor for NewDbConfigFileWizard.
	 */
	public NewDbConfigFileWizard() {
		super();
		// Required because performFinish runs its work through the container's progress-aware run
		// method.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		page = new NewDbConfigFileWizardPage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		// Page values are read here on the UI thread, because the forked operation below runs off
		// it and cannot touch widgets.
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String title = page.getTitle();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createDbConfigFile(containerName, fileName, title, monitor);
				} catch (CoreException e) {
					// The runnable may only throw InvocationTargetException, so the CoreException
					// is carried inside it and unwrapped in the catch below.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork is true, so the work runs in a background thread; cancelable is false, so the
			// user cannot stop it midway.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// The target is the original CoreException, whose status message names the failing
			// container or file.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n"
					+ realException.getMessage());
			return false;
		}
		return true;
	}

	private void createDbConfigFile(String containerName, String fileName,
			String title, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("创建Procedure文件 " + fileName, 2);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		// Rejects a path that names a file rather than a project or folder.
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwStatusError("项目工程\"" + containerName + "\" 不存在.");
		}

		IContainer container = (IContainer) resource;
		final String filePath = fileName;
		// The name is resolved relative to the container, so a value like "sub/x" targets a
		// subfolder.
		final IFile dbConfigFile = container.getFile(new Path(filePath));
		if (dbConfigFile.exists()) {
			throwStatusError("要创建的文件" + filePath + "已经存在!");
		}
		InputStream stream = null;
		try {
			stream = openContentStream(title);
			dbConfigFile.create(stream, true, monitor);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchanged so its status keeps its message; any other exception is converted
			// by throwStatusError.
			if (e instanceof CoreException) {
				throw (CoreException) e;
			}
			// String.valueOf turns a null message into the text "null" instead of failing.
			throwStatusError(String.valueOf(e.getMessage()));
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		
		// An existing model.config.xml is left untouched; one is generated only when missing.
		IFile modelConfigFile = container.getFile(new Path("model.config.xml"));
		if (!modelConfigFile.exists()) {
			String context = NewBizFileModelCfgUtil.getProcedureModelCfgContext(containerName);
			modelConfigFile.create(new ByteArrayInputStream(context.getBytes()), true, monitor);
		}
		
		monitor.worked(1);
		monitor.setTaskName("正在打开DbConfig文件：" + dbConfigFile.getName() + "...");
		// This code runs off the UI thread, so opening the editor is posted to the display thread
		// to run later.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, dbConfigFile, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(2);
	}

	/**
	 * We will initialize file contents with a sample text.
	 */

	public static InputStream openContentStream(String title)
			throws CoreException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<model xmlns=\"http://www.callavel.com/model\">\n");
		buffer.append("</model>");
		
		return new ByteArrayInputStream(buffer.toString().getBytes());
	}

	/**
	 * Always throws, so callers can treat a call as the end of that path.
	 */
	private void throwStatusError(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建DbConfig文件向导", 0,
				message, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
