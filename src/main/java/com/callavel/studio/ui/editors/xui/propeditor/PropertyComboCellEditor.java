/*
 * A property-sheet cell editor that puts a CComboExt in a FillLayout composite and writes the
 * value it shows back to the owning designer element. The value is committed in three ways: when
 * the text field loses focus, when key code 13 (Enter) is released in it, and when a combo item is
 * selected. Each way opens an undo batch. XuiElement owners then go through their undo-redo
 * manager's changeProperty, other owners through setPropertyValue, and the batch is closed in
 * finally. Items are string pairs, and values are matched against the first entry. setPropData
 * must be called after construction, because the listeners it adds read propData.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.swtex.CComboExt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PropertyComboCellEditor extends Composite implements IPropertyCellEditor{

	private PropertyItem propData;

	private BasePropertyEditorPanel editorPanel;
	
	@Override
	public PropertyItem getPropData() {
		return propData;
	}

	/**
	 * 控制按钮图标键定义
	 */
	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$
	
	static {
		// Runs once when the class loads and registers the dots image under the key above; the
		// image file is resolved relative to DialogCellEditor's class.
		JFaceResources.getImageRegistry().put(CELL_EDITOR_IMG_DOTS_BUTTON, ImageDescriptor.createFromFile(DialogCellEditor.class, "images/dots_button.gif")); //$NON-NLS-1$	
	}
	
	/**
	 * Always 0, so createContents adds no extra style bits to the combo's fixed style.
	 */
	private final int initialStyle = 0;

	private List<String[]> items;

	/**
	 * Index of the current item: reset to 0 on every refill, updated on selection, and -1 when
	 * doSetValue finds no matching first entry.
	 */
	int selectedIndex;

	private CComboExt comboControl;
	

	@Override
	public void setReadOnly(boolean isReadOnly) {
		// Only the text field's editable flag changes; the dropdown button is controlled
		// separately by setComboBtnEnabled and setComboBtnVisible.
		getTextControl().setEditable(!isReadOnly);
	}
	
	@Override
	public void setPropData(PropertyItem propData) {
		this.propData = propData;
		// Shows the stored value (also as tooltip) before the commit listeners exist, so this
		// initial display writes nothing back; propData must be non-null.
		setValue(this.propData.getValue());

		Text text = this.getTextControl();
		text.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				IDesignerElement owerElement = PropertyComboCellEditor.this.propData.getOwerElement();
				// Commits whatever the combo shows, even if unchanged. The finally block makes
				// endBatch run even if the property change throws, so the batch is never left
				// open.
				try {
					owerElement.getDataModel().getUndoManager().startBatch();

					if (owerElement instanceof XuiElement) {
						XuiElement element = (XuiElement) PropertyComboCellEditor.this.propData.getOwerElement();
						element.getXuiDataModel().getUndoRedoManager()
								.changeProperty(element.getDesignId(), PropertyComboCellEditor.this.propData.getName(), getValue());
					} else {
						owerElement.getDataModel().setPropertyValue(owerElement, PropertyComboCellEditor.this.propData, getValue());
					}
				} finally {
					owerElement.getDataModel().getUndoManager().endBatch();
				}
			}
		});
		text.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Same commit path as focus loss, triggered only by the Enter key code.
				if (e.keyCode == 13) {
					IDesignerElement owerElement = PropertyComboCellEditor.this.propData.getOwerElement();
					try {
						owerElement.getDataModel().getUndoManager().startBatch();

						if (owerElement instanceof XuiElement) {
							XuiElement element = (XuiElement) PropertyComboCellEditor.this.propData.getOwerElement();
							element.getXuiDataModel().getUndoRedoManager()
									.changeProperty(element.getDesignId(), PropertyComboCellEditor.this.propData.getName(), getValue());
						} else {
							owerElement.getDataModel().setPropertyValue(owerElement, PropertyComboCellEditor.this.propData, getValue());
						}
					} finally {
						owerElement.getDataModel().getUndoManager().endBatch();
					}
				}
			}
		});
	}
	
	/**
	 * Called from widgetSelected after selectedIndex is updated; getValue reads the combo's
	 * current value, so the newly chosen item is what gets written.
	 */
	public void selectChanged() {
		IDesignerElement owerElement = propData.getOwerElement();
		try {
			owerElement.getDataModel().getUndoManager().startBatch();
			
			if (owerElement instanceof XuiElement) {
				XuiElement element = (XuiElement) this.propData.getOwerElement();
				element.getXuiDataModel().getUndoRedoManager()
						.changeProperty(element.getDesignId(), propData.getName(), getValue());
			} else {
				owerElement.getDataModel().setPropertyValue(owerElement, this.propData, getValue());
			}
		} finally {
			owerElement.getDataModel().getUndoManager().endBatch();
		}
	}

	/**
	 * 创建带下拉框的单元格编辑器
	 * 
	 * @param parent
	 * @param style
	 */
	public PropertyComboCellEditor(Composite parent, int style) {
		// The combo is created before any items exist, so fillCombo returns early there; setItems
		// then installs the single empty placeholder pair.
		super(parent, style);

		FillLayout layout = new FillLayout();
		this.setLayout(layout);
		// 创建下拉框
		Control editor = this.createContents(this, initialStyle);
		/** 默认项目 */
		List<String[]> items = new ArrayList<String[]>();
		this.setItems(items);
	}

	/**
	 * 创建带下拉框的单元格编辑器
	 * 
	 * @param parent
	 * @param style
	 * @param items
	 */
	public PropertyComboCellEditor(Composite parent, int style, List<String[]> items) {
		// The placeholder from the two-argument constructor is replaced here; a null or empty list
		// still ends up holding one {"", ""} entry.
		this(parent, style);
		this.setItems(items);
	}

	public Text getTextControl() {
		return comboControl.getTextControl();
	}
	
	public void setComboBtnEnabled(boolean enable){
		this.comboControl.setButtonEnabled(enable);
	}
	public void setComboBtnVisible(boolean visibale){
		this.comboControl.setButtonVisible(visibale);
	}

	public void setValue(String value) {
		this.comboControl.setValue(value);
		this.getTextControl().setToolTipText(value);
	}

	public String getValue() {
		return this.comboControl.getValue();
	}

	/**
	 * Creates the button for invoking the dialog.
	 * 
	 * @param parent
	 *            the parent control
	 * @return the new button control
	 */
	protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setText("...");
		return result;
	}

	/**
	 * Creates the combo used to show the value of this cell editor.
	 * 
	 * @param cell
	 *            the control for this cell editor
	 * @return the underlying control
	 */
	protected Control createContents(Composite cell, int initialStyle) {
		// The combo is kept in a field because every accessor below delegates to it.
		comboControl = new CComboExt(cell, 0x804000 | initialStyle);

		fillCombo();

		comboControl.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				onDefaultSelected();
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedIndex = comboControl.getSelectionIndex();
				selectChanged();
			}
		});

		comboControl.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Cancelling Escape and Return traversal keeps those keys inside the combo instead
				// of letting SWT move focus or end editing.
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});

		return comboControl;
	}

	/**
	 * 填充下拉框
	 */
	private void fillCombo() {
		if (comboControl == null || items == null)
			return;
		// 清空组件内容
		comboControl.removeAll();
		// Every item array needs at least two entries: the first is the value matched by
		// indexOfItem, the second is passed alongside it, and i is the position.
		for (int i = 0; i < items.size(); i++) {
			comboControl.add(items.get(i)[0], items.get(i)[1], i);
		}
		// 默认选中第一项
		selectedIndex = 0;
	}

	/**
	 * Called on default selection in the combo; does nothing.
	 */
	/* package */void onDefaultSelected() {
	}
	
	/**
	 * 点击控制按钮的点击事件，默认什么事情都不做
	 * @param event
	 */
	public void btnSelectedAction(SelectionEvent event){
		
	}


	public Control getControl() {
		return comboControl;
	}

	protected Object doGetValue() {
		return comboControl.getText();
	}

	protected void doSetFocus() {

	}

	/**
	 * Shows the text first, then picks the matching item if there is one. For example, with items
	 * [["a","A"],["b","B"]], the value "b" gives index 1 and select(1), while "c" gives -1 and the
	 * raw text "c" is shown. The value must be non-null, since toString is called on it.
	 */
	protected void doSetValue(Object value) {
		updateContents(value);
		selectedIndex = indexOfItem(items, value.toString());
		if (selectedIndex != -1) {
			comboControl.select(selectedIndex);
		} else {
			comboControl.setValue(value.toString());
		}

	}
	
	private int indexOfItem(List<String[]> items, String str) {
		for (int i = 0; i < items.size(); i++) {
			String[] ss = items.get(i);
			// The first match wins when first entries repeat; each array and its first entry must
			// be non-null.
			if (ss[0].equals(str))
				return i;
		}
		return -1;
	}

	/**
	 * Not used by this editor.
	 * 
	 * @param cellEditorWindow
	 *            the control used to anchor the dialog
	 * @return always <code>null</code>
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		return null;
	}

	/**
	 * Shows the given value in the combo; <code>null</code> is shown as an
	 * empty string.
	 * 
	 * @param value
	 *            the new value of this cell editor
	 */
	protected void updateContents(Object value) {
		if (comboControl == null) {
			return;
		}
		// A null value is shown as an empty string instead of being rejected.
		String text = ""; //$NON-NLS-1$
		if (value != null) {
			text = value.toString();
		}
		comboControl.setValue(text);
	}

	public List<String[]> getItems() {
		return items;
	}

	public void setItems(String[] items) {
		fillCombo();
	}

	public void setItems(List<String[]> items) {
		// An empty list is filled in place with the placeholder pair, so the caller's own list
		// object is changed and kept by reference.
		if (items == null)
			items = new ArrayList<String[]>();
		if (items.size() == 0)
			items.add(new String[] { "", "" });
		this.items = items;
		fillCombo();
	}

	@Override
	public BasePropertyEditorPanel getEditorPanel() {
		return editorPanel;
	}
	@Override
	public void setEditorPanel(BasePropertyEditorPanel editorPanel) {
		this.editorPanel = editorPanel;
	}
	@Override
	public void setDataType(String type) {
		
	}
	
	@Override
	public void setEnabled(boolean isEnabled) {
		// Enables or disables only the combo; the enclosing composite's own enabled state is left
		// unchanged.
		this.comboControl.setEnabled(isEnabled);
	}
}
