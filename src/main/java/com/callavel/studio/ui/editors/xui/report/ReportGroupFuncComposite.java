/*
 * Builds an SWT form for editing one report grouping expression and turns it back into text. The
 * constructor creates the widgets, attaches listeners, applies the default sort settings, and then
 * parses the incoming expression into the controls. getReturnValue later reads the controls and
 * writes the expression
 * `sheet.group(sheet.col,'filter','field:..;order:..;type:..','order','display')`, leaving out
 * empty trailing arguments. The parser in fillFromFuncValue reads that same layout back, so the
 * two methods must stay in step with each other.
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
import org.eclipse.swt.widgets.Text;

public class ReportGroupFuncComposite extends Composite { 
	
	private Label titleLabel;
	private Combo fieldCombo;  //主键字段
	private Combo sortFieldCombo;  //排序字段,在选定字段确定后,三个排序单选同样调整
	private Combo sortTypeCombo; 
	private Button ascendingButton; 
	private Button descendingButton; 
	private Button filterExprButton; 
	private Button orderExprButton; 
	private StyledText filterText; 
	private StyledText orderText; 
	private Text displayText; 
	
	/**
	 * Used as the prefix of both the function name and the key column in the built expression.
	 */
	private String sheetName;
	/**
	 * Only checked for the substrings "group()" or "grouph()", which choose the title, the
	 * function name parsed and the function name written.
	 */
	private String funcType;
	private String funcValue;
	/**
	 * Column names that replace the placeholder items of both field combos; fillFromFuncValue
	 * reads its length, so it must not be null.
	 */
	private String[] options;

	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 */
	public ReportGroupFuncComposite(Composite parent, int style, String sheetName,
			String funcType,
			String funcValue,
			String[] options) {
		super(parent, style);
		
		this.sheetName = sheetName;
		this.funcType = funcType;
		this.funcValue = funcValue;
		this.options = options;
		
		// Order matters: widgets must exist before listeners attach, and the defaults are set
		// before parsing so parsed values can override them.
		createControls();
		addListeners();
		setDefaultSortOrder();
		fillFromFuncValue();
	}
	
	private void setDefaultSortOrder(){
		this.sortTypeCombo.select(0);
		this.ascendingButton.setSelection(true);
		this.descendingButton.setSelection(false);
	}
	
	//OA_DEMO.Sheet2.grouph('OA_DEMO.Sheet2.C13','',
	//'field:C13;order:ascending;type:text',
	//'','OA_DEMO.Sheet2.MONTH1+"月合计："')
	private void fillFromFuncValue(){
		//初始化控件的数据
		this.fieldCombo.setItems(this.options);
		// Replacing the items drops the "---请选择---" placeholder, so with a non-empty options array
		// the placeholder is no longer offered.
		this.sortFieldCombo.setItems(this.options);
		
		if(this.options.length>0){
			this.fieldCombo.select(0);
			this.sortFieldCombo.select(0);
		}
		
		if(this.funcType.indexOf("group()")>=0){
			this.titleLabel.setText("分组函数(group)");
		}else if(this.funcType.indexOf("grouph()")>=0){
			this.titleLabel.setText("分组函数(grouph)");
		}
		
		// The title is set before this early return, so an empty expression still shows the right
		// title but keeps all defaults.
		if(this.funcValue==null || this.funcValue.equals("")){
			return;
		}
		
		this.funcValue = this.funcValue.trim();
		//OA_DEMO.Sheet2.group('OA_DEMO.Sheet2.A2,'
		String ftypestr = "";
		if(this.funcType.indexOf("group()")>=0){
			// For group types the text may hold either ".groupv(" or ".group("; the match must be
			// found after index 0, meaning a sheet prefix comes first.
			ftypestr = this.funcValue.indexOf(".groupv(")>0 ? "groupv(" : "group(";
		}else if(this.funcType.indexOf("grouph()")>=0){
			ftypestr = "grouph(";
		}
		
		int index = this.funcValue.indexOf(ftypestr);
		if(index!=-1){
			// Takes everything after the opening parenthesis and drops the last character, which
			// is taken to be the closing ")".
			String paramValues = this.funcValue.substring(index+ftypestr.length(), this.funcValue.length()-1);
			//这里进行逗号分隔的时候要注意,'字符串'里面可以包含有逗号哦
			String[] splits =  paramValues.split(",\'");
			
			String colName = null;
			String filterSB = null;
			String attrSB = null;
			String fieldName = null;
			String orderSB = null;
			String displaySB = null;
			
			if(splits.length>=1){
				colName = splits[0];
				// Drops everything up to and including the first dot; a combo selection happens
				// only if the remainder matches an item.
				colName = colName.substring(colName.indexOf(".")+1, colName.length());
				
				selectComboItem(this.fieldCombo, colName);
			}
			if(splits.length>=2){
				filterSB = splits[1];
				// After the split each quoted piece keeps only its closing quote, so a lone quote
				// means an empty argument and otherwise the last character is cut off.
				if(filterSB.equals("\'")){
					filterSB= "";
				}else{
					filterSB = filterSB.substring(0, filterSB.length()-1);
				}
				
				this.filterText.setText(filterSB);
			}
			if(splits.length>=3){
				attrSB = splits[2];
				if(attrSB.equals("\'")){
					attrSB= "";
				}else{
					attrSB = attrSB.substring(0, attrSB.length()-1);
				}
				//field:...;order:...;type:...
				String[] attrs = attrSB.split(";");
				// Only an exact three-part "field:X;order:Y;type:Z" string is applied; for example
				// "field:C13;order:ascending;type:text" selects C13, ascending and text. Any other
				// shape leaves the sort defaults in place.
				if(attrs.length==3){
					fieldName = attrs[0].split(":")[1];
					String order = attrs[1].split(":")[1];
					String typeDate = attrs[2].split(":")[1];
					
					selectComboItem(this.sortFieldCombo, fieldName);
					selectComboItem(this.sortTypeCombo, typeDate);
					// An order value other than ascending or descending leaves the radios as
					// setDefaultSortOrder left them.
					if(order.equalsIgnoreCase("ascending")){
						this.ascendingButton.setSelection(true);
						this.descendingButton.setSelection(false);
					}else if(order.equalsIgnoreCase("descending")){
						this.descendingButton.setSelection(true);
						this.ascendingButton.setSelection(false);
					}
				}
			}
			if(splits.length>=4){
				orderSB = splits[3];
				if(orderSB.equals("\'")){
					orderSB= "";
				}else{
					orderSB = orderSB.substring(0, orderSB.length()-1);
				}
				
				this.orderText.setText(orderSB);
			}
			if(splits.length>=5){
				displaySB = splits[4];
				if(displaySB.equals("\'")){
					displaySB= "";
				}else{
					displaySB = displaySB.substring(0, displaySB.length()-1);
				}
				
				this.displayText.setText(displaySB);
			}
		}
	}
	
	private void addListeners(){
		this.fieldCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				String selectValue = fieldCombo.getItems()[fieldCombo.getSelectionIndex()];
				// Picking a real key field limits the sort field list to the placeholder plus that
				// field and resets sort type and direction, so the sort field must be chosen
				// again.
				if(selectValue.equals("---请选择---")==false){
					sortFieldCombo.setItems(new String[]{ "---请选择---",selectValue});
					sortFieldCombo.select(0);
					
					sortTypeCombo.select(0);
					ascendingButton.setSelection(true);
					descendingButton.setSelection(false);
				}
			}
		});
		
		this.orderExprButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// This button sits beside the filter box, so it edits filterText; a null dialog
				// result leaves the text unchanged.
				ReportExprEditorDialog exprDialog = new ReportExprEditorDialog(getShell(), sheetName, options, filterText.getText());
				exprDialog.open();
				
				String retValue = exprDialog.getReturnValue();
				if(retValue!=null){
					filterText.setText(retValue);
				}
			}
		});
		
		this.filterExprButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// This button sits beside the condition-sequence box and edits orderText in the
				// same way.
				ReportExprEditorDialog exprDialog = new ReportExprEditorDialog(getShell(), sheetName, options, orderText.getText());
				exprDialog.open();
				
				String retValue = exprDialog.getReturnValue();
				if(retValue!=null){
					orderText.setText(retValue);
				}
			}
		});
	}
	
	/**
	 * With the placeholder key field the result has no arguments, e.g. "S.group()". Otherwise the
	 * four quoted arguments are built in fixed order and then trimmed from the end.
	 */
	public String getReturnValue(){
		StringBuffer sb = new StringBuffer();
		sb.append(this.sheetName).append(".");
		
		// A funcType matching neither string adds no function name, giving just the sheet, a dot,
		// and the arguments.
		if(this.funcType.indexOf("group()")>=0){
			sb.append("group(");
		}else if(this.funcType.indexOf("grouph()")>=0){
			sb.append("grouph(");
		}
		
		String colField = this.fieldCombo.getText();
		if(colField.equals("---请选择---")==false){
			sb.append(this.sheetName).append(".");
			sb.append(colField);
			
			StringBuffer argsSB = new StringBuffer();
			String filterValue = this.filterText.getText();
			if(filterValue!=null && !filterValue.equals("")){
				argsSB.append("'").append(filterValue).append("'");
			}else{
				argsSB.append("'").append("'");
			}
			
			String sortField = this.sortFieldCombo.getText();
			boolean isValid = false;
			// Without a real sort field the whole sort-attribute argument is written as empty
			// quotes, whatever the type combo and radios show.
			if(sortField.length() > 0 && !sortField.equals("---请选择---")){
				isValid = true;
			}
			if(isValid){
				String sortType = this.sortTypeCombo.getText();
				argsSB.append(",");
				argsSB.append("'");
				
				argsSB.append("field:").append(sortField).append(";");
				if(this.ascendingButton.getSelection()){
					argsSB.append("order:ascending;");
				}else{
					argsSB.append("order:descending;");
				}
				argsSB.append("type:").append(sortType).append("");
				
				argsSB.append("'");
			}else{
				argsSB.append(",'");
				argsSB.append("'");
			}
			
			String orderValue = this.orderText.getText();
			if(orderValue!=null && !orderValue.equals("")){
				argsSB.append(",");
				argsSB.append("'").append(orderValue).append("'");
			}else{
				argsSB.append(",'");
				argsSB.append("'");
			}
			
			String displayValue = this.displayText.getText();
			if(displayValue!=null && !displayValue.equals("")){
				argsSB.append(",");
				argsSB.append("'").append(displayValue).append("'");
			}else{
				argsSB.append(",'");
				argsSB.append("'");
			}
			
			// Drops trailing empty arguments. For filter empty, sort on C13, and order and display
			// empty, the pieces are '', 'field:C13;...', '', ''. The last non-empty piece is at
			// index 1, giving ",'','field:C13;order:ascending;type:text'".
			String[] splits = argsSB.toString().split(",");
			int index = -1;
			// If all pieces are empty, index stays -1 and only the key column is written.
			for(int i=splits.length-1; i>=0; i--){
				if(splits[i].equals("''")==false){
					index = i;
					break;
				}
			}
			
			StringBuffer sbtemp = new StringBuffer();
			// Rejoining kept pieces with commas restores any commas that split a value, since a
			// prefix of the string is rebuilt exactly.
			for(int i=0; i<=index; i++){
				sbtemp.append(",");
				sbtemp.append(splits[i]);
			}
			
			sb.append(sbtemp.toString());
		}
		
		sb.append(")");
		
		return sb.toString();
	}

	/**
	 * Initialize the composite
	 */
	private void createControls() {
		GridLayout gridLayout = new GridLayout();
		// Six columns per row; the blank Labels created below fill unused cells so each labelled
		// control lands in the same columns.
		gridLayout.numColumns = 6;
		gridLayout.marginTop = 5;
		setLayout(gridLayout);
				
		titleLabel = new Label(this, SWT.CENTER);
		final GridData gd_label_11 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		gd_label_11.heightHint = 16;
		titleLabel.setLayoutData(gd_label_11);
		titleLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		titleLabel.setText("分组函数(group)");
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		final Label label_2 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		final GridData gd_label_2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 6, 1);
		label_2.setLayoutData(gd_label_2);
		
		final Label label_10 = new Label(this, SWT.NONE);
		final GridData gd_label_10_1 = new GridData(21, SWT.DEFAULT);
		label_10.setLayoutData(gd_label_10_1);
		label_10.setText("     ");

		final Label label_5 = new Label(this, SWT.NONE);
		final GridData gd_label_5 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_label_5.widthHint = 61;
		label_5.setLayoutData(gd_label_5);
		label_5.setText("关键字段：");

		fieldCombo = new Combo(this, SWT.NONE);
		// The combo is still empty here, so this selection does nothing; fillFromFuncValue later
		// replaces the items and selects index 0.
		fieldCombo.select(0);
		fieldCombo.setItems(new String[] { "---请选择---" });
		final GridData gd_combo_3 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_combo_3.widthHint = 172;
		fieldCombo.setLayoutData(gd_combo_3);

		new Label(this, SWT.NONE);

		final Label label_10_1 = new Label(this, SWT.NONE);
		final GridData gd_label_10 = new GridData(17, SWT.DEFAULT);
		label_10_1.setLayoutData(gd_label_10);
		label_10_1.setText("  ");
		new Label(this, SWT.NONE);

		final Label label_6 = new Label(this, SWT.NONE);
		label_6.setText("排序字段名称：");

		sortFieldCombo = new Combo(this, SWT.NONE);
		sortFieldCombo.select(0);
		sortFieldCombo.setItems(new String[] { "---请选择---" });
		final GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		sortFieldCombo.setLayoutData(gd_combo);
		
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		final Label label_8_1 = new Label(this, SWT.NONE);
		label_8_1.setText("排序字段类型：");

		sortTypeCombo = new Combo(this, SWT.NONE);
		sortTypeCombo.select(0);

		// Index 0, "text", is what setDefaultSortOrder selects; parsed type values are matched
		// against these two items.
		sortTypeCombo.setItems(new String[] { "text", "number" });
		final GridData gd_combo_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		sortTypeCombo.setLayoutData(gd_combo_1);

		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		final Label label_7 = new Label(this, SWT.NONE);
		label_7.setText("排序方式：");

		ascendingButton = new Button(this, SWT.RADIO);
		ascendingButton.setSelection(true);
		ascendingButton.setText("升序    ");

		descendingButton = new Button(this, SWT.RADIO);
		descendingButton.setText("降序");
		
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		final Label label_9 = new Label(this, SWT.NONE);
		final GridData gd_label_9 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		label_9.setLayoutData(gd_label_9);
		label_9.setText("过滤条件:");

		filterText = new StyledText(this, SWT.BORDER);
		final GridData gd_text = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		gd_text.widthHint = 92;
		gd_text.heightHint = 51;
		filterText.setLayoutData(gd_text);

		orderExprButton = new Button(this, SWT.NONE);
		final GridData gd_button_2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd_button_2.widthHint = 22;
		orderExprButton.setLayoutData(gd_button_2);
		orderExprButton.setText("fx");
		new Label(this, SWT.NONE);
		
		new Label(this, SWT.NONE);

		final Label label_10_2 = new Label(this, SWT.NONE);
		final GridData gd_label_10_2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		label_10_2.setLayoutData(gd_label_10_2);
		label_10_2.setText("条件序列：");

		orderText = new StyledText(this, SWT.BORDER);
		final GridData gd_text_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_text_1.heightHint = 45;
		orderText.setLayoutData(gd_text_1);

		filterExprButton = new Button(this, SWT.NONE);
		final GridData gd_button_2_1 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		filterExprButton.setLayoutData(gd_button_2_1);
		filterExprButton.setText("fx");
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		final Label label_11 = new Label(this, SWT.NONE);
		label_11.setText("显示序列：");

		displayText = new Text(this, SWT.BORDER);
		final GridData gd_text_2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		displayText.setLayoutData(gd_text_2);
				
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
	}
	
	/**
	 * Selects the first item equal to value ignoring case; with no match the current selection
	 * stays.
	 */
	private void selectComboItem(Combo combo, String value){
		String[] items = combo.getItems();
		for(int i=0; i<items.length; i++){
			if(items[i].equalsIgnoreCase(value)){
				combo.select(i);
				break;
			}
		}
	}

	public Combo getCombo_feild() {
		return fieldCombo;
	}

	/**
	 * Only swaps the stored reference read by getReturnValue and the listener; the selection
	 * listener from the constructor stays on the earlier combo.
	 */
	public void setCombo_feild(Combo combo_feild) {
		this.fieldCombo = combo_feild;
	}

	public Combo getCombo_sort_feild() {
		return sortFieldCombo;
	}

	public void setCombo_sort_feild(Combo combo_sort_feild) {
		this.sortFieldCombo = combo_sort_feild;
	}	
}
