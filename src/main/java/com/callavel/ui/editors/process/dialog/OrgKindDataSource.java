/*
 * Builds a selectable DataSet of organization kinds read from system/config/opm.config.m under the
 * BIZ path. getDataset finds the root's child whose name attribute is orgKind and skips its
 * children flagged as virtual. It adds one unselected row for each remaining child, holding that
 * child's name as the code and its preferred label.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class OrgKindDataSource {

	/**
	 * A label with language zh_CN wins, otherwise the first label is used, and null is returned
	 * when there are no labels.
	 */
	private static String getChineseLabel(Element element) {
		List<Element> labels = element.elements("label");
		for (Element label : labels) {
			if ("zh_CN".equals(label.attributeValue("language"))) {
				return label.getTextTrim();
			}
		}
		if (labels.size() > 0) {
			return labels.get(0).getTextTrim();
		}
		return null;
	}

	/**
	 * An element counts as virtual only when a child named virtual has value exactly "true".
	 */
	private static boolean isVirtual(Element element) {
		Element p = null;
		for (Element e : (List<Element>)element.elements()) {
			if ("virtual".equals(e.attributeValue("name"))) {
				p = e;
				break;
			}
		}
		if (p != null && "true".equals(p.attributeValue("value"))) {
			return true;
		}
		return false;
	}

	private static Element findOrgKindElement(Element element) {
		for (Element e : (List<Element>)element.elements()) {
			if ("orgKind".equals(e.attributeValue("name"))) {
				return e;
			}
		}
		return null;
	}

	public static DataSet getDataset() {
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		DSUtil.createColumn(ds, "code", "编码", "string", true, true, 100);
		DSUtil.createColumn(ds, "label", "名称", "string", true, true, 200);
		try {
			// Any read or parse failure is printed, and the dataset is still returned with its
			// columns but no rows.
			Document doc = FileHelper.readFileAsXML(StudioConfig.getBIZPath() + "/system/config/opm.config.m");
			Element root = doc.getRootElement();
			
			Element ok = findOrgKindElement(root);
			if (ok != null) {
				for (Element e : (List<Element>)ok.elements()) {
					if (isVirtual(e)) {
						continue;
					}
					String v = e.attributeValue("name");
					String l = getChineseLabel(e);
					// A kind without a label shows its code as its name.
					l = l == null ? v : l;
					// The values follow column order: the selected flag first, then code, then
					// label.
					ds.addRecord(new Object[] { false, v, l });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ds;
	}
}
