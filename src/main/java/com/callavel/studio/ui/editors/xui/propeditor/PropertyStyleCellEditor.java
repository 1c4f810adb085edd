/*
 * Provides a property-sheet cell editor for CSS-style length values: a text field with a narrow
 * drop-down button at its right that opens a borderless list of units. The constructor builds both
 * controls and the private EditorLayout places them; setPropData then loads the item's value and
 * attaches focus and Enter listeners. Focus loss, Enter, selectChanged and a unit pick that finds
 * a number all commit the current text the same way: inside an undo batch, through the XUI
 * undo/redo manager for XuiElement owners, otherwise through the data model's setPropertyValue.
 * setPropData must run before any commit, because every commit path reads propData.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.dialog.PropertyEditorDlg;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * Extends Composite directly and places its controls inside itself, so the widget handed to
 * callers is this object and content is simply this.
 */
public class PropertyStyleCellEditor extends Composite implements IPropertyCellEditor {
	private PropertyItem propData;
	private BasePropertyEditorPanel editorPanel;
	/**
	 * Set while a focus-loss or Enter commit runs, so a nested focus-lost or Enter event during
	 * that commit returns without writing again; it is reset in finally and never stays set after
	 * an exception.
	 */
	private boolean changing = false;

	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image";//$NON-NLS-1$
	static {
		// Runs once at class load, loading the image relative to DialogCellEditor's class and
		// storing it in the shared JFace image registry under CELL_EDITOR_IMG_DOTS_BUTTON.
		JFaceResources
				.getImageRegistry()
				.put(
						CELL_EDITOR_IMG_DOTS_BUTTON,
						ImageDescriptor
								.createFromFile(
										DialogCellEditor.class,
										"images/dots_button.gif"));// $NON-NLS-1$
	}

	private Composite content;

	private final int flags = SWT.NONE;
	private Control control;
	private Text textControl;
	private Button comboButton;

	/**
	 * Last value passed to doSetValue; createControl hands it to updateContents while it is still
	 * null.
	 */
	private Object pendingValue = null;

	public PropertyStyleCellEditor(Composite parent, int style) {
		super(parent, style);
		// Builds the text field and unit button at once, so textControl and comboButton are
		// non-null for every method called after construction.
		createControl(this);
	}

	public PropertyStyleCellEditor(Composite parent, int style,
			String[] units) {
		this(parent, style);
	}

	public PropertyItem getPropData() {
		return this.propData;
	}

	public void setReadOnly(boolean flag) {
		getTextControl().setEditable(!flag);
	}

	@Override
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		getTextControl().setEnabled(flag);
		comboButton.setEnabled(flag);
	}

	public void setPropData(PropertyItem item) {
		this.propData = item;
		// Loads the item's value first; setValue turns null into an empty field and records any
		// unit suffix.
		setValue(propData.getValue());
		Text text = getTextControl();
		text
		.addFocusListener(new FocusListener(){

		public void focusGained(FocusEvent e) {
		}

		// Commits whatever text is in the field; exceptions from the model are printed and
		// swallowed, and the batch is still ended in finally.
		public void focusLost(FocusEvent e) {
			if (changing) return;
			changing = true;
			IDesignerElement element = propData.getOwerElement();
			try {
				// The batch is opened before either branch and closed in finally, so a failed
				// write never leaves it open.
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
				element.getDataModel().getUndoManager().endBatch();
				changing = false;
			}
		}

	});

	text.addKeyListener(new KeyListener(){

		public void keyPressed(KeyEvent e) {			
		}

		public void keyReleased(KeyEvent e) {
			// Only Enter commits; unlike focus loss, an exception here is not caught and
			// propagates after finally resets the flag and ends the batch.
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
	 * Commits without checking changing, using the same batch-and-branch write as the listeners.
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

	private static Pattern NUMBER_PATTERN = Pattern
			.compile("[+-]?([0-9]+(\\.[0-9]+)?|\\.[0-9]+)");

	private static String[] UNITS = { "px", "%", "pt", "in", "cm", "mm", "pc",
			"em", "ex" };
	private String unit;

	public void setValue(String strVal) {
		if (strVal == null) strVal = "";
		Matcher matcher = NUMBER_PATTERN.matcher(strVal);
		// A unit is taken only when the value begins with a number: for "12px" the match is "12"
		// at 0, so unit becomes "px"; for "auto" nothing matches and unit keeps its earlier value.
		if (matcher.find() && matcher.start() == 0) {
			// Pattern.quote makes the dot in a match such as "1.5" literal, so "1.5em" leaves
			// "em".
			unit = strVal.replaceFirst(Pattern.quote(matcher.group(0)), "");
		}
		// The field shows the full string, number and unit together, and the tooltip repeats it.
		textControl.setText(strVal);
		textControl.setToolTipText(strVal);
	}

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
		Button result = new Button(parent, SWT.DOWN);
		result.setText("...");//$NON-NLS-1$
		return result;
	}

	private void showUnitList() {
		Point relativePos = comboButton.getParent().toDisplay(
				comboButton.getLocation());
		Point btnSize = comboButton.getSize();
		// Anchors the list 17 pixels left of the button, which is the button's fixed width from
		// EditorLayout, and just below it; the zero height is replaced by the list's computed
		// height later.
		final Rectangle comboBounds = new Rectangle(relativePos.x - 17,
				relativePos.y + btnSize.y, btnSize.x, 0);

		final Shell dropdownShell = new Shell(getShell(), SWT.NO_TRIM
				| SWT.BORDER);
		BorderLayout layout = new BorderLayout(0, 0);
		dropdownShell.setLayout(layout);

		int width = comboBounds.width;

		// With the 17-pixel button from EditorLayout, width starts at 17, below 20, so the list is
		// 37 pixels wide.
		if (width < 20) {
			width = 37;
		}
		final ListViewer unitViewer = new ListViewer(dropdownShell);
		unitViewer.add(UNITS);

		unitViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						StructuredSelection sel = (StructuredSelection) unitViewer
								.getSelection();
						String selectedUnit = sel.getFirstElement().toString();
						unit = selectedUnit;
						// find() takes the first number anywhere in the text and the field is
						// rewritten as that number plus the unit: "12px" with "em" becomes "12em",
						// and " 5 pt" becomes "5em". With no number the text is left alone and
						// nothing is committed, though unit still changes.
						Matcher matcher = NUMBER_PATTERN
								.matcher(textControl.getText());
						if (matcher.find()) {
							textControl.setText(matcher.group(0) + unit);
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
						// The list closes after every pick, committed or not.
						dropdownShell.dispose();
					}
				});

		dropdownShell.setSize(width, dropdownShell.computeSize(-1, -1).y);
		dropdownShell.setLocation(comboBounds.x, comboBounds.y);

		dropdownShell.addShellListener(new ShellAdapter() {
			public void shellDeactivated(ShellEvent e) {
				// The selection listener may already have disposed the shell, so this check avoids
				// disposing it a second time.
				if (dropdownShell == null || dropdownShell.isDisposed()) {
					return;
				}
				dropdownShell.dispose();
			}
		});
		dropdownShell.open();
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
		// Style comes from flags, which is SWT.NONE, plus left alignment and a flat look.
		textControl = new Text(parent, style | SWT.LEFT | SWT.FLAT);
		return textControl;
	}

	public Control createControl(Composite parent) {
		Font font = parent.getFont();
		Color bg = parent.getBackground();
		this.content = this;
		this.content.setFont(font);
		this.content.setBackground(bg);
		this.content.setLayout(new EditorLayout());
		this.control = createContents(this.content, this.flags);
		this.comboButton = createCombo(this.content);
		this.comboButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				showUnitList();
			}
		});
		// pendingValue is still null here, so this clears the field to an empty string.
		updateContents(pendingValue);
		return this.control;
	}
	
	protected Button createCombo(Composite parent) {
		Button result = new Button(parent, SWT.NONE);
		result.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/mutil_sel_drop_down.GIF"));
		result.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));
		return result;
	}
	
	/**
	 * Opens a PropertyEditorDlg on the plugin shell, giving it this editor through
	 * setCurrentCellEditor before open.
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

	protected void doSetValue(Object value) {
		pendingValue = value;
		// The cast means a non-String value throws ClassCastException; a null is passed straight
		// to setText.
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
		// Guards a call made before createContents has built the text field.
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

	public void setDataType(String dataType) {
		if ("integer".equals(dataType)
				|| "positive-integer".equals(dataType)) {
			// A filter is added only for the two integer types; other types get none, and each
			// call adds another listener.
			textControl.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent e) {
					// Multi-character inserts such as pastes pass unchecked, so pasting "abc" is
					// accepted; only single typed characters are filtered.
					if (e.text.length() > 1) {// 多个字符（如粘贴）直接放行
						e.doit = true;
						return;
					}
					// A minus is allowed only for "integer" and only when inserted at position 0.
					if ("integer".equals(dataType) && "-".equals(e.text) && e.start == 0) {// 第一个字符是负号
						e.doit = true;
						return;
					}
					// For one character this accepts just a digit; the empty text sent for
					// deletions is let through below.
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

	public void setDisabled(boolean disabled) {
	}

	private class EditorLayout extends Layout {
		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();
			Point size = comboButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			// The preferred width is overridden to 17, so a 120-pixel area gives the text 103
			// pixels and the button 17, both at full height.
			size.x = 17;

			if (control != null) {
				control.setBounds(0, 0, bounds.width - size.x, bounds.height);
			}

			comboButton.setBounds(bounds.width - size.x, 0, size.x,
					bounds.height);
		}

		public Point computeSize(Composite editor, int wHint, int hHint,
				boolean force) {
			// When both hints are given they are returned unchanged; a single hint is ignored.
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
				return new Point(wHint, hHint);
			}
			Point contentsSize = control.computeSize(SWT.DEFAULT, SWT.DEFAULT,
					force);
			Point comboSize = comboButton.computeSize(SWT.DEFAULT, SWT.DEFAULT,
					force);
			// Width is only the button's preferred width, and height is the taller of text and
			// button, so heights of 19 and 22 give 22.
			return new Point(comboSize.x, Math.max(contentsSize.y, comboSize.y));
		}
	}

}
