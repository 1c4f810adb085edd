/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * the site of an OLE document (e.g. an Excel file). Here it is a plain Composite that shows nothing: no
 * document is opened, verbs do nothing, it is never dirty and saves nothing.
 */
package org.eclipse.swt.ole.win32;

import java.io.File;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.widgets.Composite;

public class OleClientSite extends Composite {

	private int refCount = 0;

	protected OleClientSite(Composite parent, int style) {
		super(parent, style);
		createCOMInterfaces();
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeCOMInterfaces();
			}
		});
	}

	public OleClientSite(Composite parent, int style, File file) {
		this(parent, style);
	}

	/**
	 * 执行OLE动作：无文档，不做任何事
	 */
	public void doVerb(int verb) {
	}

	public void deactivateInPlaceClient() {
	}

	/**
	 * 保存文档：无文档可存，返回false
	 */
	public boolean save(File file, boolean includeOleInfo) {
		return false;
	}

	public boolean isDirty() {
		return false;
	}

	protected void createCOMInterfaces() {
	}

	protected void disposeCOMInterfaces() {
	}

	protected int AddRef() {
		refCount++;
		return refCount;
	}

	protected int QueryInterface(int riid, int ppvObject) {
		return COM.E_NOINTERFACE;
	}
}
