package com.callavel.studio.workbench;

import com.callavel.studio.StudioPlugin2;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Runs inside the started workbench (a fragment of the plug-in, installed only by StudioWorkbenchIT): checks each job of the studio plug-in as the
 * workbench joined it, writes one line a check to the file named by -Dstudio.test.result, then closes the workbench.
 */
public class WorkbenchChecks implements IStartup {

	private final StringBuilder out = new StringBuilder();

	interface Check {
		void run() throws Exception;
	}

	void check(String name, Check c) {
		try {
			c.run();
			out.append("ok ").append(name).append('\n');
		} catch (Throwable t) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			out.append("FAIL ").append(name).append(": ").append(sw.toString().replace('\n', '|')).append('\n');
		}
	}

	static void require(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}

	public void earlyStartup() {
		check("activator is active", new Check() {
			public void run() throws Exception {
				Bundle b = Platform.getBundle(StudioPlugin2.PLUGIN_ID);
				b.loadClass("com.callavel.studio.StudioStartup");
				require(StudioPlugin2.getDefault() != null, "StudioPlugin2.getDefault()");
				require(b.getState() == Bundle.ACTIVE, "bundle state " + b.getState());
				require(StudioPlugin2.getDefault().getPreferenceStore() != null, "preference store");
			}
		});
		check("startup is registered", new Check() {
			public void run() throws Exception {
				boolean found = false;
				for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
					found |= "com.callavel.studio.StudioStartup".equals(e.getAttribute("class"));
				require(found, "StudioStartup in org.eclipse.ui.startup");
			}
		});
		try {
			FileWriter w = new FileWriter(System.getProperty("studio.test.result"));
			w.write(out.toString());
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				PlatformUI.getWorkbench().close();
			}
		});
	}
}
