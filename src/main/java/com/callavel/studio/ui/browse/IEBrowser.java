/*
 * Embeds Internet Explorer as an OLE control and adapts it to IBrowser through COM automation. The
 * constructor creates the control site and its OleAutomation, then attaches a
 * DocumentEventListener that later installs a DispatchSink on the document. Navigation, script
 * execution and function calls go through that automation, disposing each intermediate Variant and
 * automation once used. The fields automation, browseListener and eventSink are shared with
 * DocumentEventListener.
 */
package com.callavel.studio.ui.browse;

import com.callavel.studio.ui.editors.xui.designpanel.IEventHandle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;

public class IEBrowser extends Composite implements IBrowser {
    OleAutomation automation = null;
    IBrowseListener browseListener;
    DispatchSink eventSink;

    /**
     * A hand-built COM object: slots 0 to 2 are the IUnknown methods it counts references for, and
     * slot 6, IDispatch Invoke, reports events to the handle.
     */
    class DispatchSink {
    	private COMObject comObject;
    	private int refCount = 0;
    	private int eventId;
    	private IEventHandle eventHandle;

    	private void createComObject() {
    		comObject = new COMObject(new int[]{2, 0, 0, 1, 3, 4, 8}) {
    			public int method0(int[] args) {return queryInterface(args[0], args[1]);}
    			public int method1(int[] args) {return addRef();}
    			public int method2(int[] args) {return release();}
    			public int method6(int[] args) {return dispatchEvent(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);}
    		};
    	}

    	private void disposeComObject() {
    		if (comObject != null) comObject.dispose();
    		comObject = null;
    	}
    	
    	public void setEventHandle(IEventHandle eventHandle) {
    		this.eventHandle = eventHandle;
		}

    	DispatchSink(int eventId) {
    		this.eventId = eventId;
    		createComObject();
    	}

    	/**
    	 * Converts the native address through its decimal string, so an address beyond the int
    	 * range makes parseInt throw NumberFormatException.
    	 */
    	int getInterfaceAddress() {
    		return Integer.parseInt(comObject.getAddress() + "");
    	}

    	private int addRef() {return ++refCount;}

    	/**
    	 * Chooses by the sink's own eventId, fixed at construction, and not by dispIdMember. For
    	 * any of the listed ids, every Invoke calls the handle if one is set; other ids call
    	 * nothing. S_OK is returned in all cases.
    	 */
    	private int dispatchEvent(int dispIdMember, int riid, int lcid, int dwFlags, int pDispParams, int pVarResult, int pExcepInfo, int puArgErr) {
    		switch(eventId) {
    		case -2147412108:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    			break;
    		case -2147412109:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    			break;
    		case -2147412106:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    			break;
    		case -2147412105:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    			break;
    		case -2147412104:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    			break;
		
    		case -2147412107:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    			break;
    		case -2147412110:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    			break;
    		case -2147412090:
    			if (eventHandle != null) {
    				eventHandle.handleEvent();
    			}
    		}
    		return COM.S_OK;
    	}

    	/**
    	 * Hands out this same object for IUnknown and IDispatch and counts the new reference. Any
    	 * other interface gets a null pointer and E_NOINTERFACE, and zero arguments get
    	 * E_INVALIDARG.
    	 */
    	private int queryInterface(int riid, int ppvObject) {
    		if (riid == 0 || ppvObject == 0) return COM.E_INVALIDARG;
    		GUID guid = new GUID();
    		COM.MoveMemory(guid, riid, GUID.sizeof);
    		if (COM.IsEqualGUID(guid, COM.IIDIUnknown) || COM.IsEqualGUID(guid, COM.IIDIDispatch)) {
    			COM.MoveMemory(ppvObject, new int[]{Integer.parseInt(comObject.getAddress() + "")}, 4);
    			addRef();
    			return COM.S_OK;
    		}
    		COM.MoveMemory(ppvObject, new int[]{0}, 4);
    		return COM.E_NOINTERFACE;
    	}

    	/**
    	 * refCount starts at 0, so the first release after a single AddRef drops it back to 0 and
    	 * disposes the native object.
    	 */
    	int release() {
    		--refCount;
    		if (refCount == 0) {
    			disposeComObject();
    		}
    		return refCount;
    	}
    }
    
	/**
	 * The control is activated in place before it is wrapped in the OleAutomation that every later
	 * call uses.
	 */
	public IEBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());

		OleFrame frame = new OleFrame (this, SWT.NONE);
		frame.setLayout(new FillLayout());
		
		WebControlSite site = new WebControlSite(frame, SWT.NONE, "Shell.Explorer");
		
		site.doVerb(OLE.OLEIVERB_INPLACEACTIVATE);
		automation = new OleAutomation(site);
	
		site.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent e){
			}
		});
			
		site.addEventListener(0, new OleListener(){
			public void handleEvent (OleEvent event) {
			}
		});

		site.addTraverseListener(new TraverseListener(){
			public void keyTraversed(TraverseEvent e){
			}
		});

		// DownloadComplete event
		site.addEventListener(104, new DocumentEventListener(this));

	}

	@Override
	public void setCurrentUrl(String currentUrl) {
		// Looks up the Navigate method and its named URL parameter together, so mgr[0] is the
		// method id and mgr[1] is the id of the parameter passed as a named argument.
		int[] mgr = automation.getIDsOfNames(new String[] { "Navigate",	"URL" });
		Variant[] param = new Variant[] { new Variant(currentUrl) };		
		int[] nameIds = new int[] { mgr[1] };
		automation.invoke(mgr[0], param, nameIds);
	}

	@Override
	public void setBrowseListener(IBrowseListener bl) {
		this.browseListener = bl;
	}

	@Override
	public boolean execute(String code) {
		// Walks from Document to its parentWindow, then calls execScript with the code. It returns
		// true only when execScript yields a result, and false when there is no document or
		// window.
		int[] dispids = automation.getIDsOfNames(new String[] { "Document"});
		Variant var = automation.getProperty(dispids[0]);
		if (var != null && var.getType() != OLE.VT_EMPTY) {
			OleAutomation document = var.getAutomation();
			var.dispose();

			dispids = document.getIDsOfNames(new String[] {"parentWindow"});
			if (dispids == null) {
				document.dispose();
				return false;
			}
			var = document.getProperty(dispids[0]);
			OleAutomation windows = var.getAutomation();
			var.dispose();
			document.dispose();
			
			dispids = windows.getIDsOfNames(new String[] {"execScript", "code"});
			Variant code_var = new Variant(code);
			Variant result = windows.invoke(dispids[0], new Variant[] { code_var}, new int[] { dispids[1]});
			code_var.dispose();
			windows.dispose();
			
			if (result == null)
				return false;
			result.dispose ();
			return true;
		}
		if (var != null) var.dispose();
		return false;
	}

	@Override
	public Object evaluate(String functionName, String argument) {
		
		// Walks from Document to its Script object, then calls functionName with argument as one
		// string parameter. Any missing step or empty result gives an empty string; otherwise the
		// result is returned as text.
		int[] mgr = automation.getIDsOfNames(new String[] { "Document"});
		if(mgr == null){
			return "";
		}
		Variant var = automation.getProperty(mgr[0]);
		if (var == null || var.getType() == OLE.VT_EMPTY) {
			return "";
		}
		OleAutomation document = null;
		OleAutomation window = null;
		// The nested finally blocks release the script object and the document on every exit past
		// this point, including the early returns.
		try{
			document = var.getAutomation();
			var.dispose();
	
			mgr = document.getIDsOfNames(new String[] { "Script" });
			if(mgr == null){
				return "";
			}
			var = document.getProperty(mgr[0]);
			if(var == null || var.getType() == OLE.VT_EMPTY){
				return "";
			}
			
			try{
				window = var.getAutomation();
				var.dispose();
		
				mgr = window.getIDsOfNames(new String[] { functionName });
				if(mgr == null){
					return "";
				}
		
				Variant args = new Variant(argument);
				// For example, evaluate("getEventInfo", "") invokes getEventInfo with one
				// empty-string argument, unlike FirefoxBrowser, which splices the argument into
				// script text.
				Variant result = window.invoke(mgr[0], new Variant[] { args}, null);
				if(result == null || result.getType()==OLE.VT_EMPTY){
					return "";
				}else{
					return result.getString();
				}
				
			}finally{
				window.dispose();
			}
		}finally{
			document.dispose();
		}
		
	}
			
}
