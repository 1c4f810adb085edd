/*
 * An abstract cell editor with a text field and a button; the value is whatever the text currently
 * holds. Pressing the button calls the subclass's openDialogBox. A non-null result is checked with
 * isCorrect, then either shown or reported through the error message, and applied in both cases.
 * Pressing Return in the text (default selection) applies the typed text through applyValue.
 * Escape handling is left to CellEditor.keyReleaseOccured.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.StudioPlugin2;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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

public abstract class TextFieldCellEditorExt extends CellEditor {
	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$
	static {
		// Use the same image as in the org.eclipse.jface.viewers.DialogCellEditor
		ImageDescriptor desc2 = ImageDescriptor.createFromFile(DialogCellEditor.class,
				"images/dots_button.gif"); //$NON-NLS-1$
		JFaceResources.getImageRegistry().put(CELL_EDITOR_IMG_DOTS_BUTTON, desc2);
	}
	private Composite container;
	private int style = SWT.NONE;
	private boolean readOnly = true;
	private Control contents;
	private Text text;
	private Button dropButton;
	private FocusListener focusListener;
	private Object value = null;

	/**
	 * The no-argument CellEditor constructor builds no control, so text stays null until create is
	 * called later; hence the null check.
	 */
	public TextFieldCellEditorExt() {
		this.setStyle(SWT.NONE);
		if (text != null)
			text.setText("");
	}

	/**
	 * text is already set here, because the super constructor calls createControl.
	 */
	protected TextFieldCellEditorExt(Composite parent) {
		this(parent, SWT.NONE);
		text.setText("");
	}

	protected TextFieldCellEditorExt(Composite parent, int style) {
		super(parent, style);
		this.style = style;
		// Field initializers run only after super returns. While createControl ran, readOnly was
		// still false, so the text was built without SWT.READ_ONLY. By now readOnly is true, so
		// this call makes the text non-editable.
		text.setEditable(!readOnly);
	}

	protected TextFieldCellEditorExt(Composite parent, int style, boolean canEditText) {
		super(parent, style);
		this.style = style;
		// Passing true for canEditText stores readOnly as true and makes the text non-editable.
		// The control already exists, so readOnly only takes effect through this setEditable call.
		this.readOnly = canEditText;
		text.setEditable(!canEditText);
	}

	public TextFieldCellEditorExt(Composite parent, int style, String message) {
		this(parent, style);
		text.setText("");
		this.setStyle(style);
	}

	protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/property-bitton.jpg"));
		result.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));

		return result;
	}

	protected Control createContents(Composite parent, int style, boolean readOnly) {
		if (readOnly) {
			text = new Text(parent, SWT.LEFT | SWT.READ_ONLY | style);
		} else {
			text = new Text(parent, SWT.LEFT | style);
		}
		text.setFont(parent.getFont());
		text.setBackground(parent.getBackground());
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Every key press goes to CellEditor.keyReleaseOccured, which is where Escape
				// cancels the edit.
				keyReleaseOccured(e);
			}
		});

		text.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent event) {
				applyValue();
			}

			public void widgetSelected(SelectionEvent event) {
			}
		});

		text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				TextFieldCellEditorExt.this.focusLost();
			}
		});
		return text;
	}

	/**
	 * Reads the live text, marks the editor dirty, records whether isCorrect accepts the text,
	 * then fires apply and deactivates.
	 */
	void applyValue() {
		Object value = doGetValue();
		markDirty();
		boolean isValid = isCorrect(value);
		this.setValueValid(isValid);
		fireApplyEditorValue();
		this.deactivate();
	}

	/*
	 * (non-Javadoc) Method declared on CellEditor.
	 */
	protected Control createControl(Composite parent) {

		Font font = parent.getFont();
		Color bg = parent.getBackground();

		container = new Composite(parent, getStyle());
		container.setFont(font);
		container.setBackground(bg);
		container.setLayout(new CellLayout());

		contents = createContents(container, getStyle(), readOnly);

		updateContents(value);

		dropButton = createButton(container);
		dropButton.setFont(font);

		dropButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.character == '\33') { // Escape
					fireCancelEditor();
				}
			}
		});

		dropButton.addFocusListener(getFocusListener());

		dropButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// A null result from the dialog means no change. A valid result is shown in the
				// text. An invalid one leaves the text alone and fills the error message with the
				// rejected value. Apply is fired for every non-null result, so listeners can still
				// check the recorded validity.
				Object newValue = openDialogBox(container);
				if (newValue != null) {
					boolean isValid = isCorrect(newValue);
					if (isValid) {
						markDirty();
						doSetValue(newValue);
					} else {
						// try to insert the current value into the error
						// message.
						setErrorMessage(MessageFormat.format(getErrorMessage(), newValue.toString()));
					}
					fireApplyEditorValue();
				}
			}
		});

		setValueValid(true);
		return container;
	}

	@Override
	public void deactivate() {
		if (dropButton != null && !dropButton.isDisposed()) {
			// Removes the same cached listener instance that createControl attached to the button.
			dropButton.removeFocusListener(getFocusListener());
		}
		super.deactivate();
	}

	protected Object doGetValue() {

		// Reads the text each time, so typed edits count toward the value. The value field does
		// not take part in this.
		return text.getText();
	}

	/*
	 * (non-Javadoc) Method declared on CellEditor.
	 */
	protected void doSetFocus() {
	}

	private FocusListener getFocusListener() {
		if (focusListener == null) {
			focusListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
					TextFieldCellEditorExt.this.focusLost();
				}

			};
		}
		return focusListener;
	}

	/*
	 * (non-Javadoc) Method declared on CellEditor
	 */
	protected void doSetValue(Object value) {
		// value must be non-null, because toString is called on it.
		text.setText(value.toString());
	}

	/**
	 * Override this method to interact with the editor during open dialog in the button clicked operation
	 * 
	 * @param control container of dialog box.
	 * @return return selected value or null.
	 */
	abstract protected Object openDialogBox(Control control);

	/**
	 * Update the text to display the current cell editor value.
	 */
	protected void updateContents(Object value) {
		if (text == null)
			return;

		String text = ""; //$NON-NLS-1$
		if (value != null)
			text = value.toString();
		this.text.setText(text);
	}

	/**
	 * Same split as in the multi-select editor: the text fills the client area except a fixed
	 * 17-pixel strip on the right, which holds the button.
	 */
	private class CellLayout extends Layout {
		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();
			Point size = dropButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			size.x = 17;
			if (contents != null)
				contents.setBounds(0, 0, bounds.width - size.x, bounds.height);
			dropButton.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
		}

		public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT)
				return new Point(wHint, hHint);

			Point contentsSize = contents.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			Point buttonSize = dropButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);

			Point result = new Point(buttonSize.x, Math.max(contentsSize.y, buttonSize.y));
			return result;
		}
	}
}
