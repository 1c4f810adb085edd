/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * a COM VARIANT. Holds the string, int or IDispatch the project passes in; the empty Variant reads as "",
 * 0 and false. No Variant holds an automation object here: getAutomation gives an OleAutomation with nothing
 * behind it (as the stand-in's own OleAutomation answers), so the Excel panels open on a frame that shows nothing.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.internal.ole.win32.IDispatch;

public class Variant {

	private static final short VT_I4 = 3;
	private static final short VT_BSTR = 8;
	private static final short VT_DISPATCH = 9;

	private short type;
	private int intData;
	private String stringData;
	private IDispatch dispatchData;

	public Variant() {
		type = OLE.VT_EMPTY;
	}

	public Variant(int val) {
		type = VT_I4;
		intData = val;
	}

	public Variant(String string) {
		type = VT_BSTR;
		stringData = string;
	}

	public Variant(IDispatch idispatch) {
		type = VT_DISPATCH;
		dispatchData = idispatch;
	}

	public short getType() {
		return type;
	}

	public OleAutomation getAutomation() {
		return new OleAutomation((OleClientSite) null);
	}

	public String getString() {
		if (type == OLE.VT_EMPTY)
			return "";
		if (type == VT_BSTR)
			return stringData;
		if (type == VT_I4)
			return String.valueOf(intData);
		throw new SWTException("Cannot change Variant type");
	}

	public int getInt() {
		if (type == OLE.VT_EMPTY)
			return 0;
		if (type == VT_I4)
			return intData;
		throw new SWTException("Cannot change Variant type");
	}

	public boolean getBoolean() {
		if (type == OLE.VT_EMPTY)
			return false;
		if (type == VT_I4)
			return intData != 0;
		throw new SWTException("Cannot change Variant type");
	}

	public void dispose() {
		type = OLE.VT_EMPTY;
		stringData = null;
		dispatchData = null;
	}
}
