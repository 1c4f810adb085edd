/*
 * A JFace cell editor that shows a read-only text box with a drop button, letting the user pick
 * several entries from the items array. The value is a comma-separated string of item indices that
 * starts with "-1", such as "-1,0,2". doSetValue stores that string and shows the matching item
 * names joined by commas. The button opens a borderless popup shell with a checkbox table. The
 * popup refills a shared DataSet from items, checks the rows named in the current value, and on
 * confirm writes a new index string back through doSetValue and then focusLost.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite2;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MutiSelComboBoxCellEditor extends CellEditor {
	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$
	static {
		// Use the same image as in the org.eclipse.jface.viewers.DialogCellEditor
		ImageDescriptor desc2 = ImageDescriptor.createFromFile(DialogCellEditor.class,
				"images/dots_button.gif"); //$NON-NLS-1$
		// Both editor classes put the same descriptor under this key in the shared JFace image
		// registry, each time the class loads.
		JFaceResources.getImageRegistry().put(CELL_EDITOR_IMG_DOTS_BUTTON, desc2);
	}
	private Composite container;
	private int style = SWT.NONE;
	private boolean readOnly = true;
	private Control contents;
	private Text text;
	private Button dropButton;
	private FocusListener focusListener;
	/**
	 * Holds the raw index string, or "-1" for nothing selected; doGetValue returns it unchanged.
	 */
	private Object value;
	private String[] items;
	/**
	 * Lets the popup map a checked name back to its index with indexOf; when names repeat, indexOf
	 * yields the first matching index.
	 */
	private List<String> itemList;
	private DataSet dataSet;

	
	/**
	 * The super constructor builds the controls through createControl before this body runs, so
	 * items is still null there. items must be non-null here, since initItemList reads its length.
	 */
	protected MutiSelComboBoxCellEditor(Composite parent, String[] items, int style) {
		super(parent, style);
		this.style = style;
		this.items = items;
		initItemList();
	}

	private void initItemList() {
		itemList = new ArrayList<String>();
		for (int i = 0; i < items.length; i++) {
			itemList.add(items[i]);
		}
	}

	protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/mutil_sel_drop_down.GIF"));
		result.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));

		return result;
	}

	protected Control createContents(Composite parent, int style, boolean readOnly) {
		if (readOnly) {
			text = new Text(parent, SWT.LEFT | SWT.READ_ONLY | style);
		} else {
			text = new Text(parent, SWT.LEFT | style);
		}
		// 链接字体
		text.setFont(parent.getFont());
		// 链接背景色
		text.setBackground(parent.getBackground());
		
		// Setting doit to false stops Escape and Return from traversing, so they reach the key
		// listener below as ordinary keys.
		text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == '\33') { // Escape
					fireCancelEditor();
				} else if (e.character == '\r') { // Return
					// A blank text resets the value to "-1" directly, without going through
					// doSetValue, before the value is applied.
					if (text.getText().trim().equals("")) {
						value = "-1";
					}
					fireApplyEditorValue();
					deactivate();
				}
			}
		});
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				// Re-renders the display from the stored value on focus loss, or resets it to "-1"
				// when the box has been blanked.
				if (text.getText().trim().equals("")) {
					doSetValue("-1");
				}
				else {
					doSetValue(value);
				}
			}
		});
		return text;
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

		// The text is always built read-only here, whatever the readOnly field holds.
		contents = createContents(container, getStyle(), true);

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
				openSelectorDialog();
			}
		});

		setValueValid(true);
		return container;
	}

	/**
	 * The popup opens just below the text and is 18 pixels wider than it, with a 100-pixel
	 * minimum. A 150-pixel text gives a 168-pixel popup, while a 60-pixel text gives 78, which is
	 * raised to 100.
	 */
	private void openSelectorDialog() {
		Point loc = text.getParent().toDisplay(text.getLocation());
		Point size = text.getSize();
		final Rectangle bounds = new Rectangle(loc.x, loc.y + size.y, size.x + 18, 0);
		final Shell shell = new Shell(container.getShell(), SWT.NO_TRIM | SWT.BORDER);
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		shell.setLayout(gridLayout);
		
		final int width = bounds.width < 100 ? 100 : bounds.width;
		
		int height = 20;
		
		CommonSelectorComposite2 multiCombox2 = new CommonSelectorComposite2(shell, SWT.NONE, true, false, false, SWT.FULL_SELECTION);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.horizontalSpan = 2;
		multiCombox2.setLayoutData(gridData);
		final DataSetTableViewer tableViewer = multiCombox2.getTableViewer();
		
		Button okBtn = new Button(shell, SWT.NONE);
		okBtn.setText("\u786e\u5b9a");
		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Builds "-1" followed by ",index" for each checked row whose name is in itemList.
				// Checking the rows for items 0 and 2 gives "-1,0,2". Checking nothing leaves
				// "-1", which clears the display.
				List<DataRecord> record = tableViewer.getDataSet().getData();
				StringBuffer sb = new StringBuffer();
				sb.append("-1");
				for (DataRecord dataRecord : record) {
					if (dataRecord.getBoolean("selected")) {
						int index = itemList.indexOf(dataRecord.getValue("name"));
						if (index != -1) {
							sb.append("," + index);
						}
					}
				}
				doSetValue(sb.toString());
				// Lets CellEditor push the new value to the viewer and deactivate, before the
				// popup is disposed.
				focusLost();
				shell.dispose();
			}
		});
		
		Button calcelBtn = new Button(shell, SWT.NONE);
		calcelBtn.setText("\u53d6\u6d88");
		calcelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel leaves value as it was and only ends the edit.
				focusLost();
				shell.dispose();
			}
		});
		
		// The DataSet is created once and reused, so it is emptied here to keep rows from an
		// earlier popup from piling up.
		if (dataSet == null) {
			createDataSet();
		} else {
			dataSet.removeAll();
		}
		
		try {
			if (items != null) {
				int h = tableViewer.getTable().getItemHeight();
				if (h < 18) {
					h = 18;
				}
				// Each row is at least 18 pixels high. With 5 items and an item height of 16, the
				// height is 5 * 18 + 4 = 94, which replaces the 20-pixel minimum.
				int ch = items.length * h + 4;
				if (ch > height) {
					height = ch;
				}
				// Events are suspended while rows are added in bulk, then resumed.
				dataSet.suspendEvent();
				for (int i = 0; i < items.length; i++) {
					// Fields follow the column order from createDataSet: unchecked flag, index as
					// text, item name.
					dataSet.addRecord(new Object[] { "false", i + "", items[i] });
				}
				dataSet.resumeEvents();
			}
			DataColumn checkCol = dataSet.getDataColumn(1);
			checkCol.setLength(width - 4);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		multiCombox2.setDataSet(dataSet);
		
		// Each index in value other than "-1" is turned into an item name, and every row with that
		// name is checked. A non-numeric or out-of-range part throws, which is printed, and any
		// later parts stay unchecked.
		if (value != null) {
			try {
				String[] seles = value.toString().split(",");
				for (int j = 0; j < seles.length; j++) {
					if (!seles[j].equals("-1")) {
						String selItem = itemList.get(Integer.valueOf(seles[j]));
						List<DataRecord> list = tableViewer.getDataSet().getData();
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getValue("name").equals(selItem)) {
								list.get(i).setValue("selected", true);
							}
						}
					}
				}
				tableViewer.refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		shell.setSize(width, height);
		shell.setLocation(bounds.x, bounds.y);
		// Clicking outside closes the popup without changing the value.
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
					MutiSelComboBoxCellEditor.this.focusLost();
				}

			};
		}
		return focusListener;
	}

	/**
	 * Update the text to display the current cell editor value.
	 */
	protected void updateContents(Object value) {
		// text is null until createControl has built it.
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
	 * Three columns in order: a text-less boolean checkbox column 22 wide, a hidden index column,
	 * and the visible name column.
	 */
	private void createDataSet() {
		dataSet = new DataSet();
		DataColumn col = dataSet.addColumn("selected", "选择", "bool");
		col.setLength(22);
		col.setShowText(false);
		DSUtil.createColumn(dataSet, "value", "value", "string", true, false, 80).setVisible(false);
		DSUtil.createColumn(dataSet, "name", "name", "string", true, false, 80);
	}
	
	/**
	 * Null or "-1" clears the text. Otherwise each part is parsed and out-of-range indices such as
	 * -1 are skipped. With items {"a","b","c"}, "-1,0,2" shows "a,c". A non-numeric part throws
	 * NumberFormatException, which is printed, and the text is left as it was.
	 */
	protected void doSetValue(Object value) {
		this.value = value;
		if (value == null || value.equals("-1")) {
			text.setText("");
			return;
		}
		if ((items != null)) {
			try {
				String[] seles = value.toString().split(",");
				StringBuffer strBuff = new StringBuffer();
				for (int i=0; i < seles.length; i++) {
					int index = Integer.parseInt(seles[i]);
					if (index >= 0 && index < items.length) {
						strBuff.append(items[index]).append(",");
					}
				}
				String str = strBuff.toString();
				if (!str.equals("")) {
					// Drops the trailing comma left by the loop.
					str = str.substring(0, str.length() - 1);
				}
				text.setText(str);
				text.selectAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void deactivate() {
		if (dropButton != null && !dropButton.isDisposed()) {
			dropButton.removeFocusListener(getFocusListener());
		}
		super.deactivate();
	}

	protected Object doGetValue() {
		return this.value;
	}

	protected void doSetFocus() {
		text.setFocus();
	}

	/**
	 * Gives the text the whole client area except a fixed 17-pixel strip on the right, which holds
	 * the button. The computed button width is overwritten, so only that 17 is used.
	 */
	private class CellLayout extends Layout {
		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();
			Point size = dropButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			size.x = 17;
			if (contents != null) {
				contents.setBounds(0, 0, bounds.width - size.x, bounds.height);
			}
			dropButton.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
		}

		public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT)
				return new Point(wHint, hHint);

			Point contentsSize = contents.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			Point buttonSize = dropButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);

			// With default hints, the width is just the button's width and the height is the
			// taller of the two children.
			Point result = new Point(buttonSize.x, Math.max(contentsSize.y, buttonSize.y));
			return result;
		}
	}
	
	
}
