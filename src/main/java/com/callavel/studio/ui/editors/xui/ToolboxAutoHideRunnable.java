/*
 * When the side panel is shown and the editor maximized, cancels any pending hide job and
 * schedules a new system job that hides the toolbox 800 ms later.
 */
package com.callavel.studio.ui.editors.xui;

/**
 * 工具箱自动隐藏：编辑区最大化且工具箱显示时，鼠标离开工具箱一段时间后收起工具箱(期间鼠标回来则取消)
 */
class ToolboxAutoHideRunnable implements Runnable {
	final XuiEditorPart part;

	ToolboxAutoHideRunnable(XuiEditorPart part) {
		this.part = part;
	}

	public void run() {
		if (part.sidePanelShown && part.editorMaximized) {
			if (part.hideJob != null) {
				part.hideJob.cancel();
			}
			part.hideJob = new XuiEditorUpdateJob(part, "hide toolbox");
			part.hideJob.setSystem(true);
			part.hideJob.schedule(800);
		}
	}
}
