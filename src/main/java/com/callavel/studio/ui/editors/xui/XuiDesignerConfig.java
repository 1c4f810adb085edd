/*
 * Loads component designer configuration by walking system/components under a UI directory. Every
 * xml file directly inside a directory named designer or designerCommon is read with dom4j, in
 * sorted path order. Element configs are indexed by name, toolbox catalogs by name with the items
 * of a repeated catalog merged into the first, and common properties and editors by name, where
 * later entries replace earlier ones. Lookups resolve a DOM element or name by component name,
 * qualified name, then tag and namespace, and finally a generic tag-name * config. newInstance
 * always reloads, while getConfing shares one loaded instance per directory.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.IDesignerConfig;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * xui设计器的组件配置。
 * <p>
 * 配置来自UI目录下system/components中各组件的designer目录(以及designerCommon目录)里的xml文件，
 * 文件的根元素下可以有：
 * <ul>
 * <li>element：组件配置，name为组件名(如$UI/system/components/callavel/input/input)，
 * 另有tag-name、namespace、namespace-uri、binding-component、icon、java-class等属性，
 * 以及properties、property-editors、events、templates、sub-dirs等子元素。
 * 未设置base-path时取配置文件所在目录，组件的图标在base-path/img下，设计时java在base-path/dsrc下；</li>
 * <li>catalog：工具箱分类(name、label、design-view)，其下item的component-name指向组件，同名分类合并；</li>
 * <li>properties/property：公共属性，组件的同名属性用它补充；</li>
 * <li>property-editors/property-editor：公共属性编辑器。</li>
 * </ul>
 * 根元素本身也可以就是一个element。
 */
public class XuiDesignerConfig implements IDesignerConfig {

	private static final String COMPONENTS_DIR = "/system/components";

	/** getConfing使用的共享实例，按UI目录缓存 */
	private static Map<String, XuiDesignerConfig> configs = new HashMap<String, XuiDesignerConfig>();

	private String rootPath;
	/**
	 * Keeps load order, because lookups that scan the values return the first match.
	 */
	private Map<String, Element> elementConfigs = new LinkedHashMap<String, Element>();
	/**
	 * Keeps the order in which catalogs first appear for the toolbox.
	 */
	private Map<String, Element> catalogs = new LinkedHashMap<String, Element>();
	private Map<String, Element> commonProperties = new HashMap<String, Element>();
	private Map<String, Element> commonEditors = new HashMap<String, Element>();

	private XuiDesignerConfig(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * 重新读取UI目录下的组件配置，得到独立的配置对象(设计器会修改其中的配置元素)
	 * 
	 * @param rootPath UI目录
	 */
	public static XuiDesignerConfig newInstance(String rootPath) {
		XuiDesignerConfig config = new XuiDesignerConfig(rootPath);
		config.load();
		return config;
	}

	/**
	 * 取UI目录对应的共享配置，只在第一次时读取
	 * 
	 * @param rootPath UI目录
	 */
	public static synchronized XuiDesignerConfig getConfing(String rootPath) {
		String key = rootPath.replace("\\", "/");
		XuiDesignerConfig config = configs.get(key);
		if (config == null) {
			// Loading happens while holding the class lock, so concurrent first calls for one
			// directory read the files only once.
			config = newInstance(rootPath);
			configs.put(key, config);
		}
		return config;
	}

	private void load() {
		File componentsDir = new File(rootPath + COMPONENTS_DIR);
		List<File> files = new ArrayList<File>();
		collectConfigFiles(componentsDir, files);
		for (File file : files) {
			try {
				// A failing file is logged and skipped, so one bad config does not stop the others
				// from loading.
				loadFile(file);
			} catch (Exception e) {
				LogUtil.error("xui设计器：读取组件配置出错：" + file.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * 收集designer、designerCommon目录中的xml文件(按路径排序)
	 */
	private void collectConfigFiles(File dir, List<File> files) {
		File[] children = dir.listFiles();
		// listFiles returns null for a missing directory or an I/O error, which quietly ends this
		// branch.
		if (children == null) {
			return;
		}
		// Sorting keeps the load order, and so which duplicate wins, the same on every run.
		Arrays.sort(children);
		// Only files directly inside a designer or designerCommon directory count, but
		// subdirectories are searched at every level.
		boolean configDir = dir.getName().equals("designer") || dir.getName().equals("designerCommon");
		for (File child : children) {
			if (child.isDirectory()) {
				collectConfigFiles(child, files);
			} else if (configDir && child.getName().toLowerCase().endsWith(".xml")) {
				files.add(child);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void loadFile(File file) throws Exception {
		Document doc = new SAXReader().read(file);
		Element root = doc.getRootElement();
		// With slashes forward, this becomes the default base-path for this file's element
		// configs.
		String basePath = file.getParentFile().getAbsolutePath().replace("\\", "/");

		List<Element> elements = new ArrayList<Element>();
		// A file whose root is itself an element contributes just that one config.
		if (root.getName().equals("element")) {
			elements.add(root);
		} else {
			elements.addAll(root.elements("element"));
		}
		for (Element element : elements) {
			String name = element.attributeValue("name");
			// Elements without a name could not be looked up, so they are skipped.
			if (name == null || name.equals("")) {
				continue;
			}
			// An explicit base-path, even an empty one, is kept; only a missing one is filled in,
			// directly on the loaded element.
			if (element.attributeValue("base-path") == null) {
				element.addAttribute("base-path", basePath);
			}
			elementConfigs.put(name, element);
		}

		for (Element catalog : (List<Element>) root.elements("catalog")) {
			String name = catalog.attributeValue("name");
			Element exist = catalogs.get(name);
			if (exist == null) {
				catalogs.put(name, catalog);
			} else {
				for (Element item : (List<Element>) catalog.elements("item")) {
					// Items are copied into the first catalog of that name, so later files only
					// add items and their other catalog attributes are ignored.
					exist.add(item.createCopy());
				}
			}
		}

		for (Element properties : (List<Element>) root.elements("properties")) {
			for (Element property : (List<Element>) properties.elements("property")) {
				// A later property of the same name replaces the earlier one; editors below behave
				// the same way.
				commonProperties.put(property.attributeValue("name"), property);
			}
		}
		for (Element editors : (List<Element>) root.elements("property-editors")) {
			for (Element editor : (List<Element>) editors.elements("property-editor")) {
				commonEditors.put(editor.attributeValue("name"), editor);
			}
		}
	}

	/**
	 * 工具箱分类
	 */
	public List<Element> getCatalogList() {
		// The list is new, but the elements in it are the shared config elements.
		return new ArrayList<Element>(catalogs.values());
	}

	/**
	 * 按组件名取组件配置
	 */
	public Element getXuiElementConfigByName(String name) {
		return elementConfigs.get(name);
	}

	/**
	 * 按组件名或标签名(可带前缀，如xhtml:div)取组件配置
	 */
	public Element getConfig(String elementName) {
		// The whole string is tried as a component name first, e.g. "xhtml:div" is looked up as a
		// name before being split into prefix xhtml and tag div.
		Element config = elementConfigs.get(elementName);
		if (config != null) {
			return config;
		}
		String prefix = "";
		String localName = elementName;
		int index = elementName.indexOf(":");
		if (index != -1) {
			prefix = elementName.substring(0, index);
			localName = elementName.substring(index + 1);
		}
		// No namespace uri is known here, so only the prefix can match.
		return findByTag(prefix, null, localName);
	}

	/**
	 * 取文档中元素对应的组件配置：有component属性的按组件名找，否则按标签找，
	 * 都找不到时用tag-name为*的通用配置
	 */
	public Element getConfig(org.w3c.dom.Element domElement) {
		String component = domElement.getAttribute("component");
		// getAttribute gives "" for a missing attribute, so this branch runs only when the
		// attribute has a non-empty value.
		if (component != null && !component.equals("")) {
			Element config = elementConfigs.get(component);
			if (config != null) {
				return config;
			}
		}
		String nodeName = domElement.getNodeName();
		Element config = elementConfigs.get(nodeName);
		if (config != null) {
			return config;
		}
		String localName = W3cDocumentHelper.getLocalName(domElement);
		int index = nodeName.indexOf(":");
		String prefix = index == -1 ? "" : nodeName.substring(0, index);
		// Uses the node's DOM namespace uri, which is null for nodes from a parser that is not
		// namespace-aware.
		config = findByTag(prefix, domElement.getNamespaceURI(), localName);
		if (config != null) {
			return config;
		}
		config = elementConfigs.get(localName);
		if (config != null) {
			return config;
		}
		// Last resort: the first tag-name * config, in load order, that binds no component.
		for (Element e : elementConfigs.values()) {
			if ("*".equals(e.attributeValue("tag-name")) && isEmpty(e.attributeValue("binding-component"))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * 按标签找不绑定组件的配置：tag-name相同，且前缀(namespace)或命名空间(namespace-uri)一致
	 */
	private Element findByTag(String prefix, String namespaceUri, String localName) {
		for (Element e : elementConfigs.values()) {
			// Configs that bind a component are skipped; only plain tag configs match by tag.
			if (!localName.equals(e.attributeValue("tag-name")) || !isEmpty(e.attributeValue("binding-component"))) {
				continue;
			}
			String ns = e.attributeValue("namespace");
			String nsUri = e.attributeValue("namespace-uri");
			// A config with neither namespace nor namespace-uri matches only an unprefixed tag
			// with no namespace, e.g. tag-name div matches <div> but not <xhtml:div>. Otherwise
			// either the prefix equal to namespace or a non-empty uri equal to namespace-uri is
			// enough.
			if (isEmpty(ns) && isEmpty(nsUri)) {
				if (prefix.equals("") && isEmpty(namespaceUri)) {
					return e;
				}
			} else if (prefix.equals(ns) || (!isEmpty(namespaceUri) && namespaceUri.equals(nsUri))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * 前缀对应的命名空间(取自组件配置的namespace、namespace-uri属性)
	 */
	public String getNamspaceUri(String prefix) {
		for (Element e : elementConfigs.values()) {
			// Returns the uri of the first config, in load order, that pairs this prefix with a
			// non-empty namespace-uri.
			if (prefix.equals(e.attributeValue("namespace")) && !isEmpty(e.attributeValue("namespace-uri"))) {
				return e.attributeValue("namespace-uri");
			}
		}
		return null;
	}

	/**
	 * 组件的创建模版：configElement下templates/template中name为templateId的一个，
	 * templateId为空时取第一个；模版内容为其中的元素(或文本)。没有模版时返回null。
	 */
	@SuppressWarnings("unchecked")
	public String getTemplateAsText(Element configElement, String elementName, String templateId) {
		Element template = null;
		for (Element templates : (List<Element>) configElement.elements("templates")) {
			for (Element t : (List<Element>) templates.elements("template")) {
				// Keeps the first template whose name equals templateId, or simply the first one
				// when templateId is empty; later matches do not replace it.
				if (template == null && (isEmpty(templateId) || templateId.equals(t.attributeValue("name")))) {
					template = t;
				}
			}
		}
		if (template == null) {
			return null;
		}
		List<Element> children = template.elements();
		if (children.size() == 0) {
			// A template without child elements yields its trimmed text; one with elements yields
			// them written back to back, and the text between them is dropped.
			return template.getTextTrim();
		}
		StringBuffer sb = new StringBuffer();
		for (Element child : children) {
			sb.append(child.asXML());
		}
		return sb.toString();
	}

	/**
	 * 组件设计时类(dsrc、dclass)所在的基础路径，即组件配置的base-path
	 * 
	 * @param route 组件名
	 */
	public String getClassBasePath(String route) {
		Element config = elementConfigs.get(route);
		// Null when no config has this name.
		return config != null ? config.attributeValue("base-path") : null;
	}

	/**
	 * 公共属性
	 */
	public Element getCommonProperty(String name) {
		return commonProperties.get(name);
	}

	/**
	 * 公共属性编辑器
	 */
	public Element getCommonEditor(String name) {
		return commonEditors.get(name);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.equals("");
	}
}
