package com.callavel.studio.ui.swtex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * 说明：表格上用于显示的编辑器，一个下拉列表加一个按钮
 * 
 */
public class ComboBtnCellEditor extends Composite {

	/**
	 * Internal key for the registry to get the default dots button image, and
	 * key to let the application override it
	 * 
	 */
	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image";//$NON-NLS-1$

	static {
		// Runs once per class load and reuses the dots image shipped beside DialogCellEditor.
		ImageDescriptor descriptor = ImageDescriptor.createFromFile(DialogCellEditor.class, "images/dots_button.gif");
		JFaceResources.getImageRegistry().put(CELL_EDITOR_IMG_DOTS_BUTTON, descriptor);
	}

	private FocusListener focusListener;
	private Control control;

	private Composite container;
	private CComboExt comboExt;
	private List<String[]> items;
	private final int initialIndex = 0;
	int selectedIndex;

	/**
	 * The editor's button control (or <code>null</code> if none).
	 */
	private Button dlgButton;

	/**
	 * The value of this cell editor; <code>null</code> initially.
	 */
	private Object value;

	/**
	 * Internal class for laying out this cell editor.
	 */
	private class CellLayout extends Layout {
		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();
			Point size = dlgButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			if (control != null)
				control.setBounds(0, 0, bounds.width - size.x + 10, bounds.height);
			// Example: client width 200 and button preferred width 30 put the control at 0..180
			// and the button at x 180 with width 16, so the button ends 4 pixels short of the
			// right edge.
			dlgButton.setBounds(bounds.width - size.x + 10, 0, size.x - 14, bounds.height);
		}

		public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {
			// When both hints are given they are returned unchanged.
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT)
				return new Point(wHint, hHint);
			Point contentsSize = control.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			Point buttonSize = dlgButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			// Just return the button width to ensure the button is not
			// clipped
			// if the label is long.
			// The label will just use whatever extra width there is
			Point result = new Point(buttonSize.x, Math.max(contentsSize.y, buttonSize.y));
			return result;
		}

	}

	/**
	 * Creates a new cell editor parented under the given control. The cell
	 * editor value is <code> null</code> initially.
	 * 
	 * @param parent
	 *            the parent control
	 */
	public ComboBtnCellEditor(Composite parent, int style) {
		super(parent, style);
		// Items are still null at this point, so populateCombo inside createContents does nothing;
		// the setItems call below fills the combo.
		createControl(this);
		this.setItems(new ArrayList());
	}

	public ComboBtnCellEditor(Composite parent, int style, String[] items) {
		this(parent, style);
		this.setItems(items);
	}

	public Text getTextControl() {
		return this.comboExt.getTextControl();
	}

	public void setComboBtnEnabled(boolean isEnabled) {
		this.comboExt.setButtonEnabled(isEnabled);
	}

	public void setComboBtnVisible(boolean isVisible) {
		this.comboExt.setButtonVisible(isVisible);
	}

	public void setDlgBtnEnabled(boolean isEnabled) {
		this.dlgButton.setEnabled(isEnabled);
	}
	
	public void setDlgBtnVisible(boolean isVisible) {
		this.dlgButton.setVisible(isVisible);
	}

	public void setValue(String value) {
		this.comboExt.setValue(value);
	}

	public String getValue() {
		return this.comboExt.getValue();
	}
	

	protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setText("...");//$NON-NLS-1$
		return result;
	}

	public void selectChanged() {
	}

	protected Control createContents(Composite cell, int style) {
		this.comboExt = new CComboExt(cell, SWT.FLAT | SWT.LEFT | style);
		this.populateCombo();
		this.comboExt.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				onDefaultSelected();
			}

			public void widgetSelected(SelectionEvent event) {
				// The index is stored before the hook runs, so overrides of selectChanged see the
				// new selection.
				selectedIndex = comboExt.getSelectionIndex();
				ComboBtnCellEditor.this.selectChanged();
			}
		});
		this.comboExt.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Cancelling the traversal keeps Escape and Return from moving focus out of the
				// combo.
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN)
					e.doit = false;
			}
		});
		return comboExt;
	}

	private void populateCombo() {
		if (this.comboExt != null && this.items != null) {
			this.comboExt.removeAll();
			for (int i = 0; i < this.items.size(); i++) {
				// Each item must have at least two entries; both are passed to the combo along
				// with the item's position.
				comboExt.add(items.get(i)[0], items.get(i)[1], i);
			}
			// Resets to 0 even when the list is empty; nothing is selected in the combo itself
			// here.
			selectedIndex = initialIndex;
		}
	}

	void onDefaultSelected() {
	}

	/**
	 * Creates the controls for this cell editor under the given parent control.
	 * The cell editor's value is <code>null</code> initially.
	 * <p>
	 * The control is created by calling {@link #createContents(Composite, int)}.
	 * Subclasses may override.
	 * </p>
	 * 
	 * @param cell
	 *            the control for this cell editor
	 * @return the underlying control
	 */
	public Control createControl(Composite cell) {
		Font font = cell.getFont();
		Color bg = cell.getBackground();

		container = this;
		container.setFont(font);
		container.setBackground(bg);
		container.setLayout(new CellLayout());

		control = createContents(container, 0);
		// Value is still null during construction, so the combo starts with an empty string.
		updateContents(value);

		// The button is created after the contents, so the combo is the first child and the button
		// the second.
		dlgButton = createButton(container);

		dlgButton.setFont(font);
		dlgButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				btnSelectedAction(event);
			}
		});

		return control;
	}

	public void btnSelectedAction(SelectionEvent e) {
	}

	/**
	 * Returns the underlying control, or <code>null</code> if this cell editor
	 * does not have a control.
	 * 
	 * @return the underlying control, or <code>null</code> if this cell editor
	 *         does not have a control
	 */
	public Control getControl() {
		return this.comboExt;
	}

	public void deactivate() {
		// getFocusListener creates the listener on first use, so this removes the same instance
		// every time.
		if (dlgButton != null && !dlgButton.isDisposed())
			dlgButton.removeFocusListener(getFocusListener());
	}

	protected Object doGetValue() {
		return comboExt.getText();
	}

	protected void doSetFocus() {
	}

	private FocusListener getFocusListener() {
		if (focusListener == null) {
			focusListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
				}
			};
		}
		return focusListener;
	}

	/**
	 * Returns a new value for this cell editor; this implementation returns
	 * <code>null</code>.
	 * 
	 * @param cellEditorWindow
	 *            the parent control, A shell appropriate for the dialog
	 * @return the new value of this cell editor; or <code>null</code> if
	 *         cancelled
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		return null;
	}

	protected void doSetValue(Object value) {
		this.value = value;
		this.updateContents(this.value);
		// Value must not be null here. The match is on the first entry of each item, and the first
		// match wins.
		this.selectedIndex = this.indexOfValue(this.items, this.value.toString());
		if (this.selectedIndex != -1) {
			this.comboExt.select(this.selectedIndex);
		} else {
			// With no matching item, the raw text is shown instead.
			this.comboExt.setValue(this.value.toString());
		}
	}
	
	private int indexOfValue(List<String[]> items,String value){
		for(int i=0;i<items.size();i++){
			if(items.get(i)[0].equals(value)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Updates this cell editor control to reflect the given value, shown as
	 * its string form or as an empty string for <code>null</code>.
	 */
	protected void updateContents(Object value) {
		if (this.comboExt == null) {
			return;
		}

		// Null shows as an empty string.
		String text = ""; //$NON-NLS-1$
		if (value != null) {
			text = value.toString();
		}

		this.comboExt.setValue(text);
	}

	public List getItems() {
		return this.items;
	}

	public void setItems(String[] items) {
		List<String[]> list = new ArrayList<String[]>();
		// Each string becomes a pair whose two entries are the same string.
		for (String item : items) {
			list.add(new String[] { item, item });
		}
		this.items = list;
		this.populateCombo();
	}

	public void setItems(List items) {
		// The list is stored without copying; later changes to it only appear in the combo after
		// the next populateCombo.
		this.items = items;
		this.populateCombo();
	}

}
