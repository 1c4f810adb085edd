/*
 * Routes each SWT event it receives to the CComboExt handler for the part that raised it. It
 * checks the event widget against the text control, arrow button, list, drop button, the combo
 * itself and finally its shell, in that order, so the first match wins.
 */
package com.callavel.studio.ui.swtex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class CComboExtClosure implements Listener {
	final CComboExt comboExt;

	CComboExtClosure(CComboExt comboExt) {
		this.comboExt = comboExt;
	}

	public void handleEvent(Event event) {
		if (comboExt.textControl == event.widget) {
			comboExt.onTextEvent(event);
		} else if (comboExt.arrowButton == event.widget) {
			comboExt.onArrowEvent(event);
		} else if (comboExt.listWidget == event.widget) {
			comboExt.onListEvent(event);
		} else if (comboExt.dropButton == event.widget) {
			comboExt.onDropEvent(event);
		} else if (comboExt == event.widget) {
			comboExt.onComboEvent(event);
		} else if (comboExt.getShell() == event.widget) {
			// A shell event closes the list later on the UI thread rather than inside this
			// handler, so the disposal check is needed because the combo may be gone by the time
			// the runnable runs.
			comboExt.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (comboExt.isDisposed())
						return;
					comboExt.hideList(SWT.FocusOut);
				}
			});
		}
	}
}
