/*
 * JDT DeleteAction subclass that adds no behaviour; it is only built with the workbench site.
 */
package com.callavel.studio.ui.views.action.delete;

import org.eclipse.jdt.internal.ui.refactoring.reorg.DeleteAction;
import org.eclipse.ui.IWorkbenchSite;

/**
 * 资源管理器的删除操作：删除选中的Java元素和资源(经删除重构，带确认)
 */
@SuppressWarnings("restriction")
public class CCPDeleteAction extends DeleteAction {

	public CCPDeleteAction(IWorkbenchSite site) {
		super(site);
	}
}
