/*
 * Builds a table cell editor made of an editable combo with a narrow button on its right, where
 * picking an item, pressing Enter or clicking the button commits a value. createControl puts both
 * widgets in a composite laid out by ButtonLayout. The button calls the subclass's openDialogBox
 * to get a value, and both paths pass values through isCorrect, markDirty and
 * fireApplyEditorValue. The items array, selectionIndex and the shared focus listener tie the two
 * paths together.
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public abstract class ComboBoxCellEditorExt extends CellEditor {

	private Composite composite;

	private final int defaultStyle = SWT.NONE;

	private Control contentsControl;

	private Combo combo;

	private String[] items;

	private Button button;

	private FocusListener focusListener;

	private Object value = null;

	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$
	static {
		ImageDescriptor descriptor = ImageDescriptor.createFromFile(
				DialogCellEditor.class, "images/dots_button.gif"); //$NON-NLS-1$
		JFaceResources.getImageRegistry().put(CELL_EDITOR_IMG_DOTS_BUTTON,
				descriptor);
	}

	/**
	 * Builds no widgets here; the combo is only filled later by refreshItems, once createControl
	 * has made it.
	 */
	public ComboBoxCellEditorExt() {
		setStyle(defaultStyle);
		setItems(new String[0]);
	}

	protected ComboBoxCellEditorExt(Composite parent) {
		// The JFace base constructor with a parent builds the control straight away, while items
		// is still null, so refreshItems skips then; this setItems call fills the list afterwards.
		this(parent, SWT.NONE);
		setItems(new String[0]);
	}

	protected ComboBoxCellEditorExt(Composite parent, int style) {
		super(parent, style);
	}

	public ComboBoxCellEditorExt(Composite parent, int style, String[] items) {
		this(parent, style);
		// Runs after the control exists, so refreshItems rebuilds the combo list from these items.
		setItems(items);
		setStyle(style);
	}

	protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setImage(ResourceManager.getPluginImage(
				StudioPlugin2.getDefault(),
				"icons/xui_icons/property-bitton.jpg"));
		result.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));

		return result;
	}

	protected Control createContents(Composite parent, int style) {
		combo = new Combo(parent, SWT.LEFT | style);
		combo.setFont(parent.getFont());
		combo.setBackground(parent.getBackground());
		refreshItems();
		combo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Key presses in the combo go to the base cell editor's key handling.
				keyReleaseOccured(e);
			}
		});
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				applySelection();
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A plain selection only records the index; the value is committed only on default
				// selection, such as Enter.
				selectionIndex = combo.getSelectionIndex();
			}
		});
		combo.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE
						|| e.detail == SWT.TRAVERSE_RETURN) {
					// Stops Escape and Return from traversing out of the combo, so they reach the
					// key handling above.
					e.doit = false;
				}
			}
		});
		combo.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// 点本编辑器的按钮时不失效，按钮失去焦点时再应用
				if (e.display.getCursorControl() != button) {
					ComboBoxCellEditorExt.this.focusLost();
				}
			}
		});
		return combo;
	}

	private void refreshItems() {
		if (combo != null && items != null) {
			combo.removeAll();
			for (int i = 0; i < items.length; i++) {
				// Inserts each item at its own index, so combo indices match positions in items.
				combo.add(items[i], i);
			}
			setValueValid(true);
			// Resets the index without selecting anything in the combo.
			selectionIndex = 0;
		}
	}

	int selectionIndex;

	void applySelection() {
		selectionIndex = combo.getSelectionIndex();
		Object newValue = doGetValue();
		markDirty();
		boolean isValid = isCorrect(newValue);
		setValueValid(isValid);

		if (!isValid) {
			// A typed value that is in no list item leaves the index at -1, so the message then
			// uses the combo text.
			if (items.length > 0 && selectionIndex >= 0
					&& selectionIndex < items.length) {
				setErrorMessage(MessageFormat.format(getErrorMessage(),
						new Object[] { items[selectionIndex] }));
			} else {
				setErrorMessage(MessageFormat.format(getErrorMessage(),
						new Object[] { combo.getText() }));
			}
		}
		fireApplyEditorValue();
		deactivate();
	}

	protected Control createControl(Composite parent) {
		Font font = parent.getFont();
		Color bg = parent.getBackground();

		composite = new Composite(parent, getStyle());
		composite.setFont(font);
		composite.setBackground(bg);
		composite.setLayout(new ButtonLayout());

		contentsControl = createContents(composite, defaultStyle);
		updateContents(value);

		button = createButton(composite);
		button.setFont(font);
		button.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				if (event.character == '\u001b') { // Escape character
					fireCancelEditor();
				}
			}
		});
		button.addFocusListener(getFocusListener());

		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Removes the focus listener while the dialog is open, because the button loses
				// focus to the dialog and would otherwise end the edit early.
				button.removeFocusListener(getFocusListener());

				Object newValue = openDialogBox(composite);

				button.addFocusListener(getFocusListener());

				// A null result counts as a cancelled dialog, so nothing is applied.
				if (newValue != null) {
					boolean newValidState = isCorrect(newValue);
					if (newValidState) {
						markDirty();
						doSetValue(newValue);
					} else {
						setErrorMessage(MessageFormat.format(
								getErrorMessage(), new Object[] { newValue
										.toString() }));
					}
					fireApplyEditorValue();
				}
			}
		});
		setValueValid(true);

		return composite;
	}

	@Override
	public void deactivate() {
		if (button != null && !button.isDisposed()) {
			// Guarded because the button may not exist yet or may already be disposed.
			button.removeFocusListener(getFocusListener());
		}
		super.deactivate();
	}

	protected Object doGetValue() {
		// Returns the combo text rather than the index, so typed text is returned as the value
		// too.
		return combo.getText();
	}

	protected void doSetFocus() {
	}

	private FocusListener getFocusListener() {
		// Creates one instance on first use, so each later remove and add acts on that same
		// listener object.
		if (focusListener == null) {
			focusListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
					ComboBoxCellEditorExt.this.focusLost();
				}
			};
		}
		return focusListener;
	}

	protected void doSetValue(Object value) {
		this.value = value;
		updateContents(value);
		String text = value == null ? "" : value.toString();
		// Selects the matching item by exact text, else shows the text as typed; with items
		// {"a","b"}, "b" selects index 1 and "c" gives -1 and the text "c".
		selectionIndex = indexOf(items, text);
		if (selectionIndex != -1) {
			combo.select(selectionIndex);
		} else {
			combo.setText(text);
		}
	}

	private int indexOf(String[] items, String newValue) {
		for (int i = 0; i < items.length; i++) {
			// Returns the first match, so with duplicate items the earlier index wins.
			if (items[i].equals(newValue))
				return i;
		}
		return -1;
	}

	protected abstract Object openDialogBox(Control cellEditorWindow);

	protected void updateContents(Object value) {
		// Returns early when no combo has been built yet.
		if (combo == null) {
			return;
		}
		String text = ""; //$NON-NLS-1$
		if (value != null) {
			text = value.toString();
		}
		combo.setText(text);
	}

	public String[] getItems() {
		return items;
	}

	public void setItems(String[] items) {
		this.items = items;
		refreshItems();
	}

	private class ButtonLayout extends Layout {
		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();
			Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			// The button is always 17 pixels wide, whatever size it asks for; in a client area 200
			// wide the combo gets x 0 to 183 and the button starts at 183.
			size.x = 17;
			if (contentsControl != null) {
				contentsControl
						.setBounds(0, 0, bounds.width - size.x, bounds.height);
			}
			button.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
		}

		public Point computeSize(Composite editor, int wHint, int hHint,
				boolean force) {
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
				return new Point(wHint, hHint);
			}
			Point contentsSize = contentsControl.computeSize(SWT.DEFAULT,
					SWT.DEFAULT, force);
			Point buttonSize = button
					.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			// With no fixed hints, the width is the button's preferred width and the height is the
			// taller of the two widgets.
			return new Point(buttonSize.x, Math.max(contentsSize.y,
					buttonSize.y));
		}
	}
}
