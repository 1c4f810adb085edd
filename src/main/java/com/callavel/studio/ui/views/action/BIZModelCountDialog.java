/*
 * Shows the counts gathered by BIZModelCountAction in a resizable dialog with only an OK button.
 * Inside a scrolled composite, two two-column grids sit side by side: the left lists each module's
 * concept count and the right lists each data source's distinct table count, each ending with a
 * total row. The minimum scroll size is taken from the fully built content, so scroll bars appear
 * when the dialog is smaller than that.
 */
package com.callavel.studio.ui.views.action;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BIZModelCountDialog extends Dialog{
	private List<BIZModelCountAction.ModuleStats> models;
	Map<String, Set<String>> dataSourceTables;

	protected BIZModelCountDialog(Shell parentShell, List<BIZModelCountAction.ModuleStats> models, Map<String, Set<String>> dataSourceTables) {
		super(parentShell);
		this.models = models;
		this.dataSourceTables = dataSourceTables;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		ScrolledComposite sc = new ScrolledComposite(area, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.VERTICAL_ALIGN_FILL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		sc.setLayoutData(gridData);
		
		Composite composite = new Composite(sc, SWT.NONE);
		sc.setContent(composite);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 50;
		composite.setLayout(gridLayout);
		
		int totalModelCount = 0;
		int totalTableCount = 0;
		
		Composite modelComp = new Composite(composite, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.horizontalSpacing = 0;
		modelComp.setLayout(gl);
		
		new Label(modelComp, SWT.NONE).setText("概念表数统计：");
		// A blank label fills the second column so the heading takes a row of its own; the next
		// two blanks make an empty spacer row.
		new Label(modelComp, SWT.NONE);
		
		new Label(modelComp, SWT.NONE);
		new Label(modelComp, SWT.NONE);
		new Label(modelComp, SWT.NONE).setText("应用");
		new Label(modelComp, SWT.NONE).setText("概念表数(个)");
		// Rows follow the list order the action built, with /system first when present.
		for (int i = 0, count = models.size(); i < count; i++) {
			new Label(modelComp, SWT.NONE).setText(models.get(i).getName());
			new Label(modelComp, SWT.NONE).setText(models.get(i).getConceptCount()+"");
			totalModelCount += models.get(i).getConceptCount();
		}
		new Label(modelComp, SWT.NONE).setText("-------------");
		new Label(modelComp, SWT.NONE).setText("-------------");
		new Label(modelComp, SWT.NONE).setText("合计 ");
		new Label(modelComp, SWT.NONE).setText(totalModelCount+"");
		
		Composite tableComp = new Composite(composite, SWT.NONE);
		GridLayout gll = new GridLayout();
		gll.numColumns = 2;
		gll.horizontalSpacing = 0;
		tableComp.setLayout(gll);
		
		new Label(tableComp, SWT.NONE).setText("物理表数统计：");
		new Label(tableComp, SWT.NONE);
		
		new Label(tableComp, SWT.NONE);
		new Label(tableComp, SWT.NONE);
		new Label(tableComp, SWT.NONE).setText("数据源 ");
		new Label(tableComp, SWT.NONE).setText("物理表数(个)");
		// Rows follow the map's iteration order, which is unspecified for the HashMap the action
		// passes. The total adds each data source's set size, so a table name found under two data
		// sources counts twice.
		Iterator<String> it = dataSourceTables.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			Set<String> tables = dataSourceTables.get(key);
			if(key.startsWith("java:comp/env/")){
				// Only the displayed name loses the JNDI java:comp/env/ prefix; for example,
				// java:comp/env/jdbc/main is shown as jdbc/main.
				key =key.replace("java:comp/env/", "");
			}
			new Label(tableComp, SWT.NONE).setText(key);
			new Label(tableComp, SWT.NONE).setText(tables.size()+"");
			totalTableCount+=tables.size();
		}
		new Label(tableComp, SWT.NONE).setText("-------------");
		new Label(tableComp, SWT.NONE).setText("-------------");
		new Label(tableComp, SWT.NONE).setText("合计 ");
		new Label(tableComp, SWT.NONE).setText(totalTableCount+"");
		
		// Measured after all labels exist. With expand on, the content fills the viewport but
		// never shrinks below this size, so a smaller window scrolls instead of clipping.
		Point size = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

		sc.setMinWidth(size.x);
		sc.setMinHeight(size.y);

		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Fixed starting size in pixels; isResizable lets the user change it.
	 */
	protected Point getInitialSize() {
		return new Point(450, 330);
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("概念、库表统计");
	}
	
	protected boolean isResizable(){
		return true;
	}

	public void okPressed() {
		super.okPressed();
	}
}
