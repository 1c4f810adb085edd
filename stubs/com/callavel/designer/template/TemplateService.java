/*
 * Stand-in for the runtime's template service (UI2/system/templates/common/classes, not in this project), which the
 * template page of the new-W wizard (sample UI2/system/templates/index.w) calls through the studio's /xuiajax.do:
 * it writes the chosen template as the new .w into the folder that NewWFileWizardDialog handed the page (targetPath),
 * closes the dialog and opens the file in the designer.
 */
package com.callavel.designer.template;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.wizard.NewWFileWizardDialog;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class TemplateService {

	/** 按模板新建W文件，返回提示信息 */
	public static String newW(Map<String, Object> params) throws Exception {
		String fileName = ((String) params.get("fileName")).trim();
		if (fileName.equals(""))
			return "请输入文件名";
		if (!fileName.endsWith(".w"))
			fileName += ".w";
		File target = new File((String) params.get("targetPath"), fileName);
		if (target.exists())
			return "文件已存在：" + target.getName();
		String source = FileHelper.readFileAsStr(StudioConfig.getUIPath() + params.get("template"), "\n", true, "UTF-8");
		FileHelper.writeFile(target.getAbsolutePath(), source, "UTF-8");
		final IFile file = StudioPlugin2.getWorkspace().getRoot().getFileForLocation(new Path(target.getAbsolutePath()));
		file.getParent().refreshLocal(IResource.DEPTH_ONE, null);
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				NewWFileWizardDialog.closeDialog();
				try {
					IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return "已创建：" + target.getName();
	}
}
