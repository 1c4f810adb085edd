/*
 * Callback contract that receives a BrowseEvent carrying request data and response slots.
 */
package org.symelin.browser;

public interface IBrowseListener {
	public void run(BrowseEvent event);
}
