/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * the frame that holds OLE documents and controls. Here it is a plain Composite that shows nothing of its own.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public class OleFrame extends Composite {

	public OleFrame(Composite parent, int style) {
		super(parent, style);
	}
}
