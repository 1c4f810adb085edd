/*
 * Callback interface whose implementers receive ModelEvent notifications through modelChanged.
 */
package com.callavel.studio.wizard.config;

import java.util.EventListener;

public interface ModelListener extends EventListener{

	public void modelChanged(ModelEvent evt);
}
