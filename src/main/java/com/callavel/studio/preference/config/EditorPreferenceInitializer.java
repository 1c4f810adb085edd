/*
 * Registers the editor's default preferences in the plugin store, run by the Eclipse preference
 * framework when defaults are first needed.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class EditorPreferenceInitializer extends AbstractPreferenceInitializer {

	public EditorPreferenceInitializer() {
		super();
	}

	public void initializeDefaultPreferences() {
		IPreferenceStore store = StudioPlugin2.getDefault().getPreferenceStore();
		// Sets only the default, so a value the user has saved still takes precedence.
		store.setDefault("xui_default_tabpage", "xui_ui_tabpage");
	}

}
