/*
 * Resolves the studio's directory layout and runtime URLs from the working directory, plugin
 * preferences and a few XML files. init scans the model directory beside the studio directory once
 * and stores the UI, BIZ and native paths in static fields. Most getters call init(false) first,
 * so the first use does the scan and init(true) forces another. URL helpers join a runtime base
 * URL, from the embedded Jetty port, Tomcat's server.xml or a preference, with entries read from
 * the system module's studio.xml.
 */
package com.callavel.studio.util;

import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.StudioPlugin2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.jface.preference.IPreferenceStore;

public class StudioConfig {
	
	private static String modelDirName = "model";//模型目录名称，默认是model
	/**
	 * Public and mutable; init overwrites it with the name of the directory it recognises as the
	 * UI module.
	 */
	public static String uiDirName = ""; //ui目录名称
	/**
	 * An empty name means the model directory itself is the BIZ root, both in init and when naming
	 * the BIZ project.
	 */
	public static String bizDirName = ""; //biz目录名称
	public static String nativeDirName = "Native"; //native目录名称，默认为Native
	private static String uiServerDirName = "UIServer";//对应runtime目录下的UIServer目录
	private static String bizServerDirName = "BusinessServer";//对应runtime目录下的BusinessServer目录

	private static String bizPath;
	private static String uiPath;
	private static String nativePath;
	/**
	 * Set before the scan, so the nested init(false) made by getModelPath returns at once instead
	 * of recursing.
	 */
	private static boolean isInit = false;//是否已初始化
	
	/**
	 * 初始化
	 */
	public static void init(boolean force){
		// A failed scan still leaves isInit set, so only a forced call retries.
		if(!force && isInit) return;
		else isInit = true;
		File modelDir = new File(getModelPath()); 
		if(modelDir.exists()){
			String basePath = modelDir.getAbsolutePath();
			File[] files = modelDir.listFiles();
			// A child named bizDirName becomes the BIZ root; any other child holding
			// system/config/.ui2 is taken as the UI module, and if several do, the last one listed
			// wins.
			for(File f : files){
				if(f.getName().equals(bizDirName)){
					bizPath = normalizeSlashes(f.getAbsolutePath());
				}else { 
					//判断当前目录是否为UI目录
					File uiConfig = new File(f.getAbsolutePath()+"/system/config/.ui2");
					if(uiConfig.exists()){
						uiPath = normalizeSlashes(f.getAbsolutePath());
						uiDirName = f.getName();
					}
				}
			}
			//若model目录下不存在UI和BIZ目录，则获取默认值
			if(CommonUtil.isEmpty(bizPath)){
				// With an empty BIZ name the model directory itself is used, otherwise model/name;
				// base 'D:/w/model' and name 'BIZ' give 'D:/w/model/BIZ'.
				bizPath = normalizeSlashes(bizDirName.equals("") ? basePath : basePath+"/"+bizDirName);
			}
			if(CommonUtil.isEmpty(uiPath)){
				uiPath = normalizeSlashes(basePath+"/"+uiDirName);
			}
			nativePath = normalizeSlashes(basePath+"/"+nativeDirName);
			
			//更新studioplugin相关
			StudioPlugin2.UI = uiDirName;
			StudioPlugin2.BIZ = bizDirName.equals("") ? "BIZ" : bizDirName; // BIZ目录为model目录本身时，BIZ工程名为BIZ
		}else{
			// Paths keep their previous values, null on a first run, when the model directory is
			// missing.
			LogUtil.error(""+modelDir.getAbsolutePath()+"");
		}
	}
	
	/**
	 * 是否开源模式
	 * @return
	 */
	public static boolean isOpenSourceMode(){
		try{
			Document doc = FileHelper.readFileAsXML(StudioConfig.getStudioAppRootPath()+"/plugins/plugin/plugin.xml");
			// Only the exact text 'true' enables it; a missing attribute or any exception gives
			// false.
			return "true".equals(doc.getRootElement().attributeValue("is-opensource"));
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 获取进行组件包调试的服务器
	 */
	public static String getAppBuilderServerUrl(){
		//组件包构建服务器配置
		return StudioPlugin2.getDefault().getPreferenceStore().getString("appPackServer");
	}
	
	public static void setAppBuilderServerUrl(String server){
		StudioPlugin2.getDefault().getPreferenceStore().setValue("appPackServer", server);
	}
	
	//获得运行时的基础路径，形如：http://localhost:80/jsf 或 http://localhost:80
	public static String getRuntimeBaseUrl(){
		if(!StudioPlugin2.getDefault().getPreferenceStore().getBoolean("debugmode1")){
			return "http://localhost:" + JettyServer.getUIServerPort() + "/" + StudioConfig.getUIServerContextPath();
		}else{
			String baseUrl = StudioPlugin2.getDefault().getPreferenceStore().getString("baseUrl");
			if(baseUrl == null || baseUrl.equals("")){
				return "http://localhost:" + StudioConfig.getTomcatPort() + "/" + StudioConfig.getUIServerContextPath();
			}
			if(!baseUrl.startsWith("http:")) baseUrl = "http://" + baseUrl;
			return baseUrl;
		}
	}
	
	/**
	 * Tries the module's '_X' directory first, then the plain one; returns null if neither has
	 * studio.xml, and wraps a read failure in a RuntimeException naming the file.
	 */
	public static Document readStudioConfigDoc(String xid){
		String filepath = StudioConfig.getUIPath() + "/"+xid+"_X/config/studio.xml";
		if(!new File(filepath).exists()){
			filepath = StudioConfig.getUIPath() + "/"+xid+"/config/studio.xml";
		}
		if(new File(filepath).exists()){
			try {
				return FileHelper.readFileAsXML(filepath);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(filepath+"", e);
			}
		}
		return null;
	}
	
	/**
	 * Collects canonical paths of the files named by template-reg-file elements in each UI
	 * module's studio.xml. A plain name is resolved as given. A name with '*' lists its directory,
	 * matching '*.ext' against the end of the lowercased file name and any other pattern as a
	 * regular expression.
	 */
	public static List<String>  getTemplateRegFileList(){
		//projectRoot//ui/model/system/config/studio.xml
		File uiRoot = new File(getUIPath()); 
		File[] cfiles = uiRoot.listFiles();
		List<String> fns = new ArrayList<String>();
		for(File f : cfiles){
			String filepath = f.getAbsolutePath();
			if(!filepath.endsWith("")){
				// Same '_X'-first order as readStudioConfigDoc, so the paths below are built from
				// the same studio.xml that is parsed.
				String configFile = f.getAbsolutePath() + "_X/config/studio.xml";
				if(!new File(configFile).exists()){
					configFile = f + "/config/studio.xml";
				}
				Document doc = StudioConfig.readStudioConfigDoc(f.getName());
				if(doc!=null){
					@SuppressWarnings("unchecked")
					List<Element> tempRegNodes = doc.selectNodes("//template-reg-file");
					for(Element en : tempRegNodes){
						try {
							// The registered text is appended to the studio.xml path itself;
							// getCanonicalPath then resolves any '..' steps in it.
							File file = new File(configFile + "/" + en.getTextTrim());
							String fn = en.getTextTrim();
							if(fn.contains("*")){
								// Keeps only the part after the last slash as the pattern; a slash
								// at index 0 is not cut.
								int p = fn.lastIndexOf("/");
								if(p>0) fn = fn.substring(p+1);
								File dir = file.getParentFile();
								File[] files = dir.listFiles();
								for(File f2 : files){
									if(f2.isFile()){
										if(fn.startsWith("*.")){
											if(f2.getName().toLowerCase().endsWith(fn.substring(1))){
												fns.add(f2.getCanonicalPath());
											}
										}else{//正则
											if(f2.getName().matches(fn)){
												fns.add(f2.getCanonicalPath());
											}
										}
									}
								}
							}else{
								fns.add(file.getCanonicalPath());
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return fns;
	}
	
	/**
	 * 获得发布后的模板入口页面
	 * @return
	 */
	public static String getTemplateIndexPageUrl(){
		// Drops the first three characters of the configured text and appends the rest after the
		// base URL and UI name, so 'xyz/a.w' gives base + '/' + UI name + '/a.w'. Text shorter
		// than three characters makes substring throw.
		Document doc = StudioConfig.readStudioConfigDoc("system");
		if(doc!=null){
			Element configNode = (Element)doc.selectSingleNode("//template-index-url");
			if(configNode!=null){
				String config = configNode.getTextTrim();
				return StudioConfig.getRuntimeBaseUrl() + "/" + StudioConfig.getUIDirName() + config.substring(3);
			}
		}
		return null;
	}
	
	/**
	 * Same URL rule for any element name; the name is placed into the '//' XPath as given.
	 */
	public static String getConfigPage(String elementName){
		Document doc = StudioConfig.readStudioConfigDoc("system");
		if(doc!=null){
			Element configNode = (Element)doc.selectSingleNode("//"+elementName);
			if(configNode!=null){
				String config = configNode.getTextTrim();
				return StudioConfig.getRuntimeBaseUrl() + "/" + StudioConfig.getUIDirName() + config.substring(3);
			}
		}
		return null;
	}

	/**
	 * Returns the first element of that name anywhere in the system studio.xml, or null when the
	 * file or element is missing.
	 */
	public static Element getConfigElement(String elementName){
		Document doc = StudioConfig.readStudioConfigDoc("system");
		if(doc!=null){
			return (Element)doc.selectSingleNode("//"+elementName);
		}
		return null;
	}
	
	/**
	 * 获得生成应用的入口页面
	 * @return
	 */
	public static String getGenaAppUrl(){
		// Same URL rule as getTemplateIndexPageUrl, for gena-app-index-url.
		Document doc = StudioConfig.readStudioConfigDoc("system");
		if(doc!=null){
			Element configNode = (Element)doc.selectSingleNode("//gena-app-index-url");
			if(configNode!=null){
				String config = configNode.getTextTrim();
				return StudioConfig.getRuntimeBaseUrl() + "/" + StudioConfig.getUIDirName() + config.substring(3);
			}
		}
		return null;
	}
	
	/**
	 * 获得studio所在路径（当前工作目录）
	 * @return
	 */
	public static String getStudioPath(){
		// The model, runtime and default Tomcat paths are all built from the parent of this
		// directory.
		return System.getProperty("user.dir");
	}
	
	/**
	 * 获得模型主目录名称
	 * 
	 * 返回 形如 model
	 * @return
	 */
	public static String getModelDirName(){
		// Each of these getters calls init(false), so values come from the most recent scan.
		init(false);
		return modelDirName;
	}
	
	/**
	 * 获得UI目录名称，相对于getModelPath()
	 * @return
	 */
	public static String getUIDirName(){
		init(false);
		return uiDirName;
	}
	
	/**
	 * 获得BIZ目录名称，相对于getModelPath()
	 * @return
	 */
	public static String getBIZDirName(){
		init(false);
		return bizDirName;
	}
	
	/**
	 * 获得UI目录路径
	 * @return
	 */
	public static String getUIPath(){
		init(false);
		return uiPath;
	}
	
	/**
	 * 获得BIZ目录路径
	 * @return
	 */
	public static String getBIZPath(){
		init(false);
		return bizPath;
	}
	
	/**
	 * 获得Native目录路径
	 */
	public static String getNativePath(){
		init(false);
		return nativePath;
	}
	

	/**
	 * Turns backslashes into forward slashes so paths concatenate and compare with '/';
	 * 'C:\w\model' becomes 'C:/w/model'.
	 */
	private static String normalizeSlashes(String path) {
		return path.replace("\\", "/");
	}
	
	/**
	 * 获得是否在调试模式中
	 * @return
	 */
	public static boolean isDebug(){
		// Reads debugmode2, a different preference from the debugmode1 flag checked by
		// getRuntimeBaseUrl.
		return StudioPlugin2.getDefault().getPreferenceStore().getBoolean("debugmode2");
	}
	
	
	/**
	 * 获得模型路径，即studio所在路径的上级目录下的模型目录
	 * @return
	 */
	public static String getModelPath(){
		init(false);
		// The model directory is a sibling of the studio directory, so a working directory of
		// 'C:/w/studio' gives 'C:/w/model'.
		return normalizeSlashes(new File(getStudioPath()).getParent()+"/"+ modelDirName);	
	}
	
	/**
	 * Reads 'set NAME=value' lines from tools/compile/compileUI.bat under the model's parent into
	 * a map of upper-cased names, then rebuilds CLASSPATH with %NAME% references expanded. Errors
	 * are printed and whatever was gathered is returned; without a CLASSPATH line that entry ends
	 * up empty.
	 */
	public static Map<String, String> getCompileConfigData(){
		Map<String, String> result = new HashMap<String, String>(); 
		try{
			String toolPath = new File(StudioConfig.getModelPath()).getParent();
			Set<String> configLines = FileHelper.readFileAsSet(toolPath+"/tools/compile/compileUI.bat", false);
			String classPath = "";
			for(String configLine : configLines){
				configLine = configLine.trim();
				if(configLine.toLowerCase().startsWith("set ")){
					// The '=' is searched from index 4, just after 'set ', so 'set lib_dir =
					// ..\lib' gives key 'LIB_DIR' and value '../lib'.
					int index = configLine.indexOf("=", 4);
					if(index!=-1){
						String key = configLine.substring(4, index).trim().toUpperCase();
						String value = configLine.substring(index+1).trim().replace("\\", "/");
						if(key.equals("CLASSPATH")){
							// Removes ';bin' and ';compileUI.jar' and appends the tool's own jar
							// and bin paths, so '.;bin;compileUI.jar;%LIB%' becomes '.;%LIB%' plus
							// those two paths.
							value = value.replace(";bin", "").replace(";compileUI.jar", "")+";"+toolPath+"/tools/compile/compileUI.jar"+";"+toolPath+"/tools/compile-ui/bin";
							classPath = value;
						}else if(!key.toLowerCase().startsWith("COMPILE_")){
							// Relative to tools/compile, '../..' is the tools root, so it is
							// rewritten to toolPath.
							value = value.replace("../..", toolPath);
						}
						
						
						result.put(key, value);
					}
				}
			}
			// Expands %KEY% references with collected values, skipping COMPILE_ keys; with LIB
			// 'C:/w/lib', '%LIB%/a.jar' becomes 'C:/w/lib/a.jar'.
			for(String key : result.keySet()){
				if(!key.startsWith("COMPILE_")){
					classPath = classPath.replace("%"+key+"%", result.get(key));
				}
			}
			System.out.println(classPath);
			// Replaces the unexpanded CLASSPATH stored in the loop.
			result.put("CLASSPATH",classPath);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 获得app目录路径
	 * @return
	 */
	public static String getStudioAppRootPath(){
		init(false);
		return getStudioPath() + "/dropins/studio-app2";
	}

	/**
	 * 获得获得数据库驱动根目录路径
	 * @return
	 */
	public static String getDBDriverRootPath(){
		init(false);
		return getStudioAppRootPath() + "/db-driver";
	}
	
	/**
	 * 获得tomcat路径
	 * @return
	 */
	public static String getTomcatPath(){
		init(false);
		IPreferenceStore store=StudioPlugin2.getDefault().getPreferenceStore();
		System.out.println(store.getString("org.eclipse.jdt.launching.PREF_VM_XML"));
		String tomcatPath = StudioPlugin2.getDefault().getPreferenceStore().getString("tomcatBase");
		
		// An empty tomcatBase preference falls back to apache-tomcat beside the studio directory.
		if(tomcatPath == null || tomcatPath.trim().equals("")){
			tomcatPath = new File(getStudioPath()).getParent() + "/apache-tomcat";
		}
		System.out.println("tomcatPath:"+tomcatPath);
		return tomcatPath;
	}
	
	/**
	 * 获得tomcat端口号，如：80｜8080
	 * @return
	 */
	public static String getTomcatPort(){
		// Returns the port of the first Connector in the first Service having more than three
		// attributes, or an empty string when none has.
		Document doc = FileHelper.getXmlDocument(getTomcatPath() + "/conf/server.xml");
		Element root = doc.getRootElement();
		Element e = root.element("Service");
		@SuppressWarnings("unchecked")
		List<Element> cs =  e.elements("Connector");
		int cs_size = cs.size();
		for(int i =0;i < cs_size;i++){
			if(cs.get(i).attributeCount()>3){
				return cs.get(i).attributeValue("port");
			}
		}
		return "";
	}
	
    /**
     * 得到UIServer的contextPath
     * @return
     */
	public static String getUIServerContextPath(){
		try {
			Document doc = FileHelper.getXmlDocument(getTomcatPath() + "/conf/server.xml");
			// A missing Context or unreadable file ends in the catch, which also returns an empty
			// string.
			Node node = doc.selectSingleNode("//Context[@docBase='../../runtime/UIServer']/@path");
			String contextPath = node.getStringValue();
			if(contextPath != null && !contextPath.equals("") && contextPath.startsWith("/")){
				// Strips one leading slash, '/jsf' giving 'jsf', because callers add their own
				// '/'.
				contextPath = contextPath.substring(1);
			}
			if(contextPath ==null || contextPath.trim().equals("")){
				return "";
			}
			return contextPath;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	
	/**
	 * 获得studio config配置文件所在路径
	 * @return
	 */
	public static String getStudioConfigBasePath(){
		init(false);
		return getStudioAppRootPath() + "/config";
	}
	
	/**
	 * 获得studio插件lib路径
	 * @return
	 */
	public static String getStudioPluginLibPath(){
		init(false);
		return getStudioAppRootPath() + "/plugins/plugin/lib";
	}


	/**
	 * 获得webDesigner路径
	 * @return
	 */
	public static String getWebDesignerBasePath(){
		init(false);
		return getStudioAppRootPath() + "/web-designer";
	}
	
	/**
	 * 获得window extend engine资源路径
	 * @return
	 */
	public static String getWindowExtendEngineBasePath(){
		init(false);
		return getStudioAppRootPath() + "/window-extend-engine";
	}
	

	/**
	 * 获得 UI目录的上级目录
	 * @return
	 */
	public static String getUIServerResourcePath(){
		init(false);
		return new File(getUIPath()).getParent();
	}
	
	/*
	 * 获得 runtime路径，即studio所在路径的上级目录下的runtime目录
	 */
	public static String getRuntimePath(){
		init(false);
		return (new File(getStudioPath()).getParent() + "/runtime").replaceAll("\\\\", "/");
	}
	
	/*
	 * 获得 UIServer路径，位于getRuntimePath()下
	 */
	public static String getUIServerPath(){
		init(false);
		return getRuntimePath() + "/" + uiServerDirName;
	}
	
	/*
	 * 获得 BusinessServer路径，位于getRuntimePath()下
	 */
	public static String getBusnessServerPath(){
		init(false);
		return getRuntimePath() + "/" + bizServerDirName;
	}	
	
	/**
	 * 获得入参对应的文件在模型中的目录
	 * @param fullPath
	 * @return
	 */
	public static String getRootPath(String fullPath){
		init(false);
		String normalizedPath = normalizeSlashes(fullPath).toLowerCase();
		// Case-insensitive prefix match that returns the stored path in its original case. UI is
		// tested first because with an empty BIZ name bizPath is the model directory, a prefix of
		// every UI path. Other paths come back unchanged.
		if(normalizedPath.startsWith(uiPath.toLowerCase()) || normalizedPath.startsWith("/"+uiDirName.toLowerCase())){
			return uiPath;
		}else if(normalizedPath.startsWith(bizPath.toLowerCase())||normalizedPath.startsWith("/"+bizDirName.toLowerCase())){
			return bizPath;
		}else{
			return fullPath;
		}
	}
	
	/**
	 * 获得入参对应的文件在模型中的目录名称
	 * @param fullPath
	 * @return
	 */
	public static String getRootDirName(String fullPath){
		init(false);
		fullPath = normalizeSlashes(fullPath).toLowerCase();
		// Matches the name as a whole segment, so '/w/model/UI2/a.w' gives 'UI2'; otherwise it
		// logs and returns the normalized, lowercased path.
		if(fullPath.contains("/"+uiDirName.toLowerCase()+"/")){
			return uiDirName;
		}else if(fullPath.contains("/"+bizDirName.toLowerCase()+"/")){
			return bizDirName;
		}else{
			LogUtil.error(""+fullPath+"");
			return fullPath;
		}
	}
	
}
