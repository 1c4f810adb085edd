/*
 * Generates Eclipse project metadata for the studio's UI, BIZ and native directories and for Java
 * model directories, then imports each resulting project into the running workspace. The public
 * entry points write .project, .classpath and .settings files through FileHelper, either as plain
 * strings or as dom4j documents. Each entry point finishes by handing its .project files to
 * createProject. createProject wraps each file in a ProjectRecord, deletes any workspace project
 * with the same name without deleting its contents, recreates and opens it, refreshes it and runs
 * a clean jshint build. Directory roles are told apart by comparing paths with StudioConfig's UI
 * and BIZ paths, and most failures are printed rather than thrown.
 */
package com.callavel.studio;

import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;

/**
 * eclipse项目管理类
 */
public class CallavelProjectManager {

	/**
	 * Single shared instance created lazily by getInstance; it is the class's only field, so
	 * callers share nothing beyond this reference.
	 */
	private static CallavelProjectManager instance = null;

	/**
	 * Returns the instance, constructing it on the first call and reusing it afterwards.
	 */
	public static CallavelProjectManager getInstance() {
		if (instance == null)
			instance = new CallavelProjectManager();
		return instance;
	}

	// 创建.project文件
	public void buidProject() {
		// Copies jshint config into the UI directory when missing, then builds and imports the
		// projects; in non-open-source mode the BIZ project is written first and its .project
		// leads the list, giving three projects instead of two.
		File[] projectFiles = null;

		String uiPath = StudioConfig.getUIPath();
		String bizPath = StudioConfig.getBIZPath();
		String nativePath = StudioConfig.getNativePath();
		File jshintFile = new File(uiPath + "/.jshintrc");
		// Existing .jshintrc and jshint prefs files are never overwritten, so local edits survive
		// a rebuild.
		if (!jshintFile.exists()) {
			FileHelper.copyfile(StudioConfig.getStudioConfigBasePath() + "/.jshintrc", uiPath);
		}
		File jshintPrefsFile = new File(uiPath + "/.settings/com.eclipsesource.jshint.ui.prefs");
		if (!jshintPrefsFile.exists()) {
			FileHelper.copyfile(StudioConfig.getStudioConfigBasePath() + "/com.eclipsesource.jshint.ui.prefs",
					uiPath + "/.settings");
		}

		if (!StudioConfig.isOpenSourceMode()) {
			buildUIorBIZProject(StudioPlugin2.BIZ, bizPath, StudioConfig.getBusnessServerPath());
			projectFiles = new File[3];
			projectFiles[0] = new File(bizPath + "/.project");
			projectFiles[1] = new File(uiPath + "/.project");
			projectFiles[2] = new File(nativePath + "/.project");
		} else {
			projectFiles = new File[2];
			projectFiles[0] = new File(uiPath + "/.project");
			projectFiles[1] = new File(nativePath + "/.project");
		}

		buildUIorBIZProject(StudioPlugin2.UI, uiPath, StudioConfig.getUIServerPath());
		// The native directory is passed as its own web path, so its classpath is built from
		// nativePath/WEB-INF/lib.
		buildUIorBIZProject(StudioConfig.nativeDirName, nativePath, nativePath);
		// All metadata must be on disk before import, since each ProjectRecord reads its .project
		// file when it is created.
		createProject(projectFiles);
	}

	public void buildUIorBIZProject(String dirName, String dirPath, String webPath) {
		// Writes settings first, then .project, then .classpath when webPath is non-null; any
		// exception is printed and silently skips the remaining steps for this directory.
		try {
			File projectFile = new File(dirPath + "/.project");
			writeProjectSettings(projectFile);
			writeProjectFile(dirName, dirPath);
			if (webPath != null) {
				writeWebClasspath(webPath, dirPath, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void buildJavaProject(String dirName, String dirPath, Map<String, List<?>> config,
			Map<String, String> outputs) {
		// Expects config to map "classpathentity" to String[] entries and "lib" to jar paths;
		// index 0 of each entry is a source path, index 1 is both the linked folder name and the
		// source output, and index 2 is the linked folder location.
		try {
			// Backslashes become forward slashes so the later "/WEB-INF/" search and "/.project"
			// path building also work on Windows paths.
			dirPath = dirPath.replace("\\", "/");
			List classPathEntries = config.get("classpathentity");
			List libs = config.get("lib");

			writeProjectFileWithLinks(dirPath, dirName, classPathEntries);
			writeJavaClasspath(dirPath, classPathEntries, libs, outputs);

			// The project is imported as soon as its .project and .classpath exist; src and dsrc
			// are created afterwards if absent, and settings are written last.
			File[] projectFiles = new File[1];
			projectFiles[0] = new File(dirPath + "/.project");
			createProject(projectFiles);

			File srcDir = new File(dirPath + "/src");
			if (!srcDir.exists()) {
				srcDir.mkdir();
			}
			File dsrcDir = new File(dirPath + "/dsrc");
			if (!dsrcDir.exists()) {
				dsrcDir.mkdir();
			}
			writeProjectSettings(projectFiles[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeProjectFile(String dirName, String dirPath) throws Exception {
		// A .project under the BIZ path counts as non-web, matched case-insensitively by prefix,
		// e.g. "D:/Biz/x/.project" against a BIZ path of "D:/biz".
		String filePath = dirPath + "/.project";
		String rebuiltPath = CommonUtil.rebuildFilePath(filePath);
		boolean isWebProject = true;
		String bizPath = CommonUtil.rebuildFilePath(StudioConfig.getBIZPath());
		if (rebuiltPath.toLowerCase().startsWith(bizPath.toLowerCase())) {
			isWebProject = false;
		}
		File file = new File(filePath);
		// For an existing web project, only the first JavaScript nature is removed, and the file
		// is saved only if one was found; an existing BIZ .project is left untouched.
		if (file.exists() && isWebProject) {
			Document doc = FileHelper.readFileAsXML(filePath);

			List list = doc.selectNodes(
					"/projectDescription/natures/nature[text()='org.eclipse.wst.jsdt.core.jsNature']");
			if (list.size() != 0) {
				Element e = (Element) list.get(0);
				e.getParent().remove((Element) list.get(0));// 删除该节点
				FileHelper.saveFile(filePath, doc.asXML());
			}
			return;
		}
		// A missing .project gets a fresh template with the Java builder and nature; the jshint
		// builder is added only when dirName equals the UI directory name.
		if (!file.exists()) {
			StringBuffer settingBuffer = new StringBuffer();
			settingBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			settingBuffer.append("<projectDescription>\n");
			settingBuffer.append("\t<name>" + dirName + "</name>\n");
			settingBuffer.append("\t<comment>x5 project</comment>\n");
			settingBuffer.append("\t<projects>\n");
			settingBuffer.append("\t</projects>\n");
			settingBuffer.append("\t<buildSpec>\n");
			settingBuffer.append("\t\t<buildCommand>\n");
			settingBuffer.append("\t\t\t<name>org.eclipse.jdt.core.javabuilder</name>\n");
			settingBuffer.append("\t\t\t<arguments>\n");
			settingBuffer.append("\t\t\t</arguments>\n");
			settingBuffer.append("\t\t</buildCommand>\n");

			settingBuffer.append(dirName.equals(StudioConfig.getUIDirName()) ? "\t\t<buildCommand>\n"
					+ "\t\t\t<name>com.eclipsesource.jshint.ui.builder</name>\n"
					+ "\t\t\t<arguments></arguments>\n" + "\t\t</buildCommand>\n" : "");

			settingBuffer.append("\t</buildSpec>\n");
			settingBuffer.append("\t<natures>\n");
			settingBuffer.append("\t\t<nature>org.eclipse.jdt.core.javanature</nature>\n");
			settingBuffer.append("\t</natures>\n");
			settingBuffer.append("</projectDescription>");

			FileHelper.saveFile(filePath, settingBuffer.toString());
		}
	}

	private void writeProjectFileWithLinks(String dirPath, String dirName, List<String[]> classPathEntries)
			throws Exception {
		// Unlike writeProjectFile, this always overwrites .project and adds a linked folder for
		// each classpath entry.
		StringBuffer settingBuffer = new StringBuffer();
		settingBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		settingBuffer.append("<projectDescription>\n");
		settingBuffer.append("\t<name>" + dirName + "</name>\n");
		settingBuffer.append("\t<comment>x5 project</comment>\n");
		settingBuffer.append("\t<projects>\n");
		settingBuffer.append("\t</projects>\n");
		settingBuffer.append("\t<buildSpec>\n");
		settingBuffer.append("\t\t<buildCommand>\n");
		settingBuffer.append("\t\t\t<name>org.eclipse.jdt.core.javabuilder</name>\n");
		settingBuffer.append("\t\t\t<arguments>\n");
		settingBuffer.append("\t\t\t</arguments>\n");
		settingBuffer.append("\t\t</buildCommand>\n");

		if (dirName.equals(StudioConfig.getUIDirName())) {
			settingBuffer.append("\t\t<buildCommand>\n");
			settingBuffer.append("\t\t\t<name>com.eclipsesource.jshint.ui.builder</name>\n");
			settingBuffer.append("\t\t\t<arguments></arguments>\n");
			settingBuffer.append("\t\t</buildCommand>\n");
		}

		settingBuffer.append("\t</buildSpec>\n");
		settingBuffer.append("\t<natures>\n");
		settingBuffer.append("\t\t<nature>org.eclipse.jdt.core.javanature</nature>\n");
		settingBuffer.append("\t</natures>\n");

		// With a null or empty entry list, the linkedResources element is omitted altogether.
		if (classPathEntries != null && classPathEntries.size() > 0) {
			settingBuffer.append("\t<linkedResources>\n");
			String[] entry = null;
			for (int i = 0; i < classPathEntries.size(); i++) {
				entry = classPathEntries.get(i);
				settingBuffer.append("\t\t<link>\n");
				settingBuffer.append("\t\t\t<name>" + entry[1] + "</name>\n");
				// Type 2 marks the link as a folder, matching IResource.FOLDER.
				settingBuffer.append("\t\t\t<type>2</type>\n");
				settingBuffer.append("\t\t\t<location>" + entry[2] + "</location>\n");
				settingBuffer.append("\t\t</link>\n");
			}
			settingBuffer.append("\t</linkedResources>\n");
		}

		settingBuffer.append("</projectDescription>");

		FileHelper.saveFile(dirPath + "/.project", settingBuffer.toString());
	}

	/*
	 * 写eclipse项目文件信息
	 */
	private void writeWebClasspath(String webPath, String dirPath, boolean outputClassed) throws Exception {
		// Maps lowercased jar base names to javadoc jars under doc/java, e.g. "Foo.javadoc.jar"
		// gives key "foo", which later matches "foo.jar"; a missing folder yields an empty map.
		File[] javadocFiles = new File(StudioConfig.getStudioAppRootPath() + "/doc/java").listFiles();
		Map<String, File> javadocMap = new HashMap<String, File>();
		for (File file : (javadocFiles != null ? javadocFiles : new File[0])) {
			String jpath = file.getName().toLowerCase();
			if (jpath.endsWith(".javadoc.jar")) {
				javadocMap.put(jpath.replace(".javadoc.jar", ""), file);
			}
		}

		String filePath = dirPath + "/.classpath";
		File file = new File(filePath);
		// An existing .classpath is only patched when it has more than five entries; smaller files
		// are always regenerated.
		if (file.exists()) {
			boolean needReWrite = false;
			Document document = FileHelper.readFileAsXML(filePath);
			List list = document.selectNodes("//classpathentry");
			if (list.size() > 5) {
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					Element node = (Element) iterator.next();
					Attribute attr = node.attribute("path");
					// Rebases the part of each path before "/WEB-INF/" onto dirPath's, e.g.
					// "D:/old/WEB-INF/lib/a.jar" with dirPath "E:/app/WEB-INF/src" becomes
					// "E:/app/WEB-INF/lib/a.jar"; paths without that marker keep their value.
					String text = attr.getValue().replace("\\", "/");
					int webInfIdx = text.indexOf("/WEB-INF/");
					int dirWebInfIdx = dirPath.indexOf("/WEB-INF/");
					if ((webInfIdx != -1) && dirWebInfIdx != -1) {
						if (!text.substring(0, webInfIdx).equals(dirPath.substring(0, dirWebInfIdx))) {
							attr.setValue(dirPath.substring(0, dirWebInfIdx) + text.substring(webInfIdx));
						}
					}
					File path = new File(attr.getValue());
					// A single absolute path that does not exist stops the scan and forces a full
					// rewrite, discarding the rebased document.
					if (path.isAbsolute() && !path.exists()) {
						needReWrite = true;
						break;
					}
				}
				if (!needReWrite) {
					// Every path checked out, so the rebased document is saved and regeneration is
					// skipped.
					FileHelper.writeformatXMLFile(filePath, document, "UTF-8");
					return;
				}
			}
		}

		// Regeneration lists the JRE container and each .jar file directly in webPath/WEB-INF/lib,
		// attaching a javadoc_location attribute when the javadoc map has a matching key;
		// directories and other extensions are skipped.
		String webLibPath = webPath + "/WEB-INF/lib";
		File[] files = new File(webLibPath).listFiles();
		StringBuffer settingBuffer = new StringBuffer();
		settingBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		settingBuffer.append("<classpath>\n");
		settingBuffer.append(
				"  <classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>\n");

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String jarpath = files[i].getName().toLowerCase();
				if (!files[i].isFile() || !jarpath.endsWith(".jar")) {
					continue;
				}
				settingBuffer.append("  <classpathentry kind=\"lib\" path=\"" + files[i].getAbsoluteFile() + "\"");
				String key = jarpath.replace(".jar", "");
				if (javadocMap.containsKey(key)) {
					settingBuffer.append(">\n");
					settingBuffer.append("    <attributes>\n");
					settingBuffer.append("      <attribute name=\"javadoc_location\" value=\"jar:file:/"
							+ javadocMap.get(key).getAbsolutePath().replaceAll("\\\\", "/") + "!/\"/>\n");
					settingBuffer.append("    </attributes>\n");
					settingBuffer.append("  </classpathentry>\n");
				} else {
					settingBuffer.append("/>\n");
				}
			}
		}
		// biz-system.jar under dirPath is added when present, and its javadoc is looked up under
		// the key "system".
		File libsystem = new File(dirPath + "/system/logic/code/lib/biz-system.jar");
		if (libsystem.exists()) {
			settingBuffer.append(
					"  <classpathentry kind=\"lib\" path=\"" + dirPath + "/system/logic/code/lib/biz-system.jar" + "\"");
			String key = "system";
			if (javadocMap.containsKey(key)) {
				settingBuffer.append(">\n");
				settingBuffer.append("    <attributes>\n");
				settingBuffer.append("      <attribute name=\"javadoc_location\" value=\"jar:file:/"
						+ javadocMap.get(key).getAbsolutePath().replaceAll("\\\\", "/") + "!/\"/>\n");
				settingBuffer.append("    </attributes>\n");
				settingBuffer.append("  </classpathentry>\n");
			} else {
				settingBuffer.append("/>\n");
			}
		}
		// A "classes" output entry is written only when outputClassed is true; the shown caller
		// passes false.
		if (outputClassed) {
			settingBuffer.append("<classpathentry kind=\"output\" path=\"classes\"/>\n");
		}
		settingBuffer.append("</classpath>");
		FileHelper.saveFile(filePath, settingBuffer.toString());
	}

	/*
	 * 写eclipse项目文件信息
	 */
	private void writeJavaClasspath(String dirPath, List<String[]> classPathEntries, List<String> libs,
			Map<String, String> outputs) throws Exception {
		// For example, "E:/app/WEB-INF/model" takes its jars from "E:/app/WEB-INF/lib".
		int webInfIdx = dirPath.indexOf("/WEB-INF/");
		// 模型目录不在WEB-INF下时，取业务服务的WEB-INF/lib
		String webLibPath = (webInfIdx == -1 ? StudioConfig.getBusnessServerPath() : dirPath.substring(0, webInfIdx)) + "/WEB-INF/lib";
		File[] files = new File(webLibPath).listFiles();
		StringBuffer settingBuffer = new StringBuffer();
		settingBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		settingBuffer.append("<classpath>\n");
		// Source entries are written first, so they precede the JRE container and the libraries in
		// classpath order.
		if (classPathEntries != null && classPathEntries.size() > 0) {
			String[] entry = null;
			for (int i = 0; i < classPathEntries.size(); i++) {
				entry = classPathEntries.get(i);
				settingBuffer.append(
						"  <classpathentry kind=\"src\" path=\"" + entry[0] + "\" output=\"" + entry[1] + "\"/>\n");
			}
		}
		settingBuffer.append(
				"  <classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>\n");

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String jarpath = files[i].getName().toLowerCase();
				if (!files[i].isFile() || !jarpath.endsWith(".jar")) {
					continue;
				}
				// Jar paths are canonicalized and passed through rebuildFilePath, whereas
				// writeWebClasspath writes absolute paths as they are.
				settingBuffer
						.append("  <classpathentry kind=\"lib\" path=\""
								+ CommonUtil.rebuildFilePath(files[i].getCanonicalPath())
								+ "\"/>\n");
			}
		}
		// Extra libs are appended verbatim, without any existence check.
		if (libs != null && libs.size() > 0) {
			for (int i = 0; i < libs.size(); i++) {
				settingBuffer.append("  <classpathentry kind=\"lib\" path=\"" + libs.get(i) + "\"/>\n");
			}
		}

		Entry<String, String> entry;
		for (Iterator<Entry<String, String>> iterator = outputs.entrySet().iterator(); iterator.hasNext();) {
			entry = iterator.next();
			String output = entry.getValue().toString();
			// The last three characters of each output value are replaced with "classes", e.g.
			// "E:/app/mod/bin" becomes "E:/app/mod/classes"; outputs must be non-null and each
			// value at least three characters long.
			String outputClass = output.substring(0, output.length() - 3) + "classes";
			settingBuffer.append("  <classpathentry kind=\"lib\" path=\"" + outputClass + "\"/>\n");
		}
		settingBuffer.append("</classpath>");
		FileHelper.saveFile(dirPath + "/.classpath", settingBuffer.toString());
	}

	public String getPathByDocBase(String docBase) {
		// Keeps the text after the last backslash with a leading slash, e.g. "C:\web\app" gives
		// "/app"; without a backslash idx is -1, so "app" also gives "/app".
		int idx = docBase.lastIndexOf("\\");
		return "/" + docBase.substring(idx + 1);
	}

	/*
	 * 写项目设置
	 */
	private void writeProjectSettings(File projectFile) {
		// Strips the nine characters of "/.project" to get the project directory, so projectFile
		// must be named .project.
		String projectPath = projectFile.getAbsolutePath();
		String path = projectPath.substring(0, projectPath.length() - "/.project".length());

		FileWriter out1 = null;
		FileWriter out2 = null;
		FileWriter out3 = null;
		FileWriter out4 = null;
		try {
			/* 创建文件,如果已存在,则不创建 */
			File dir = new File(path + "/.settings");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(path + "/.settings/org.eclipse.core.resources.prefs");
			// The resources prefs file is rewritten on every call with a timestamp and UTF-8
			// project encoding.
			out1 = new FileWriter(file);
			out1.append("#" + new Date().toLocaleString() + "\n");
			out1.append("eclipse.preferences.version=1" + "\n");
			out1.append("encoding/<project>=UTF-8" + "\n");
			out1.flush();

			String filePath = CommonUtil.rebuildFilePath(path);
			String bizPath = StudioConfig.getBIZPath();
			// BIZ directories stop here, after the encoding prefs are written; the finally block
			// still closes the writer.
			if (filePath.toLowerCase().startsWith(bizPath.toLowerCase())) {
				return;
			}

			boolean isUIProject = false;
			String uiPath = StudioConfig.getUIPath();
			if (filePath.toLowerCase().startsWith(uiPath.toLowerCase())) {
				isUIProject = true;
			}

			// The JavaScript scope and supertype files are created only when absent; the scope
			// uses the UI library for paths under the UI path and the mobile UI library otherwise.
			File jsdtScope = new File(path + "/.settings/.jsdtscope");
			if (!jsdtScope.exists()) {
				out2 = new FileWriter(jsdtScope);
				out2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				out2.append("<classpath>\n");
				out2.append(
						"<classpathentry kind=\"con\" path=\"org.eclipse.wst.jsdt.launching.baseBrowserLibrary\"/>\n");
				out2.append("<classpathentry kind=\"con\" path=\"org.eclipse.wst.jsdt.launching.JRE_CONTAINER\"/>\n");
				out2.append("<classpathentry excluding=\"**/**\" kind=\"src\" path=\"\"/>\n");
				out2.append("<classpathentry kind=\"con\" path=\"org.eclipse.wst.jsdt.USER_LIBRARY/"
						+ (isUIProject ? StudioJsLibraryInit.UI_LIBRARY_NAME : StudioJsLibraryInit.MOBILEUI_LIBRARY_NAME)
						+ "\"/>\n");
				out2.append("<classpathentry kind=\"output\" path=\"\"/>\n");
				out2.append("</classpath>\n");
				out2.flush();
			}

			File superTypeContainer = new File(path + "/.settings/org.eclipse.wst.jsdt.ui.superType.container");
			if (!superTypeContainer.exists()) {
				out3 = new FileWriter(superTypeContainer);
				out3.append("org.eclipse.wst.jsdt.launching.baseBrowserLibrary");
				out3.flush();
			}

			File superTypeName = new File(path + "/.settings/org.eclipse.wst.jsdt.ui.superType.name");
			if (!superTypeName.exists()) {
				out4 = new FileWriter(superTypeName);
				out4.append("Window");
				out4.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each writer is closed in its own try, so a failing close does not stop the others
			// from closing.
			if (out1 != null) {
				try {
					out1.close();
					out1 = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out2 != null) {
				try {
					out2.close();
					out2 = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out3 != null) {
				try {
					out3.close();
					out3 = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out4 != null) {
				try {
					out4.close();
					out4 = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 创建工程
	public void createProject(final File[] files) {
		// Runs as a WorkspaceModifyOperation with one unit of progress per file; cancellation is
		// checked once, before the loop starts.
		WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					monitor.beginTask("", files.length);
					if (monitor.isCanceled())
						throw new OperationCanceledException();

					for (int i = 0; i < files.length; i++) {
						ProjectRecord record = new ProjectRecord(files[i]);
						createWorkspaceProject(record, new SubProgressMonitor(monitor, 1));
					}
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Runs through the active workbench window with fork and cancel enabled; failures from
			// createWorkspaceProject arrive wrapped in InvocationTargetException and are only
			// printed.
			StudioPlugin2.getDefault().getWorkbench().getActiveWorkbenchWindow().run(true, true, operation);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private boolean createWorkspaceProject(ProjectRecord record, IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		// A project already located at the BIZ or UI path is skipped with false, so it is neither
		// deleted nor recreated.
		String projectName = record.getProjectName();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProject project = workspace.getRoot().getProject(projectName);

		String dirPath = project.getLocation() != null ? project.getLocation().toString() : "";
		if (dirPath.equals(StudioConfig.getBIZPath()) || dirPath.equals(StudioConfig.getUIPath())) {
			return false;
		}
		try {
			// Removes any existing project with this name but keeps its files on disk
			// (deleteContent false, force true); a failure here is printed and creation still goes
			// ahead.
			project.delete(false, true, monitor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without a loaded description a new one is made; a location under the workspace root is
		// set to null, which selects the default location.
		if (record.description == null) {
			// create the new project operation
			record.description = workspace.newProjectDescription(projectName);
			IPath locationPath = new Path(record.projectFile.getAbsolutePath());
			// if it is under the root use the default location
			if (Platform.getLocation().isPrefixOf(locationPath)) {
				record.description.setLocation(null);
			} else {
				record.description.setLocation(locationPath);
			}
		} else {
			// A loaded description keeps its other settings but takes the record's project name.
			record.description.setName(projectName);
		}

		try {
			// Progress is split 30 for create and 70 for open; the project is then fully refreshed
			// and cleaned with the jshint builder.
			monitor.beginTask(DataTransferMessages.WizardProjectsImportPage_CreateProjectsTask, 100);
			project.create(record.description, new SubProgressMonitor(monitor, 30));
			project.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 70));
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, "com.eclipsesource.jshint.ui.builder", null, null);
		} catch (CoreException e) {
			// CoreException is wrapped so the operation can pass it on as its declared exception
			// type.
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
		return true;
	}

	/**
	 * Holds a .project file, its loaded description and the project name; the constructor fills in
	 * the description and name immediately.
	 */
	public class ProjectRecord {
		File projectFile;

		IProjectDescription description;

		String projectName;

		Object source; // import source

		/**
		 * Create a record for a project based on the info in the file.
		 * 
		 * @param file
		 *            the <code>.project</code> file for the project.
		 */
		ProjectRecord(File file) {
			this.projectFile = file;
			loadDescription();
		}

		/**
		 * Try to load the description.
		 */
		private void loadDescription() {
			// For a folder directly in the workspace root, a fresh description is named after the
			// folder, e.g. "/ws/shop/.project" gives "shop"; for other files the description is
			// read from disk.
			IProjectDescription result = null;

			try {
				if (source != null) {
					InputStream stream = null;
					if (stream != null) {
						result = IDEWorkbenchPlugin.getPluginWorkspace().loadProjectDescription(stream);
						stream.close();
					}
				} else {
					IPath path = new Path(projectFile.getPath());
					if (isDirectChildOfWorkspace(path)) {
						projectName = path.segment(path.segmentCount() - 2);
						result = IDEWorkbenchPlugin.getPluginWorkspace().newProjectDescription(projectName);
					} else {
						result = IDEWorkbenchPlugin.getPluginWorkspace().loadProjectDescription(path);
					}
				}
			} catch (CoreException e) {
				// no good couldn't get the name
			} catch (IOException e) {
			}

			// Any load failure leaves the description null and the name empty.
			if (result == null) {
				description = null;
				projectName = "";//$NON-NLS-1$
			} else {
				description = result;
				projectName = description.getName();
			}
		}

		/**
		 * Whether the folder holding the <code>.project</code> file lies
		 * directly in the workspace root.
		 */
		private boolean isDirectChildOfWorkspace(IPath path) {
			// Drops the file name and its folder, e.g. "/ws/shop/.project" becomes "/ws", and
			// compares the result with the workspace root; paths with fewer than two segments
			// never count.
			if (path.segmentCount() < 2) {
				return false;
			}
			path = path.removeLastSegments(2);
			return path.toFile().equals(Platform.getLocation().toFile());

		}

		public String getProjectName() {
			return projectName;
		}
	}
}
