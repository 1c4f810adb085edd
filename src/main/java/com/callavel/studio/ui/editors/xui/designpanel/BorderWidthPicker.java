/*
 * The same popup pattern as the style picker, but for an integer border width held by a
 * BorderWidthPickerPanel. It hides on deactivation or on selection, and forwards the panel's
 * selection event after recording the chosen width. Before each show it pushes the stored width
 * into the panel so the panel starts from the current value; callers can preset that value with
 * setSelectedWidth.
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

public class BorderWidthPicker extends Shell {
	private BorderWidthPickerPanel panel;

	private Control attachedControl;

	/**
	 * Stays 0 until set by the caller or by a panel selection.
	 */
	private int selectedWidth;

	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	public BorderWidthPicker() {
		super(Display.getCurrent(), SWT.TOOL);
		initPanel();
		initListeners();
	}

	public BorderWidthPicker(Control control){
		this();
		attachedControl = control;
	}

	private void initPanel() {
		panel = new BorderWidthPickerPanel(this, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.setBounds(0, 0, 117, 118);
		setSize(120, 118);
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

			public void shellDeactivated(ShellEvent e) {
				hide();
			}

			public void shellDeiconified(ShellEvent e) {
			}

			public void shellIconified(ShellEvent e) {
			}

		});

		/*
		 * BorderWidthPickerPanel
		 */
		panel.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				hide();
				// Stored before fireEvent so listeners reading getSelectedWidth in their callback
				// get the new width.
				selectedWidth = panel.getSelectedWidth();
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
		// Notifying from a copy lets listeners unregister themselves during dispatch.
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

	public void show() {
		// Syncs the panel with the stored width; e.g. after setSelectedWidth(2) the panel is given
		// 2 before the popup opens.
		panel.setSelectedWidth(selectedWidth);
		// Needs an attached control; the popup opens just below it with left edges aligned.
		Point point = attachedControl.toDisplay(0,0);
		this.setLocation(point.x, point.y + attachedControl.getBounds().height);
		this.open();
	}

	public void show(int x, int y) {
		panel.setSelectedWidth(selectedWidth);
		this.setLocation(x, y);
		this.open();
	}

	public void hide() {
		this.setVisible(false);
	}

	public int getSelectedWidth() {
		return selectedWidth;
	}

	public void setSelectedWidth(int selectedWidth) {
		this.selectedWidth = selectedWidth;
	}

}
