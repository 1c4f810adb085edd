/*
 * Shows twelve push buttons in three toolbars, each one picking a border style, and passes each
 * press on to the listeners registered on this panel. Every button handler first stores its style
 * constant from BorderStylePicker in selectedStyle and then calls fireEvent with the button's own
 * event. Because of that order, a listener that calls getSelectedStyle during the callback sees
 * the new value. Before the first press no style is chosen, so getSelectedStyle returns null.
 * getColorAsString is a separate helper that turns an SWT color into hex text using a table filled
 * once per instance.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.studio.StudioPlugin2;
import com.swtdesigner.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class BorderStylePickerPanel extends Composite {

	/**
	 * Holds the style of the button pressed last. It is null until the first press, and this class
	 * never resets it afterwards.
	 */
	private String selectedStyle = null;

	/**
	 * Lookup table from every channel value 0 to 255 to its two-digit lowercase hex text, so
	 * building a color string needs no formatting per call; for example, index 10 holds "0a" and
	 * index 255 holds "ff".
	 */
	private String[] hexDigits = new String[256];

	{
		for (int i = 0; i < hexDigits.length; i++)
			hexDigits[i] = String.format("%02x", i);
	}

	/**
	 * Listeners called by fireEvent in the order they were added. Duplicates are kept, so a
	 * listener added twice is called twice per press.
	 */
	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	/**
	 * Create the composite.
	 */
	public BorderStylePickerPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout());

		// Inner composite with zero margins that holds the three toolbars; its default one-column
		// GridLayout stacks them as three rows of four buttons each.
		final Composite panel = new Composite(this, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		panel.setLayout(layout);

		final ToolBar border1 = new ToolBar(panel, SWT.NONE);
		final ToolItem item0 = new ToolItem(border1, SWT.PUSH);
		item0.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_remove.png"));
		item0.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Store the style before firing so that listeners reading getSelectedStyle get
				// this button's style; every handler below follows the same order.
				selectedStyle = BorderStylePicker.BORDER_REMOVE;
				fireEvent(e);
			}
		});
		final ToolItem item1 = new ToolItem(border1, SWT.PUSH);
		item1.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_all.png"));
		item1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_ALL;
				fireEvent(e);
			}
		});
		final ToolItem item2 = new ToolItem(border1, SWT.PUSH);
		item2.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_outline.png"));
		item2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_OUTLINE;
				fireEvent(e);
			}
		});
		final ToolItem item3 = new ToolItem(border1, SWT.PUSH);
		item3.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_center_v_h.png"));
		item3.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_CENTER_V_H;
				fireEvent(e);
			}
		});

		// Second row of four buttons, built and wired the same way as the first.
		final ToolBar border2 = new ToolBar(panel, SWT.NONE);
		final ToolItem item4 = new ToolItem(border2, SWT.PUSH);
		item4.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_left.png"));
		item4.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_LEFT;
				fireEvent(e);
			}
		});
		final ToolItem item5 = new ToolItem(border2, SWT.PUSH);
		item5.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_right.png"));
		item5.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_RIGHT;
				fireEvent(e);
			}
		});
		final ToolItem item6 = new ToolItem(border2, SWT.PUSH);
		item6.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_left_right.png"));
		item6.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_LEFT_RIGHT;
				fireEvent(e);
			}
		});
		final ToolItem item7 = new ToolItem(border2, SWT.PUSH);
		item7.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_center_v.png"));
		item7.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_CENTER_V;
				fireEvent(e);
			}
		});

		// Third row of four buttons, again with the same store-then-fire handlers.
		final ToolBar border3 = new ToolBar(panel, SWT.NONE);
		final ToolItem item8 = new ToolItem(border3, SWT.PUSH);
		item8.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_top.png"));
		item8.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_TOP;
				fireEvent(e);
			}
		});
		final ToolItem item9 = new ToolItem(border3, SWT.PUSH);
		item9.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_bottom.png"));
		item9.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_BOTTOM;
				fireEvent(e);
			}
		});
		final ToolItem item10 = new ToolItem(border3, SWT.PUSH);
		item10.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_top_bottom.png"));
		item10.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_TOP_BOTTOM;
				fireEvent(e);
			}
		});
		final ToolItem item11 = new ToolItem(border3, SWT.PUSH);
		item11.setImage(ResourceManager.getPluginImage(StudioPlugin2
				.getDefault(), "icons/xui_icons/border_center_h.png"));
		item11.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedStyle = BorderStylePicker.BORDER_CENTER_H;
				fireEvent(e);
			}
		});
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		// Removes only the first matching entry, so a listener added twice stays registered once.
		selectionListeners.remove(listener);
	}

	public void fireEvent(SelectionEvent e) {
		// Work on a copy of the list so that a listener which adds or removes listeners during its
		// callback does not disturb this loop or cause a ConcurrentModificationException.
		List<SelectionListener> listeners = new ArrayList<SelectionListener>();
		listeners.addAll(selectionListeners);
		for (SelectionListener listener : listeners)
			listener.widgetSelected(e);
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Returns the style of the last pressed button, or null if none has been pressed yet.
	 */
	public String getSelectedStyle() {
		return selectedStyle;
	}
	
	/**
	 * Builds "#rrggbb" by looking up each channel in hexDigits; for red 255, green 128 and blue 0
	 * this gives "#ff8000". A null color gives an empty string instead of a hex code.
	 */
	public String getColorAsString(Color color) {
		if (color != null) {
			return "#" + hexDigits[color.getRed()] + hexDigits[color.getGreen()]
					+ hexDigits[color.getBlue()];
		} else {
			return "";
		}
	}

}
