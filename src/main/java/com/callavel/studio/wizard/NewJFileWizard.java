/*
 * Creates a new .j file in a chosen workspace container, adds a matching processor class under a
 * dsrc folder in that container, and then opens the .j file in an editor. init stores the
 * workbench selection, and addPages hands it to the page. performFinish reads the page's fields on
 * the UI thread, then runs createFile inside the wizard's progress container. Failures in
 * createFile surface as CoreException, are wrapped for the runnable, and are shown in an error
 * dialog that keeps the wizard open.
 */
package com.callavel.studio.wizard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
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

public class NewJFileWizard extends Wizard implements INewWizard {
	private NewJFileWizardPage wizardPage;
	private ISelection selection;

	public NewJFileWizard() {
		super();
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		wizardPage = new NewJFileWizardPage(selection);
		addPage(wizardPage);
	}

	public boolean performFinish() {
		// Values are copied here on the UI thread because the runnable below is forked to another
		// thread and must not touch page widgets.
		final String containerName = wizardPage.getContainerName();
		final String fileName = wizardPage.getFileName();
		final String title = wizardPage.getTitle();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createFile(containerName,
							fileName, title, monitor);
				} catch (CoreException e) {
					// The runnable may only throw InvocationTargetException, so the CoreException
					// is wrapped and unwrapped again below.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Forked and not cancelable; returning false on either exception keeps the wizard
			// open.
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

	private void createFile(String containerName, String fileName,
			String title, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Creating " + fileName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			// throwError always throws, so createFile stops here.
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		// Appends the extension when missing, e.g. "calc" becomes "calc.j"; this final name drives
		// both the existence check and the class name.
		if(!fileName.endsWith(".j")){
			fileName+=".j";
		}
		final IFile jFile = container.getFile(new Path(fileName));
		if (jFile.exists()) {
			throwError("要创建的文件" + fileName + "已经存在!");
		}
		InputStream stream = null;
		try {
			stream = openContentStream(title);
			// The stream is closed in finally whether creation succeeds or fails.
			jFile.create(stream, true, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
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
		// Capitalized "x.j" plus "ava" gives the processor class file name "X.java"
		String JavaName = fileName.substring(0, 1).toUpperCase()+fileName.substring(1, fileName.length());
		String className = JavaName+"ava";
		// dsrc sits directly under the chosen container and is created only when absent.
		IFolder dsrc = container.getFolder(new Path("dsrc"));
		if(!dsrc.exists()){
			dsrc.create(true, true, monitor);
		}
		IFile classfile = container.getFile(new Path("dsrc/"+className));
		// An existing class file is kept, so the processor class is written only the first time a
		// .j file of that name is made.
		if(!classfile.exists()){
			classfile.create(createProcessorTemplate(className), true, monitor);
		}
		monitor.worked(1);
		monitor.setTaskName("正在打开J文件：" + jFile.getName());
		// The editor must be opened on the UI thread, so the call is posted asynchronously; a
		// failure to open leaves the created files in place and does not fail the wizard.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, jFile, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(2);
	}
	
	private InputStream createProcessorTemplate(String className){
		StringBuffer templeate = new StringBuffer();
		// The class name is the text before the first dot, e.g. "Calc.java" yields "public class
		// Calc extends com.callavel.ui.impl.JProcessorImpl".
		templeate.append("\npublic class "+className.substring(0, className.indexOf("."))+" extends com.callavel.ui.impl.JProcessorImpl  {\n\t\n");
		templeate.append("}\n");
		return new ByteArrayInputStream(templeate.toString().getBytes());
	}

	public static InputStream openContentStream(String title)
			throws CoreException {
		// The buffer stays empty, so the new .j file starts with no content.
		StringBuffer content = new StringBuffer();
		return new ByteArrayInputStream(content.toString().getBytes());
	}

	private void throwError(String message) throws CoreException {
		// Wraps the message in an error status so the dialog in performFinish can show it.
		IStatus status = new Status(IStatus.ERROR, "新建J文件向导", IStatus.OK,
				message, null);
		throw new CoreException(status);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Kept for addPages, which passes it to the page to prefill its path.
		this.selection = selection;
	}
}
