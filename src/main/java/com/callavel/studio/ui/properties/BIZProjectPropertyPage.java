/*
 * Shows statistics for a project as a two-column grid of caption and value labels. Before it
 * builds any label it points FileSystemWrapper at the project's folder on disk and runs
 * ModelInfomation.execute(). Only after that does it read the concept count and the table count
 * from ModelInfomation.
 */
package com.callavel.studio.ui.properties;

import com.callavel.design.model.ModelInfomation;
import com.callavel.filesystem.FileSystemWrapper;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

@SuppressWarnings("restriction")
public class BIZProjectPropertyPage extends PropertyPage implements
		IWorkbenchPropertyPage {

	@Override
	@SuppressWarnings("deprecation")
	protected Control createContents(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);

		// The grid has two columns of equal width, and labels fill it row by row, so each caption
		// lands just to the left of its value.
		GridLayout layout = new GridLayout(2, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		result.setLayout(layout);

		IProject p = (IProject) this.getElement().getAdapter(IProject.class);
		// The project's filesystem location is given to the wrapper here, before execute() runs
		// and before either count is read.
		FileSystemWrapper.init(p.getLocation().toOSString());
		ModelInfomation.execute();
		{
			Label lab = new Label(result, SWT.NONE);
			lab.setText("统计");
		}
		{
			// This empty label fills the second cell of the heading row, so the caption and value
			// pairs below start on fresh rows.
			new Label(result, SWT.NONE);
		}
		{
			Label lab = new Label(result, SWT.NONE);
			lab.setText("概念数：");
		}
		{
			Label lab = new Label(result, SWT.NONE);
			lab.setText(ModelInfomation.getConceptCount() + "");
		}
		{
			Label lab = new Label(result, SWT.NONE);
			lab.setText("库表数：");
		}
		{
			Label lab = new Label(result, SWT.NONE);
			lab.setText(ModelInfomation.getTableCount() + "");
		}

		return result;
	}

}
