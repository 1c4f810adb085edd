/*
 * Callback that receives each BrowseEvent a browser reports.
 */
package com.callavel.studio.ui.browse;

public abstract interface IBrowseListener {
	public abstract void run(BrowseEvent event);
}
