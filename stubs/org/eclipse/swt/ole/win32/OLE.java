/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * there is no COM here, so Excel and Internet Explorer cannot be hosted. Only the constants the project uses.
 */
package org.eclipse.swt.ole.win32;

public class OLE {

	public static final int OLEIVERB_SHOW = -1;
	public static final int OLEIVERB_INPLACEACTIVATE = -5;

	// Variant 类型：空
	public static final short VT_EMPTY = 0;
}
