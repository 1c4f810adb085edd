/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * the listener of OLE events. No OLE event ever comes on this machine.
 */
package org.eclipse.swt.ole.win32;

public interface OleListener {

	public void handleEvent(OleEvent event);
}
