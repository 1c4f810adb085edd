/*
 * Callback that receives each XuiDataModelChangedEvent the data model reports.
 */
package com.callavel.studio.ui.editors.xui;

import java.util.EventListener;

public abstract interface XuiDataModelChangedListener extends EventListener{
	public abstract void xuiDataModelChanged(XuiDataModelChangedEvent dme);
}
