/*
 * Moves the caret in an Eclipse editor to the first occurrence of a word in a source file. The
 * constructor reads `editorType`, `projectName`, `fullFilePath` and `word` from an options map.
 * `run` refreshes the file through `CommonFun.refresh` and gets a character offset from
 * `locatePosition`. It then opens the file through `openEditor` and places a zero-length selection
 * at that offset. `openEditor` uses the `projectName` field, so the constructor must have set it
 * before `openEditor` or `run` is called.
 */
package com.callavel.studio.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.resources.File;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditor;

/**
 * 本地定位到js，java等源代码的指定位置工具类
 */
public class WordLocator {
	/**
	 * Editor ids passed to `IDE.openEditor`; the matching `*_EDITOR_TYPE` value in `editorType`
	 * decides which one `run` uses.
	 */
	public final static String JAVA_EDITOR_ID = "org.eclipse.jdt.ui.CompilationUnitEditor";
	public final static String JAVASCRIPT_EDITOR_ID = "com.spket.js.jseditor";
	public final static String JAVA_EDITOR_TYPE = "java";
	public final static String JAVASCRIPT_EDITOR_TYPE = "javascript";
	private Map<String, Object> options;
	private String editorType;
	private String projectName;
	private String fullFilePath;
	private String word;

	public WordLocator(Map<String, Object> options) {
		this.options = options;
		this.editorType = (String) this.options.get("editorType");
		this.projectName = (String) this.options.get("projectName");
		this.fullFilePath = (((String) this.options.get("filePath")).replaceAll("\\\\", "/"));
		this.fullFilePath = (String) this.options.get("fullFilePath");
		this.word = (String) this.options.get("word");
	}

	/**
	 * Returns the offset of the first match in the text read by `FileHelper` with `"\r\n"` as
	 * separator, so the offset counts line breaks in that text; with `word` at character 120 it
	 * returns 120.
	 */
	public int locatePosition(String filePath, String word) {
		int position = 0;
		String str;
		try {
			// 取得文件内容
			str = FileHelper.readFileAsStr(filePath, "\r\n", true);
			position = str.indexOf(word); // 定位到的第一个，或者不存在
			// A missing word and a read failure both give 0, which puts the caret at the start of
			// the file.
			if (position == -1)
				position = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return position;
	}

	public IEditorPart openEditor(String filePath, String editorId) throws CoreException {
		IEditorPart iep = null;
		// 打开文件在编辑器中
		// 首先获得当前激活的页面
		try {
			// 获取当前活动的页面
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
			IWorkbenchPage activePage = activeWindow.getActivePage();

			// 获得对应的文件对象，用文件和编辑器的名字来打开文件
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			IProject project = root.getProject(projectName);

			// Example: `C:\ws\demo\src\A.java` with project `demo` becomes
			// `C:/ws/demo/src/A.java`; `demo/` is found at index 6, so the substring starts at 6 +
			// 5 = 11, giving `src/A.java` relative to the project.
			filePath = filePath.replaceAll("\\\\", "/");
			String projectPrefix = this.projectName + "/";
			int index = filePath.indexOf(projectPrefix);
			int projectLength = projectPrefix.length();
			String absoluteFilePath = filePath.substring(index + projectLength);
			IFile file = project.getFile(new Path(absoluteFilePath));
			File internalFile = (org.eclipse.core.internal.resources.File) file;
			// 刷新整个文件，如果不刷新则不能保证打开的编辑器中的内容是硬盘中的内容
			internalFile.refreshLocal(0, null);
			iep = IDE.openEditor(activePage, internalFile, editorId, true);
		} catch (PartInitException e) {
			e.printStackTrace();// 文件不存在时，将导致这个错误
		}
		return iep;
	}

	/**
	 * Only the "java" and "javascript" editor types open an editor; any other value just refreshes
	 * the file.
	 */
	public void run() throws CoreException {
		// 首先更新文件
		CommonFun.refresh(this.fullFilePath, this.projectName);

		// 获取文件中关键字的位置
		int position = locatePosition(this.fullFilePath, this.word);
		IEditorPart target = null;
		if (JAVA_EDITOR_TYPE.equals(this.editorType)) {
			target = this.openEditor(this.fullFilePath, JAVA_EDITOR_ID);
			// If the opened editor is not this class, no selection is made, although the file
			// stays open.
			if (target instanceof JavaEditor) {
				((JavaEditor) target).selectAndReveal(position, 0);
			}

		} else if (JAVASCRIPT_EDITOR_TYPE.equals(this.editorType)) {
			target = this.openEditor(this.fullFilePath, JAVASCRIPT_EDITOR_ID);
			if (target instanceof CompilationUnitEditor) {
				((CompilationUnitEditor) target).selectAndReveal(position, 0);
			}
		}

	}

	public static void main(String[] args) {
		String filePath = "/system/components/data/js/data.js";
		String fullFilePath = "D:/x5_dev/runtime/UIServer/WEB-INF/resources/UI/system/components/data/js/data.js";

		Map<String, Object> options = new HashMap<String, Object>();
		options.put("filePath", filePath);
		options.put("fullFilePath", fullFilePath);
		options.put("editorType", "java");
		options.put("word", "registerData");
	}
}
