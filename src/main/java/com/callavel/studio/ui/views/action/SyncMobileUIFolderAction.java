/*
 * Menu action labeled for syncing to MOBILE_UI that keeps the explorer part but defines no run
 * behavior of its own.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.jface.action.Action;

/**
 * 同步到MOBILE_UI目录的菜单项
 *
 */
public class SyncMobileUIFolderAction extends Action{

	private ResourceExplorerPart resourceExplorerPart;

	public SyncMobileUIFolderAction(ResourceExplorerPart resourceExplorerPart) {
		super("同步到MOBILE_UI");
		this.resourceExplorerPart = resourceExplorerPart;
	}
}
