/*
 * Wraps a workbook automation object, reading its application object once at construction and
 * handing out ExcelSheet wrappers that share both objects.
 */
package com.callavel.studio.ui.editors.util.ole;

import java.io.File;

import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;

public class ExcelApplication {
	public static final int Application_ID = 0x94;
	public static final int Sheets_ID = 0x1e5;
	public static final int Quit_ID = 0x12e;
	private OleAutomation rootAutomation;
	private OleAutomation applicationAutomation;

	public ExcelApplication(OleAutomation oleAutomation) {
		super();
		rootAutomation = oleAutomation;
		applicationAutomation = rootAutomation.getProperty(Application_ID).getAutomation();
	}

	public void quit() {
	}

	public ExcelSheet getSheet(int index) {
		// The sheet index is passed as the property argument; a null Variant gives null.
		Variant v = rootAutomation.getProperty(Sheets_ID, new Variant[] { new Variant(index) });
		if (v != null) {
			return new ExcelSheet(v.getAutomation(), rootAutomation, applicationAutomation);
		}
		return null;

	}

	public void save(File f) {
		// "Saveas" is resolved by name and invoked with the absolute path and format code 46.
		int[] newids = rootAutomation.getIDsOfNames(new String[] { "Saveas" });

		if (newids != null) {
			int dispIDMember = newids[0];
			Variant fileName = new Variant(f.getAbsolutePath());
			Variant fileTpye =new Variant(46);

			// An existing file at the target path is deleted before the save call.
			if (f.exists())
				f.delete();

			rootAutomation.invoke(dispIDMember, new Variant[] { fileName, fileTpye });

		}

	}
}
