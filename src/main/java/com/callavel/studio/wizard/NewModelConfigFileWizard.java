/*
 * Wizard that writes a model.config.xml into a chosen workspace folder, with default content
 * picked by model layer. ModelConfigPage fills a read-only path from the current selection and
 * preselects the layer when the folder is named after one. performFinish reads both values on the
 * UI thread and runs createModelConfigFile in a forked operation. That method checks the folder
 * and the file, builds the text with buildContent, creates the file and opens it in an editor
 * through asyncExec. buildContent sends ontology, data and action to NewBizFileModelCfgUtil and
 * derives a module path for code and process.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.NewBizFileModelCfgUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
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
 * 新建模型配置文件（model.config.xml）向导：按目录所属的层（ontology、data、action、code、process）
 * 生成默认的include/use内容
 */
public class NewModelConfigFileWizard extends Wizard implements INewWizard {
	public static final String MODEL_CONFIG_FILE = "model.config.xml";

	/** 模型层，与ApplicationWizard.buildModelConfigContent的类型一致 */
	private static final String[] TYPES = new String[] { "ontology", "data", "action", "code", "process" };

	private ModelConfigPage page;
	private ISelection selection;

	public NewModelConfigFileWizard() {
		super();
		// performFinish runs a progress operation, which needs the wizard's progress monitor.
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		page = new ModelConfigPage(selection);
		addPage(page);
	}

	public boolean performFinish() {
		// Widget values are read here, on the UI thread, before the operation is forked to another
		// thread.
		final String containerName = page.getContainerName();
		final String type = page.getType();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createModelConfigFile(containerName, type, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork true runs the operation off the UI thread, and cancelable false hides the
			// cancel button.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open, both on interruption and after the wrapped
			// exception's message has been shown.
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n" + realException.getMessage());
			return false;
		}
		return true;
	}

	private void createModelConfigFile(String containerName, String type, IProgressMonitor monitor)
			throws CoreException {
		// Two work units: one for creating the file, one for scheduling the editor.
		monitor.beginTask("Creating " + MODEL_CONFIG_FILE, 2);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		// throwError always throws, so the cast below runs only for an existing container.
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		final IFile file = container.getFile(new Path(MODEL_CONFIG_FILE));
		// Checked again here because the page validates only once, when it is built.
		if (file.exists()) {
			throwError("要创建的文件" + MODEL_CONFIG_FILE + "已经存在!");
		}
		String content = buildContent(containerName, type);
		// getBytes encodes with the platform default charset.
		file.create(new ByteArrayInputStream(content.getBytes()), true, monitor);
		monitor.worked(1);
		monitor.setTaskName("正在打开" + MODEL_CONFIG_FILE + "...");
		// This method runs in the forked operation, but the editor must open on the UI thread, so
		// the open is posted with asyncExec. A PartInitException from opening is ignored.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(1);
	}

	/**
	 * 生成目录dir（type层）的model.config.xml内容。
	 * ontology、data在业务模块下，action、code在业务模块的logic下，process在业务模块下
	 */
	private static String buildContent(String dir, String type) {
		if (type.equals("ontology"))
			return NewBizFileModelCfgUtil.getOntologyModelCfgContext(dir);
		if (type.equals("data"))
			return NewBizFileModelCfgUtil.getMappingModelCfgContext(dir);
		if (type.equals("action"))
			return NewBizFileModelCfgUtil.getActionModelCfgContext(dir);
		// For code and process, the module path comes from dir. The last segment is cut, and for
		// code one more. For example, /BIZ/demo/logic/code gives /BIZ/demo/logic, then /BIZ/demo,
		// and dropping the /BIZ prefix leaves /demo. /BIZ/demo/process also gives /demo.
		String bizPath = dir.substring(0, dir.lastIndexOf("/"));
		if (type.equals("code"))
			bizPath = bizPath.substring(0, bizPath.lastIndexOf("/"));
		if (bizPath.startsWith("/BIZ")) {
			bizPath = bizPath.replaceFirst("/BIZ", "");
		}
		return ApplicationWizard.buildModelConfigContent(type, bizPath);
	}

	/**
	 * Wraps message in an ERROR status so that performFinish can show it through the
	 * InvocationTargetException.
	 */
	private void throwError(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "新建ModelConfig文件向导", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * The workbench calls init before addPages, so the page receives this selection.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * 路径和模型层页
	 */
	private static class ModelConfigPage extends WizardPage {
		private Text pathText;
		private Combo typeCombo;
		private ISelection selection;

		ModelConfigPage(ISelection selection) {
			super("ModelConfig文件");
			setTitle("ModelConfig文件");
			setDescription("在选中的目录中创建model.config.xml。");
			this.selection = selection;
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NULL);
			container.setFont(parent.getFont());
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			container.setLayout(layout);
			container.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label label = new Label(container, SWT.NULL);
			label.setText("路径:");
			pathText = new Text(container, SWT.BORDER);
			// The path is read-only, so it can only come from the selection in initFields.
			pathText.setEditable(false);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 250;
			pathText.setLayoutData(gd);

			label = new Label(container, SWT.NULL);
			label.setText("模型层:");
			typeCombo = new Combo(container, SWT.READ_ONLY);
			typeCombo.setItems(TYPES);
			typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Defaults to the first layer, ontology, when the folder name matches none of them.
			typeCombo.select(0);

			// initFields must run before validate, which reads the path field. validate is called
			// only here, so the page's completeness is decided once, when the control is created.
			initFields();
			validate();
			setControl(container);
		}

		private void initFields() {
			if (selection != null && !selection.isEmpty()
					&& selection instanceof IStructuredSelection) {
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj instanceof IResource) {
					IContainer container;
					// A selected file stands for its parent folder.
					if (obj instanceof IContainer)
						container = (IContainer) obj;
					else
						container = ((IResource) obj).getParent();
					pathText.setText(container.getFullPath().toString());
					// 按目录名选中模型层
					int index = Arrays.asList(TYPES).indexOf(container.getName());
					if (index >= 0)
						typeCombo.select(index);
				}
			}
		}

		private void validate() {
			IResource container = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(new Path(getContainerName()));
			// An empty path, an unknown member, or anything other than a project or folder (such
			// as the workspace root or a file) leaves the page incomplete.
			if (getContainerName().length() == 0 || container == null
					|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
				updateStatus("选择相应的模块!");
				return;
			}
			if (!container.isAccessible()) {
				updateStatus("该模块中没有相应的访问权限!");
				return;
			}
			// The cast holds because the check above admits only projects and folders.
			if (((IContainer) container).getFile(new Path(MODEL_CONFIG_FILE)).exists()) {
				updateStatus("该目录中已经存在" + MODEL_CONFIG_FILE + "!");
				return;
			}
			updateStatus(null);
		}

		private void updateStatus(String message) {
			setErrorMessage(message);
			// A null message clears the error and marks the page complete. Any message blocks
			// Finish.
			setPageComplete(message == null);
		}

		public String getContainerName() {
			return pathText.getText();
		}

		public String getType() {
			return typeCombo.getText();
		}
	}
}
