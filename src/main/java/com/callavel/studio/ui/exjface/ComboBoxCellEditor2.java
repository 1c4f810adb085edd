/*
 * A JFace cell editor that shows a read-only text field with a narrow drop-down button at its
 * right edge. Pressing the button opens a borderless popup shell under the field, holding a table
 * built from the items array. Releasing the mouse on a row stores that row's index as the editor
 * value, shows the matching item text and commits through the cell editor's focus-lost path. The
 * value is an index, or anything whose toString parses to one; -1 means no selection, and
 * doSetValue turns it into text. The DataSet behind the popup is created once and refilled on each
 * opening.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite2;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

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
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ComboBoxCellEditor2 extends CellEditor {

	private Composite composite;

	private int style = 0;

	/**
	 * Always passed to createContents, so the text field is created read-only.
	 */
	private final boolean readOnly = true;

	private Control contentsControl;

	private Text text;

	private Button button;

	private FocusListener focusListener;

	/**
	 * Selected item index, or -1 for no selection; doGetValue returns it exactly as it was last
	 * set.
	 */
	private Object value = null;

	private String[] items;

	/**
	 * Built by createDataSet on the first popup, then cleared and refilled on each later popup.
	 */
	private DataSet dataSet;

	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$

	static {
		ImageDescriptor descriptor = ImageDescriptor.createFromFile(
				DialogCellEditor.class, "images/dots_button.gif"); //$NON-NLS-1$
		JFaceResources.getImageRegistry().put(CELL_EDITOR_IMG_DOTS_BUTTON,
				descriptor);
	}

	/**
	 * The CellEditor super constructor calls createControl before these assignments run, so
	 * createControl must not rely on items or this style; the field initializers for style and
	 * value also run only after super returns.
	 */
	protected ComboBoxCellEditor2(Composite parent, String[] items, int style) {
		super(parent, style);
		this.style = style;
		this.items = items;
	}

	protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setImage(ResourceManager.getPluginImage(
				StudioPlugin2.getDefault(),
				"icons/xui_icons/mutil_sel_drop_down.GIF"));
		result.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));

		return result;
	}

	protected Control createContents(Composite parent, int style,
			boolean readOnly) {
		if (readOnly) {
			text = new Text(parent, SWT.LEFT | SWT.READ_ONLY | style);
		} else {
			text = new Text(parent, SWT.LEFT | style);
		}
		text.setFont(parent.getFont());
		text.setBackground(parent.getBackground());
		// Vetoing traversal for Escape and Return keeps these keys from moving focus, so the key
		// listener below handles them instead.
		text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE
						|| e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (event.character == '\u001b') { // Escape character
					fireCancelEditor();
				} else if (event.character == SWT.CR) { // Return key
					// A blank field commits as -1, meaning no selection, rather than keeping the
					// previous index.
					if (text.getText().trim().equals("")) {
						value = new Integer(-1);
					}
					fireApplyEditorValue();
					deactivate();
				}
			}
		});
		// On focus loss the text is resynced from the stored value, and a blank field is reset to
		// -1.
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (text.getText().trim().equals("")) {
					doSetValue(new Integer(-1));
				} else {
					doSetValue(value);
				}
			}
		});
		return text;
	}

	protected Control createControl(Composite parent) {
		Font font = parent.getFont();
		Color bg = parent.getBackground();

		composite = new Composite(parent, getStyle());
		composite.setFont(font);
		composite.setBackground(bg);
		composite.setLayout(new ButtonLayout());

		contentsControl = createContents(composite, getStyle(), readOnly);
		// value is still null here, so the field starts empty.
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
		// One shared listener instance, so deactivate can remove the same object it added.
		button.addFocusListener(getFocusListener());

		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				openSelectorShell();
			}
		});
		setValueValid(true);

		return composite;
	}

	private void openSelectorShell() {
		// Places the popup just below the field in display coordinates; for example, a 120x20
		// field at (200,300) gives a popup at (200,320) that is 138 wide (120 + 18).
		final Point shellLocation = text.getParent().toDisplay(
				text.getLocation());
		final Point textSize = text.getSize();
		Rectangle shellSize = new Rectangle(shellLocation.x, shellLocation.y
				+ textSize.y, textSize.x + 18, 0);

		final Shell shell = new Shell(composite.getShell(), SWT.BORDER
				| SWT.NO_TRIM);
		shell.setLayout(new FillLayout());

		// The popup starts 20 high and is at least 100 wide.
		int w = shellSize.width;
		int h = 20;
		if (w < 100)
			w = 100;
		final CommonSelectorComposite2 selector = new CommonSelectorComposite2(
				shell, SWT.NONE, false, false, false, false, SWT.FULL_SELECTION);
		final DataSetTableViewer tableViewer = selector.getTableViewer();
		tableViewer.getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

			}
		});
		tableViewer.getTable().addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {

			}

			public void mouseUp(MouseEvent e) {
				// getSelectionIndex is -1 when no row is selected, and doSetValue then clears the
				// text; focusLost then commits the value through CellEditor before the popup is
				// closed.
				int index = tableViewer.getTable().getSelectionIndex();
				doSetValue(index);
				focusLost();

				shell.dispose();
			}
		});
		selector.setLayoutData("Center");
		// The first opening creates the columns; later openings only drop the old records.
		if (dataSet == null) {
			createDataSet();
		} else {
			dataSet.removeAll();
		}
		try {
			if (items != null) {
				int itemHeight = tableViewer.getTable().getItemHeight();
				if (itemHeight < 18)
					itemHeight = 18;
				// Each row is counted as at least 18 pixels, plus 4 for the border; for example, 5
				// items at item height 16 give 5*18+4 = 94, which replaces the starting 20. The
				// height has no upper limit.
				int itemsHeight = items.length * itemHeight + 4;
				if (itemsHeight > h)
					h = itemsHeight;

				// Events are suspended while records are added in bulk and resumed once the loop
				// ends.
				dataSet.suspendEvent();
				for (int i = 0; i < items.length; i++) {
					// Hidden "value" column gets the index as a string, visible "name" column gets
					// the label.
					Object[] values = new Object[] { i + "", items[i] };
					dataSet.addRecord(values);
				}
				dataSet.resumeEvents();
			}
			// The visible column is sized to the popup width minus 4.
			dataSet.getDataColumn(1).setLength(w - 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		selector.setDataSet(dataSet);

		if (value != null) {
			try {
				// Preselects the current row only when the value parses to an index within the
				// table.
				int index = Integer.parseInt(value.toString());
				if (index >= 0 && index < tableViewer.getTable().getItemCount()) {
					tableViewer.getTable().select(index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		shell.setSize(w, h);
		shell.setLocation(shellSize.x, shellSize.y);

		// Clicking outside the popup deactivates it, and that closes it.
		shell.addShellListener(new ShellAdapter() {
			public void shellDeactivated(ShellEvent e) {
				if (shell != null && !shell.isDisposed()) {
					shell.dispose();
				}
			}
		});
		shell.open();
	}

	private FocusListener getFocusListener() {
		if (focusListener == null) {
			focusListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
					ComboBoxCellEditor2.this.focusLost();
				}
			};
		}
		return focusListener;
	}

	/**
	 * Null shows as an empty string; the guard covers calls made before the text field exists.
	 */
	protected void updateContents(Object value) {
		if (text == null) {
			return;
		}
		String text = ""; //$NON-NLS-1$
		if (value != null) {
			text = value.toString();
		}
		this.text.setText(text);
	}

	/**
	 * Column 0 holds the index and is hidden; column 1 holds the label, and its width is reset in
	 * openSelectorShell.
	 */
	private void createDataSet() {
		dataSet = new DataSet();
		DSUtil.createColumn(dataSet, "value", "value", "string", true, false,
				80).setVisible(false);
		DSUtil.createColumn(dataSet, "name", "name", "string", true, false, 100);

	}

	/**
	 * The raw value is stored first, then mapped to text: null or -1 clears the field, and a valid
	 * index shows items[index]. For example, items {"A","B"} and value "1" show "B". An
	 * out-of-range index leaves the text unchanged, and a non-numeric value prints a stack trace.
	 */
	protected void doSetValue(Object value) {

		this.value = value;

		if (value == null) {
			text.setText("");
			return;
		}
		if (value.equals(new Integer(-1))) {
			text.setText("");
			this.value = new Integer(-1);
			return;
		}
		if (items != null) {
			try {
				int index = Integer.parseInt(value.toString());
				if (index >= 0 && index < items.length) {
					text.setText(items[index]);
					text.selectAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void deactivate() {
		// The button's focus listener is detached before CellEditor deactivation, so a later focus
		// change on the button cannot commit again.
		if (button != null && !button.isDisposed()) {
			button.removeFocusListener(getFocusListener());
		}
		super.deactivate();
	}

	protected Object doGetValue() {
		return value;
	}

	protected void doSetFocus() {
		text.setFocus();
	}

	/**
	 * The button is fixed at 17 pixels on the right and the text fills the rest; a client width of
	 * 150 puts the text at 0..133 and the button at x 133.
	 */
	private class ButtonLayout extends Layout {
		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();
			Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			size.x = 17;
			if (contentsControl != null) {
				contentsControl
						.setBounds(0, 0, bounds.width - size.x, bounds.height);
			}
			button.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
		}

		/**
		 * Unless both hints are given, reports the button's preferred width and the taller of the
		 * two preferred heights.
		 */
		public Point computeSize(Composite editor, int wHint, int hHint,
				boolean force) {
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
				return new Point(wHint, hHint);
			}
			Point contentsSize = contentsControl.computeSize(SWT.DEFAULT,
					SWT.DEFAULT, force);
			Point buttonSize = button
					.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			return new Point(buttonSize.x, Math.max(contentsSize.y,
					buttonSize.y));
		}
	}
}
