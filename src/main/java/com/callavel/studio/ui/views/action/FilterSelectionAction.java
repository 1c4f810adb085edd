/*
 * Lets the user choose which patterns the explorer's ResourcePatternFilter applies, through
 * ListSelectionDialog, and re-applies the filter to the tree after OK.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.ui.views.filter.ResourcePatternFilter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;

//过滤设置
public class FilterSelectionAction extends Action {
	private ResourceExplorerPart explorerPart;

	private  String[] patterns = null;

	public FilterSelectionAction(ResourceExplorerPart part, String name) {
		super(name);
		setToolTipText("过滤设置");
		setImageDescriptor(ImageManager.getImageDescriptor("icons/xui_icons/filter_ps.gif"));
		this.explorerPart = part;
		// The offered pattern list is read once at construction and reused on every run.
		patterns = this.explorerPart.getPatternFilter().getPatterns();
	}

	public void run() {
		ResourcePatternFilter filter = this.explorerPart.getPatternFilter();
		String[] selectedPatterns = filter.getSelectedParrerns();
		ListSelectionDialog dialog = new ListSelectionDialog(this.explorerPart.getSite().getShell(),
				selectedPatterns, patterns,new LabelProvider());
		dialog.setTitle("模型资源过滤");
		dialog.open();
		// Only OK changes the filter; cancelling leaves it as it was.
		if (dialog.getReturnCode() == Window.OK) {
			Object[] result = dialog.getResult();
			int len = result.length;
			String[] temp = new String[len];
			// Copies the Object[] result into a String[]; the result holds both the checked
			// patterns and the custom comma-separated entries.
			System.arraycopy(result, 0, temp, 0, len);
			filter.setPatterns(temp);
			this.explorerPart.getTreeViewer().addFilter(filter);
		}
	}
}
