/*
 * Checkbox list dialog for resource filter patterns, with an extra text field for comma-separated
 * custom filters. createDialogArea builds the table, fills the custom field from FilterConfig,
 * adds select-all and clear buttons, then sets the input and checks the initial selections. On OK,
 * checked elements plus custom entries become the result. FilterConfig stores the custom text and
 * the checked patterns, and its config flag is set.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.preference.config.FilterConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * 过滤设置列表
 */
public class ListSelectionDialog extends SelectionDialog {

	/**
	 * Must be an Object[], because ElementContentProvider casts it directly.
	 */
	private Object input;

	private ILabelProvider labelProvider;

	private ElementContentProvider contentProvider = new ElementContentProvider();
	CheckboxTableViewer viewer;
	private Text customFilterText;

	public ListSelectionDialog(Shell parentShell, String[] selectPatterns, Object elemts,
			ILabelProvider labelProvider) {
		super(parentShell);
		setTitle("过滤设置");
		this.labelProvider = labelProvider;
		setMessage("选择过滤的资源类型");
		setInitialSelections(selectPatterns);
		input = elemts;
	}

	private void createSelectionButtons(Composite container) {
		Composite composite = new Composite(container, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Starts at zero because Dialog.createButton adds a column for each button, giving two
		// columns after both buttons are created.
		layout.numColumns = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		GridData data = new GridData(SWT.END, SWT.TOP, true, false);
		composite.setLayoutData(data);
		Button selectButton = createButton(composite,IDialogConstants.SELECT_ALL_ID, "全选", false);
		selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				viewer.setAllChecked(true);
			}
		});
		Button deselectButton = createButton(composite,IDialogConstants.DESELECT_ALL_ID, "清除",false);
		deselectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				viewer.setAllChecked(false);
			}
		});
	}

	/**
	 * 设置选中
	 */
	private void checkInitialSelections() {
		Iterator<?> iterator = getInitialElementSelections().iterator();
		while (iterator.hasNext()) {
			viewer.setChecked(iterator.next(), true);
		}
	}

	/**
	 * @see Dialog#configureShell(Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, "org.eclipse.ui.list_selection_dialog_context");
	}

	/*
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite contents = (Composite) super.createDialogArea(parent);
		initializeDialogUnits(contents);
		// message label
		createMessageArea(contents);
		viewer = CheckboxTableViewer.newCheckList(contents, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 250;
		data.widthHint = 300;
		viewer.getTable().setLayoutData(data);
		viewer.setLabelProvider(labelProvider);
		viewer.setContentProvider(contentProvider);
		Label lblCustomFilter = new Label(contents,SWT.NONE);
		lblCustomFilter.setText("自定义过滤，用逗号分隔");
		customFilterText = new Text(contents,SWT.BORDER);
		customFilterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		customFilterText.setText(FilterConfig.getCostomFilters());
		// "Select All" and "Deselect All" buttons
		createSelectionButtons(contents);
		// Input is set before the initial selections are checked, since setChecked only affects
		// elements already in the table.
		setViewerInput();
		if (!getInitialElementSelections().isEmpty()) {
			checkInitialSelections();
		}
		Dialog.applyDialogFont(contents);
		return contents;
	}

	protected CheckboxTableViewer getViewer() {
		return viewer;
	}

	private void setViewerInput() {
		viewer.setInput(input);
	}

	/*
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// Walks the available elements in input order, so the result keeps that order.
		Object[] avaliableObjects = contentProvider.getElements(input);
		List<Object> list = new ArrayList<Object>();
		StringBuffer sb = new StringBuffer();
		if (avaliableObjects != null) {

			for (int i = 0; i < avaliableObjects.length; i++) {
				Object o = avaliableObjects[i];

				if (viewer.getChecked(o)) {
					list.add(o);
					
					// Each checked pattern is followed by a comma, e.g. "*.java,*.xml," with the
					// trailing comma kept in the saved string.
					sb.append(o).append(",");
				}
			}

		}
		
		//自定义的过滤规则
		String customFilters = customFilterText.getText();
		if(!customFilters.equals("")){
			// Split on commas exactly as typed, so "a, b" yields "a" and " b". Custom entries join
			// the result but not the saved pattern string, which holds only checked patterns.
			String[] arr = customFilters.split(",");
			for (String item : arr) {
				list.add(item);
			}
			
		}
		
		//保存自定义语句
		FilterConfig.setCustomFilters(customFilterText.getText());
		
		//更新过滤参数
		FilterConfig.setFilters(sb.toString());
		
		//保存参数
		FilterConfig.setConfigFlag();
		
		setResult(list);
		super.okPressed();
	}

	class ElementContentProvider implements IStructuredContentProvider {

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {

		}

		public void dispose() {

		}

		/**
		 * Returns the input array itself as the table rows.
		 */
		public Object[] getElements(Object inputElement) {
			return (Object[]) inputElement;
		}
	}
}
