/*
 * A property-sheet cell that shows a separator-joined list of values in a text field, with a
 * narrow drop-down button on its right. The button opens a borderless popup with a checkbox table
 * built from the items list, where each item is a pair of value and label. Entries already in the
 * text start out checked. Confirming writes the checked values back to the owning element's
 * property inside an undo batch. The text field also commits its raw text when it loses focus or
 * when Enter is released.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite2;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.exjface.DatasetTableLabelProvider;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

public class PropertyMutiSelComboCellEditor extends Composite implements IPropertyCellEditor {
	
	private PropertyItem propItem;
	private BasePropertyEditorPanel editorPanel;
	/**
	 * Created on the first popup and emptied on later ones. Its columns, in order, are the check
	 * flag, "value" (item[0]) and "name" (item[1]).
	 */
	private DataSet dataSet;
	private Composite contentComposite;
	private List<String[]> items;
	private Control contentControl;
	private Text textControl;
	/**
	 * Replaced by the property's editor parameter when that is non-empty. It is passed to
	 * String.split, which reads it as a regex, so a leading backslash escapes a metacharacter.
	 */
	private String separator = ",";
	private Button dropButton;
	
	/**
	 * Builds no child controls, so textControl and dropButton stay null until createControl runs.
	 */
	public PropertyMutiSelComboCellEditor(Composite parent, int style) {
		super(parent, style);
	}
	
	public void setItems(List<String[]> items) {
		this.items = items;
	}
	
	private void initDataSet() {
		dataSet = new DataSet();
		DSUtil.createSelectedColumn(dataSet).setLength(24);
		DSUtil.createColumn(dataSet, "value", "名称", "string", true, false, 120);
		DSUtil.createColumn(dataSet, "name", "标识", "string", true, false, 120).setVisible(false);
	}
	/**
	 * Passing this as headComp takes the font and background from the editor itself. The controls
	 * exist before items are stored, and items are only read when the popup opens.
	 */
	public PropertyMutiSelComboCellEditor(Composite parent, int style, List<String[]> items) {
		this(parent, style);
		createControl(this, parent);
		this.items = items;
	}
	/**
	 * Empty text gives an empty set. Repeated entries collapse into one, and each entry is kept
	 * exactly as split, without trimming.
	 */
	private Set<String> getSelectedValues() {
		Set<String> selectedValues = new HashSet<String>();
		String tempValues = getValue();
		if (!CommonUtil.isEmpty(tempValues)) {
			String[] values = tempValues.split(separator);
			for(String val:values){
				selectedValues.add(val);
			}					
		}
		return selectedValues;
	}

	private void showPopup(){
		// Converts the text field's position to display coordinates so the popup opens just below
		// it, as wide as the field.
		Point p = textControl.getParent().toDisplay(textControl.getLocation());
		Point size = textControl.getSize();
		Rectangle rect = new Rectangle(p.x, p.y + size.y, size.x, 0);
		
		final Shell popup = new Shell(getShell(), SWT.BORDER | SWT.NO_TRIM);//创建一个带边框、无标题的shell
		popup.setLayout(new BorderLayout(0, 0));
		// Starting height before rows are added. Example: five rows of height 20 give 37 + 5*20 +
		// 4 = 141.
		int popupHeight = 37;//预留按钮栏及边框的高度
		int popupWidth = rect.width;
		int popupMargin = 40;//留出边框的宽度
		if(popupWidth < 120)
			popupWidth=120;
		
		
		final CommonSelectorComposite2 selector = new CommonSelectorComposite2(popup, 0, true, false, false, false);
		// Columns marked to show text display "name(value)", i.e. item[1](item[0]). Other columns
		// return null.
		DatasetTableLabelProvider provider = new DatasetTableLabelProvider(selector.getTableViewer()){
			@Override
			public String getColumnText(Object element, int columnIndex) {
			if(dataSet.getDataColumn(columnIndex).isShowText()){
				selector.getTableViewer().getDataColumnIndex(columnIndex);
				DataRecord record = (DataRecord)element;
					return record.getString("name")+"("+record.getString("value")+")";
			}
			return null;
		}};
		selector.getTableViewer().setLabelProvider(provider);
		selector.setLayoutData("Center");
		// 默认初始化选择
		if(dataSet == null) {
			initDataSet();
		}
		else dataSet.removeAll();
		try {
			if(items != null){
				// Rows are counted at least 18 pixels high, even if the table reports a smaller
				// item height.
				int height = 18;
				if(selector.getTableViewer().getTable().getItemHeight() >= 18)
					height = selector.getTableViewer().getTable().getItemHeight();
				popupHeight += items.size() * height + 4;
				Set<String> values = getSelectedValues();
				dataSet.suspendEvent();//挂起dataSet的事件,添加完记录后再恢复
				for (int index = 0; index < items.size(); index++) {
					String value = items.get(index)[0];
					// A row starts checked when its value appears in the field's current text.
					boolean selected = values.contains(value);
					dataSet.addRecord(new Object[] {
				    		selected,
				            value,
				            items.get(index)[1] });
						
					}
				dataSet.resumeEvents();//恢复事件触发	
			}
		} catch (Exception e) {
			LogUtil.error("", e);
			
		}
		
		Composite compButton = new Composite(popup, SWT.BORDER);
		compButton.setLayout(new RowLayout());
		compButton.setLayoutData("South");
		Button okButton = new Button(compButton, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
			// Starts from the stored property value, not the text field, so anything the user
			// typed without committing is ignored here.
			String oldValue = propItem.getValue();
			
			Set<String> set = new HashSet<String>();
			if (oldValue != null && !oldValue.equals("")) {
				String[] items = oldValue.split(separator);
				for (String item : items) {
					set.add(item);
				}
					
				}
			// Checked rows are joined in table order, and every listed value is removed from the
			// set of old values. Old values that match no row are then appended, so the list
			// cannot drop them.
			List<DataRecord> data = dataSet.getData();		
			StringBuffer values = new StringBuffer();
			for (int i = 0; i < data.size(); i++) {
			DataRecord record = data.get(i);
				if(record.getBoolean("selected")){
					String sep = separator;
				 // 分隔符 为 \ 时 表示特殊字符  需要处理掉
				 if (sep.startsWith("\\")) {
					 sep = sep.substring(1);
				  }
					values.append(sep + record.getString("value"));
					
				}
				set.remove(record.getString("value"));
			}
				for (String string : set) {
					values.append(separator +string);
					
				}
				
				String editValue = values.toString();
				if (values.length() > 0)
					editValue = values.substring(1);
				IDesignerElement element = propItem.getOwerElement();
		    	// Begin and end bracket the change as one undo step. The end call sits in finally
		    	// so the batch is closed even if the update throws.
		    	try{
	    			element.getDataModel().getUndoManager().startBatch();
	    			if(element instanceof XuiElement)
	   				{
	   					XuiElement designElement = (XuiElement)propItem.getOwerElement();
	   					designElement.getXuiDataModel().getUndoRedoManager().changeProperty(designElement.getDesignId(), propItem.getName(), editValue);
	   				}else
	   					element.getDataModel().setPropertyValue(element, propItem, editValue);
	    		}finally{
	    			element.getDataModel().getUndoManager().endBatch();
	    		}          
					
				
				
				// Refreshes the cell display from the property before the popup closes.
				propItem.updateCellEditorValue();
				popup.dispose();
				
						
				}
				});
		okButton.setText("确认");
		Button btnCancel = new Button(compButton, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				popup.dispose();
				}
				});
		btnCancel.setText("取消");
		
		//计算高度并作控制,高度超过280时固定为250并加宽以留出滚动条,最小为50
		if(popupHeight > 280) {
			popupHeight = 250;
			popupWidth += 18;
		}
		else if(popupHeight < 50) 
			popupHeight = 50;
		int screenHeight = Display.getCurrent().getBounds().height;
		//计算高度,如果超出屏幕往上移
		int comparePosition = rect.y + popupHeight + 28;
		if ((comparePosition - screenHeight) > 0)
		rect.y -= comparePosition - screenHeight;
		
		
		// A hidden helper shell sizes a label with the editor's font, to find the widest
		// "name(value)" text among the rows.
		Shell shell = new Shell(SWT.TOOL | SWT.ON_TOP | SWT.NO_FOCUS);
		shell.setLayout(new FillLayout());
		final Label lbTemp = new Label(shell, SWT.NONE);
		lbTemp.setFont(getFont());
		List<DataRecord> records = dataSet.getData();
		int max_length = 0;
		for (DataRecord dataRecord : records) {
			lbTemp.setText(dataRecord.getString("name")+"("+dataRecord.getString("value")+")");
			Point temp = shell.computeSize(SWT.DEFAULT,
			SWT.DEFAULT);
			max_length = (temp.x > max_length) ? temp.x : max_length;
			
		}
		shell.dispose();
		// The popup becomes wide enough for the widest text plus a 40 pixel margin.
		if(max_length + popupMargin > popupWidth)
			popupWidth = max_length + popupMargin;
		// The second column is sized to the popup width minus 28, leaving room for the check
		// column and border.
		dataSet.getDataColumn(1).setLength(popupWidth-28);
		selector.setDataSet(dataSet);
		popup.setSize(popupWidth, popupHeight);
		popup.setLocation(rect.x, rect.y);
		// Clicking anywhere outside the popup closes it without saving.
		popup.addShellListener(new ShellAdapter() {
			public void shellDeactivated(ShellEvent e) {
				if(popup != null && !popup.isDisposed()) 
					popup.dispose();
			}
		});
		popup.open();
	}
	
	
	public PropertyItem getPropData() {
		return propItem;
	}
	
	public void setReadOnly(boolean readOnly) {
		// Read-only only blocks typing. The drop-down button stays usable.
		getTextControl().setEditable(!readOnly);
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getTextControl().setEnabled(enabled);	
		dropButton.setEnabled(enabled);
	}
	
	/**
	 * Needs createControl to have run first, because setValue writes to textControl.
	 */
	public void setPropData(PropertyItem propData) {
		String split = propData.getEditorParameter();
		if(split != null && !split.equals("")) 
			separator = split;
		this.propItem = propData;
		setValue(propItem.getValue());
	}
	
	public Text getTextControl() {
		return textControl;
	}
	
	public void setValue(String value) {
		// Null is shown as empty text, but the tooltip gets the raw value.
		textControl.setText(value == null ? "" : value);
		textControl.setToolTipText(value);
	}
	
	public String getValue() {
		return textControl.getText();
	}
	protected Button createButton(Composite c) {
		Button button= new Button(c, SWT.DOWN);
		// The image comes from the plugin's icon folder. The bold Arial font only matters if the
		// button shows text.
		button.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/mutil_sel_drop_down.GIF"));
		button.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));
		return button;
	}
	
	protected Control createContents(Composite c, int defaultStyle) {
		int style = SWT.LEFT | SWT.FLAT;
		textControl = new Text(c, style);
		// Losing focus commits the typed text as one undo step. XuiElement owners go through their
		// undo-redo manager; any other owner sets the value on its data model.
		textControl.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				IDesignerElement element = PropertyMutiSelComboCellEditor.this.propItem.getOwerElement();
		    	try{
	    			element.getDataModel().getUndoManager().startBatch();
	    			if(element instanceof XuiElement)
	   				{
	   					XuiElement designElement = (XuiElement)PropertyMutiSelComboCellEditor.this.propItem.getOwerElement();
	   					designElement.getXuiDataModel().getUndoRedoManager().changeProperty(designElement.getDesignId(), PropertyMutiSelComboCellEditor.this.propItem.getName(), getValue());
	   				}else
	   					element.getDataModel().setPropertyValue(element, PropertyMutiSelComboCellEditor.this.propItem, getValue());
	    		}finally{
	    			element.getDataModel().getUndoManager().endBatch();
	    		}
			}
		});
		textControl.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {}
			// Releasing Enter commits the text the same way a focus loss does, without moving
			// focus.
			public void keyReleased(KeyEvent e) {
				if(e.keyCode==SWT.CR)
				{
					IDesignerElement element = PropertyMutiSelComboCellEditor.this.propItem.getOwerElement();
			    	try{
		    			element.getDataModel().getUndoManager().startBatch();
		    			if(element instanceof XuiElement)
		   				{
		   					XuiElement designElement = (XuiElement)PropertyMutiSelComboCellEditor.this.propItem.getOwerElement();
		   					designElement.getXuiDataModel().getUndoRedoManager().changeProperty(designElement.getDesignId(), PropertyMutiSelComboCellEditor.this.propItem.getName(), getValue());
		   				}else
		   					element.getDataModel().setPropertyValue(element, PropertyMutiSelComboCellEditor.this.propItem, getValue());
		    		}finally{
		    			element.getDataModel().getUndoManager().endBatch();
		    		}
				}
			}
			});
		return textControl;
	}
	
	/**
	 * Creates the controls used to show the value of this cell editor.
	 *
	 * @param headComp the composite whose font and background are used
	 * @param parent the parent composite
	 * @return the control
	 */
	public Control createControl(Composite headComp, Composite parent) {
		Font font = headComp.getFont();
		Color bg = headComp.getBackground();
		contentComposite = this;
		contentComposite.setFont(font);
		contentComposite.setBackground(bg);
		// CellLayout puts the text on the left and the fixed-width button on the right. Both
		// fields must be set before the first layout pass.
		contentComposite.setLayout(new CellLayout());//CellLayout为content内部的layout:左侧显示文本的Control,右侧下拉按钮
		contentControl = createContents(contentComposite, SWT.NONE);//创建显示cellEditor值的控件(textControl)
		dropButton = createButton(contentComposite);
		dropButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showPopup();
			}
		});
		return contentControl;
	}

	/**
	 * Returns the underlying control.
	 *
	 * @return the underlying control, or <code>null</code> if
	 *    <code>createControl</code> has not been called yet
	 */
	public Control getControl() {
		return textControl;
	}
	public List<String[]> getItems() {
		return items;
	}

	public BasePropertyEditorPanel getEditorPanel() {
		return editorPanel;
	}
	
	public void setEditorPanel(BasePropertyEditorPanel editorPanel) {
		this.editorPanel = editorPanel;
	}

	public void setDataType(String dataType) {
		// 不需要处理 
	}
	
	private class CellLayout extends Layout {
		public void layout(Composite editor, boolean force) {//参数editor就是当前类的中所传递进来的对象:即为contentComposite
			// editor（content）内部的两个控件:显示值的控件(contentControl)和下拉按钮(dropButton)
			Rectangle bounds = editor.getClientArea();
			// Only the height is kept from the computed size; the button width is forced to 17.
			// Example: client width 200 puts the text at 0–183 and the button at 183–200.
			Point size = dropButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);	
			size.x = 17;	//取17是为了控制下拉按钮的宽度
			if (contentControl != null) {
				contentControl.setBounds(0, 0, bounds.width - size.x, bounds.height);
			}
			dropButton.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
		}

		public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {//根据情况动态计算得出该部分的宽高
			// When both hints are given they are returned unchanged. Otherwise the width is the
			// button's preferred width, and the height is the taller of the two controls.
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) 
				return new Point(wHint, hHint);
			Point contentSize = contentControl.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			Point buttonSize = dropButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			return new Point(buttonSize.x, Math.max(contentSize.y, buttonSize.y));
		}
	}

}
