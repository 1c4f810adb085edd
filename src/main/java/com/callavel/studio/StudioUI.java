/*
 * Holds one public string constant naming the resource explorer part class.
 */
package com.callavel.studio;

public class StudioUI{


	/**
	 * 工作空间下面的资源管理器
	 * 
	 */
	public static final String ID_STUDIO_RESOURCE = "com.callavel.studio.internal.ui.resourceview.ResourceExplorerPart";

}
