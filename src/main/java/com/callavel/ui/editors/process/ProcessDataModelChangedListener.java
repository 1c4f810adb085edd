/*
 * A callback interface that receives ProcessDataModelChangedEvent notifications from a process
 * data model.
 */
package com.callavel.ui.editors.process;

import java.util.EventListener;

/**
 * 流程数据模型变化监听
 */
public interface ProcessDataModelChangedListener extends EventListener {
	void processDataModelChanged(ProcessDataModelChangedEvent event);
}
