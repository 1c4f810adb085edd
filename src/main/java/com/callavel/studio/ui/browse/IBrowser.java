/*
 * Common operations that the IE, Firefox and WebKit browser widgets implement, so callers can
 * drive any of them the same way.
 */
package com.callavel.studio.ui.browse;

public abstract interface IBrowser {
	public abstract void setCurrentUrl(String currentUrl);
	public abstract void setBrowseListener(IBrowseListener bl);
	public abstract Object evaluate(String functionName, String argument);
	public abstract boolean execute(String js);
}
