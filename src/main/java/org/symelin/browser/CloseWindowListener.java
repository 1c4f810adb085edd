/*
 * SWT listener contract whose single callback receives the affected Chromium instance.
 */
package org.symelin.browser;

import org.eclipse.swt.internal.SWTEventListener;

public interface CloseWindowListener extends SWTEventListener {

	public void HandleCloseWindow(Chromium chromium);	
}
