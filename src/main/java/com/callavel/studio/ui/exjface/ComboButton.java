/*
 * Builds a composite holding a bordered CCombo with a "..." button on its east side, placed by a
 * border layout. init must run before getText, because the combo and button are created there from
 * the map's INIT_VALUE and ITEMS entries. The button calls the subclass's openDialog and writes a
 * non-null result into the combo.
 */
package com.callavel.studio.ui.exjface;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import swing2swt.layout.BorderLayout;

public abstract class ComboButton extends Composite {

	public final static String INIT_VALUE = "initValue";
	public final static String ITEMS = "items";
	
	private CCombo combo;
	private Button button;
	private String[] items;
	
	public ComboButton(Composite parent, int style) {
		super(parent, style);
		final BorderLayout borderLayout = new BorderLayout(0, 0);
		setLayout(borderLayout);
	}
	
	public void init(Map args){
		combo = new CCombo(this,SWT.BORDER);
		// INIT_VALUE must hold a String and ITEMS a String array, or the casts throw. A missing
		// initial value gives empty text, and missing items leave the list empty.
		String initValue = (String)args.get(INIT_VALUE);
		combo.setText(initValue == null ? "":initValue);
		items = (String[]) args.get(ITEMS);
		if(items!=null){
			combo.setItems(items);
		}
		combo.setVisible(true);
		combo.setFocus();
		
		button = new Button(this,SWT.NONE);
		button.setLayoutData("East");
		button.setText("...");
		addButtonListener();
	}

	private void addButtonListener() {
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				Object obj = openDialog();
				// A null dialog result leaves the text and focus unchanged.
				if(obj != null){
					combo.setText(obj.toString());
					combo.forceFocus();
				}
			}
		});
	}

	public abstract Object openDialog();

	public String[] getItems() {
		return items;
	}

	public String getText() {
		return combo.getText();
	}
}
