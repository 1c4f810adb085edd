/*
 * Parses a model, meaning a directory of .m files under the model root plus the models its
 * model.config.xml includes or uses, into linked Model objects. Each module's extension
 * directories (the module name with one or more _X appended) are merged in, and a same-named file
 * in a higher layer replaces the base one. parseModel resolves the name, checks the per-call map
 * and then the optional static cache, reads each file through ModelStaxParser.readDocument, and
 * recurses into included and used models with the same map. The path helpers add or strip _X on
 * the first directory and resolve real file paths, while parseModelCfg walks only the
 * configuration graph.
 */
package com.callavel.design.model;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.IMElement;
import com.callavel.filesystem.ExtFileSystemProvider;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 模型解析：一个模型是BIZ目录下的一个目录(如/demo/ontology)，由目录下的*.m文件组成，
 * 目录下的model.config.xml声明它包含(include)和引用(use)的模型。
 * 扩展空间：模块目录名加_X(如/demo_X/data)是/demo/data的扩展，其中有的文件优先使用。
 */
public class ModelParser {
	public static final String MODEL_NS = "http://www.callavel.com/model";
	public static final String MODEL_CONFIG_FILE = "model.config.xml";
	private static final String ELEMENT_PACKAGE = "com.callavel.design.model.element.";
	private static final String EXT_SUFFIX = "_X";

	/**
	 * UI目录名，启动时设置
	 */
	public static String UI_DIR = "UI2";

	/**
	 * Gates the static cache; while it is false, parseModel neither reads nor writes cache.
	 */
	private static boolean cacheFlag = false;
	/**
	 * Maps a model name to its parsed model. It is filled only when caching is on and no files are
	 * excluded, and every access holds the ModelParser class lock.
	 */
	private static Map<String, Model> cache = new HashMap<String, Model>();

	/**
	 * 是否缓存解析结果(Studio启动后打开)；缓存的模型在它的文件修改后重新解析
	 */
	public static void setCacheFlag(boolean flag) {
		cacheFlag = flag;
		// Turning caching off empties the cache, so models built earlier are not reused after
		// caching is turned back on.
		if (!flag)
			clearCache();
	}

	private static synchronized void clearCache() {
		cache.clear();
	}

	/**
	 * 文件或目录被删除时，清除用到它的模型的缓存
	 */
	public static synchronized void removeCache(String path) {
		// The deleted path is normalized, loses _X from its first directory, and is made relative
		// to the BIZ directory before it is compared with model names.
		String rel = ModelUtil.getRelativePath(getOrgFileName(rewriteFilePath(path)));
		for (Iterator<Map.Entry<String, Model>> it = cache.entrySet().iterator(); it.hasNext();) {
			Model model = it.next().getValue();
			for (Model m : model.getAllModels()) {
				String name = m.getName();
				// Drops a cached entry when any model from its getAllModels equals the deleted
				// path, contains it or lies inside it. For a model named /demo/data, deleting
				// /demo/data/a.m matches through the second test and deleting /demo matches
				// through the third.
				if (name != null && (rel.equals(name) || rel.startsWith(name + "/") || name.startsWith(rel + "/"))) {
					// Iterator.remove keeps the traversal valid, and break stops checking an entry
					// once it is gone.
					it.remove();
					break;
				}
			}
		}
	}

	/*------------------------- 解析模型 -------------------------*/

	public static Model parseModel(String basePath, String modelPath) {
		// Default call with a fresh model map, caching allowed and no excludes.
		return parseModel(basePath, modelPath, new HashMap(), true, true, true, null, false);
	}

	/**
	 * @param excludes 不解析的文件(绝对路径)，编辑器随后放入正在编辑的文档
	 */
	public static Model parseModel(String basePath, String modelPath, List<String> excludes) {
		return parseModel(basePath, modelPath, new HashMap(), true, true, true, excludes, false);
	}

	/**
	 * 解析模型
	 * @param allModels 本次解析已得到的模型(模型路径-模型)，包含和引用的模型也放在里面
	 * @param useCache 是否使用全局缓存(setCacheFlag打开时)
	 * @param refreshIgnore 保留
	 * @param iTemporary 保留
	 * @param demoModels 不解析的文件(绝对路径)
	 * @param hasAliasName 模型路径是否是别名(扩展空间路径)
	 */
	public static Model parseModel(String basePath, String modelPath, Map allModels, boolean useCache, boolean refreshIgnore,
			boolean iTemporary, List<String> demoModels, boolean hasAliasName) {
		String base = trimBase(basePath);
		// The name gets a leading slash, no trailing slash and no _X, so demo_X/data/ becomes
		// /demo/data and every extension alias shares one map and cache key.
		String name = normalizeModelName(getOrgFileName(modelPath));
		// The global cache is skipped whenever files are excluded, because the result then depends
		// on the exclude list and not only on the name.
		boolean globalCache = useCache && cacheFlag && (demoModels == null || demoModels.isEmpty());
		if (allModels == null)
			allModels = new HashMap();
		// The per-call map is checked first, so a model reached twice in one parse, including
		// through an include/use cycle, yields the same instance.
		Object found = allModels.get(name);
		if (found instanceof Model)
			return (Model) found;
		if (globalCache) {
			synchronized (ModelParser.class) {
				Model cached = cache.get(name);
				// A cached model is reused only while isUpToDate accepts it; otherwise the entry
				// is dropped and the model is reparsed below.
				if (cached != null && cached.isUpToDate())
					return cached;
				cache.remove(name);
			}
		}
		List<String> excludes = new ArrayList<String>();
		if (demoModels != null) {
			for (String f : demoModels)
				excludes.add(rewriteFilePath(f));
		}
		Model model = new Model(base, name);
		// Registered before its files and config are read, so recursive include/use calls that
		// come back to this name stop at the lookup above instead of recursing forever.
		allModels.put(name, model);
		// 模型目录及其各层扩展空间目录(模块目录加_X、_X_X...)中的模型文件，同名文件用最高一层扩展空间的
		Set<String> fileNames = new TreeSet<String>();
		// Splits the name into module and remainder: /demo/data gives module /demo and rest /data,
		// while a one-level name such as /demo gives an empty rest.
		int index = name.indexOf("/", 1);
		String module = index == -1 ? name : name.substring(0, index);
		String rest = index == -1 ? "" : name.substring(index);
		String suffix = "";
		File moduleDir = new File(base + module);
		// The base layer always runs once, and each further layer runs only while the module
		// directory with one more _X exists: /demo/data, then /demo_X/data if /demo_X exists, then
		// /demo_X_X/data, and so on. Each layer directory is stamped even if it is missing, and
		// the TreeSet keeps file names sorted and unique across layers.
		while (suffix.equals("") || moduleDir.isDirectory()) {
			File modelDir = new File(base + module + suffix + rest);
			model.addStamp(modelDir);
			File[] files = modelDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile() && f.getName().endsWith(".m"))
						fileNames.add(f.getName());
				}
			}
			suffix += EXT_SUFFIX;
			moduleDir = new File(base + module + suffix);
		}
		for (String fileName : fileNames) {
			// Each file name is resolved to one real path through getRealPath's extension lookup,
			// so a name present in several layers is read only once.
			String filePath = getRealPath(base, name + "/" + fileName, false, true);
			// A file is skipped if either its resolved path or its base-layer path is in the
			// exclude list.
			if (excludes.contains(filePath) || excludes.contains(base + name + "/" + fileName))
				continue;
			// readDocument records parse errors on the model instead of throwing, so one bad file
			// does not stop the rest.
			MDocument doc = ModelStaxParser.readDocument(filePath, name, model);
			doc.setOwnerModel(model);
			model.addMDocument(filePath, doc);
			model.addStamp(new File(filePath));
		}
		// The config file is stamped even when it does not exist.
		model.addStamp(new File(getRealPath(base, name + "/" + MODEL_CONFIG_FILE, false, true)));
		Element cfg = readModelConfig(base, name);
		if (cfg != null) {
			// Config children with blank text are ignored. include and use recurse with the same
			// map and settings, and any other element name is ignored.
			for (Element e : (List<Element>) cfg.elements()) {
				String ref = e.getTextTrim();
				if (ref.equals(""))
					continue;
				if (e.getName().equals("include")) {
					model.addInclude(parseModel(base, ref, allModels, useCache, refreshIgnore, iTemporary, demoModels, hasAliasName));
				} else if (e.getName().equals("use")) {
					model.addUse(parseModel(base, ref, allModels, useCache, refreshIgnore, iTemporary, demoModels, hasAliasName));
				}
			}
		}
		// Cached only after the whole tree, including included and used models, has been built.
		if (globalCache) {
			synchronized (ModelParser.class) {
				cache.put(name, model);
			}
		}
		return model;
	}

	/**
	 * 解析单个模型文件，得到只有这个文件的模型
	 */
	public static Model parseFile(String filePath) {
		String path = rewriteFilePath(filePath);
		String rel = ModelUtil.getRelativePath(path);
		// The model name is the directory part of the relative path: /demo/data/a.m gives
		// /demo/data, and a file directly under the root gives /.
		String name = rel.lastIndexOf("/") > 0 ? rel.substring(0, rel.lastIndexOf("/")) : "/";
		// Builds a standalone model holding only this document; it is not cached and gets no
		// includes or uses.
		Model model = new Model(ModelUtil.getBasePath(path), getOrgFileName(name));
		model.setFileName(path);
		MDocument doc = ModelStaxParser.readDocument(path, model.getName(), model);
		doc.setOwnerModel(model);
		model.addMDocument(path, doc);
		return model;
	}

	public static Document readFileAsXML(String filePath) throws DocumentException {
		SAXReader reader = new SAXReader();
		return reader.read(new File(filePath));
	}

	/**
	 * Returns the root element of the resolved model.config.xml, or null when the file is absent
	 * or cannot be parsed. Parse errors only go to stderr, so callers treat a broken config the
	 * same as no config.
	 */
	private static Element readModelConfig(String base, String modelName) {
		String path = getRealPath(base, modelName + "/" + MODEL_CONFIG_FILE, false, true);
		if (!new File(path).isFile())
			return null;
		try {
			return readFileAsXML(path).getRootElement();
		} catch (DocumentException e) {
			System.err.println(path + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * 找出模型包含和引用的所有模型(递归)，加入models
	 */
	public static void findIncludeUseModels(String basePath, String modelName, List<String> models) {
		String base = trimBase(basePath);
		Element cfg = readModelConfig(base, normalizeModelName(getOrgFileName(modelName)));
		if (cfg == null)
			return;
		// Depth-first search in which models also serves as the visited list: this stops cycles
		// and keeps each reference once, in discovery order. A blank reference normalizes to / and
		// is skipped.
		for (Element e : (List<Element>) cfg.elements()) {
			String ref = normalizeModelName(e.getTextTrim());
			if ((e.getName().equals("include") || e.getName().equals("use")) && !ref.equals("/") && !models.contains(ref)) {
				models.add(ref);
				findIncludeUseModels(base, ref, models);
			}
		}
	}

	/**
	 * 解析模型，找出它(包括它包含和引用的模型)用到的函数文件(有fn的模型文件)
	 * @param usefnPaths 放入函数文件的路径
	 * @param demoModels 不解析的文件
	 */
	public static void findModelUseFn(String basePath, String modelPath, Map<String, Model> allModels, List<String> usefnPaths,
			List<String> demoModels, boolean hasAliasName, boolean useCache) {
		// The model is parsed, and allModels filled, even when usefnPaths is null.
		Model model = parseModel(basePath, modelPath, allModels, useCache, true, true, demoModels, hasAliasName);
		if (usefnPaths == null)
			return;
		// Adds the file path of every document that has at least one fn entry, across all models
		// from getAllModels, without duplicates.
		for (Model m : model.getAllModels()) {
			for (Map.Entry<String, MDocument> e : m.getMDocMap().entrySet()) {
				if (e.getValue().getFnList().size() > 0 && !usefnPaths.contains(e.getKey()))
					usefnPaths.add(e.getKey());
			}
		}
	}

	/*------------------------- 模型配置 -------------------------*/

	/**
	 * 解析模型配置(model.config.xml)
	 * @param modelCfgPath 模型路径，如/demo/data
	 * @param defaultModelPath 模型根目录(BIZ目录)
	 */
	public static ModelCfg parseModelCfg(String modelCfgPath, String defaultModelPath, Map<String, ModelCfg> modCfgs, boolean useCache,
			boolean refreshIgnore, boolean iTemporary, boolean hasAliasName) {
		String base = trimBase(defaultModelPath);
		String name = modelCfgPath;
		// An absolute path under the base directory is cut down to its model name, so
		// D:/biz/demo/data with base D:/biz gives /demo/data.
		if (name.startsWith(base + "/"))
			name = name.substring(base.length());
		name = normalizeModelName(getOrgFileName(name));
		// modCfgs memoizes configurations by name and is filled before recursion, so a cyclic
		// include returns the partly built ModelCfg.
		ModelCfg cfg = modCfgs.get(name);
		if (cfg != null)
			return cfg;
		cfg = new ModelCfg(name);
		modCfgs.put(name, cfg);
		Element root = readModelConfig(base, name);
		if (root != null) {
			for (Element e : (List<Element>) root.elements()) {
				String ref = e.getTextTrim();
				if (ref.equals(""))
					continue;
				if (e.getName().equals("include"))
					cfg.getIncludeList().add(parseModelCfg(ref, base, modCfgs, useCache, refreshIgnore, iTemporary, hasAliasName));
				else if (e.getName().equals("use"))
					cfg.getUseList().add(parseModelCfg(ref, base, modCfgs, useCache, refreshIgnore, iTemporary, hasAliasName));
			}
		}
		return cfg;
	}

	/**
	 * 解析UI模型的配置
	 */
	public static ModelCfg parseUIModelCfg(String uiBasePath, String destPath, Map<String, ModelCfg> modelCfgMap) {
		return parseModelCfg(rewriteFilePath(destPath), uiBasePath, modelCfgMap, true, true, true, false);
	}

	/*------------------------- 元素 -------------------------*/

	/**
	 * xml名转java名：has-relation -> HasRelation(类名)或hasRelation(属性名)
	 */
	public static String transName(String name, boolean isProperty) {
		// Any prefix up to the colon is dropped, so m:has-relation with isProperty false becomes
		// HasRelation.
		int index = name.indexOf(':');
		if (index != -1)
			name = name.substring(index + 1);
		return ModelUtil.xmlNameToJavaName(name, isProperty);
	}

	/**
	 * 按类名创建模型元素，不是模型元素时返回null
	 */
	public static IMElement newMElement(String name) {
		try {
			// The Java name is looked up as a class in the element package. Only concrete
			// IMElement implementations other than BaseMElement are created, through their
			// no-argument constructor; a name with no class gives null, and instantiation failures
			// are rethrown unchecked.
			Class cls = Class.forName(ELEMENT_PACKAGE + name);
			if (IMElement.class.isAssignableFrom(cls) && !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())
					&& cls != BaseMElement.class)
				return (IMElement) cls.newInstance();
		} catch (ClassNotFoundException e) {
			// 不是模型元素
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	/**
	 * 解析时设置属性(不通知文档)，其他命名空间的属性作为扩展保存
	 */
	public static void setProperty(IMElement mEle, String namespace, String key, String value) {
		// Attributes in any namespace other than empty or MODEL_NS are stored as extension values.
		// The rest set a property, through setPropertyValue when the element is a BaseMElement.
		if (namespace != null && !namespace.equals("") && !namespace.equals(MODEL_NS)) {
			mEle.addExt(namespace, key, value, false);
		} else if (mEle instanceof BaseMElement) {
			((BaseMElement) mEle).setPropertyValue(key, value);
		} else {
			mEle.setProperty(key, value);
		}
	}

	/**
	 * 解析时加入子元素(不通知文档)
	 */
	public static void addChildMElement(IMElement parent, String namespace, String propName, IMElement child) {
		// A BaseMElement child is appended with index -1 and the flag false; other parents use the
		// plain addChild.
		if (parent instanceof BaseMElement)
			((BaseMElement) parent).addChild(propName, child, -1, false);
		else
			parent.addChild(propName, child);
	}

	/*------------------------- 路径 -------------------------*/

	/**
	 * 统一路径分隔符
	 */
	public static String rewriteFilePath(String path) {
		return ModelUtil.normalize(path);
	}

	/**
	 * 原始文件名：去掉模块目录(第一层目录)扩展空间的_X后缀
	 */
	public static String getOrgFileName(String path) {
		// Only the first directory loses its _X suffixes, repeatedly, so /demo_X_X/data becomes
		// /demo/data. The length check leaves a directory named exactly _X unchanged.
		String p = rewriteFilePath(path);
		boolean lead = p.startsWith("/");
		String rest = lead ? p.substring(1) : p;
		int index = rest.indexOf("/");
		String module = index == -1 ? rest : rest.substring(0, index);
		while (module.endsWith(EXT_SUFFIX) && module.length() > EXT_SUFFIX.length())
			module = module.substring(0, module.length() - EXT_SUFFIX.length());
		return (lead ? "/" : "") + module + (index == -1 ? "" : rest.substring(index));
	}

	/**
	 * @param absolute targetPath是否是绝对路径
	 */
	public static String getOrgFileName(String basePath, String targetPath, boolean absolute) {
		String base = trimBase(basePath);
		String path = rewriteFilePath(targetPath);
		// Only an absolute path under the base is reduced before stripping, and the base is then
		// put back in front.
		if (absolute && path.startsWith(base + "/"))
			return base + getOrgFileName(path.substring(base.length()));
		return getOrgFileName(path);
	}

	/**
	 * 扩展空间(第一层)中的文件名：模块目录加_X，如/demo/data -> /demo_X/data
	 */
	public static String getExtFileName(String path) {
		String org = getOrgFileName(path);
		boolean lead = org.startsWith("/");
		String p = lead ? org.substring(1) : org;
		int index = p.indexOf("/");
		// Always exactly one layer: /demo/data and /demo_X_X/data both give /demo_X/data.
		String result = index == -1 ? p + EXT_SUFFIX : p.substring(0, index) + EXT_SUFFIX + p.substring(index);
		return (lead ? "/" : "") + result;
	}

	/**
	 * 文件的真实路径(绝对路径)：扩展空间中有这个文件时取最高一层扩展空间的，否则取原始的
	 * @param absolute path是否是绝对路径
	 * @param extSpace 是否查找扩展空间
	 */
	public static String getRealPath(String basePath, String path, boolean absolute, boolean extSpace) {
		String base = trimBase(basePath);
		String rel = rewriteFilePath(path);
		// An absolute path under the base loses the base, any other path gets a leading slash, and
		// _X is then removed, so every alias resolves from the base-layer name; for example
		// demo_X/data/a.m becomes /demo/data/a.m.
		if (absolute && rel.startsWith(base + "/"))
			rel = rel.substring(base.length());
		else if (!rel.startsWith("/"))
			rel = "/" + rel;
		String org = getOrgFileName(rel);
		// ExtFileSystemProvider chooses the layer; without extSpace the base-layer path is
		// returned.
		if (extSpace)
			return new ExtFileSystemProvider(base).getRealPath(org, true);
		return base + org;
	}

	public static String getRealPathByOrgPath(String basePath, String orgPath, boolean absolute, boolean extSpace) {
		return getRealPath(basePath, orgPath, absolute, extSpace);
	}

	private static String trimBase(String basePath) {
		// Normalizes separators and drops one trailing slash, so D:\biz\ becomes D:/biz.
		String base = rewriteFilePath(basePath);
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	private static String normalizeModelName(String name) {
		// For example " demo/data/ " becomes /demo/data; a lone / is kept as it is.
		String n = rewriteFilePath(name.trim());
		if (!n.startsWith("/"))
			n = "/" + n;
		if (n.length() > 1 && n.endsWith("/"))
			n = n.substring(0, n.length() - 1);
		return n;
	}
}
