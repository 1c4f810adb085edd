/*
 * Implements a minimal IUnknown/IDispatch object through SWT's COMObject, so that native COM code
 * can call back into Java for one chosen event. The constructor stores the event id and builds the
 * native object. queryInterface, addRef and release keep a reference count and dispose the native
 * object when the count drops back to zero. Invoke calls land in dispatchEvent, which forwards
 * recognised ids to the IEventHandle given by setEventHandle; until a handler is set, those events
 * are dropped.
 */
package com.callavel.studio.ui.commonpanel;

import com.callavel.studio.ui.editors.xui.designpanel.IEventHandle;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;

/**
 * COM事件处理模块，将指定的事件转发给IEventHandle
 * 
 */
class ComEventSink  {
	private IEventHandle eventHandle;
	private COMObject comObject;

	/**
	 * Starts at zero, so the first successful queryInterface, which calls addRef, brings it to
	 * one.
	 */
	private int refCount = 0;
	/**
	 * Fixed at construction and used as the only switch key in dispatchEvent, so one sink serves
	 * one event kind whatever dispIdMember the caller passes.
	 */
	private int eventId;

	ComEventSink(int eventId) {
		this.eventId = eventId;
		initComObject();
	}

	int getComAddress() {
		return Integer.parseInt(this.comObject.getAddress() + "");
	}

	public void setEventHandle(IEventHandle eventHandle) {
		this.eventHandle = eventHandle;
	}

	private void initComObject() {
		// Each entry is the argument count of one vtable slot: slots 0 to 2 are the IUnknown
		// methods, and slot 6 takes eight arguments and receives Invoke, which matches
		// dispatchEvent's parameters.
		this.comObject = new COMObject(new int[] { 2, 0, 0, 1, 3, 4, 8 }) {
			public int method0(int[] args) {
				return queryInterface(args[0], args[1]);
			}

			public int method1(int[] args) {
				return addRef();
			}

			
			public int method2(int[] args) {
				return release();
			}
			public int method6(int[] args) {
				return dispatchEvent(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
			}
			
		};
	}

	
	private void releaseComObject() {
		if (this.comObject != null) {
			this.comObject.dispose();
		}
		this.comObject = null;
	}

	private int addRef() {
		this.refCount += 1;
		return this.refCount;
	}

	/**
	 * The COM arguments are only printed for some ids and otherwise ignored; the return value is 0
	 * whether or not the id matches, and an unmatched id does nothing.
	 */
	private int dispatchEvent(int dispIdMember, int riid, int lcid, int dwFlags, int pDispParams, int pVarResult, int pExcepInfo, int pArgErr) {
		switch (this.eventId) {
		case -2147412110: {
			if (this.eventHandle != null)
				this.eventHandle.handleEvent();
			break;
		}
		case -2147412105: {
			System.out.println("onkeypress...[dispIdMember:"+dispIdMember+"=riid:="+riid+"=lcid:="+lcid+"=dwFlags:="+dwFlags+"=pDispParams:="+pDispParams+"=pVarResult:="+pVarResult+"=pExcepInfo:="+pExcepInfo+"=pArgErr:="+pArgErr+"]");
			if (this.eventHandle != null)
				this.eventHandle.handleEvent();
			break;
		}
		case -2147412107: {
			if (this.eventHandle != null)
				this.eventHandle.handleEvent();
			break;
		}
		case -2147412106: {
			if (this.eventHandle != null)
				this.eventHandle.handleEvent();
			System.out.println("onkeyup");
			break;
		}
		case -2147412104: {
			if (this.eventHandle != null)
				this.eventHandle.handleEvent();
			break;
		}
		case -2147412109: {
			System.out.println("riid="+riid+" lcid="+lcid +"  dwFlags="+dwFlags+"  pDispParams="+pDispParams+" pVarResult="+pVarResult);
			if (this.eventHandle != null)
				this.eventHandle.handleEvent();
			break;
		}
		case -2147412090: {
			if (this.eventHandle != null) {
				this.eventHandle.handleEvent();
			}
		}; break;
		// This id only prints and never reaches the handler.
		case -2147412099:
			System.out.println("onhelp"); break;
		}
		
		return 0;
	}

	private int queryInterface(int riidAddress, int ppvAddress) {
		// A zero pointer is rejected before any memory is read or written.
		if ((riidAddress == 0) || (ppvAddress == 0))
			return -2147024809;
		GUID guid = new GUID();
		COM.MoveMemory(guid, riidAddress, GUID.sizeof);
		// Only the IUnknown and IDispatch requests succeed; the object's own address is written to
		// ppv and the count is raised, because the caller now holds a reference.
		if (COM.IsEqualGUID(guid, COM.IIDIUnknown) || COM.IsEqualGUID(guid, COM.IIDIDispatch)) {
			COM.MoveMemory(ppvAddress, new int[] { Integer.parseInt(this.comObject.getAddress() + "") }, 4);
			addRef();
			return 0;
		}
		// For any other interface, ppv is zeroed so the caller holds no pointer, and the count is
		// left unchanged.
		COM.MoveMemory(ppvAddress, new int[] { 0 }, 4);
		return -2147467262;
	}

	int release() {
		this.refCount -= 1;
		// At zero the native object is disposed and comObject is nulled, so the sink cannot be
		// handed to native code again afterwards.
		if (this.refCount == 0) {
			releaseComObject();
		}
		return this.refCount;
	}

}
