package com.callavel.studio.wizard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * Wizard that creates a new widget configuration file (extension "widget.xml")
 * in the provided container. If the container resource (a folder or a project)
 * is selected in the workspace when the wizard is opened, it will accept it as
 * the target container.
 */

public class NewWidgetConfigFileWizard extends Wizard implements INewWizard {
	private NewWidgetConfigFileWizardPage page;
	private ISelection selection;
	public static final String WIDGET_CONGIF = "widget.xml";

	public NewWidgetConfigFileWizard() {
		super();
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		// The selection was stored by init, which the workbench calls before addPages.
		page = new NewWidgetConfigFileWizardPage(selection);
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
					createConfigFile(containerName, fileName, title, monitor);
				} catch (CoreException e) {
					// CoreException is wrapped to fit the run signature. It is unwrapped again
					// below so its message reaches the error dialog.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Forked off the UI thread with no cancel button. An InterruptedException returns
			// false, so the wizard stays open.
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
	 * The worker method. It will find the container, create the file and open
	 * the editor on the newly created file.
	 */

	private void createConfigFile(String containerName, String fileName,
			String title, IProgressMonitor monitor) throws CoreException {
		// The suffix is added only when missing: "a" becomes "a.widget.xml" and "a.widget.xml"
		// stays as it is, but "a.xml" becomes "a.xml.widget.xml".
		if (!fileName.endsWith(".widget.xml"))
			fileName = fileName + "." + WIDGET_CONGIF;
		monitor.beginTask("Creating " + fileName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			// failWith always throws, so the cast below only runs for an existing container.
			failWith("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		final IFile file = container.getFile(new Path(fileName));
		if (file.exists()) {
			// An existing file is reported as an error rather than overwritten.
			failWith("要创建的文件" + fileName + "已经存在!");
		}
		InputStream stream = null;
		try {
			stream = openContentStream();
			file.create(stream, true, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
			// Rethrown after logging so performFinish can show the failure.
			throw e;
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
		monitor.setTaskName("正在打开组件文件：" + file.getName() + "...");
		// The editor must open on the UI thread, since this method runs forked. asyncExec only
		// queues it, so the task may finish before the editor opens. A PartInitException is
		// dropped, and the created file stays.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(2);
	}

	/**
	 * We will initialize file contents with an empty root element.
	 * 
	 * @throws CoreException
	 */

	public static InputStream openContentStream() throws CoreException {
		String contents = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root></root>";
		return new ByteArrayInputStream(contents.getBytes());
	}

	private void failWith(String msg) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建组件文件向导", IStatus.OK, msg, null);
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
