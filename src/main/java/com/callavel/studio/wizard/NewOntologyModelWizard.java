/*
 * Creates an empty ontology model file in a chosen workspace container, adds a default
 * model.config.xml beside it when none exists, and opens the new file in an editor. performFinish
 * captures the page's container, file name, title and include map, then runs createOntologyFile on
 * a forked, non-cancelable thread via the wizard container. createOntologyFile enforces the
 * ontology.m suffix, rejects existing files, writes the stream from openContentStream and queues
 * the editor open on the UI thread. Failures surface as CoreException, are wrapped in
 * InvocationTargetException and are shown in an error dialog.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.NewBizFileModelCfgUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class NewOntologyModelWizard extends Wizard implements INewWizard {
	private NewOntologyModelWizardPage page;
	private ISelection selection;

	/**
	 * Needed so the container shows a progress monitor for the forked operation started in
	 * performFinish.
	 */
	public NewOntologyModelWizard() {
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		// The page is built from the selection stored by init, which the workbench calls on a new
		// wizard before addPages.
		page = new NewOntologyModelWizardPage(selection);
		addPage(page);
	}

	/**
	 * The empty body leaves each page to build its controls when it is first shown, instead of all
	 * at once.
	 */
	@Override
	public void createPageControls(Composite pageContainer) {
	}

	public boolean performFinish() {
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String title = page.getTitle();
		// The include map is passed on to createOntologyFile as is.
		final Map include = page.getInclude();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					// The page's title is passed into createOntologyFile's fileType parameter.
					createOntologyFile(containerName, fileName, title, monitor, include);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// fork is true, so file creation runs off the UI thread; cancelable is false, so the
			// user cannot cancel it.
			getContainer().run(true, false, op);
			return true;
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			// Shows the message of the wrapped exception, such as the text built by throwError.
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n" + realException.getMessage());
			return false;
		}
	}

	/**
	 * 创建Ontology文件以及默认model.config.xml文件
	 */
	private void createOntologyFile(final String projectName, String fileName, String fileType, IProgressMonitor monitor, Map include) throws CoreException {
		// Two units of work: one after the files are written and one after the editor open is
		// queued.
		monitor.beginTask("Creating " + fileName, 2);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(projectName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + projectName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		// Example: "person" becomes "person.ontology.m", while "person.ontology.m" is left
		// unchanged; any name already ending in ontology.m, even without a dot before it, is kept
		// as is.
		String tagName = "ontology.m";
		// 保证文件以这个为后缀
		if (!fileName.endsWith(tagName)) {
			fileName += "." + tagName;
		}
		final IFile file = container.getFile(new Path(fileName));
		// Checked after the suffix is added, so the test applies to the final name.
		if (file.exists()) {
			throwError("要创建的文件" + fileName + "已经存在!");
		}
		InputStream stream = null;
		try {
			stream = openContentStream(fileType);
			file.create(stream, true, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
			// Rethrown unchanged so its status reaches the error dialog; the stream is still
			// closed in finally.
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
		// 创建model.config.xml文件
		IFile modelConfigFile = container.getFile(new Path("model.config.xml"));
		// One config file serves the whole container: only the first ontology file created there
		// writes it, and later ones leave it untouched.
		if (!modelConfigFile.exists()) {
			// Its text comes from NewBizFileModelCfgUtil for the project path, and getBytes()
			// encodes it with the platform default charset.
			String cxt = NewBizFileModelCfgUtil.getOntologyModelCfgContext(projectName);
			modelConfigFile.create(new ByteArrayInputStream(cxt.getBytes()), true, monitor);
		}

		monitor.worked(1);
		monitor.setTaskName("正在打开Ontology文件：" + file.getName() + "...");
		// Editors must be opened on the UI thread, so the open is queued with asyncExec; a
		// PartInitException is only printed, and the created files remain.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		});
		monitor.worked(1);
	}

	/**
	 * 创建Ontology文件的初始内容（空内容）
	 */
	public static InputStream openContentStream(String fileType) throws CoreException {
		// The fileType argument does not affect the result; the stream is always empty, so the new
		// file has zero bytes.
		StringBuffer contents = new StringBuffer();
		return new ByteArrayInputStream(contents.toString().getBytes());
	}

	private void throwError(String message) throws CoreException {
		// Wraps the message in an ERROR status; when thrown for a missing project or an existing
		// file, it stops createOntologyFile before model.config.xml is created.
		IStatus status = new Status(IStatus.ERROR, "新建ONTOLOGY文件向导", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * Stores the workbench selection for the wizard page.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Only the selection is kept; the workbench argument is not stored.
		this.selection = selection;
	}
}
