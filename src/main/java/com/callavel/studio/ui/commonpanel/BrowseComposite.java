/*
 * Hosts a browser ActiveX control ("Shell.Explorer") inside an SWT composite, with a toolbar area
 * above it, and drives it through OLE automation. Each time a download completes, the page
 * document is fetched and passed to the afterPageLoaded hook, and a COM event sink is attached
 * whose event calls afterUpdate. Script functions on the page are called through the document's
 * Script object with one string argument, and the result comes back as a string. The hook methods
 * are empty and meant to be overridden.
 */
package com.callavel.studio.ui.commonpanel;

import com.callavel.studio.ui.browse.WebControlSite;
import com.callavel.studio.ui.editors.xui.designpanel.IEventHandle;
import com.callavel.studio.util.JSONUtil;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;

import swing2swt.layout.BorderLayout;

@SuppressWarnings("restriction")
public class BrowseComposite extends Composite {

	/**
	 * These stay null if the control cannot be created, because the constructor returns before
	 * setting them.
	 */
	WebControlSite webControl = null;
	OleAutomation controlAutomation = null;
	@SuppressWarnings("restriction")
	Composite toolComposite;

	public BrowseComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new BorderLayout(0, 0));
		try {
			OleFrame oleFrame = new OleFrame(this, SWT.NONE);
			oleFrame.setLayoutData(BorderLayout.CENTER);
			webControl = new WebControlSite(oleFrame, SWT.NONE, "Shell.Explorer");
			// In-place activation shows the browser inside the frame rather than in its own
			// window.
			webControl.doVerb(OLE.OLEIVERB_INPLACEACTIVATE);
			
			toolComposite = new Composite(this, SWT.NONE);
			toolComposite.setLayoutData(BorderLayout.NORTH);
		} catch (SWTError e) {
			System.out.println("Unable to open activeX control");
			return;
		}
		controlAutomation = new OleAutomation(webControl);
		// Fires on each completed download, so both hooks may run many times per page session.
		webControl.addEventListener(0x68, new OleListener() { //DISPID_DOWNLOADCOMPLETE
			public void handleEvent(OleEvent arg0) {
				OleAutomation document = getHmltDocument();
				// The hook is called before the null check, so overrides must accept a null
				// document.
				afterPageLoaded(document);
				if (document == null) {
					return;
				}
				addBrowseListener(document, -2147412090, new IEventHandle() {
					public void handleEvent() {
						afterUpdate();
					}
				});
				// Only the wrapper fetched here is released; the sink was already assigned to the
				// document property.
				document.dispose();
			}
		});
	}
	
	@SuppressWarnings("restriction")
	public Composite getToolComposite() {
		return toolComposite;
	}
	
	public void initToolbar(){
	}
	
	public void afterPageLoaded(OleAutomation document) {
	}
	
	public void afterUpdate(){
	}
	
	public void afterDataInit(){
	}
	
	public OleControlSite getOleControlSite() {
		return webControl;
	}
	
	public OleAutomation getHmltDocument() {
		// The caller owns the returned automation and must dispose it; null means the name or
		// property was unavailable.
		int[] ids = controlAutomation.getIDsOfNames(new String[] { "Document" });
		if (ids == null) {
			return null;
		}
		Variant varValue = controlAutomation.getProperty(ids[0]);
		if (varValue == null || varValue.getType() == OLE.VT_EMPTY) {
			return null;
		}
		return varValue.getAutomation();
	}
	
	public void setURL(String url){
		// Resolves the method and its named URL parameter in one call, so ids[1] makes the URL a
		// named argument.
		int[] IDispatchs = controlAutomation.getIDsOfNames(new String[]{ "Navigate","URL"});
		Variant[] arg = new Variant[1];
		arg[0] = new Variant(url);
		int[] refNames = new int[1];
		refNames[0] = IDispatchs[1];
		controlAutomation.invoke(IDispatchs[0], arg,refNames);
	}
	
	public void addBrowseListener(OleAutomation document,int eventId,final IEventHandle handle){
		// The sink's COM address, wrapped as an IDispatch, is stored in the document property
		// numbered eventId.
		ComEventSink comEventSink = new ComEventSink(eventId);
		comEventSink.setEventHandle(handle);
		IDispatch dispatch = new IDispatch(comEventSink.getComAddress());
		document.setProperty(eventId, new Variant(dispatch));
	}
	
	public String callJsFunction(String name,Map<String,Object> params){
		String data = JSONUtil.serialize(params);
		// For example, a serialized run of four quote characters becomes two.
		data = data.replace("\"\"\"\"", "\"\"");
		return callJsFunctionWithStrParams(name,data);
	}
	
	/**
	 * Every failure path returns "" rather than null; the finally blocks dispose each automation
	 * this method obtains.
	 */
	public String callJsFunctionWithStrParams(String name,String data){
		OleAutomation document = getHmltDocument();
		if( document != null ){
			try{
				int[] ids = document.getIDsOfNames(new String[]{"Script"});
				if( ids == null ){
					return "";
				}
				Variant varValue = document.getProperty(ids[0]);
				if( varValue != null && varValue.getType() != OLE.VT_EMPTY ){
					OleAutomation script = null;
					try{
						script = varValue.getAutomation();
						// The variant is released once its automation is taken, and the variable
						// is reused for the call result.
						varValue.dispose();
						ids = script.getIDsOfNames(new String[]{name});
						if( ids == null ){
							return "";
						}
						Variant[] inValues = new Variant[1];
						inValues[0] = new Variant(data);
						// The whole data string is passed as the function's only argument.
						varValue = script.invoke(ids[0], inValues, null);
						if( varValue != null && varValue.getType() != OLE.VT_EMPTY ){
							return varValue.getString();
						}else{
							return "";
						}
					}finally{
						script.dispose();
					}
				}else{
					return "";
				}		
			}finally{
				document.dispose();
			}
		}else{
			return "";
		}
	}
	
}
