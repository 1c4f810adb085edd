/*
 * Static helpers for studio dialogs: a plain message box, blocking openers for two datasource
 * dialogs that return the closed dialog so callers can read its state, and a workspace folder
 * picker that writes the chosen path into a text field.
 */
package com.callavel.studio.widgets;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.ui.dialogs.DatasourceInfoDialog;
import com.callavel.studio.ui.dialogs.CallavelContainerSelectionDialog;
import com.callavel.studio.ui.dialogs.ModuleDatasourceDialog;
import com.callavel.studio.ui.views.action.ModuleDatasourceAction;

import org.dom4j.Element;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WidgetsUtil {
	
	public static void prompt(Composite parent, String msg){
		MessageBox m = new MessageBox(parent.getShell());
		m.setMessage(msg);
		m.open();
	}
	
	public static DatasourceInfoDialog openDsInfoDialog(Composite parent,DatasourceModel dsModel,Element owner,TableViewer dsTableViewer,int model){
		DatasourceInfoDialog dialog = new DatasourceInfoDialog(parent.getShell(), dsModel, owner, dsTableViewer,model); // 打开数据源对话框
		// With blocking on, open returns only after the user closes the dialog, so the returned
		// object already holds its final state.
		dialog.setBlockOnOpen(true);
		dialog.open();
		return dialog;
	}

	public static ModuleDatasourceDialog openModuleDatasourceDialog(Composite parent,String path,ModuleDatasourceAction action){
		ModuleDatasourceDialog dsDialog = new ModuleDatasourceDialog(null, path,action); // 打开数据源对话框
		dsDialog.setBlockOnOpen(true);
		dsDialog.open();
		return dsDialog;
	}

	public static void browseBizSrc(Shell parentShell,final Text text){
		String[] clickables = new String[] { StudioPlugin2.BIZ };
		String[] hides = new String[] { ".database", "ontology" ,".settings"};
		CallavelContainerSelectionDialog dialog = new CallavelContainerSelectionDialog(
				parentShell, ResourcesPlugin.getWorkspace().getRoot(), false,
				clickables, hides, "选择目录");
		if (dialog.open() == IDialogConstants.OK_ID) {
			Object[] paths = dialog.getResult();
			// Only the first selected path is used; a cancelled dialog or an empty result leaves
			// the text unchanged.
			if (paths.length >= 1) {
				String containerPath = ((Path) paths[0]).toString();
				// Removes the leading segment: "/proj/biz/a" becomes "/biz/a". A one-segment path
				// such as "/proj" has no slash after index 1, so indexOf returns -1 and substring
				// throws StringIndexOutOfBoundsException.
				containerPath = containerPath.substring(containerPath.indexOf("/", 1));
				text.setText(containerPath);
			}
		}
	}
}
