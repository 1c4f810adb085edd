/*
 * Combo box built from a Text, a drop button and a popup Shell holding a List. Parallel values and
 * labels lists let each item carry a value that differs from its displayed label. All child
 * widgets send their events to one CComboExtClosure listener, which dispatches back into the
 * on*Event methods. Those methods open, close and select in the popup and re-fire Selection,
 * DefaultSelection, Modify and Traverse on the composite itself. selectionIndex is the shared
 * state: select, arrow keys and list clicks set it, every Modify recomputes it from the text, and
 * getValue reads it. The popup is created in the constructor and rebuilt if it has been disposed.
 */
package com.callavel.studio.ui.swtex;

import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 下拉框：文本框加下拉按钮，弹出列表选择。
 * 每个下拉项有值和显示名：列表和文本框显示显示名，getValue返回选中项的值(手工输入时为输入的文本)。
 * 带SWT.FLAT风格时下拉按钮是平面的图片按钮(dropButton)，否则是箭头按钮(arrowButton)。
 */
public class CComboExt extends Composite {

	Text textControl;
	Button arrowButton;
	Button dropButton;
	/**
	 * While the popup exists, its items mirror labels index for index.
	 */
	org.eclipse.swt.widgets.List listWidget;
	Shell popup;

	/**
	 * values and labels always have the same length and order; add and removeAll change both
	 * together.
	 */
	private List<String> values = new ArrayList<String>();
	private List<String> labels = new ArrayList<String>();
	/**
	 * -1 means that no item is selected, for example because the typed text matches no label.
	 */
	private int selectionIndex = -1;
	/**
	 * When false, the drop button is hidden and takes no width, and clicking read-only text no
	 * longer opens the list.
	 */
	private boolean buttonVisible = true;
	private Listener listener;

	public CComboExt(Composite parent, int style) {
		// Only the border, flat and direction bits reach the Composite; READ_ONLY and FLAT are
		// passed on to the Text instead.
		super(parent, style & (SWT.BORDER | SWT.FLAT | SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT));
		listener = new CComboExtClosure(this);

		int textStyle = SWT.SINGLE;
		if ((style & SWT.READ_ONLY) != 0)
			textStyle |= SWT.READ_ONLY;
		if ((style & SWT.FLAT) != 0)
			textStyle |= SWT.FLAT;
		textControl = new Text(this, textStyle);
		if ((style & SWT.FLAT) != 0) {
			dropButton = new Button(this, SWT.FLAT | SWT.PUSH);
			dropButton.setImage(ImageManager.getIconByFileName("mutil_sel_drop_down.GIF"));
		} else {
			arrowButton = new Button(this, SWT.ARROW | SWT.DOWN);
		}

		// Modify events from the text drive selectionIndex, and FocusOut schedules the popup to
		// close.
		int[] textEvents = { SWT.KeyDown, SWT.Modify, SWT.Traverse, SWT.MouseDown, SWT.FocusOut };
		for (int e : textEvents)
			textControl.addListener(e, listener);
		if (arrowButton != null)
			arrowButton.addListener(SWT.Selection, listener);
		if (dropButton != null)
			dropButton.addListener(SWT.Selection, listener);
		// Dispose removes the shell listeners and the popup, and Resize lays out the text and
		// button.
		addListener(SWT.Dispose, listener);
		addListener(SWT.Resize, listener);
		createPopup();
	}

	private void createPopup() {
		// The popup is a trimless, always-on-top child of the combo's shell. The list is filled
		// from labels, so a rebuilt popup keeps all items.
		popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		listWidget = new org.eclipse.swt.widgets.List(popup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		listWidget.setFont(getFont());
		listWidget.addListener(SWT.MouseUp, listener);
		listWidget.addListener(SWT.DefaultSelection, listener);
		listWidget.addListener(SWT.KeyDown, listener);
		listWidget.addListener(SWT.FocusOut, listener);
		for (String label : labels)
			listWidget.add(label);
		// 所在窗口移动、改变大小时收起列表
		getShell().addListener(SWT.Move, listener);
		getShell().addListener(SWT.Resize, listener);
	}

	private Button getDropControl() {
		return dropButton != null ? dropButton : arrowButton;
	}

	// ---------------------------------------------------------- 事件处理(由CComboExtClosure分派)

	void onTextEvent(Event event) {
		switch (event.type) {
		case SWT.KeyDown:
			// doit=false keeps the Text from also handling the arrow key. Alt+Up or Alt+Down
			// toggles the popup; plain arrows step through the items instead.
			if (event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_UP) {
				event.doit = false;
				if ((event.stateMask & SWT.ALT) != 0) {
					dropDown(!isDropped());
					return;
				}
				int count = values.size();
				if (count == 0)
					return;
				int index = selectionIndex;
				// Clamped to the list. With 3 items and selectionIndex -1, either Down or Up
				// selects 0; Down at index 2 stays at 2.
				index = event.keyCode == SWT.ARROW_DOWN ? Math.min(index + 1, count - 1) : Math.max(index - 1, 0);
				// Selection fires only when the index actually moves.
				if (index != selectionIndex) {
					select(index);
					notifySelection(SWT.Selection);
				}
			} else if (event.character == SWT.CR) {
				// Enter closes the popup and fires DefaultSelection; Escape only closes it.
				hideList(SWT.None);
				notifySelection(SWT.DefaultSelection);
			} else if (event.character == SWT.ESC) {
				hideList(SWT.None);
			}
			break;
		// When the text equals no label, the index becomes -1, and getValue then returns the typed
		// text.
		case SWT.Modify:
			// 手工输入时，按显示名找选中项
			selectionIndex = labels.indexOf(textControl.getText());
			notifyListeners(SWT.Modify, new Event());
			break;
		case SWT.Traverse:
			// Arrow traversal is blocked so that the arrow keys reach the KeyDown handling above.
			if (event.detail == SWT.TRAVERSE_ARROW_PREVIOUS || event.detail == SWT.TRAVERSE_ARROW_NEXT) {
				event.doit = false;
				return;
			}
			// 转给下拉框自己的Traverse监听
			Event e = new Event();
			e.time = event.time;
			e.detail = event.detail;
			e.doit = event.doit;
			e.character = event.character;
			e.keyCode = event.keyCode;
			e.stateMask = event.stateMask;
			notifyListeners(SWT.Traverse, e);
			// doit and detail are copied back, so the combo's own Traverse listeners can cancel or
			// change the traversal.
			event.doit = e.doit;
			event.detail = e.detail;
			break;
		case SWT.MouseDown:
			// In read-only mode a click on the text toggles the popup; editable text keeps clicks
			// for editing.
			if ((textControl.getStyle() & SWT.READ_ONLY) != 0 && buttonVisible)
				dropDown(!isDropped());
			break;
		case SWT.FocusOut:
			// Deferred, so focus moving into the list does not close the popup.
			hideListLater();
			break;
		}
	}

	void onArrowEvent(Event event) {
		if (event.type == SWT.Selection)
			dropDown(!isDropped());
	}

	void onDropEvent(Event event) {
		if (event.type == SWT.Selection)
			dropDown(!isDropped());
	}

	void onListEvent(Event event) {
		switch (event.type) {
		// Mouse-up, or default selection, on an item closes the popup, copies the item into the
		// text, returns focus and fires Selection. When nothing is selected, nothing happens.
		case SWT.MouseUp:
		case SWT.DefaultSelection:
			int index = listWidget.getSelectionIndex();
			if (index == -1)
				return;
			hideList(SWT.None);
			select(index);
			textControl.setFocus();
			notifySelection(SWT.Selection);
			break;
		case SWT.KeyDown:
			if (event.character == SWT.ESC) {
				hideList(SWT.None);
				textControl.setFocus();
			}
			break;
		case SWT.FocusOut:
			hideListLater();
			break;
		}
	}

	void onComboEvent(Event event) {
		switch (event.type) {
		case SWT.Dispose:
			// The Move and Resize listeners were added to the shell, which outlives this control,
			// so they are removed here.
			Shell shell = getShell();
			if (shell != null && !shell.isDisposed()) {
				shell.removeListener(SWT.Move, listener);
				shell.removeListener(SWT.Resize, listener);
			}
			if (popup != null && !popup.isDisposed())
				popup.dispose();
			popup = null;
			break;
		case SWT.Resize:
			internalLayout();
			break;
		}
	}

	/**
	 * 收起下拉列表
	 */
	void hideList(int reason) {
		if (popup != null && !popup.isDisposed() && popup.isVisible())
			popup.setVisible(false);
	}

	private void hideListLater() {
		// Runs after pending events so that the new focus owner is known. The popup stays open if
		// focus landed in the list.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed() || popup == null || popup.isDisposed())
					return;
				if (getDisplay().getFocusControl() == listWidget)
					return;
				hideList(SWT.FocusOut);
			}
		});
	}

	private boolean isDropped() {
		return popup != null && !popup.isDisposed() && popup.isVisible();
	}

	private void dropDown(boolean drop) {
		if (!drop) {
			hideList(SWT.None);
			return;
		}
		// A disposed popup is rebuilt, and an empty list does not drop down at all.
		if (popup == null || popup.isDisposed())
			createPopup();
		if (listWidget.getItemCount() == 0)
			return;
		// Converts the combo's bounds to display coordinates, because the popup is a separate
		// shell.
		Rectangle rect = getDisplay().map(getParent(), null, getBounds());
		int itemHeight = listWidget.getItemHeight();
		// At most 10 rows are shown. For example, 25 items with 16px rows and a 1px border give
		// 10*16+2+2 = 164.
		int height = Math.min(listWidget.getItemCount(), 10) * itemHeight + listWidget.getBorderWidth() * 2 + 2;
		// The popup is at least as wide as the combo, and wider if the labels need more room.
		int width = Math.max(rect.width, listWidget.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		Rectangle area = getMonitor().getClientArea();
		int y = rect.y + rect.height;
		// Opens above the combo when opening below would pass the bottom of the monitor's client
		// area.
		if (y + height > area.y + area.height)
			y = rect.y - height;
		popup.setBounds(rect.x, y, width, height);
		listWidget.setBounds(0, 0, width, height);
		// Highlights the current item, or clears the highlight when nothing is selected.
		if (selectionIndex != -1)
			listWidget.setSelection(selectionIndex);
		else
			listWidget.deselectAll();
		popup.setVisible(true);
		listWidget.setFocus();
	}

	private void internalLayout() {
		Rectangle rect = getClientArea();
		Button button = getDropControl();
		int buttonWidth = 0;
		if (button != null && buttonVisible) {
			Point size = button.computeSize(SWT.DEFAULT, rect.height);
			// The button is capped at 20px and placed at the right edge, and the text takes the
			// rest. For example, a 150px area with a 24px button gives the button 20px at x=130
			// and the text 130px.
			buttonWidth = Math.min(size.x, 20);
			button.setBounds(rect.x + rect.width - buttonWidth, rect.y, buttonWidth, rect.height);
		}
		textControl.setBounds(rect.x, rect.y, rect.width - buttonWidth, rect.height);
	}

	private void notifySelection(int type) {
		Event e = new Event();
		e.time = (int) System.currentTimeMillis();
		notifyListeners(type, e);
	}

	// ---------------------------------------------------------- 公共方法

	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point textSize = textControl.computeSize(wHint, SWT.DEFAULT, changed);
		Button button = getDropControl();
		Point buttonSize = button != null && buttonVisible ? button.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed) : new Point(0, 0);
		// Uses the same 20px cap as internalLayout; explicit hints override the computed sizes.
		int width = wHint != SWT.DEFAULT ? wHint : textSize.x + Math.min(buttonSize.x, 20);
		int height = hHint != SWT.DEFAULT ? hHint : Math.max(textSize.y, buttonSize.y);
		return new Point(width, height);
	}

	/**
	 * 在index处添加一项
	 */
	public void add(String value, String label, int index) {
		// The index may range from 0 to the current size.
		values.add(index, value);
		labels.add(index, label);
		if (listWidget != null && !listWidget.isDisposed())
			listWidget.add(label, index);
		// Inserting at or before the selection shifts it to keep the same item selected; for
		// example, selection 2 with an add at 1 becomes 3.
		if (selectionIndex >= index)
			selectionIndex++;
	}

	public void removeAll() {
		values.clear();
		labels.clear();
		selectionIndex = -1;
		if (listWidget != null && !listWidget.isDisposed())
			listWidget.removeAll();
	}

	public void select(int index) {
		// Out-of-range indexes are ignored.
		if (index < 0 || index >= values.size())
			return;
		// Setting the text fires Modify, which recomputes selectionIndex from the label. Assigning
		// index afterwards keeps the exact item even when labels repeat.
		textControl.setText(labels.get(index));
		textControl.setSelection(0, textControl.getText().length());
		selectionIndex = index;
		if (listWidget != null && !listWidget.isDisposed())
			listWidget.setSelection(index);
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public String getText() {
		return textControl.getText();
	}

	/**
	 * 选中项的值，没有选中项时为输入的文本
	 */
	public String getValue() {
		// The bounds check also covers items being removed.
		if (selectionIndex != -1 && selectionIndex < values.size())
			return values.get(selectionIndex);
		return textControl.getText();
	}

	/**
	 * 按值设置：有该值的项时选中它，否则直接显示这个值
	 */
	public void setValue(String value) {
		// Selects the first item with an equal value. Otherwise the raw text is shown with
		// selectionIndex forced to -1, even if that text equals a label. Null is shown as empty
		// text.
		int index = values.indexOf(value);
		if (index != -1) {
			select(index);
		} else {
			textControl.setText(value == null ? "" : value);
			selectionIndex = -1;
		}
	}

	public Text getTextControl() {
		return textControl;
	}

	public void setButtonEnabled(boolean enabled) {
		Button button = getDropControl();
		if (button != null)
			button.setEnabled(enabled);
	}

	public void setButtonVisible(boolean visible) {
		// Hiding the button also closes the popup, and the layout is redone so the text takes the
		// full width.
		buttonVisible = visible;
		Button button = getDropControl();
		if (button != null)
			button.setVisible(visible);
		if (!visible)
			hideList(SWT.None);
		internalLayout();
	}

	public void setEnabled(boolean enabled) {
		// The child controls are enabled or disabled explicitly, and the popup is closed when the
		// combo is disabled.
		super.setEnabled(enabled);
		textControl.setEnabled(enabled);
		Button button = getDropControl();
		if (button != null)
			button.setEnabled(enabled);
		if (!enabled)
			hideList(SWT.None);
	}

	public boolean setFocus() {
		return textControl.setFocus();
	}

	public void addSelectionListener(final SelectionListener listener) {
		checkWidget();
		// DefaultSelection, from Enter, goes to widgetDefaultSelected and Selection goes to
		// widgetSelected; notifySelection fires both.
		Listener typedListener = new Listener() {
			public void handleEvent(Event e) {
				SelectionEvent event = new SelectionEvent(e);
				if (e.type == SWT.DefaultSelection)
					listener.widgetDefaultSelected(event);
				else
					listener.widgetSelected(event);
			}
		};
		addListener(SWT.Selection, typedListener);
		addListener(SWT.DefaultSelection, typedListener);
	}
}
