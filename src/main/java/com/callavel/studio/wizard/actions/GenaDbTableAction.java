/*
 * Generates database tables from the file or folder selected in the resource explorer. run
 * refreshes the parents of the selected tree paths, then schedules a UI job that builds table info
 * from the selection and the configured BIZ path. It then polls in a progress dialog until that
 * job sets the loaded flag or the user cancels. Only when a result exists and no cancel was seen
 * does it open the create-table wizard. The fields modelLoaded, cancelled and dbTableInfo are
 * shared between run, the job and the polling runnable.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.createphysicaltable.DbTableInfoManager;
import com.callavel.studio.createphysicaltable.wizard.CreateTableWizardDialog;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.actions.RefreshAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

/**
 * 在studio中根据选中的文件生成数据库表
 */
public class GenaDbTableAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;
	/**
	 * Set by the job's finally block; the wait loop in waitForModelLoad spins until it is true.
	 */
	private boolean modelLoaded = false;
	/**
	 * Written on each poll from the monitor's cancel state; run skips the wizard when it is true.
	 */
	private boolean cancelled = false;
	/**
	 * Result of the model compile; stays null when the job throws, which also keeps the wizard
	 * from opening.
	 */
	private String dbTableInfo;
	private RefreshAction refreshAction = null;

	public GenaDbTableAction(ResourceExplorerPart explorerPart) {
		super("生成数据库表");
		this.explorerPart = explorerPart;
	}

	public void run() {
		refreshSelectedPaths();
		modelLoaded = false;
		dbTableInfo = null;
		selection = (IStructuredSelection) this.explorerPart.getTreeViewer().getSelection();
		// 启动一个job进行模型编译
		loadModelInfo();
		// 等待模型编译完成
		waitForModelLoad();
		// 编译完成后打开建表向导
		if (!cancelled && dbTableInfo!=null) {
			// An empty map is handed to the wizard as the business info.
			HashMap bizInfo = new HashMap();
			try {
				CreateTableWizardDialog.show(this.explorerPart.getSite().getShell(), dbTableInfo, bizInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 刷新选中文件所在路径
	private void refreshSelectedPaths() {
		if(refreshAction==null)
			refreshAction = new RefreshAction(this.explorerPart.getSite());
		// Each selected path's parent is wrapped in its own selection and refreshed, so the folder
		// holding a selected file is reloaded from disk.
		if(selection instanceof TreeSelection) {
			TreePath[] paths = ((TreeSelection)selection).getPaths();
			for (int i = 0; i < paths.length; i++) {
				TreeSelection treeSelection = new TreeSelection(paths[i].getParentPath());
				refreshAction.run(treeSelection);
			}
		}
	}
	
	// 获取选中的文件路径
	private String getSelectedFilePath() {
		Object o = selection.getFirstElement();
		if(o instanceof IFile)
			return ((IFile)o).getLocation().toPortableString();
		else if(o instanceof IFolder)
			return ((IFolder)o).getLocation().toPortableString();
		// Any other element type, or an empty selection, gives null, which is passed as the target
		// path to DbTableInfoManager.
		return null;
	}
	
	private void loadModelInfo() {
		UIJob job = new UIJob("正在进行模型编译......") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					String bizPath = StudioConfig.getBIZPath();
					String targetPath = getSelectedFilePath();
					DbTableInfoManager manager = new DbTableInfoManager(targetPath, bizPath);
					dbTableInfo = manager.getDbTableInfo();
				} catch (Exception e) {
					LogUtil.error("生成数据库表：获取模型定义失败。" + e.getClass().getName() + " " + e.getMessage());
					MessageDialog.openError(StudioPlugin2.getShell(), "错误", "获取模型定义失败!\n" + e.getClass().getName() + "\n" + e.getMessage());
				} finally {
					// Runs on success and on failure, so the wait loop always ends once the job
					// has run.
					modelLoaded = true;
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	public void selectionChanged(SelectionChangedEvent event) {

	}

	private void waitForModelLoad() {
		// A separate dialog-trimmed shell under the view's shell serves as parent for the progress
		// dialog.
		Shell shell = new Shell(this.explorerPart.getViewSite().getShell(), SWT.DIALOG_TRIM);
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		dialog.setBlockOnOpen(false);
		try {
			// fork=true runs the poll loop off the UI thread while the dialog keeps dispatching UI
			// events, which lets the scheduled UIJob execute; cancelable=true enables the Cancel
			// button read by the loop.
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// -1 is IProgressMonitor.UNKNOWN, giving an indeterminate bar.
					monitor.beginTask("正在获取模型定义...", -1);
					try {
						while (!modelLoaded) {
							// Assignment inside the condition stores the monitor's cancel state in
							// the field and leaves the loop when it is true.
							if (cancelled = monitor.isCanceled())
								break;
							// Polls every 500 ms, so the wizard opens up to half a second after
							// the job finishes.
							Thread.sleep(500);
						}

					} finally {
						monitor.done();
					}
				}

			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
