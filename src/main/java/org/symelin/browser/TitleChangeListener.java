/*
 * SWT listener contract whose callback receives a title string and the Chromium instance.
 */
package org.symelin.browser;

import org.eclipse.swt.internal.SWTEventListener;

public interface TitleChangeListener extends SWTEventListener {

	public void TitleChanged(String inITitle,Chromium chromium);
}
