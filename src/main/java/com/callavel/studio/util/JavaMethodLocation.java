/*
 * Finds where a named method is declared in a Java source file under the BIZ path and opens that
 * file in a Java editor with the caret on it. The constructor derives the file location and the
 * method name from its inputs. run then gets a character offset from locatePosition, opens the
 * workspace file through openJavaEditor and moves the selection to that offset. locateLineNumber
 * and matches offer a line-based search that also compares parameter types, but run does not call
 * them.
 */
package com.callavel.studio.util;

import com.callavel.studio.StudioPlugin2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class JavaMethodLocation {
	/**
	 * The StudioConfig BIZ path plus the given fileName; the source file is read from basePath +
	 * "/dsrc/" + className + ".java".
	 */
	private String basePath;
	private String className;
	private String methodName;
	private Map<String, Object> attributes;

	/**
	 * 定位java文件中方法位置
	 * 
	 * @param fileName
	 *            相对于BIZ目录的路径
	 * @param attributes
	 *            包含"method","args"等属性，分别表示方法名称和形参类型
	 */
	public JavaMethodLocation(String fileName, Map<String, Object> attributes) {
		this.basePath = StudioConfig.getBIZPath() + fileName;
		this.attributes = attributes;
		// The "method" attribute is expected as "Class.method" and is split at the first dot, so
		// "FileHelper.writeFile" gives className "FileHelper" and methodName "writeFile".
		String m = (String) this.attributes.get("method");
		this.className = m.substring(0, m.indexOf("."));
		this.methodName = m.substring(m.indexOf(".") + 1);
	}

	/**
	 * Accepts a line that contains methodName; when an "args" String[] is set, the parameters
	 * between the next "(" and ")" must also have declared types equal to args in order.
	 */
	public boolean matches(String inputLine) {
		if (!inputLine.contains(methodName)) {
			return false;
		}
		// If "pattern" does not occur, indexOf gives -1 and the "(" search starts from the
		// beginning of the line.
		int sIndex = inputLine.indexOf("(", inputLine.indexOf("pattern"));
		if (sIndex == -1) {
			return false;
		}
		int eIndex = inputLine.indexOf(")", sIndex);
		if (eIndex == -1) {
			return false;
		}
		String[] args = (String[]) attributes.get("args");
		if (args == null) {
			return true;
		}
		String argsStr = inputLine.substring(sIndex + 1, eIndex);

		// 通过逗号对参数进行拆分
		String[] caseArgs = argsStr.split(",");
		for (int k = 0; k < caseArgs.length; k++) {
			// 这里只比较参数类型，不比较参数名称
			String caseArg = caseArgs[k].trim();
			// Each parameter must be exactly two tokens: "String a" passes with type "String",
			// while "final String a" or "String  a" with two spaces splits into three tokens and
			// fails.
			String[] caseTypes = caseArg.split("[\\s]"); // 以空格为分割符，这里认为参数和类型之间一定只有一个空格
			if (caseTypes.length == 2) {
				if (!caseTypes[0].equals(args[k])) {
					return false;
				}
			} else {
				return false; // 如果不是两段式，直接判断不成功
			}

		}
		return true;
	}

	/**
	 * 定位方法行号
	 * 
	 * @return 行号，如果方法不存在，返回0
	 */
	public int locateLineNumber() {
		// Holds the 1-based number of the first line for which matches holds; it stays 0 when no
		// line matches, the file is missing or reading fails, because every exception is printed
		// and swallowed.
		int lineNumber = 0;
		String tmp = basePath + "/dsrc/" + className + ".java";
		try {
			if (tmp != null && !tmp.equals("")) {
				File file = new File(tmp);
				if (!file.exists()) {
					throw (new Exception("文件：" + tmp + "不存在！"));
				}
				FileInputStream fis = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						fis));
				int n = 0;
				String inputLine = "";
				int lNumber = 0;
				while ((inputLine = br.readLine()) != null) {
					lNumber++;
					if (matches(inputLine)) {
						n = lNumber;
						break;
					}
				}
				br.close();

				lineNumber = n;
			} else {
				throw (new Exception("文件路径不能为空！"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return lineNumber;
	}

	/**
	 * 定位方法入口位置，这里直接定位到方法名称位置
	 */
	public int locatePosition() {
		// The offset is the first occurrence of methodName anywhere in the string
		// FileHelper.readFileAsStr returns, so an earlier call or comment is found before the
		// declaration; 0 means both "not found" and "found at the very start".
		int position = 0;
		String fullClassPath = basePath + "/dsrc/" + className + ".java";
		try {
			String methodName = this.methodName;
			String s = FileHelper.readFileAsStr(fullClassPath, "\r\n", true);
			int index = s.indexOf(methodName);
			if (index != -1) {
				position = index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return position;
	}

	/**
	 * 打开java编辑器
	 */
	public IEditorPart openJavaEditor(String pathStr, String editorId) {
		try {
			IWorkbenchPage activePage = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace()
					.getRoot();
			IProject project = workspaceRoot.getProject("/"
					+ StudioPlugin2.BIZ);
			// Replaces each literal pair of backslashes with "/"; the text after "/" + BIZ + "/"
			// then becomes the project-relative path, e.g. ".../BIZ/sales/dsrc/A.java" gives
			// "sales/dsrc/A.java".
			pathStr = pathStr.replace("\\\\", "/");
			String perspectiveId = pathStr.substring(pathStr.indexOf("/"
					+ StudioPlugin2.BIZ + "/")
					+ ("/" + StudioPlugin2.BIZ + "/").length());
			IFile file = project.getFile(new Path(perspectiveId));
			// Returns the opened editor, or null when the editor cannot be initialised.
			IEditorPart ownerEditor = IDE.openEditor(activePage,
					(org.eclipse.core.internal.resources.File) file, editorId,
					true);
			return ownerEditor;
		} catch (PartInitException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * 跳转编辑
	 */
	public void run() {
		// Refreshes the BIZ path before the file is located and opened.
		CommonFun.refresh(basePath, "/" + StudioPlugin2.BIZ);// 刷新指定路径
		String editorId = "org.eclipse.jdt.ui.CompilationUnitEditor";
		String fullClassPath = basePath + "/dsrc/" + className + ".java";
		int position = locatePosition();
		IEditorPart editor = openJavaEditor(fullClassPath, editorId);
		// Only a JavaEditor gets the caret moved; a zero-length selection at position puts the
		// cursor on the method name.
		if (editor instanceof JavaEditor) {
			((JavaEditor) editor).selectAndReveal(position, 0);
		}
	}

	public static boolean OVER = false;

	/**
	 * Runs one lookup with a fixed path and sample attributes.
	 */
	public static void main(String[] args) {
		String path = "D:/workspace3.4.2/X5_studio/src/com/callavel/studio/util/FileHelper.java";
		String[] argTypes = {"String","String","String"};
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("method", "writeFile");
		attributes.put("args", argTypes);
		JavaMethodLocation j = new JavaMethodLocation(path, attributes);
		j.run();
	}

}
