/*
 * A property-grid cell that pairs an editable combo with a small dialog button and writes the
 * edited text back into the owning designer element. setPropData loads the property's value, and
 * reads the button's tooltip and icon from the property's dialog-editor config. Picking a combo
 * item, leaving the text field, or releasing Enter each push getValue() into the owner's data
 * model inside an undo batch. The button opens a PropertyEditorDlg bound to this editor. The
 * constructor builds the combo before the button, and ButtonLayout needs both to exist.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.dialog.PropertyEditorDlg;
import com.callavel.studio.ui.swtex.CComboExt;
import com.callavel.studio.util.CommonUtil;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

public class PropertyComboBtnCellEditor extends Composite implements IPropertyCellEditor {

	/**
	 * Null until setPropData runs; every write-back listener dereferences it, so it must be set
	 * before the user can interact.
	 */
	private PropertyItem propData;

	private BasePropertyEditorPanel editorPanel;
	
	@Override
	public PropertyItem getPropData() {
		return this.propData;
	}


	/**
	 * 控制按钮图标键定义
	 */
	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$

	static {
		// Runs once at class load and registers the image under CELL_EDITOR_IMG_DOTS_BUTTON in the
		// shared JFace image registry.
		JFaceResources.getImageRegistry().put(CELL_EDITOR_IMG_DOTS_BUTTON, ImageDescriptor.createFromFile(DialogCellEditor.class, "images/dots_button.gif")); //$NON-NLS-1$
	}

	private Composite container;

	/**
	 * Extra style bits OR'd into the combo's style in createContents; being 0, it adds nothing.
	 */
	private final int initialStyle = 0;

	/**
	 * Each entry's element 0 is what indexOfItem matches against, and elements 0 and 1 are passed
	 * to the combo; setItems ensures the list is never empty.
	 */
	private List<String[]> items;

	/**
	 * Reset to 0 on every refill, updated on combo selection, and set to -1 by doSetValue when no
	 * item matches.
	 */
	int selectedIndex;

	/**
	 * The control returned by createContents (the combo), which ButtonLayout sizes to fill the
	 * space left of the button.
	 */
	private Control contents;

	private CComboExt comboControl;

	private Button dialogButton;

	/**
	 * Only doSetValue updates this; it starts as null, so the first updateContents in
	 * createControl shows an empty string.
	 */
	private Object value = null;

	private FocusListener noopFocusListener;

	@Override
	public void setReadOnly(boolean isReadOnly) {
		// Only the text field becomes read-only; both the combo button and the dialog button keep
		// their enabled state.
		getTextControl().setEditable(!isReadOnly);
	}

	@Override
	public void setPropData(PropertyItem prop) {
		this.propData = prop;

		this.setValue(this.propData.getValue());

		// If the config has no "tip" attribute, the value passed to the button is whatever
		// attributeValue returns for a missing attribute.
		String tip = this.propData.getDlgEditorConfig().attributeValue("tip");
		this.dialogButton.setToolTipText(tip);

		String iconName = this.propData.getDlgEditorConfig().attributeValue("icon");
		if (!CommonUtil.isEmpty(iconName)) {
			String iconFile = null;
			// The icon is looked up first beside the element, then in a sibling designerCommon
			// folder; e.g. base "/x/comp" with icon "a.png" tries "/x/comp/images/a.png", then
			// "/x/designerCommon/images/a.png".
			File iconPath = new File(this.propData.getOwnerElementBasePath() + "/images/" + iconName);
			if (!iconPath.exists()) {
				iconPath = new File(new File(this.propData.getOwnerElementBasePath()).getParent() + "/designerCommon/images/" + iconName);
				if (iconPath.exists()) {
					iconFile = iconPath.getAbsolutePath();
				}
			} else {
				iconFile = iconPath.getAbsolutePath();
			}

			// When neither file exists, the button keeps the image set in createButton.
			if (iconFile != null) {
				Image img = ResourceManager.getImage(iconFile);
				this.dialogButton.setImage(img);
			}
		}
	}

	public void selectChanged() {
		IDesignerElement owerElement = propData.getOwerElement();
		// endBatch sits in finally, so the batch is closed even if the property change throws.
		try {
			owerElement.getDataModel().getUndoManager().startBatch();
			
			// XuiElement owners record the change through their own undo/redo manager keyed by
			// design id; any other owner gets a direct setPropertyValue.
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
	public void btnSelectedAction(SelectionEvent event) {		
		// The dialog receives this editor so it can read and set the value through it; open() is
		// called right after.
		PropertyEditorDlg editorDlg = new PropertyEditorDlg(StudioPlugin2.getShell());
		editorDlg.setCurrentCellEditor(this);
		editorDlg.open();
	}
	
	@Override
	public BasePropertyEditorPanel getEditorPanel() {
		return editorPanel;
	}
	@Override
	public void setEditorPanel(BasePropertyEditorPanel editorPanel) {
		this.editorPanel = editorPanel;
	}
	/**
	 * 创建带下拉框和按钮的单元格编辑器
	 * 
	 * @param parent
	 * @param style
	 */
	public PropertyComboBtnCellEditor(Composite parent, int style) {
		super(parent, style);
		// Runs before the constructor's own items are set, so fillCombo inside it finds items null
		// and returns without filling.
		createControl(this);

		/** 默认项目 */
		List<String[]> items = new ArrayList<String[]>();
		// setItems turns this empty list into one blank entry, so the combo always has at least
		// one item.
		this.setItems(items);
	}

	/**
	 * 创建带下拉框和按钮的单元格编辑器
	 * 
	 * @param parent
	 * @param style
	 * @param items
	 */
	public PropertyComboBtnCellEditor(Composite parent, int style, List<String[]> items) {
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
	
	public void setDlgBtnEnabled(boolean enable){
		this.dialogButton.setEnabled(enable);
	}
	
	public void setDlgBtnVisible(boolean visibale){
		this.dialogButton.setVisible(visibale);
	}
	
	public void setValue(String value) {
		this.comboControl.setValue(value);
		// The tooltip mirrors the value so long text that does not fit the cell can still be read.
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
		// Its image and bold font are replaced when setPropData finds an icon and when
		// createControl applies the parent's font.
		Button result = new Button(parent, SWT.DOWN);
		result.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/property-bitton.jpg"));
		result.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));
		return result;
	}

	/**
	 * Creates the combo used to show the value of this cell editor and
	 * registers the listeners that write its value back to the property.
	 * 
	 * @param cell
	 *            the control for this cell editor
	 * @return the underlying control
	 */
	protected Control createContents(Composite cell, int initialStyle) {
		// The hard-coded style bits are combined with initialStyle.
		comboControl = new CComboExt(cell, 0x804000 | initialStyle);

		fillCombo();

		comboControl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				onDefaultSelected();
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new index is recorded before selectChanged, and the selected value is
				// written back at once.
				selectedIndex = comboControl.getSelectionIndex();
				selectChanged();
			}
		});

		comboControl.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Cancelling traversal for Escape and Return keeps those keys in the combo, so
				// they do not move focus or trigger the enclosing window's default action.
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});
		Text text = this.getTextControl();
		text.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			// Leaving the text field commits whatever was typed, even if no item was picked.
			public void focusLost(FocusEvent e) {
				IDesignerElement owerElement = propData.getOwerElement();
				try {
					owerElement.getDataModel().getUndoManager().startBatch();

					if (owerElement instanceof XuiElement) {
						XuiElement element = (XuiElement) propData.getOwerElement();
						element.getXuiDataModel().getUndoRedoManager()
								.changeProperty(element.getDesignId(), propData.getName(), getValue());
					} else {
						owerElement.getDataModel().setPropertyValue(owerElement, propData, getValue());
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
				// Key code 13 is carriage return; the commit runs on release, after the text field
				// already holds the typed value.
				if (e.keyCode == 13) {
					IDesignerElement owerElement = propData.getOwerElement();
					try {
						owerElement.getDataModel().getUndoManager().startBatch();

						if (owerElement instanceof XuiElement) {
							XuiElement element = (XuiElement) propData.getOwerElement();
							element.getXuiDataModel().getUndoRedoManager()
									.changeProperty(element.getDesignId(), propData.getName(), getValue());
						} else {
							owerElement.getDataModel().setPropertyValue(owerElement, propData, getValue());
						}
					} finally {
						owerElement.getDataModel().getUndoManager().endBatch();
					}
				}
			}
		});
		return comboControl;
	}

	/**
	 * 填充下拉框
	 */
	private void fillCombo() {
		// Guards calls made before the combo exists or before setItems has run, as during
		// construction.
		if (comboControl == null || items == null) {
			return;
		}
		// 清空组件内容
		comboControl.removeAll();
		for (int i = 0; i < items.size(); i++) {
			// Each item's index in the list is passed along with its first two elements.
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

	public Control createControl(Composite parent) {
		Font font = parent.getFont();
		Color bg = parent.getBackground();
		// The editor is its own container; the combo and the button are created directly in it.
		container = this;
		container.setFont(font);
		container.setBackground(bg);
		container.setLayout(new ButtonLayout());
		contents = createContents(container, initialStyle);
		updateContents(value);
		// The button is created after the contents, so in the layout the combo comes first and the
		// button is placed at the right edge.
		dialogButton = createButton(container);
		dialogButton.setFont(font);

		dialogButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				btnSelectedAction(event);
			}
		});
		return contents;
	}

	public Control getControl() {
		return comboControl;
	}

	public void deactivate() {
		if (dialogButton != null && !dialogButton.isDisposed()) {
			// Removes the lazily created listener; since getNoopFocusListener always returns the
			// same instance, removal targets the one that would have been added.
			dialogButton.removeFocusListener(getNoopFocusListener());
		}
	}

	protected Object doGetValue() {
		return comboControl.getText();
	}

	protected void doSetFocus() {
	}

	/**
	 * @return a focus listener that does nothing
	 */
	private FocusListener getNoopFocusListener() {
		if (noopFocusListener == null) {
			noopFocusListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
				}
			};
		}
		return noopFocusListener;
	}

	protected void doSetValue(Object value) {
		this.value = value;
		updateContents(value);

		// The combo is selected only when element 0 of some item equals the value's text; e.g.
		// items [["a","A"],["b","B"]] with "b" selects index 1, while "z" gives -1 and is set as
		// free text.
		selectedIndex = indexOfItem(items, value.toString());

		if (selectedIndex != -1) {
			comboControl.select(selectedIndex);
		} else {
			comboControl.setValue(value.toString());
		}
	}
	
	private int indexOfItem(List<String[]> items, String str) {
		// Returns the first match; with duplicate labels, later entries are never found.
		for (int i = 0; i < items.size(); i++) {
			String[] ss = items.get(i);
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
		// Returns early when called before createContents has run.
		if (comboControl == null) {
			return;
		}
		String text = ""; //$NON-NLS-1$
		if (value != null) {
			text = value.toString();
		}
		comboControl.setValue(text);
	}

	public List getItems() {
		return items;
	}

	public void setItems(String[] items) {
		fillCombo();
	}

	public void setItems(List<String[]> items) {
		// A null list is replaced with a new one; an empty list, including the caller's own list,
		// gets one {"", ""} entry added in place.
		if (items == null) {
			items = new ArrayList<String[]>();
		}
		if (items.size() == 0) {
			items.add(new String[] { "", "" });
		}
		this.items = items;
		fillCombo();
	}
	public void setDataType(String type) {
	}
	public void setDisabled(boolean isDisabled) {
		
	}

	/**
	 * Lays out the combo and places the dialog button at the right edge with
	 * a fixed width.
	 */
	private class ButtonLayout extends Layout {
		ButtonLayout() {
		}

		public void layout(Composite composite, boolean flushCache) {
			Rectangle rect = composite.getClientArea();
			Point size = dialogButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			// The button width is fixed at 17 no matter what computeSize returns; with a client
			// area 200 wide, the combo gets x 0 to 183 and the button x 183 at width 17, both at
			// full height.
			int width = 17;
			if (contents != null) {
				contents.setBounds(0, 0, rect.width - width, rect.height);
			}

			dialogButton.setBounds(rect.width - width, 0, width, rect.height);
		}

		@Override
		public Point computeSize(Composite composite, int wHint, int hHint, boolean force) {
			// When both hints are given they are returned unchanged; otherwise the width is the
			// button's preferred width and the height is the taller of combo and button.
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
				return new Point(wHint, hHint);
			}
			Point contentsSize = contents.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			Point buttonSize = dialogButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			return new Point(buttonSize.x, Math.max(contentsSize.y, buttonSize.y));
		}
	}
}
