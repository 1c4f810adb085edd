package com.callavel.studio.wizard;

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
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * 新建功能树文件（*.function.xml）向导，在UI模块的config目录下创建。
 */
public class NewMenuConfigFileWizard extends Wizard implements INewWizard {
	public static final String MENU_CONFIG = "function.xml";

	private MenuConfigPage page;
	private ISelection selection;

	public NewMenuConfigFileWizard() {
		super();
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		page = new MenuConfigPage(selection);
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
					createMenuConfigFile(containerName, fileName, title, monitor);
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
	 * 创建功能树文件，然后打开编辑器
	 */
	private void createMenuConfigFile(String containerName, String fileName, String title,
			IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("创建功能树文件 " + fileName, 2);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		if (!fileName.endsWith(MENU_CONFIG)) {
			fileName = fileName + "." + MENU_CONFIG;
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
		monitor.worked(1);
		monitor.setTaskName("正在打开功能树文件：" + file.getName() + "...");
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
	 * 初始内容：空的根节点，菜单项(item)由功能树编辑器添加
	 */
	public static InputStream openContentStream(String title) throws CoreException {
		String contents = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root></root>";
		return new ByteArrayInputStream(contents.getBytes());
	}

	private void throwError(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建功能树文件向导", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * 路径和名称页
	 */
	private static class MenuConfigPage extends WizardPage {
		private Text pathText;
		private Text nameText;
		private ISelection selection;

		MenuConfigPage(ISelection selection) {
			super("功能树文件");
			setTitle("功能树文件");
			setDescription("创建一个新的功能树文件。");
			this.selection = selection;
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NULL);
			container.setFont(parent.getFont());
			container.setLayout(new GridLayout());
			container.setLayoutData(new GridData(GridData.FILL_BOTH));
			pathText = createField(container, "路径:");
			pathText.setEditable(false);
			nameText = createField(container, "名称:");
			initFields();
			validate();
			setControl(container);
		}

		private Text createField(Composite container, String labelText) {
			Composite row = new Composite(container, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			row.setLayout(layout);
			row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label label = new Label(row, SWT.NULL);
			label.setText(labelText);
			label.setFont(container.getFont());
			Text text = new Text(row, SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 250;
			text.setLayoutData(gd);
			text.setFont(container.getFont());
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});
			return text;
		}

		private void initFields() {
			if (selection != null && !selection.isEmpty()
					&& selection instanceof IStructuredSelection) {
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj instanceof IResource) {
					IContainer container;
					if (obj instanceof IContainer)
						container = (IContainer) obj;
					else
						container = ((IResource) obj).getParent();
					pathText.setText(container.getFullPath().toString());
				}
			}
			nameText.setText("new_function");
			nameText.setFocus();
			nameText.selectAll();
		}

		private void validate() {
			IResource container = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(new Path(getContainerName()));
			String fileName = getFileName();
			if (getContainerName().length() == 0) {
				updateStatus("选择相应的模块");
				return;
			}
			if (container == null
					|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
				updateStatus("选择相应的模块!");
				return;
			}
			if (!container.isAccessible()) {
				updateStatus("该模块中没有相应的访问权限!");
				return;
			}
			if (fileName.length() == 0) {
				updateStatus("文件名称是空的。");
				return;
			}
			if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
				updateStatus("File name must be valid");
				return;
			}
			int dotLoc = fileName.indexOf('.');
			if (dotLoc != -1) {
				String ext = fileName.substring(dotLoc + 1);
				if (!ext.equalsIgnoreCase(MENU_CONFIG)) {
					updateStatus("文件的扩展名应该是 \"" + MENU_CONFIG + "\"");
					return;
				}
			}
			updateStatus(null);
		}

		private void updateStatus(String message) {
			setErrorMessage(message);
			setPageComplete(message == null);
		}

		public String getContainerName() {
			return pathText.getText();
		}

		public String getFileName() {
			return nameText.getText();
		}
	}
}
