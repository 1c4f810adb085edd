/*
 * Wraps an SWT StyledText in a fill layout so that KQL text can be shown and edited.
 */
package com.callavel.studio.ui.commonpanel;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * KQL的编辑器
 *
 */
public class KqlEditComposite extends Composite {
	private String kql;
	private StyledText text;

	public KqlEditComposite(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new FillLayout());

		this.text = new StyledText(this, 2051);
		
	}

	public void setKql(String kql) {
		this.kql = kql;
		this.text.setText(kql == null ? "" : kql);
	}

	/**
	 * Reads from the widget, so it returns the user's edits rather than the value last passed to
	 * setKql.
	 */
	public String getKql() {
		return this.text.getText();
	}
	
}
