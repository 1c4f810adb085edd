/*
 * Loads the process designer's XML configuration once, when the object is built, from the studio
 * configuration folder, and indexes it into two maps keyed by the name attribute: the top-level
 * element entries, and the property-editor entries from every property-editors group. The getters
 * only look names up in these maps. A missing file leaves both maps empty, so every lookup returns
 * null. A read error is logged, and the maps keep whatever was put in before it. A repeated name
 * keeps the last entry read.
 */
package com.callavel.ui.editors.process;

import com.callavel.studio.ui.editors.IDesignerConfig;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 流程设计器的元素配置。
 * <p>
 * 配置文件为studio配置目录(dropins/studio-app2/config)下的process-designer.xml，根元素下可以有：
 * <ul>
 * <li>element：流程元素的配置，name为元素的标签名(如process、business-activity、place、connection)，
 * 其下有properties(可分group)/property、property-editors/property-editor、events(可分group)/event；</li>
 * <li>property-editors/property-editor：公共属性编辑器，元素中没有同名编辑器时使用。</li>
 * </ul>
 */
public class ProcessDesignerConfig implements IDesignerConfig {

	public static final String CONFIG_FILE = "process-designer.xml";

	private Map<String, Element> elementConfigs = new HashMap<String, Element>();
	private Map<String, Element> commonEditors = new HashMap<String, Element>();

	public ProcessDesignerConfig() {
		load(new File(StudioConfig.getStudioConfigBasePath() + "/" + CONFIG_FILE));
	}

	@SuppressWarnings("unchecked")
	private void load(File file) {
		if (!file.exists()) {
			return;
		}
		try {
			Document doc = new SAXReader().read(file);
			Element root = doc.getRootElement();
			// Only direct children of the root are read, and an entry without a name attribute is
			// stored under the null key.
			for (Element element : (List<Element>) root.elements("element")) {
				elementConfigs.put(element.attributeValue("name"), element);
			}
			for (Element editors : (List<Element>) root.elements("property-editors")) {
				for (Element editor : (List<Element>) editors.elements("property-editor")) {
					commonEditors.put(editor.attributeValue("name"), editor);
				}
			}
		} catch (Exception e) {
			LogUtil.error("流程设计器：读取配置出错：" + file.getAbsolutePath(), e);
		}
	}

	/**
	 * 按元素名(标签名)取元素配置
	 */
	public Element getXuiElementConfigByName(String name) {
		return elementConfigs.get(name);
	}

	/**
	 * 公共属性编辑器
	 */
	public Element getCommonEditor(String name) {
		return commonEditors.get(name);
	}

	/**
	 * 元素的属性编辑器类所在的基础路径，即元素配置的base-path，没有时为null(用studio自己的类)
	 * 
	 * @param route 元素名
	 */
	public String getClassBasePath(String route) {
		Element config = elementConfigs.get(route);
		return config != null ? config.attributeValue("base-path") : null;
	}
}
