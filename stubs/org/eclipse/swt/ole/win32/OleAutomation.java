/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * the IDispatch interface of an OLE object. Here there is no object behind it: no name has an id
 * (getIDsOfNames answers null), properties are empty Variants, nothing can be set and invoke answers null.
 */
package org.eclipse.swt.ole.win32;

public class OleAutomation {

	public OleAutomation(OleClientSite clientSite) {
	}

	public int[] getIDsOfNames(String[] names) {
		return null;
	}

	public Variant getProperty(int dispIdMember) {
		return new Variant();
	}

	public Variant getProperty(int dispIdMember, Variant[] rgvarg) {
		return new Variant();
	}

	public boolean setProperty(int dispIdMember, Variant rgvarg) {
		return false;
	}

	public boolean setProperty(int dispIdMember, Variant[] rgvarg) {
		return false;
	}

	public Variant invoke(int dispIdMember) {
		return null;
	}

	public Variant invoke(int dispIdMember, Variant[] rgvarg) {
		return null;
	}

	public Variant invoke(int dispIdMember, Variant[] rgvarg, int[] rgdispidNamedArgs) {
		return null;
	}

	public void dispose() {
	}
}
