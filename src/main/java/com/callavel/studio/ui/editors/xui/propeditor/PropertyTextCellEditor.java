/*
 * A single-line text editor for one property of a designer element, built as an SWT composite
 * whose only child is a Text filling it. setPropData loads the item's value into the text and adds
 * focus-loss and Enter-key listeners that write the text back to the owning element inside an undo
 * batch. XuiElement owners are updated through their undo/redo manager by design id and property
 * name, and other owners through the data model's setPropertyValue. setDataType can add a
 * keystroke filter for integer types, and btnSelectedAction opens a property dialog bound to this
 * editor.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.dialog.PropertyEditorDlg;

import java.util.regex.Pattern;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PropertyTextCellEditor extends Composite implements IPropertyCellEditor {
	private PropertyItem propData;
	private BasePropertyEditorPanel editorPanel;
	/**
	 * Set while a focus-loss or Enter commit runs and checked at the start of both, so a second
	 * commit raised during one returns without writing; selectChanged neither checks nor sets it.
	 */
	private boolean changing = false;

	/**
	 * Registry key for the dots-button image, loaded relative to the DialogCellEditor class once
	 * when this class is initialised.
	 */
	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image";

	static {
		JFaceResources
				.getImageRegistry()
				.put(
						CELL_EDITOR_IMG_DOTS_BUTTON,
						ImageDescriptor
								.createFromFile(
										DialogCellEditor.class,
										"images/dots_button.gif"));
	}

	private Composite content;

	/**
	 * Style bits passed to createContents, so the Text gets only SWT.LEFT and SWT.FLAT.
	 */
	private final int flags = SWT.NONE;
	private Control control;
	private Text textControl;

	/**
	 * Written only by doSetValue; createControl passes its initial null to updateContents, which
	 * leaves the text empty.
	 */
	private Object value = null;

	/**
	 * The text control is built here, so getTextControl and setValue work as soon as construction
	 * returns.
	 */
	public PropertyTextCellEditor(Composite parent, int style) {
		super(parent, style);
		createControl(this);
	}

	/**
	 * The units array is ignored; this behaves exactly like the two-argument constructor.
	 */
	public PropertyTextCellEditor(Composite parent, int style,
			String[] units) {
		this(parent, style);
	}

	public PropertyItem getPropData() {
		return this.propData;
	}

	/**
	 * Read-only stops typing but leaves the control enabled, unlike setEnabled.
	 */
	public void setReadOnly(boolean flag) {
		getTextControl().setEditable(!flag);
	}

	@Override
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		getTextControl().setEnabled(flag);
	}

	/**
	 * The item must be non-null; its value is shown at once, and the listeners read propData when
	 * they fire, not when they are added.
	 */
	public void setPropData(PropertyItem item) {
		this.propData = item;
		setValue(propData.getValue());
		Text text = getTextControl();
		text
		.addFocusListener(new FocusListener(){

		public void focusGained(FocusEvent e) {
		}

		// Leaving the field commits the current text, so edits apply without pressing Enter.
		public void focusLost(FocusEvent e) {
			if (changing) return;
			IDesignerElement element = propData.getOwerElement();
			changing = true;
			try {
				// The batch is opened before the write and closed in finally, so it is closed even
				// when the write throws; the exception is printed and swallowed.
				element.getDataModel().getUndoManager().startBatch();
				if (element instanceof XuiElement){//xui 中的元素
					XuiElement xuiEle = (XuiElement) propData.getOwerElement(); 
					((XuiElement)xuiEle).getXuiDataModel().getUndoRedoManager().changeProperty(xuiEle.getDesignId(), propData.getName(), getValue());
				}else{
					element.getDataModel().setPropertyValue(element, propData, getValue());
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{

				changing = false;
				element.getDataModel().getUndoManager().endBatch();
			}
		}

	});

	text.addKeyListener(new KeyListener(){

		public void keyPressed(KeyEvent e) {			
		}

		public void keyReleased(KeyEvent e) {
			// Only Enter, checked on release, commits; unlike the focus path, an exception here
			// propagates after the batch is closed.
			if (e.keyCode == SWT.CR) {
				if (changing)return;
				IDesignerElement element = propData.getOwerElement();
				changing = true;
				try {
					element.getDataModel().getUndoManager().startBatch();
					if (element instanceof XuiElement){//xui 中的元素
						XuiElement xuiEle = (XuiElement) propData.getOwerElement(); 
						((XuiElement)xuiEle).getXuiDataModel().getUndoRedoManager().changeProperty(xuiEle.getDesignId(), propData.getName(), getValue());
					}else{
						element.getDataModel().setPropertyValue(element, propData, getValue());
					}
				}finally{
					changing = false;
					element.getDataModel().getUndoManager().endBatch();
				}
			}
		
		}
	});
	}
	/**
	 * Performs the same commit as the listeners but without the changing guard, for callers
	 * outside the text's own events.
	 */
	public void selectChanged() {
		IDesignerElement element = propData.getOwerElement();
		try {
			element.getDataModel().getUndoManager().startBatch();
			if (element instanceof XuiElement){//xui 中的元素
				XuiElement xuiEle = (XuiElement) propData.getOwerElement(); 
				((XuiElement)xuiEle).getXuiDataModel().getUndoRedoManager().changeProperty(xuiEle.getDesignId(), propData.getName(), getValue());
			}else{
				element.getDataModel().setPropertyValue(element, propData, getValue());
			}
		}finally{
			element.getDataModel().getUndoManager().endBatch();
		}

	}
	public Text getTextControl() {
		return textControl;
	}


	/**
	 * Null is shown as an empty string, and the tooltip repeats the full value so long text can
	 * still be read.
	 */
	public void setValue(String strVal) {
		if (strVal == null) strVal = "";
		textControl.setText(strVal);
		textControl.setToolTipText(strVal);
	}

	/**
	 * Returns the live text, not the value field, so unsaved typing is what gets committed.
	 */
	public String getValue() {
		return textControl.getText();
	}

	/**
	 * Creates and returns the SWT button control for this cell editor. The
	 * button is created using the editor's composite.
	 * 
	 * @param parent
	 *            the parent control
	 * @return the new button control
	 */
	protected Button createButton(Composite parent) {
		// This button is not used by createControl, which builds only the text.
		Button result = new Button(parent, SWT.DOWN);
		result.setText("...");//$NON-NLS-1$
		return result;
	}

	/**
	 * Creates the controls used to show the value of this cell editor.
	 * 
	 * @param parent
	 *            the parent of the control
	 * @param style
	 *            the style bits
	 * @return the control
	 */
	protected Control createContents(Composite parent, int style) {
		textControl = new Text(parent, style | SWT.LEFT | SWT.FLAT);
		return textControl;
	}

	/**
	 * The content composite is this editor itself; FillLayout makes the text fill its whole area.
	 */
	public Control createControl(Composite parent) {
		Font font = parent.getFont();
		Color bg = parent.getBackground();
		this.content = this;
		this.content.setFont(font);
		this.content.setBackground(bg);
		this.content.setLayout(new FillLayout());
		this.control = createContents(this.content, this.flags);
		updateContents(value);
		return this.control;
	}
	
	
	/**
	 * The dialog receives this editor so it can work with its value through it.
	 */
	public void btnSelectedAction(SelectionEvent e) {
		PropertyEditorDlg dlg = new PropertyEditorDlg(StudioPlugin2.getShell());
		dlg.setCurrentCellEditor(this);
		dlg.open();
	}

	public Control getControl() {
		return textControl;
	}

	/**
	 * Returns the value of this cell editor's text field.
	 * 
	 * @return the string value of this cell editor's text field
	 */
	protected Object doGetValue() {
		return textControl.getText();
	}

	protected void doSetFocus() {
	}

	/**
	 * A non-String value throws ClassCastException at the cast.
	 */
	protected void doSetValue(Object value) {
		this.value = value;
		textControl.setText((String) value);
	}

	/**
	 * Opens a dialog box and returns the value entered into it. This
	 * implementation opens nothing and returns <code>null</code>.
	 * 
	 * @param cellEditorWindow
	 *            the parent window for the dialog box
	 * @return the value entered into the dialog box, or <code>null</code>
	 *         if cancelled
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		// to be implemented by sub-classes
		return null;
	}

	/**
	 * Updates this cell editor control to reflect the given value.
	 * 
	 * @param value
	 *            the new value, may be <code>null</code>
	 */
	protected void updateContents(Object value) {
		// Guards calls made before createContents has built the text.
		if (textControl == null) {
			return;
		}

		String text = "";//$NON-NLS-1$
		if (value != null) {
			text = value.toString();
		}
		textControl.setText(text);
	}

	public BasePropertyEditorPanel getEditorPanel() {
		return editorPanel;
	}

	public void setEditorPanel(BasePropertyEditorPanel editorPanel) {
		this.editorPanel = editorPanel;
	}

	/**
	 * Other data types add no filter; each call adds another verify listener.
	 */
	public void setDataType(String dataType) {
		if ("integer".equals(dataType)
				|| "positive-integer".equals(dataType)) {
			textControl.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent e) {
					// Input longer than one character passes unchecked, so pasting "12a" is
					// accepted.
					if (e.text.length() > 1) {// 多个字符（如粘贴）直接放行
						e.doit = true;
						return;
					}
					// A minus sign passes only as the first character and only for "integer", so
					// "positive-integer" rejects it.
					if ("integer".equals(dataType) && "-".equals(e.text) && e.start == 0) {// 第一个字符是负号
						e.doit = true;
						return;
					}
					// Matches one or more digits: typing "7" passes, "x" is rejected, and empty
					// text from a deletion is allowed.
					Pattern regex = Pattern.compile("[0-9]\\d*");
					if (regex.matcher(e.text).matches()) {
						// 数字
						e.doit = true;
					} else if (e.text.length() > 0) {
						e.doit = false;
					} else {
						e.doit = true;
					}
				}
			});
		}

	}

	/**
	 * Has no effect; disabling goes through setEnabled.
	 */
	public void setDisabled(boolean disabled) {
	}


}
