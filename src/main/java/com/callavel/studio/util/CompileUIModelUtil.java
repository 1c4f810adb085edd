/*
 * Compiles the Java sources of a UI model and of every model it includes or uses. The static block
 * builds the shared classpath fragments once; each fragment that starts with a separator can be
 * appended straight onto another. compiler parses the model config, and collectModelEntries turns
 * the model tree into an ordered list of source-dir and classpath pairs. compiler then compiles
 * each pair into its sibling classes directory and copies the non-Java files there. Finished
 * source dirs are recorded in srcPath2Classes, so a map passed again skips work already done.
 */
package com.callavel.studio.util;

import com.callavel.design.model.ModelCfg;
import com.callavel.design.model.ModelParser;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompileUIModelUtil {
	
	private static String studioClassPath = "";
	private static String uiServerLibPath = ""; 
	private static String servletApiClassPath = "";
	private static String reportServerLibPath = "";
	private static String uiBasePath;
	private static String dependLibPath = "";

	static {
		uiBasePath = StudioConfig.getUIPath();
		// Drops the last path segment of the UI path, so "/a/b" becomes "/a"; uiDir is added back
		// onto this base later.
		uiBasePath = uiBasePath.substring(0, uiBasePath.lastIndexOf("/"));
		
		studioClassPath = buildStudioClassPath();
		String reportLibPath = StudioConfig.getRuntimePath() + "/ReportServer/WEB-INF/lib";
		// Each jar is prefixed with the separator, so the whole string can be concatenated after
		// another classpath fragment.
		reportServerLibPath = OS.classPathSeparator
                + reportLibPath
                + "/jfreechart-1.0.9_v20090731_update20100302.jar"
                + OS.classPathSeparator
                + reportLibPath
                + "/chart-callavel.jar";
		uiServerLibPath = CompileBizModelUtil.getLib(StudioConfig.getRuntimePath() + "/UIServer/WEB-INF/lib");
		String tomcatPath = StudioConfig.getTomcatPath();
		String servletApiJarPath = tomcatPath + "/lib";
		servletApiClassPath = OS.classPathSeparator + servletApiJarPath + "/servlet-api.jar";
		dependLibPath=XuiDynJavaManager.getDependLib();
	}
	
	public static void compiler(String destPath, Map<String, ModelCfg> modelCfgMap, Map<String, String> srcPath2Classes, 
			boolean compileDir) {		
		String uiDir = "/" + StudioPlugin2.UI;
		ModelCfg modelCfg = ModelParser.parseUIModelCfg(uiBasePath, destPath, modelCfgMap);
		List<String[]> itemList = new ArrayList<String[]>();		
		collectModelEntries(modelCfg, itemList, uiBasePath, compileDir);			
		
		for (String[] entry : itemList) {
			// Entries with a null path only carry library jars forward to later entries. Paths
			// already in srcPath2Classes were compiled by an earlier call.
			if (entry[0] == null || srcPath2Classes.containsKey(entry[0])) continue;
			if(entry[0].startsWith(uiDir) || entry[0].startsWith(ModelParser.UI_DIR)) {
				String srcPath = uiBasePath + entry[0];
				boolean buileXui = false;
				// Designer and template directories are compiled against dependLibPath instead of
				// studio.jar.
				if (entry[0].endsWith("/designer") || entry[0].contains("/designer/") || entry[0].endsWith("/designerCommon") || entry[0].contains("/designerCommon/")) {
					buileXui = true;
				}
				if (entry[0].endsWith("/templates") || entry[0].contains("/templates/")) {
					buileXui = true;
				}
									
				List<String> filePathList = new ArrayList<String>();
				List<String> otherfilePathList = new ArrayList<String>();
				CompileBizModelUtil.getJavaFilePathList(new File(srcPath), filePathList, otherfilePathList);
		
				LogUtil.info("开始编译Java源文件目录: " + entry[0]);		
				
				boolean isIncludeModelUnzipDir = false;
				// When getOrgFileName maps the relative path to a different one, the sources are
				// treated as coming from an unzipped model directory.
				String relativePath = srcPath.replace(uiBasePath + uiDir, "");
				String orgFileName = ModelParser.getOrgFileName(relativePath);
				if(!orgFileName.equals(relativePath)) {
					isIncludeModelUnzipDir = true;
				}
				
				String sourcePath = uiBasePath + uiDir + orgFileName;
				// Swaps the trailing three characters for "classes", so ".../m/src" gives
				// ".../m/classes" and ".../m/dsrc" gives ".../m/dclasses".
				String classesPath = sourcePath.substring(0, sourcePath.length()-3) + "classes";
				File classFile = new File(classesPath);
				if(!classFile.exists()) {
					classFile.mkdirs();
				} else if(!isIncludeModelUnzipDir) {
					FileHelper.deleteDirectFiles(classFile);
					classFile.mkdirs();
				}
				
				if(filePathList.size() > 0) {
					List<String> argList = new ArrayList<String>();
					argList.add("-encoding");
		        	argList.add("utf-8");
					argList.add("-sourcepath");
					argList.add(sourcePath);
				    argList.add("-d");
					argList.add(classesPath);
					
					argList.add("-cp");
					if(buileXui) {
						// entry[1] is the chained output directories and jars of the models
						// collected before this one, so their classes resolve.
						argList.add(CompileUIModelUtil.dependLibPath  + uiServerLibPath + servletApiClassPath + reportServerLibPath + OS.classPathSeparator + entry[1]);
					}else {
						argList.add(studioClassPath + uiServerLibPath + servletApiClassPath + reportServerLibPath + OS.classPathSeparator + entry[1]);
					}
					argList.addAll(filePathList);
					try {
						String[] args = argList.toArray(new String[argList.size()]);
						JavaCompiler.compilerThrowError(args);
					} catch (Exception e) {
						LogUtil.error(e.getMessage(),e);
					}
				}
				
				String baseDir = uiBasePath + entry[0];
				for (String path : otherfilePathList) {
					String classesDir = "";
					// Resources under src go to the sibling classes directory and those under dsrc
					// go to dclasses, matching the compile output directory.
					if (baseDir.endsWith("/src")) {
						classesDir = baseDir.substring(0,baseDir.lastIndexOf("/")) + "/classes";
					} else {
						classesDir = baseDir.substring(0,baseDir.lastIndexOf("/")) + "/dclasses";
					}
					String destPathStr = path.replace(baseDir, classesDir);
					
					destPathStr = toClassesOutputPath(destPathStr, uiBasePath, uiDir);
					// The file is copied into the parent directory of the mapped destination path.
					FileHelper.copyfile(path,destPathStr.substring(0,destPathStr.lastIndexOf("/")));
				}
				srcPath2Classes.put(entry[0], baseDir);
			}
		}	
	}

	/**
	 * Strips the UI base from the path, maps the remainder through getOrgFileName, and re-prefixes
	 * the base plus uiDir.
	 */
	private static String toClassesOutputPath(String destPathStr, String basePath, String uiDir) {
		String orgFileName = destPathStr.replace(basePath + uiDir, "");
		orgFileName = ModelParser.getOrgFileName(orgFileName);
		
		destPathStr = basePath + uiDir + orgFileName;
		return destPathStr;
	}
	
	
	private static String buildStudioClassPath(){
		StringBuffer  studioJar = new StringBuffer(OS.classPathSeparator);
		studioJar.append(StudioConfig.getStudioPluginLibPath())
		.append("/")
		.append("studio.jar");
		return  studioJar.toString();
	}

	/**
	 * Walks includes, then uses, then the model itself, depth first, so a dependency's entries
	 * come before those of the models that need it. A model reached twice is added twice; compiler
	 * skips the repeat.
	 */
	private static void collectModelEntries(ModelCfg root, List<String[]> itemList, String rootPath, boolean compileDir) {				
		//递归->查找全部[Include Models]
		List<ModelCfg> includeList = root.getIncludeList();
		if (includeList != null) {
			for (ModelCfg _modelCfg : includeList) {
				collectModelEntries(_modelCfg, itemList, rootPath, compileDir);
			}
		}
		
		//递归->查找全部[Use Models]
		List<ModelCfg> useList = root.getUseList();
		if (useList != null) {
			for (ModelCfg _modelCfg : useList) {
				collectModelEntries(_modelCfg, itemList, rootPath, compileDir);
			}
		}

		String modelPath = root.getModelName();
		String rootModelPath;
		// Joins the model name to the root with exactly one slash, whether or not the name already
		// starts with one.
		if (!modelPath.startsWith("/")) {
			rootModelPath = rootPath + "/" + modelPath;
		} else {
			rootModelPath = rootPath + modelPath;
		}
		
		//处理model/lib中得jar文件
		String path = rootModelPath + "/" + "lib";
		String lib = CompileBizModelUtil.getLib(path);
		if (lib != null && !"".equals(lib)) {
			String modelClasspath = "";
			// The classpath is chained from the last entry. Its classes directory comes first if
			// it has a source path, and its own classpath follows if that is non-empty.
			if (itemList.size() > 0) {
				String classpath = itemList.get(itemList.size() - 1)[1];
				String srcPath = itemList.get(itemList.size() - 1)[0];
				if (srcPath != null) {
					modelClasspath = rootPath + srcPath.substring(0, srcPath.length() - 3) + "classes";
				}
				if (classpath == null || !classpath.equals("")) {
					modelClasspath = (modelClasspath.equals("") ? "" : (modelClasspath + OS.classPathSeparator)) + classpath;
				}
			}
			// A library-only entry has a null source path; it exists so that the next entry
			// inherits these jars.
			itemList.add(new String[]{null, modelClasspath + OS.classPathSeparator + lib});
		}

		//处理src中间得class
		String dirName = "src";
		File srcDir = new File(rootModelPath + "/" + dirName);
		if (srcDir.isDirectory()){
			String modelClasspath = "";
			if (itemList.size() > 0) {
				String classpath = itemList.get(itemList.size() - 1)[1];
				String srcPath = itemList.get(itemList.size() - 1)[0];
				if (srcPath != null) {
					modelClasspath = rootPath + srcPath.substring(0, srcPath.length() - 3) + "classes";
				}
				if (classpath == null || !classpath.equals("")) {
					modelClasspath = (modelClasspath.equals("") ? "" : (modelClasspath + OS.classPathSeparator)) + classpath;
				}
			}
			// Records the src directory, relative to the root, with the chained classpath of the
			// models collected before it.
			itemList.add(new String[]{ modelPath + "/" + dirName, modelClasspath});
		}

		// The dsrc directory is collected only when compileDir is false.
		if(!compileDir) {
			String sDirName = "dsrc";
			File dSrcDir = new File(rootModelPath + "/" + sDirName);
			if (dSrcDir.isDirectory()) {
				String modelClasspath = "";
				if (itemList.size() > 0) {
					String classpath = itemList.get(itemList.size() - 1)[1];
					String srcPath = itemList.get(itemList.size() - 1)[0];
					if (srcPath != null) {
						modelClasspath = rootPath + srcPath.substring(0, srcPath.length() - 3) + "classes";
					}
					if (classpath == null || !classpath.equals("")) {
						modelClasspath = (modelClasspath.equals("") ? "" : (modelClasspath + OS.classPathSeparator)) + classpath;
					}
				}
				itemList.add(new String[]{ modelPath + "/" + sDirName, modelClasspath});
			}
		}
	}	
}
