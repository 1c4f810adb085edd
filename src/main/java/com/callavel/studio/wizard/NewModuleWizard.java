/*
 * Wizard that creates a module: a new folder plus one empty marker file whose name is the suffix
 * chosen on its single NewModuleWizardPage. The workbench calls init before addPages, so the
 * stored selection reaches the page. performFinish copies the page's values on the UI thread, then
 * runs createModule in a forked, non-cancelable operation. A CoreException from the worker is
 * carried out as an InvocationTargetException and shown in an error dialog, and the wizard stays
 * open.
 */
package com.callavel.studio.wizard;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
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

public class NewModuleWizard extends Wizard implements INewWizard {
	private NewModuleWizardPage wizardPage;
	private ISelection selection;

	/**
	 * Constructor for NewModuleWizard.
	 */
	public NewModuleWizard() {
		super();
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		wizardPage = new NewModuleWizardPage(selection);
		addPage(wizardPage);
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
		// Widget values are read here, before run(true, ...) forks, because SWT widgets may only
		// be accessed from the UI thread.
		final String containerName = wizardPage.getContainerName();
		final String fileName = wizardPage.getFileName();
		final String type = wizardPage.getTitle();
		final String realType = wizardPage.getSuffix();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createModule(containerName, fileName, type, realType, monitor);
				} catch (CoreException e) {
					// Wrapping is required because run only allows InvocationTargetException to
					// escape. The handler below unwraps it to show the original message.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork=true runs the operation off the UI thread, and cancelable=false hides the
			// Cancel button.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n"+realException.getMessage());
			// Returning false keeps the wizard open, so the user can change the name and retry.
			return false;
		}
		return true;
	}
	
	/**
	 * The worker method. It finds the container, creates the
	 * module folder and an empty file with the chosen suffix in it.
	 */

	private void createModule(String containerName, String fileName, String type, String realType, IProgressMonitor monitor)
		throws CoreException {
		monitor.beginTask("Creating " + fileName, 2);
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		// throwError always throws, so the casts and creation below run only for an existing
		// container with no clashing folder.
		if (!container.exists() || !(container instanceof IContainer)) {
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer cont = (IContainer) container;
		IFolder module = cont.getFolder(new Path(fileName));
		if (module.exists()){
			throwError("要创建的模块"+fileName+"已经存在.");
		}
		module.create(true, true, monitor);
		// The file sits inside the new folder and is named by the suffix alone. For example,
		// container "/proj", name "orders" and ontology selected give the folder /proj/orders and
		// the file /proj/orders/.ontology.
		IFile file = cont.getFile(new Path(fileName+"/"+realType));
		InputStream stream = new ByteArrayInputStream("".getBytes());
		try {
			file.create(stream, true, monitor);
		} finally {
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		monitor.worked(1);
	}

	/**
	 * We will initialize file contents with a sample text.
	 * @throws CoreException 
	 */

	public static InputStream openContentStream(String type) throws CoreException {
		String newline = System.getProperty("line.separator");
		StringBuffer buffer = new StringBuffer();
		try {
			// The template is resolved relative to NewModelWizard's package on the classpath. Each
			// line is re-joined with the platform line separator.
			InputStream stream = NewModelWizard.class.getResourceAsStream("new_model.ste");
			BufferedReader reader = new BufferedReader( new InputStreamReader(stream));
			try {
				String text;
				while( ( text = reader.readLine() ) != null ) {
					buffer.append(text);
					buffer.append(newline);
				}
			} finally {
				reader.close();
			}
		} catch(IOException e) {
			// Read failures are turned into a CoreException so callers handle them the same way as
			// workspace errors.
			Status status = new Status(IStatus.ERROR, "新建数据库连接参数向导", IStatus.OK, e.getLocalizedMessage(), null);
			throw new CoreException(status);
		}
		return new ByteArrayInputStream(buffer.toString().getBytes());
	}

	private void throwError(String message) throws CoreException {
		Status status = new Status(IStatus.ERROR, "新建数据库连接参数向导", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection sel) {
		this.selection = sel;
	}
}
