/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * an OLE event. Only the field the project reads.
 */
package org.eclipse.swt.ole.win32;

public class OleEvent {

	// 事件参数
	public Variant[] arguments;
}
