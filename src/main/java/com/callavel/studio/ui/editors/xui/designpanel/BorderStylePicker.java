/*
 * A small tool-style popup window that wraps a BorderStylePickerPanel and passes its choice on to
 * registered listeners. It opens either just below an attached control or at given display
 * coordinates. It hides itself when it loses activation or when the panel reports a selection. On
 * a panel selection it records the panel's style before forwarding the same event, so listeners
 * can read getSelectedStyle inside their callback.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BorderStylePicker extends Shell {
	/**
	 * Style keys for border arrangements; this class only declares them and stores whatever string
	 * the panel returns.
	 */
	public static final String BORDER_REMOVE = "border_remove";
	public static final String BORDER_ALL = "border_all";
	public static final String BORDER_OUTLINE = "border_outline";
	public static final String BORDER_TOP = "border_top";
	public static final String BORDER_BOTTOM = "border_bottom";
	public static final String BORDER_LEFT = "border_left";
	public static final String BORDER_RIGHT = "border_right";
	public static final String BORDER_LEFT_RIGHT = "border_left_right";
	public static final String BORDER_TOP_BOTTOM = "border_top_bottom";
	public static final String BORDER_CENTER_V = "border_center_v";
	public static final String BORDER_CENTER_H = "border_center_h";
	public static final String BORDER_CENTER_V_H = "border_center_v_h";
	private BorderStylePickerPanel panel;

	private Control attachedControl;

	private String selectedStyle;

	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	public BorderStylePicker() {
		super(Display.getCurrent(), SWT.TOOL);
		initPanel();
		initListeners();
	}

	public BorderStylePicker(Control control){
		this();
		attachedControl = control;
	}

	private void initPanel() {
		panel = new BorderStylePickerPanel(this, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.setBounds(0, 0, 106, 95);
		setSize(106, 95);
	}

	private void initListeners() {
		/*
		 * Shell
		 */
		this.addShellListener(new ShellListener() {

			public void shellActivated(ShellEvent e) {
			}

			public void shellClosed(ShellEvent e) {
			}

			// Clicking elsewhere deactivates the popup, which only hides it and does not dispose
			// it, so the same instance can be shown again.
			public void shellDeactivated(ShellEvent e) {
				hide();
			}

			public void shellDeiconified(ShellEvent e) {
			}

			public void shellIconified(ShellEvent e) {
			}

		});

		/*
		 * BorderStylePickerPanel
		 */
		panel.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				hide();
				// The style is stored before fireEvent so listeners calling getSelectedStyle
				// during the callback see the new value.
				selectedStyle = panel.getSelectedStyle();
				fireEvent(e);
			}

		});
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	public void fireEvent(SelectionEvent e) {
		// Looping over a copy lets a listener add or remove listeners while being notified without
		// a ConcurrentModificationException; every listener receives the panel's original event
		// object.
		List<SelectionListener> listeners = new ArrayList<SelectionListener>();
		listeners.addAll(selectionListeners);
		for (SelectionListener listener : listeners)
			listener.widgetSelected(e);
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void attachTo(Control control) {
		attachedControl = control;
	}

	/**
	 * Needs an attached control from the constructor or attachTo, or attachedControl is null; e.g.
	 * a control at display (200,50) with height 24 puts the popup's top-left at (200,74).
	 */
	public void show() {
		Point point = attachedControl.toDisplay(0,0);
		this.setLocation(point.x, point.y + attachedControl.getBounds().height);
		this.open();
	}

	public void show(int x, int y) {
		this.setLocation(x, y);
		this.open();
	}

	public void hide() {
		this.setVisible(false);
	}

	public String getSelectedStyleAsString() {
        return "";
	}

	/**
	 * Null until the panel first reports a selection.
	 */
	public String getSelectedStyle(){
		return selectedStyle;
	}
}
