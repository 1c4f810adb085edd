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

	public KqlEditComposite(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new FillLayout());

		new StyledText(this, 2051);
		
	}

	public void setKql(String kql) {
		this.kql = kql;
	}

	public String getKql() {
		return this.kql;
	}
	
}
