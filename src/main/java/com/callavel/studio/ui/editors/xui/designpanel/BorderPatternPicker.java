/*
 * Pop-up tool window that shows a border pattern panel and reports the picked pattern to its own
 * listeners. A choice in the panel hides the window, stores the pattern, then passes the panel's
 * event on to each registered listener; losing focus also hides it. show places the window under
 * the attached control, or at given display coordinates, after pushing the stored pattern into the
 * panel, so the panel opens on the last choice.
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

public class BorderPatternPicker extends Shell{
	private BorderPatternPickerPanel panel;
	private Control attachedControl;
	private int selectedPattern;
	
	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	
	public BorderPatternPicker(){
		super(Display.getCurrent(),SWT.TOOL);
		this.createContents();
		this.addListeners();
	}
	public BorderPatternPicker(Control control){
		// Chains to the no-argument constructor so the panel and listeners exist before the
		// control is attached.
		this();
		this.attachedControl = control;
	}
	
	private void createContents(){
		panel = new BorderPatternPickerPanel(this,SWT.NULL);
		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.grabExcessVerticalSpace = true;
		panel.setLayoutData(layoutData);
		
		// Explicit bounds size the panel directly, leaving the shell 3 pixels wider than the panel
		// and the same height.
		panel.setBounds(0, 0, 117, 170);

		this.setSize(120, 170);
	}
	
	private void addListeners(){
		this.addShellListener(new ShellListener(){

			@Override
			public void shellActivated(ShellEvent arg0) {
				
			}

			@Override
			public void shellClosed(ShellEvent arg0) {
				
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {
				// Hiding on deactivation closes the picker as soon as focus moves to another
				// window, such as a click elsewhere.
				hide();				
			}

			@Override
			public void shellDeiconified(ShellEvent arg0) {
				
			}

			@Override
			public void shellIconified(ShellEvent arg0) {
				
			}
			
		});
		panel.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent event) {
				BorderPatternPicker.this.hide();
				// The pattern is stored before the listeners run, so a listener calling
				// getSelectedPattern sees the new choice.
				BorderPatternPicker.this.selectedPattern = panel.getSelectedPattern();
				BorderPatternPicker.this.fireEvent(event);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
								
			}
			
		});
	}

	public void addSelectionListener(SelectionListener listener){
		this.selectionListeners.add(listener);
	}
	
	public void removeSelectionListener(SelectionListener listener){
		this.selectionListeners.remove(listener);
	}
	
	public void fireEvent(SelectionEvent event){
		// Listeners are copied first so one that adds or removes listeners while handling the
		// event does not disturb the loop.
		List<SelectionListener> listeners = new ArrayList<SelectionListener>();
		listeners.addAll(this.selectionListeners);
		for(SelectionListener listener : listeners){
			listener.widgetSelected(event);
		}
	}
	
	// 允许继承SWT的Shell
	protected void checkSubclass() {
		
	}
	
	public void attachTo(Control control){
		this.attachedControl = control;
	}
	public void show(){
		this.panel.setSelectedPattern(this.selectedPattern);
		// attachedControl must be set, by the one-argument constructor or attachTo, before this
		// call; a control whose origin is at display point (100, 50) and whose height is 20 puts
		// the window at (100, 70).
		Point location = this.attachedControl.toDisplay(0, 0);
		this.setLocation(location.x, location.y+this.attachedControl.getBounds().height);
		this.open();
	}
	public void show(int x, int y){
		this.panel.setSelectedPattern(this.selectedPattern);
		this.setLocation(x, y);
		this.open();
	}
	public void hide(){
		this.setVisible(false);
	}
	
	public int getSelectedPattern(){
		return this.selectedPattern;
	}
	/**
	 * Only stores the value; the panel receives it at the next show.
	 */
	public void setSelectedPattern(int pattern){
		this.selectedPattern = pattern;
	}
}
