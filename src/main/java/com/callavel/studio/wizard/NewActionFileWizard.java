package com.callavel.studio.wizard;

import com.callavel.studio.util.NewBizFileModelCfgUtil;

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
 * Wizard that creates a new action file ("action.m") in the chosen container
 * and opens it in an editor.
 */

public class NewActionFileWizard extends Wizard implements INewWizard {

	private NewActionFileWizardPage wizardPage;

	private ISelection selection;

	/**
	 * Constructor for NewActionFileWizard.
	 */
	public NewActionFileWizard() {
		super();
		// Needed because performFinish runs its operation through the wizard container's progress
		// monitor.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		// selection is whatever init stored; it stays null if init was not called first.
		wizardPage = new NewActionFileWizardPage(selection);
		addPage(wizardPage);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		// Page values are read here on the UI thread, before the operation forks, because the
		// worker thread cannot query SWT widgets.
		final String containerName = wizardPage.getContainerName();
		final String fileName = wizardPage.getFileName();
		final String title = wizardPage.getTitle();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createActionFile(containerName, fileName, title, monitor);
				} catch (CoreException e) {
					// CoreException is wrapped so that getContainer().run can carry it out; it is
					// unwrapped again below to show its message.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Runs the operation in a forked, non-cancelable thread, so createActionFile must not
			// touch widgets directly.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException(); 
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n" + realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * The worker method. It will find the container, create the file and a
	 * missing model.config.xml, and open the editor on the newly created file.
	 */
	private void createActionFile(String containerName, String fileName, String title,
			IProgressMonitor monitor) throws CoreException {
		// create the action file
		monitor.beginTask("创建ACTION文件 " + fileName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		// throwCreateError always throws, so the cast below is reached only for an existing
		// container.
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwCreateError("项目工程\""+containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		// The check has no leading dot: "foo" becomes "foo.action.m", but "myaction.m" is kept
		// unchanged.
		if (!fileName.endsWith("action.m")) {
			fileName = fileName + "." + "action.m";
		}
		final IFile file = container.getFile(new Path(fileName));
		if (file.exists()) {
			throwCreateError("要创建的文件" + fileName + "已经存在!");
		}
		
		InputStream stream = null;
		try {
			stream = openContentStream(title);
			file.create(stream, true, monitor);
		}catch(Exception e) {
			e.printStackTrace();
			throwCreateError("创建文件" + fileName + "失败: " + e.getMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// model.config.xml is created only if the target container lacks one; an existing file is
		// left untouched.
		IFile f = container.getFile(new Path("model.config.xml"));
		if(!f.exists()){
			String modelCfgContext = NewBizFileModelCfgUtil.getActionModelCfgContext(containerName);
			f.create(new ByteArrayInputStream(modelCfgContext.getBytes()), true, monitor);
		}
		monitor.worked(1);
		monitor.setTaskName("正在打开Action文件：" + file.getName() + "...");
		// The editor is opened through asyncExec because the worker thread cannot open it
		// directly; it opens only after this method returns.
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
	 * Returns the initial file contents, which are empty.
	 */
	public static InputStream openContentStream(String title)
			throws CoreException {
		StringBuffer sb = null;
		sb = new StringBuffer();
		return new ByteArrayInputStream(sb.toString().getBytes());
	}

	private void throwCreateError(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建ACTION文件向导", IStatus.OK,
				message, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
