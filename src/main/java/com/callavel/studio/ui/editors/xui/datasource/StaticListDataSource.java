/*
 * Data source whose lists come from a dataSource.xml resource on the class path, parsed once per
 * instance in init. Each lookup finds the dataSource element whose name attribute equals dsName,
 * reads its item children in document order and caches the result per name. Labels fall back to
 * the item's value when the label is absent or empty, so both lists keep the same length and
 * order.
 */
package com.callavel.studio.ui.editors.xui.datasource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class StaticListDataSource extends AbstractListDataSource {
	private Element rootElement;

	@Override
	public void init() {
		// 静态数据源从类路径中的dataSource.xml读取
		InputStream is = this.getClass().getClassLoader().getResourceAsStream("dataSource.xml");
		SAXReader saxReader = new SAXReader();
		Document document;
		try {
			// On an encoding or parse error the stack trace is printed and rootElement stays
			// unset.
			document = saxReader.read(new InputStreamReader(is, "UTF-8"));
			this.rootElement = document.getRootElement();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List getLabelItems() {
		List labels = labelCacheMap.get(getDsName());
		if (labels == null) {
			// dsName is placed inside the XPath quotes as is, so it must not contain a single
			// quote; no matching element gives null, not an empty list.
			Element dataSourceElement = (Element) rootElement.selectSingleNode("dataSource[@name='" + getDsName() + "']");
			if (dataSourceElement == null) {
				return null;
			}
			List result = new ArrayList();
			List childElements = dataSourceElement.selectNodes("item");
			if (childElements != null) {
				for (Iterator i = childElements.iterator(); i.hasNext();) {
					Element el = (Element) i.next();
					String label = el.attributeValue("label");
					// An item with value "1" and no label, or an empty one, yields the label "1".
					if (label == null || label.equals("")) {
						label = el.attributeValue("value");
					}
					result.add(label);
				}
			}
			// Empty results are not cached, so a data source with no items is searched again on
			// every call.
			if (result.size() > 0) {
				labelCacheMap.put(getDsName(), result);
			}
			return result;
		} else {
			return labels;
		}
	}

	@Override
	public List getValueItems() {
		List values = valueCacheMap.get(getDsName());
		if (values == null) {
			Element dataSourceElement = (Element) rootElement.selectSingleNode("dataSource[@name='" + getDsName() + "']");
			if (dataSourceElement == null) {
				return null;
			}
			List result = new ArrayList();
			List childElements = dataSourceElement.selectNodes("item");
			if (childElements != null) {
				for (Iterator i = childElements.iterator(); i.hasNext();) {
					Element el = (Element) i.next();
					result.add(el.attributeValue("value"));
				}
			}
			if (result.size() > 0) {
				valueCacheMap.put(getDsName(), result);
			}
			return result;
		} else {
			return values;
		}
	}
}
