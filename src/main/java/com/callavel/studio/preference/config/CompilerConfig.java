/*
 * Reads the compiler memory setting from the plugin preference store, which is captured once when
 * the class loads.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.jface.preference.IPreferenceStore;

public class CompilerConfig {
	public static IPreferenceStore ps = StudioPlugin2.getDefault().getPreferenceStore();
	public static final String COMPILER_MEMORY_SIZE = "compiler_memory_size";
	public static final String MEMORY_SIZE_DEFAULT = "-Xms64M -Xmx200M";

	public static String getCompilerMemorySize() {
		// Yields an empty string when neither a stored value nor a default exists for the key.
		return ps.getString(COMPILER_MEMORY_SIZE);
	}
}
