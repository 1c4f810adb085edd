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

/**
 * 新建Procedure文件（*.procedure.m）向导，在logic/action目录下创建，
 * 并在缺少时创建model.config.xml。
 */
public class NewProcedureFileWizard extends Wizard implements INewWizard {
	public static final String PROCEDURE_EXT = "procedure.m";

	private NewFilelWizardPage page;
	private ISelection selection;

	public NewProcedureFileWizard() {
		super();
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		page = new NewFilelWizardPage(selection, "Procedure文件", "创建一个新的Procedure文件。", "new_procedure", PROCEDURE_EXT);
		addPage(page);
	}

	public boolean performFinish() {
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String title = page.getTitle();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createProcedureFile(containerName, fileName, title, monitor);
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
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n" + realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 创建Procedure文件以及默认的model.config.xml，然后打开编辑器
	 */
	private void createProcedureFile(String containerName, String fileName, String title,
			IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("创建Procedure文件 " + fileName, 2);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		if (!fileName.endsWith(PROCEDURE_EXT)) {
			fileName = fileName + "." + PROCEDURE_EXT;
		}
		final IFile file = container.getFile(new Path(fileName));
		if (file.exists()) {
			throwError("要创建的文件" + fileName + "已经存在!");
		}
		InputStream stream = null;
		try {
			stream = openContentStream(title);
			file.create(stream, true, monitor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		IFile modelConfigFile = container.getFile(new Path("model.config.xml"));
		if (!modelConfigFile.exists()) {
			String context = NewBizFileModelCfgUtil.getProcedureModelCfgContext(containerName);
			modelConfigFile.create(new ByteArrayInputStream(context.getBytes()), true, monitor);
		}
		monitor.worked(1);
		monitor.setTaskName("正在打开Procedure文件：" + file.getName() + "...");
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
	 * 初始内容：空的模型
	 */
	public static InputStream openContentStream(String title) throws CoreException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<model xmlns=\"http://www.callavel.com/model\">\n");
		buffer.append("</model>");
		return new ByteArrayInputStream(buffer.toString().getBytes());
	}

	private void throwError(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建Procedure文件向导", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
