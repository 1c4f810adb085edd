/*
 * Gives each column of the problem table its image and text: a group fills only the first column
 * with an icon and a count, and a problem item spreads its description, path, type and resource
 * over the first four columns. Any other column or object gets no image and empty text.
 */
package com.callavel.studio.ui.views;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class ProblemTableLabelProvider extends LabelProvider implements ITableLabelProvider {
	/*
	 * (非 Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object obj, int index) {
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		if (obj instanceof ProblemGroup) {
			// 第一列显示分组图标
			if (index == 0) {
				// Names are matched exactly, case included, so only groups named "Errors" or
				// "Warnings" get an icon and any other group name shows none.
				if (((ProblemGroup) obj).getName().equals("Errors")) {
					return sharedImages.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
				} else if (((ProblemGroup) obj).getName().equals("Warnings")) {
					return sharedImages.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
				}
			}
		} else if (obj instanceof ProblemItem) {// problem条目不显示图标
		}
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object obj, int index) {
		if (obj instanceof ProblemGroup) {// 分组在第一列显示分组名
			if (index == 0) {
				ProblemGroup problemGroup = (ProblemGroup) obj;
				// A group holding 3 problems under the name Errors reads "Errors (3 item)".
				return problemGroup.getName() + " (" + problemGroup.getProblems().size() + " item)";
			}
		} else if (obj instanceof ProblemItem) {// problem在不同的列显示不同的内容
			if (index == 0) {
				return ((ProblemItem) obj).getDescription();
			} else if (index == 1) {
				return ((ProblemItem) obj).getPath();
			} else if (index == 2) {
				return ((ProblemItem) obj).getType();
			} else if (index == 3) {
				return ((ProblemItem) obj).getResource();
			}
		}
		// Columns past the fourth, and group cells outside the first column, fall through to empty
		// text.
		return "";
	}
}
