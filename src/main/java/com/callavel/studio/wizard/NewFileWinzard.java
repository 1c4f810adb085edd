package com.callavel.studio.wizard;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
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
 * Wizard that creates a new file in the selected container. If a container
 * resource (a folder or a project) is selected in the workspace when the wizard
 * is opened, it is used as the target container. The new file is opened in an
 * editor.
 */

public class NewFileWinzard extends Wizard implements INewWizard {
	private NewFilelWizardPage page;
	private ISelection selection;

	/**
	 * Constructor for NewFileWinzard.
	 */
	public NewFileWinzard() {
		super();
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		page = new NewFilelWizardPage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String title = page.getTitle();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createNewFile(containerName, fileName, title, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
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
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n"
					+ realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * The worker method. It will find the container, create the file if it does
	 * not exist yet, and open the editor on the newly created file.
	 */

	private void createNewFile(String containerName, String fileName,
			String title, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Creating " + fileName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwStatusError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		final IFile newFile = container.getFile(new Path(fileName));
		InputStream stream = openContentStream(title);
		try {
			if (newFile.exists()) {
				throwStatusError("要创建和文件" + fileName + "已经存在.");
			} else {
				newFile.create(stream, true, monitor);
			}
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
		monitor.setTaskName("Opening file for editing...");
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, newFile, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(1);
	}

	/**
	 * We will initialize file contents with a sample text.
	 */

	public static InputStream openContentStream(String title)
			throws CoreException {
		StringBuffer buffer = new StringBuffer();
		String x = System.getProperty("line.separator");

		try {
			InputStream in = NewModelWizard.class
					.getResourceAsStream("new_file.txt");
			BufferedReader b = new BufferedReader(new InputStreamReader(
					in));
			try {
				String line;
				while ((line = b.readLine()) != null) {
					buffer.append(line);
					buffer.append(x);
				}
			} finally {
				b.close();
			}
		} catch (IOException ioe) {
			IStatus status = new Status(IStatus.ERROR, "新建文件向导", 0, ioe
					.getLocalizedMessage(), null);
			throw new CoreException(status);
		}

		return new ByteArrayInputStream(buffer.toString().getBytes());
	}

	private void throwStatusError(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建文件向导", 0,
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
