/*
 * Wraps a single multi-line KSQLTextArea that fills the whole composite, and exposes its contents
 * as KSQL source through setKSQLText and getKSQL.
 */
package com.callavel.studio.ui.commonpanel.kql;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * KSQL源码编辑页：带关键字高亮和撤销/重做（ctrl+z/ctrl+y）的文本框
 */
public class KSQLEditComposite extends Composite {
	private KSQLTextArea textArea;

	public KSQLEditComposite(Composite parent, int style) {
		super(parent, style);
		// FillLayout gives the only child, the text area, all of the space.
		setLayout(new FillLayout());
		textArea = new KSQLTextArea(this, SWT.MULTI);
	}

	public void setKSQLText(String ksql) {
		textArea.setText(ksql);
	}

	public String getKSQL() {
		return textArea.getText();
	}
}
