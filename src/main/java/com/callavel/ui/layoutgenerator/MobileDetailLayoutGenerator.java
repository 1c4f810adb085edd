/*
 * Builds an XHTML list in which each relation entry becomes one list item holding an h3 heading
 * with the label text (index 2) and a control built from the data column (index 0) and control
 * type (index 4). The data id and relation list come from the first map entry, and each setter
 * clears the cached document when its value changes, so generate() must run again before
 * getResult().
 */
package com.callavel.ui.layoutgenerator;

import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class MobileDetailLayoutGenerator {

	// 数据模型XUI模型
	private XuiDataModel dataModel;

	// 当前主数据ID
	private String dataId = "";

	// 数据对应关系
	private List<String[]> relationList = new ArrayList<String[]>();

	// 存放结果document
	Document document = null;

	public MobileDetailLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations) {
		super();
		this.dataModel = dataModel;

		if (dataRelations.size() > 0) {
			dataId = dataRelations.keySet().iterator().next();
			// Only the first key in the map's iteration order is used.
			relationList = dataRelations.get(dataId);
		}
	}

	public MobileDetailLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations, int columnCount) {
		// The column count is accepted but ignored, because this layout is a single vertical list.
		this(dataModel, dataRelations);
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		if (dataId != null && this.dataId.equals(dataId) == false) {
			this.dataId = dataId;
			document = null;
		}
	}

	public List<String[]> getRelationList() {
		return relationList;
	}

	public void setRelationList(List<String[]> relationList) {
		if (relationList != null && this.relationList.equals(relationList) == false) {
			this.relationList = relationList;
			document = null;
		}
	}

	public boolean generate() {
		try {
			if (relationList.size() > 0) {
				document = DocumentHelper.createDocument();
				Element ulEle = DocumentHelper.createElement(new QName("ul", LayoutGenerator.NS_XHTML));
				ulEle.addAttribute(new QName("class"), "xui-ul-m");
				for (int i = 0; i < relationList.size(); i++) {
					String[] relation = relationList.get(i);
					// 创建LI元素
					Element liEle = DocumentHelper.createElement(new QName("li", LayoutGenerator.NS_XHTML));
					liEle.addAttribute(new QName("class"), "xui-li-m");
					// 创建H3元素
					Element h3Ele = DocumentHelper.createElement(new QName("h3", LayoutGenerator.NS_XHTML));
					h3Ele.setText(relation[2]);
					liEle.add(h3Ele);
					// 创建控件
					Element controlEle = MobileLayoutGenerator.createXformsControl(dataModel, dataId, relation[0], relation[4], false);
					liEle.add(controlEle);
					ulEle.add(liEle);
				}
				document.add(ulEle);
			}
			// An empty relation list still returns true and keeps any earlier document.
			return true;
		} catch (Exception e) {
			// Exceptions are swallowed without output, so false is the only sign of failure.
			return false;
		}

	}

	public Element getResult() {
		if (document != null) {
			return document.getRootElement();
		} else {
			return null;
		}
	}
}
