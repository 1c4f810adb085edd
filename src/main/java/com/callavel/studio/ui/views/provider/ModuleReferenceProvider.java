/*
 * Walks a BIZ directory tree, parses each model.config.xml it finds, and fills a
 * ModuleReferenceCache with use and include relations in both directions. buildReferenceMap clears
 * the cache, then scanModelDirectories recurses through the model directories. It hands each
 * config file to parseModelConfig together with that directory's module path. parseModelConfig
 * reads use and include elements with StAX and passes each one to addReference, and results are
 * read back through getModuleReferenceCache.
 */
package com.callavel.studio.ui.views.provider;

import com.callavel.design.model.ModelParser;
import com.callavel.studio.util.CompileBizModelUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class ModuleReferenceProvider {
	private ModuleReferenceCache referenceCache = new ModuleReferenceCache();


	public void init() {
		String bizPath = StudioConfig.getBIZPath();
		buildReferenceMap(bizPath);
	}

	/**
	 * 根据制定的路径，将其下的所有model文件中被其他model的引用和使用其他model的关系存入缓存
	 * @param bizPath 表示要构建的关系中跟目录
	 */
	public void buildReferenceMap(String bizPath) {
		// Clearing first makes a rebuild drop relations left over from earlier scans.
		referenceCache.reSet();
		File file = new File(bizPath);
		scanModelDirectories(referenceCache, file, bizPath);

	}

	/**
	 * 通过解析file下的所有model.config.xml文件，将其中的model.config.xml中包含的use和include构建成hashMap： <use in model/sub, model/main>  <include in model/sub, model/main>
	 * @param cache
	 * @param file
	 * @param bizPath
	 */
	private void scanModelDirectories(ModuleReferenceCache cache, File file, String bizPath) {
		String module = null;
		try {
			module = file.getCanonicalPath();
			// The module name is the canonical path relative to bizPath, with forward slashes. For
			// example, bizPath /ws/BIZ and directory /ws/BIZ/model/main give /model/main, and the
			// root directory itself becomes /.
			module = module.replaceAll("\\\\", "/");
			// 模块名：BIZ目录下的路径(BIZ目录名可以为空，即模型目录本身)
			String str = new File(bizPath).getCanonicalPath().replaceAll("\\\\", "/");
			module = module.substring(str.length());
			if(module.length() == 0) {
				module = "/";
			}
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		File[] childs = file.listFiles();
		for (File f : childs) {
			if (f.isDirectory()) {
				// The scan descends only into subdirectories that CompileBizModelUtil.isModelFile
				// accepts.
				if(CompileBizModelUtil.isModelFile(f)) {
					scanModelDirectories(cache, f, bizPath);
				}
			} else if (f.isFile()&& "model.config.xml".equals(f.getName())) {
				parseModelConfig(f, module);
			}

		}

	}
	
	private Object parseModelConfig(File file, String module) {
		Stack<Object[]> tagStack = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			XMLInputFactory xmlInFact = XMLInputFactory.newInstance();
			// 不解析外部实体
			xmlInFact.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = xmlInFact.createXMLStreamReader(fis);
			if (reader == null)
				return null;
			String txt = "";
			String tag = null;
			Location location = null;
			// Each start element pushes one entry: a tag and line pair for use or include, and
			// null for anything else. Because of this, each end element pops the entry of the
			// element it closes.
			tagStack = new Stack<Object[]>();
			
			while (reader.hasNext()) {
				int type = reader.next();
				if (type == XMLStreamConstants.START_ELEMENT) {
					tag = reader.getLocalName();
					if ("use".equals(tag)) {
						location = reader.getLocation();
						Object[] obj = new Object[2];
						obj[0] = tag;
						obj[1] = location.getLineNumber();
						tagStack.push(obj);
					}else if("include".equals(tag)){
						location = reader.getLocation();
						Object[] obj = new Object[2];
						obj[0] = tag;
						obj[1] = location.getLineNumber();
						tagStack.push(obj);
					}else {
						txt = "";
						tag = null;
						tagStack.push(null);
					}
				} else if (type == XMLStreamConstants.CHARACTERS) {
					// Text is collected only while inside a use or include element, and it becomes
					// the referenced module name.
					if (tag != null)
						txt += reader.getText();
				} else if (type == XMLStreamConstants.END_ELEMENT) {
					Object[]  t = tagStack.pop();
					if(t != null){
						addReference(referenceCache, module, t[0].toString(),   ModelParser.rewriteFilePath(file.getAbsolutePath()), (Integer)t[1] , txt);
					}
					txt = "";
					tag = null;
				}
			}
			reader.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 将model/sub和model/main 添加到对应的cache中 如：<use in "model/main/test", "model/sub/test">
	 * @param module model/main/test
	 * @param tag use
	 * @param filePath model文件路径
	 * @param line 引用所在的行号
	 * @param referName model/sub/test
	 */
	private void addReference(ModuleReferenceCache cache, String module, String tag, String filePath, int line, String referName) {
		// Each relation is stored twice: as a referee of the module and as a referer of the
		// referenced name, both pointing at the same file and line. Tags other than use and
		// include are ignored.
		if(tag.equals("use")) {
			cache.addReferee(module, new ReferModuleInfo(referName, "use", filePath, String.valueOf(line)));
			cache.addReferer(referName, new ReferModuleInfo(module, "use", filePath, String.valueOf(line)));
		}else if(tag.equals("include")){
			cache.addReferee(module, new ReferModuleInfo(referName, "include", filePath,  String.valueOf(line)));
			cache.addReferer(referName, new ReferModuleInfo(module, "include", filePath,  String.valueOf(line)));
		}
	}

	public ModuleReferenceCache getModuleReferenceCache(){
		return this.referenceCache;
	}
}
