/*
 * An SWT panel for editing a report dataset function call of the select or selecth kind. It parses
 * an existing call string into a key field, a filter expression and sort settings, and
 * getReturnValue rebuilds the call string from the widgets. The constructor runs in a fixed order:
 * build the widgets, wire the fx button, apply defaults, then load the initial expression so that
 * parsed values override the defaults. Which function is meant is decided only by whether
 * functionName contains "select()" or "selecth()".
 */
package com.callavel.studio.ui.editors.xui.report;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ReportSelectFuncComposite extends Composite {

	private Label titleLabel;
	private Combo fieldCombo;
	private Combo sortFieldCombo;
	private Combo sortTypeCombo;
	private Button ascendingButton;
	private Button descendingButton;
	private Button fxButton;
	private StyledText filterText;

	private String objectName;
	private String functionName;
	private String initialValue;
	private String[] fieldNames;

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 * @param fieldNames
	 */
	public ReportSelectFuncComposite(Composite parent, int style,
			String objectName, String functionName, String initialValue,
			String[] fieldNames) {
		super(parent, style);
		this.objectName = objectName;
		this.functionName = functionName;
		this.initialValue = initialValue;
		this.fieldNames = fieldNames;
		// Widgets must exist before the listener and defaults touch them. loadExpression runs last
		// so the parsed values overwrite the defaults.
		createControls();
		bindFxButton();
		resetDefaults();
		loadExpression();
	}

	/**
	 * Blanks the title and picks the first sort type ("text") with ascending order. loadExpression
	 * sets the title again only when functionName matches a known function.
	 */
	private void resetDefaults() {
		titleLabel.setText("");
		sortTypeCombo.select(0);
		ascendingButton.setSelection(true);
		descendingButton.setSelection(false);
	}

	private void loadExpression() {
		// setItems replaces the placeholder item added in createControls. With an empty fieldNames
		// array both combos end up with no items and no selection, so getReturnValue falls back to
		// their typed text.
		fieldCombo.setItems(fieldNames);
		sortFieldCombo.setItems(fieldNames);

		if (fieldNames.length > 0) {
			fieldCombo.select(0);
			sortFieldCombo.select(0);
		}

		if (functionName.indexOf("select()") >= 0) {
			titleLabel.setText("数据集函数(select)");
		} else if (functionName.indexOf("selecth()") >= 0) {
			titleLabel.setText("数据集函数(selecth)");
		}

		if (initialValue != null && !initialValue.equals("")) {
			initialValue = initialValue.trim();
			String name = "";
			// For select(), a ".selectv(" found after position 0 means the call is parsed from
			// "selectv(", for example "ds.selectv(ds.name)". If functionName matches neither
			// function, name stays empty and parsing starts at index 0.
			if (functionName.indexOf("select()") >= 0) {
				name = initialValue.indexOf(".selectv(") > 0 ? "selectv(" : "select(";
			} else if (functionName.indexOf("selecth()") >= 0) {
				name = "selecth(";
			}

			int nameIndex = initialValue.indexOf(name);
			if (nameIndex != -1) {
				// 获取函数中的所有元素数组
				String str = initialValue.substring(nameIndex + name.length(),
						initialValue.length() - 1);
				// Splits only on commas followed by an even number of single quotes up to the end,
				// which means commas outside quoted text. For example,
				// "ds.name,'a,b','field:x;order:ascending;type:text'" gives three parts.
				String[] param = str.split(",(?=(?:[^']*'[^']*')*[^']*$)");
				String keyFieldName = null;
				String filterValue = null;
				String sortExpression = null;
				if (param.length >= 1) {
					keyFieldName = param[0];
					// Keeps the text after the first dot, so "ds.name" becomes "name". With no
					// dot, indexOf returns -1 and the whole string is kept.
					keyFieldName = keyFieldName.substring(keyFieldName
							.indexOf(".") + 1, keyFieldName.length());
					selectComboItem(fieldCombo, keyFieldName);
				}

				if (param.length >= 2) {
					filterValue = param[1];
					// Removes the first and last characters, the single quotes that getReturnValue
					// writes around the filter.
					filterValue = filterValue.substring(1,
							filterValue.length() - 1);
					filterText.setText(filterValue);
				}

				if (param.length >= 3) {
					sortExpression = param[2];
					sortExpression = sortExpression.substring(1,
							sortExpression.length() - 1);
					// Expects the "field:NAME;order:ORDER;type:TYPE" form that getReturnValue
					// writes. The sort settings are applied only when there are exactly three
					// parts, and each value is the text after the first colon.
					String[] sortExps = sortExpression.split(";");
					if (sortExps.length == 3) {
						String sortFieldName = sortExps[0].split(":")[1];
						String sortOrder = sortExps[1].split(":")[1];
						String fieldType = sortExps[2].split(":")[1];
						selectComboItem(sortFieldCombo, sortFieldName);
						selectComboItem(sortTypeCombo, fieldType);

						// Any other order value leaves the radio buttons as resetDefaults set
						// them.
						if (sortOrder.equalsIgnoreCase("ascending")) {
							ascendingButton.setSelection(true);
							descendingButton.setSelection(false);
						} else if (sortOrder.equalsIgnoreCase("descending")) {
							ascendingButton.setSelection(false);
							descendingButton.setSelection(true);
						}
					}
				}
			}
		}
	}

	private void bindFxButton() {
		fxButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog starts from the current filter text. The value read back after open
				// returns replaces it, and a null or empty value clears the filter.
				ReportExprEditorDialog dialog = new ReportExprEditorDialog(
						getShell(), objectName, fieldNames, filterText.getText());
				dialog.open();
				String returnValue = dialog.getReturnValue();
				if (returnValue == null || returnValue.equals("")) {
					filterText.setText("");
				} else {
					filterText.setText(returnValue);
				}
			}
		});
	}
	
	/**
	 * Example: objectName "ds", select(), key "name", empty filter, sort field "age", ascending,
	 * type "number" gives "ds.select(ds.name,'','field:age;order:ascending;type:number')".
	 */
	public String getReturnValue(){
		StringBuffer sb = new StringBuffer();
		sb.append(objectName);
		sb.append(".");
		
		if(functionName.indexOf("select()") >= 0){
			sb.append("select(");
		}else if(functionName.indexOf("selecth()") >= 0){
			sb.append("selecth(");
		}
		
		int holeIndex = fieldCombo.getSelectionIndex();
		String[] items = fieldCombo.getItems();
		// Uses the selected item if there is one, otherwise the text typed into the editable
		// combo.
		String keyField = holeIndex >= 0 ? items[holeIndex] : fieldCombo.getText();
		// An empty or placeholder key field yields a call with no arguments, such as
		// "ds.select()", and the filter and sort settings are ignored.
		if(keyField.length() > 0 && !keyField.equals("---请选择---")){
			boolean isSort = true;
			int index = sortFieldCombo.getSelectionIndex();
			String[] sortFields = sortFieldCombo.getItems();
			String sortField = index >= 0 ? sortFields[index] : sortFieldCombo.getText();
			// Sorting is written only when a real sort field is chosen or typed.
			if(sortField.length() == 0 || sortField.equals("---请选择---")){
				isSort = false;
			}
			
			sb.append(objectName);
			sb.append(".");
			sb.append(keyField);
			String filterValue = filterText.getText();
			if(filterValue != null && !filterValue.equals("")){
				sb.append(",");
				sb.append("'");
				sb.append(filterValue);
				sb.append("'");
			}else{
				// An empty filter is still written as '' when sort settings follow, so the sort
				// argument stays third, where loadExpression looks for it.
				if(isSort){
					sb.append(",");
					sb.append("'");
					sb.append("'");
				}
			}
			
			if(isSort){
				//order
				index = sortTypeCombo.getSelectionIndex();
				String[] sortTypes = sortTypeCombo.getItems();
				String sortType = index >= 0 ? sortTypes[index] : sortTypeCombo.getText();
				
				sb.append(",");
				sb.append("'");
				sb.append("field:"+sortField+";");
				
				boolean isAscending = ascendingButton.getSelection();
				if(isAscending){
					sb.append("order:ascending;");
				}else{
					sb.append("order:descending;");
				}
				
				//type
				sb.append("type:"+sortType+"");
				sb.append("'");
			}
		}
		
		sb.append(")");
		
		return sb.toString();
	}

	/**
	 * Builds a six-column grid. Blank labels pad cells so each row fills all six columns: a
	 * spacer, a caption, a control spanning two columns, then fillers.
	 */
	private void createControls() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 6;
		gridLayout.marginTop = 5;
		setLayout(gridLayout);

		titleLabel = new Label(this, SWT.CENTER);
		GridData gd_titleLabel = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 3, 1);
		gd_titleLabel.heightHint = 16;
		titleLabel.setLayoutData(gd_titleLabel);
		titleLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		titleLabel.setText("\u6570\u636E\u96C6\u51FD\u6570(select)");

		final Label label_2 = new Label(this, SWT.NONE);

		final Label label_3 = new Label(this, SWT.NONE);

		final Label label_15 = new Label(this, SWT.NONE);

		final Label separatorlabel = new Label(this, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		separatorlabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 6, 1));

		final Label label_9 = new Label(this, SWT.NONE);
		label_9.setLayoutData(new GridData(21, -1));
		label_9.setText("     ");

		final Label label = new Label(this, SWT.NONE);
		final GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, false,
				false);
		gd_label.widthHint = 61;
		label.setLayoutData(gd_label);
		label.setText("\u5173\u952E\u5B57\u6BB5\uFF1A");

		fieldCombo = new Combo(this, SWT.NONE);
		fieldCombo.select(0);
		// Placeholder item, replaced by fieldNames in loadExpression. getReturnValue treats it as
		// no selection.
		fieldCombo.setItems(new String[] { "---请选择---" });
		final GridData gd_nameCombo = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1);
		gd_nameCombo.widthHint = 172;
		fieldCombo.setLayoutData(gd_nameCombo);
		
		final Label label_4 = new Label(this, SWT.NONE);
		
		final Label label_10 = new Label(this, SWT.NONE);
		label_10.setLayoutData(new GridData(15, -1));
		label_10.setText("  ");

		final Label label_1 = new Label(this, SWT.NONE);

		final Label label_5 = new Label(this, SWT.NONE);
		label_5.setText("排序字段名称：");

		sortFieldCombo = new Combo(this, SWT.NONE);
		sortFieldCombo.setItems(new String[] { "---请选择---" });
		sortFieldCombo.select(0);
		final GridData gd_sortFieldCombo = new GridData(SWT.FILL, SWT.CENTER,
				false, false, 2, 1);
		sortFieldCombo.setLayoutData(gd_sortFieldCombo);
		
		final Label label_6 = new Label(this, SWT.NONE);
		
		final Label label_7 = new Label(this, SWT.NONE);

		final Label label_16 = new Label(this, SWT.NONE);

		final Label label_8 = new Label(this, SWT.NONE);
		label_8.setText("排序字段类型：");

		sortTypeCombo = new Combo(this, SWT.NONE);
		sortTypeCombo.select(0);
		// These values are the "type" values that getReturnValue writes and loadExpression
		// matches. resetDefaults selects the first one once the items exist.
		sortTypeCombo.setItems(new String[] { "text", "number" });
		final GridData gd_sortTypeCombo = new GridData(SWT.FILL, SWT.CENTER,
				false, false, 2, 1);
		sortTypeCombo.setLayoutData(gd_sortTypeCombo);
		
		final Label label_12 = new Label(this, SWT.NONE);
		
		final Label label_13 = new Label(this, SWT.NONE);
		
		final Label label_14 = new Label(this, SWT.NONE);
		
		final Label label_11 = new Label(this, SWT.NONE);
		label_11.setText("排序方式：");
		
		ascendingButton = new Button(this, SWT.RADIO);
		ascendingButton.setSelection(true);
		ascendingButton.setText("升序    ");
		
		descendingButton = new Button(this, SWT.RADIO);
		descendingButton.setText("降序");

		final Label label_21 = new Label(this, SWT.NONE);
		
		final Label label_20 = new Label(this, SWT.NONE);
		
		final Label label_19 = new Label(this, SWT.NONE);

		final Label label_18 = new Label(this, SWT.NONE);
		final GridData gd_label_32 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		label_18.setLayoutData(gd_label_32);
		label_18.setText("过滤条件:");

		filterText = new StyledText(this, SWT.BORDER);
		final GridData gridData_6 = new GridData(SWT.FILL, SWT.TOP, false,
				false, 2, 1);
		gridData_6.widthHint = 92;
		gridData_6.heightHint = 56;
		filterText.setLayoutData(gridData_6);

		fxButton = new Button(this, SWT.NONE);
		final GridData gd_deleteButton = new GridData(SWT.LEFT, SWT.TOP, false,
				false);
		gd_deleteButton.widthHint = 22;
		fxButton.setLayoutData(gd_deleteButton);
		fxButton.setText("fx");
		
		final Label label_17 = new Label(this, SWT.NONE);
	}

	/**
	 * Selects the first item equal to the given text, ignoring case. When nothing matches, the
	 * current selection is left unchanged.
	 */
	private void selectComboItem(Combo combo, String item) {
		String items[] = combo.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equalsIgnoreCase(item)) {
				combo.select(i);
				break;
			}
		}
	}
}
