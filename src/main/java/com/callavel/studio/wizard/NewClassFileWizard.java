/*
 * A new-file wizard that writes a Java source file holding an empty public class into a chosen
 * workspace container and package, then opens that file in an editor. The workbench calls init
 * first to store the selection, addPages builds the single page from it, and performFinish reads
 * the page's values and runs createClassFile as a forked, non-cancelable operation. Folders and
 * the file are created only when the selection's first element is a resource or Java element.
 * Failures travel as CoreException and end in an error dialog.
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
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class NewClassFileWizard extends Wizard implements INewWizard {
	private NewClassFileWizardPage profilePage;

	/**
	 * Set by init; addPages and createClassFile use it without a null check, so init must run
	 * first.
	 */
	private IStructuredSelection selection;

	public NewClassFileWizard() {
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		profilePage = new NewClassFileWizardPage(selection);
		addPage(profilePage);
	}

	public boolean performFinish() {
		// Values are captured here because op runs in a forked thread.
		final String containerName = profilePage.getContainerName();
		final String fileName = profilePage.getFileName();
		final String packageName = profilePage.getPackageName();
		final String title = profilePage.getTitle();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createClassFile(containerName, packageName, fileName,
							title, monitor);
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
			MessageDialog.openError(getShell(), "错误", "创建文件失败!"
					+ "\n" + realException.getMessage());
			return false;
		}
		return true;
	}

	private void createClassFile(String containerName, String packageName,
			String fileName, String title, IProgressMonitor monitor)
			throws CoreException {

		monitor.beginTask("java " + fileName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		// throwError always throws, so the cast below is reached only for an existing container.
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程" + "\"" + containerName + "\"" + " 不存在.");
		}
		IContainer container = (IContainer) resource;
		String pkgName = "";
		if (!packageName.equals("")) {
			// For example, package "com.acme" gives "com/acme/", and file "Foo" then gives
			// "com/acme/Foo.java".
			pkgName = pkgName + packageName.replaceAll("\\.", "/") + "/";
		}
		final String javaFileName = pkgName + fileName + ".java";
		Object obj = selection.getFirstElement();
		// Any other kind of selection, including the empty branch below, creates nothing and
		// reports no error.
		if (obj instanceof IResource || obj instanceof IJavaElement) {
			String cp = container.getFullPath().toString();
			if (!packageName.equals("")) {
				String[] pkgs = packageName.split("\\.");
				for (String pkg : pkgs) {
					// Each segment is created under the previous one, e.g. "/p/src", then
					// "/p/src/com", then "/p/src/com/acme".
					ensureFolder(root, cp, pkg, monitor);
					cp = cp + "/" + pkg;
				}
			}
			final IFile file = container.getFile(new Path(javaFileName));
			if (file.exists()) {
				throwError("要创建的文件" + fileName + "已经存在!");
			}
			InputStream stream = null;
			try {
				stream = openContentStream(packageName, fileName);
				// Any failure here, not only CoreException, is rethrown as a CoreException
				// carrying its message.
				file.create(stream, true, monitor);
			} catch (Exception e) {
				e.printStackTrace();
				throwError("创建文件" + fileName + "失败: " + e.getMessage());
			} finally {
				if (null != stream) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			monitor.worked(1);
			monitor.setTaskName("正在打开Procedure文件：" + file.getName());
			// The editor must be opened on the display thread, so it is queued asynchronously; a
			// PartInitException is silently dropped.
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
		} else if (obj instanceof PackageFragmentRoot) {
		}
	}

	public static InputStream openContentStream(String packageName,
			String fileName) throws CoreException {
		// For package "a.b" and file "Foo" this yields "package a.b;\npublic class Foo {\n\n}",
		// encoded with the platform default charset.
		StringBuffer sbsio = new StringBuffer();
		if (!packageName.equals("")) {
			sbsio.append("package " + packageName + ";").append("\n");
		}
		sbsio.append("public class ").append(fileName).append(" {").append(
				"\n\n");
		sbsio.append("}");
		return new ByteArrayInputStream(sbsio.toString().getBytes());
	}

	private void throwError(String message) throws CoreException {
		// The message passed here is what performFinish shows in the error dialog.
		IStatus status = new Status(IStatus.ERROR, "新建Procedure文件向导", IStatus.OK,
				message, null);
		throw new CoreException(status);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * Creates containerName/folderName if missing, first making its parent folders through
	 * recursion, and returns that path whether or not anything was created.
	 */
	private IPath ensureFolder(IWorkspaceRoot root, String containerName,
			String folderName, IProgressMonitor monitor) throws CoreException {
		IPath url = new Path(containerName + "/" + folderName);
		IFolder theFolder = root.getFolder(url);
		if (!theFolder.exists()) {
			IContainer container = theFolder.getParent();
			if (null != container) {
				String[] parts = container.getFullPath().segments();
				// Parents with a single segment are projects and are not created; e.g. for
				// "/p/src/com" the parent's segments [p, src] lead to ensureFolder(root, "/p",
				// "src").
				if (parts.length > 1) {
					String postfix = "";
					for (int i = 1; i < parts.length; i++) {
						if (i == 1) {
							postfix += parts[i];
						} else {
							postfix += "/" + parts[i];
						}
					}
					ensureFolder(root, "/" + parts[0], postfix, monitor);
				}
			}
			theFolder.create(true, true, monitor);
		}
		return url;
	}
}
