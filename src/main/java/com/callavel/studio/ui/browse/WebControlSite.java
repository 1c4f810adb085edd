/*
 * Extends the OLE control site with a second COM object offered as IDocHostUIHandler. Only its
 * QueryInterface and GetOptionKeyPath slots are implemented, and GetOptionKeyPath returns a fixed
 * key path.
 */
package com.callavel.studio.ui.browse;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.widgets.Composite;

public class WebControlSite extends OleControlSite {

	/**
	 * The field has no initializer because createCOMInterfaces may run inside the superclass
	 * constructor, and an initializer would then reset this field afterwards.
	 */
	COMObject comObject;

	public WebControlSite(Composite parent, int style, String progId) {
		super(parent, style, progId);
	}

	@Override
	protected void createCOMInterfaces() {
		super.createCOMInterfaces();
		comObject = new COMObject(new int[] { 2, 0, 0, 4, 1, 5, 0, 0, 1, 1, 1, 3, 3, 2, 2, 1, 3, 2 }) {
			public int method0(int[] args) { return QueryInterface(args[0], args[1]); }
			public int method13(int[] args) { return GetOptionKeyPath(Integer.parseInt("" + args[0]), args[1]); }
		};
	}
	
	protected int GetOptionKeyPath(int pchKey, int dw){
		// Copies the null-terminated text into memory from CoTaskMemAlloc and writes that pointer
		// to pchKey; five characters plus the terminator at 2 bytes each come to 12 bytes. The
		// memory is not freed here because by COM convention the receiver frees it.
		TCHAR chars = new TCHAR (0, "aa\\bb", true);
		int length = chars.length () * TCHAR.sizeof;
		int memAddress = COM.CoTaskMemAlloc(length);
		int pMem = Integer.parseInt(memAddress + "");
		OS.MoveMemory (pMem, chars, length);
		C.memmove (pchKey, new int[]{pMem}, C.PTR_SIZEOF);
		return COM.S_OK;
	}
	
	@Override
	protected void disposeCOMInterfaces() {
		super.disposeCOMInterfaces();
		if(comObject != null){
			comObject.dispose();
			comObject = null;
		}
	}

	/**
	 * Makes its own check only when the base site refuses: IDocHostUIHandler gets the extra object
	 * with an added reference, and anything else gets a null pointer.
	 */
	protected int QueryInterface(int riid, int ppvObject) {
		int result = super.QueryInterface(riid, ppvObject);
		if (result == COM.S_OK) {
			return result;
		} else {
			if (riid == 0 || ppvObject == 0)
				return COM.E_INVALIDARG;

			GUID guid = new GUID();
			COM.MoveMemory(guid, riid, GUID.sizeof);
			if (COM.IsEqualGUID(guid, COM.IIDIDocHostUIHandler)) {
				COM.MoveMemory(ppvObject, new int[] { Integer.parseInt("" + comObject.getAddress()) }, OS.PTR_SIZEOF);
				AddRef();
				return COM.S_OK;
			}
			COM.MoveMemory(ppvObject, new int[] { 0 }, OS.PTR_SIZEOF);
			return COM.E_NOINTERFACE;
		}
	}
}
