/*
 * Builds the content-assist proposal lists offered for XUI attribute values, each call returning a
 * new ArrayList of ProposalItem. The DOM-driven methods start from the element being edited, or
 * from the window element that XuiContextManager finds for it, and walk down through
 * W3cDocumentHelper's child lookups, keeping only non-empty attribute values. The other methods
 * return fixed lists of request actions, variables, XPath functions or XML entities. The
 * prefix-filtered overloads rebuild the full fixed list on each call and keep the items whose
 * proposal text starts with the given prefix. No state is kept between calls, so the methods can
 * be called in any order.
 */
package com.callavel.studio.editors.xui.contentassistant;

import com.callavel.studio.ui.editors.XuiContextManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers only; every method builds its list from scratch.
 */
public class XuiAttributeValueContentAssistor {

	public static List<ProposalItem> getPossibleValuesByDataSrouce(String curwd) {
		List<ProposalItem> proposals = new ArrayList<ProposalItem>();
		return proposals;
	}

	/**
	 * Reuses the relation names from getDataRelation and rewrites each one into a quoted
	 * descending-sort value.
	 */
	public static List<ProposalItem> getPossibleValuesOfDefaultSort(
			Element curElement) {
		List<ProposalItem> xuiRelationAttr = getDataRelation(curElement);
		for (ProposalItem p : xuiRelationAttr) {
			// Example: relation "price" becomes the proposal text "price|desc" wrapped in double
			// quotes. The items can be changed in place because getDataRelation creates them new
			// on each call.
			p.setProposal("\""+ p.getProposal()+"|desc\"");
		}
		return xuiRelationAttr;
	}

	public static List<ProposalItem> getPossibleValuesOfRelation(
			Element curElement) {
		return getDataRelation(curElement);
	}

	/**
	 * Treats the first child element of curElement as the data element, then reads the relation
	 * attribute of each of that element's children.
	 */
	public static List<ProposalItem> getDataRelation(Element curElement) {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();
		Element dataElement = W3cDocumentHelper.getFirstChildXmlElement(curElement);
		// With no child element there is nothing to scan, so an empty list is returned instead of
		// passing null on.
		if (dataElement == null)
			return retVec;
		List<Element> rules = W3cDocumentHelper.getAllChildXmlElements(dataElement);
		for (Element rule : rules) {
			String t = rule.getAttribute("relation");
			// DOM getAttribute returns an empty string for a missing attribute, so this check
			// skips children without a relation as well as those with an empty one.
			if (t != null && !t.equals("")) {
				ProposalItem pitem = new ProposalItem(t, "");
				retVec.add(pitem);
			}
		}
		return retVec;
	}

	/**
	 * Yields at most one proposal: the concept attribute found on the window's first child, then
	 * that child's first child.
	 */
	public static List<ProposalItem> getRuleConcept(Element curElement) {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();
		Element windowElement = XuiContextManager.getContextWindowElement(curElement);

		if (windowElement != null) {
			Element dataEl = W3cDocumentHelper.getFirstChildXmlElement(windowElement);

			if (dataEl != null) {
				Element conceptEl = W3cDocumentHelper.getFirstChildXmlElement(dataEl);

				// A data element with no children gives a null concept rather than a
				// NullPointerException.
				String t = conceptEl == null ? null : conceptEl.getAttribute("concept");
				if (t != null && !t.equals("")) {
					ProposalItem pitem = new ProposalItem(t, "");
					retVec.add(pitem);
				}
			}
		}
		return retVec;
	}

	/**
	 * Builds one submission name per subwindow of the current window, taken from the concept
	 * element under that subwindow's data element.
	 */
	public static List<ProposalItem> getXformsSendSubmission(Element curElement) {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();

		Element curElementEl = XuiContextManager.getCurrentWindowElement(curElement);
		if(curElementEl!=null){
			String windowId = curElementEl.getAttribute("id");
			List nodeList = W3cDocumentHelper.getChildXmlElementList(curElementEl,"subwindow");
			for(Node node : (List<Node>)nodeList){
				Element el = (Element)node;
				String subwindowId = el.getAttribute("id");
				
	            Element dataElement = W3cDocumentHelper.getFirstChildXmlElementByTag(el,"data");
	            if(dataElement!=null){
		            Element conceptEl = W3cDocumentHelper.getFirstChildXmlElementByTag(dataElement,"concept");
		            String conceptName = conceptEl == null ? null : conceptEl.getAttribute("concept");
		            // All three parts must be non-empty. Example: concept "order", subwindow "sw1"
		            // and window "w1" give "order_xui-refresh_sw1_w1_submission".
		            if(conceptName!=null && !conceptName.equals("") && windowId !=null && !"".equals(windowId) && subwindowId!=null && !"".equals(subwindowId)){
		            	String proposal = conceptName+"_xui-refresh_"+subwindowId+"_"+windowId+"_submission";
		            	ProposalItem pitem = new ProposalItem(proposal,"");
				        retVec.add(pitem);
		            }
	            }
			}
		}
		return retVec;
	}

	/**
	 * Request names declared under the window's requests element come first, in document order.
	 */
	public static List<ProposalItem> getRequestValues(Element curElement) {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();

		Element windowEl = XuiContextManager.getContextWindowElement(curElement);
		if (windowEl != null) {
			Element requestsEl = W3cDocumentHelper.getFirstChildXmlElementByTag(windowEl,"requests");

			if (requestsEl != null) {
				List<Element> requestEls = W3cDocumentHelper.getAllChildXmlElements(requestsEl);
				for (Element requestEl : requestEls) {
					String t = requestEl.getAttribute("name");
					if (t != null && !"".equals(t)) {
						ProposalItem pitem = new ProposalItem(t, "");
						retVec.add(pitem);
					}
				}
			}
		}
		// The built-in request actions are appended even when no window or requests element is
		// found, so the result always holds at least these nine items.
		ProposalItem pitem = new ProposalItem("xui-add", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-insert", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-filter", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-save", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-refresh", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-flow-out", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-flow-back", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-delete", "");
		retVec.add(pitem);
		pitem = new ProposalItem("xui-update", "");
		retVec.add(pitem);
		return retVec;
	}

	/**
	 * 获取当前window下可用的对象路径（view、control、subwindow的id）
	 * 
	 * @param curElement
	 * @return
	 */

	public static List<ProposalItem> getObjectPath(Element curElement) {
		// Uses the current window element, not the context window that the other lookups use.
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();
		Element currentWindowElement = XuiContextManager.getCurrentWindowElement(curElement);

		if (currentWindowElement != null) {
			// 同一个window 下
			inSameWindow(retVec, currentWindowElement, curElement);
		}

		return retVec;
	}

	/**
	 * 同一window下的元素路径，包括view也做为路径的一部分
	 * 
	 * @param retVec
	 * @param windowElement
	 * @param currentElement
	 */
	public static void inSameWindow(List<ProposalItem> retVec, Element windowElement, Element currentElement) {

		// window下的view
		List viewList = W3cDocumentHelper.getChildXmlElementList(windowElement, "view");
		// Order of output for each view: its control ids, then its own id. Example: view v1 with
		// control c1 and subwindow s1 with view v2 and control c2 give [c1, v1, c2, v2, s1].
		for (Object viewObj : viewList) {
			Node t = (Node) viewObj;
			// The view list is cast to Node and type-checked, so any non-element entries are
			// skipped here.
			if (t.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element view = (Element) t;
			String viewid = view.getAttribute("id");
			// view下所有的control
			if (XuiContextManager.getViewElement(currentElement) == view) {
				List controlList = W3cDocumentHelper.getChildXmlElementList(view,
						"control");
				for (Object controlObj : controlList) {
					Element control = (Element) controlObj;
					String controlid = control.getAttribute("id");
					if (controlid != null && !"".equals(controlid)) {
						ProposalItem pitem = new ProposalItem(controlid, "");
						retVec.add(pitem);
					}
				}
			} else {
				List controlList = W3cDocumentHelper.getChildXmlElementList(view,
						"control");
				for (Object controlObj : controlList) {
					Element control = (Element) controlObj;
					String controlid = control.getAttribute("id");
					if (controlid != null && !"".equals(controlid)) {
						ProposalItem pitem = new ProposalItem(controlid, "");
						retVec.add(pitem);
					}
				}
			}
			if (viewid != null && !"".equals(viewid)) {
				ProposalItem pitem = new ProposalItem(viewid, "");
				retVec.add(pitem);
			}
		}
		// Subwindows are handled after all top-level views, so their entries follow the window's
		// own entries.
		List subwindowList = W3cDocumentHelper.getChildXmlElementList(windowElement,"subwindow");
		for (Object windowObj : subwindowList) {
			Element subwindowElement = (Element) windowObj;
			String subwindowId = subwindowElement.getAttribute("id");
			List subviews = W3cDocumentHelper.getChildXmlElementList(subwindowElement,"view");
			// Looked up once per subwindow and compared by identity with each subwindow below.
			Element activeSubwindow = XuiContextManager.getSubwindowElement(currentElement);
			for (Object subviewObj : subviews) {
				Element subviewEl = (Element) subviewObj;
				String viewid = subviewEl.getAttribute("id");
				if (XuiContextManager.getViewElement(currentElement) == subviewEl) {
					List subcontrolList = W3cDocumentHelper.getChildXmlElementList(subviewEl,"control");
					for (Object subcontrolObj : subcontrolList) {
						Element control = (Element) subcontrolObj;
						String controlid = control.getAttribute("id");
						if (controlid != null && !"".equals(controlid)) {
							ProposalItem pitem = new ProposalItem(controlid, "");
							retVec.add(pitem);
						}
					}
				} else {					
					List subcontrolList = W3cDocumentHelper.getChildXmlElementList(subviewEl,"control");
					for (Object subcontrolObj : subcontrolList) {
						Element control = (Element) subcontrolObj;
						String controlid = control.getAttribute("id");
						// For a view that does not hold currentElement, a control is offered only
						// if its subwindow and view both have non-empty ids.
						if (controlid != null && !"".equals(controlid) && 
								subwindowId!=null && !"".equals(subwindowId) && 
								viewid != null && !"".equals(viewid)) {							
							ProposalItem pitem = new ProposalItem(controlid, "");
							retVec.add(pitem);
						}
					}					
				}
				
				// Both branches add the view id under the same condition, so being the active
				// subwindow does not change the result.
				if(activeSubwindow == subwindowElement){
					if(subwindowId!=null && !"".equals(subwindowId) && viewid != null && !"".equals(viewid)){
						ProposalItem pitem = new ProposalItem(viewid, "");
						retVec.add(pitem);
					}
				}
				else{
					if(subwindowId!=null && !"".equals(subwindowId) && viewid != null && !"".equals(viewid)){
						ProposalItem pitem = new ProposalItem(viewid, "");
						retVec.add(pitem);
					}					
				}
			}
			// The subwindow id follows the entries for its views.
			if (subwindowId != null && !"".equals(subwindowId)) {
				ProposalItem pitem = new ProposalItem(subwindowId, "");
				retVec.add(pitem);
			}
		}

	}

	/**
	 * 获取可用的变量
	 * 
	 * @return
	 */
	public static List<ProposalItem> geVariables() {
		// Fixed single-entry list; nothing is read from the document.
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();
		ProposalItem pItem = new ProposalItem("$BIZ-Param","");
		retVec.add(pItem);
		return retVec;
	}

	public static List<ProposalItem> geSystemFunction() {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();
		// Fixed single entry whose second argument is a Chinese label meaning "current logged-in
		// user".
		ProposalItem pitem = new ProposalItem("CurrentPerson","当前登录者");
		retVec.add(pitem);
		return retVec;
	}

	/**
	 * Fixed list in a set order. Most entries use the three-argument constructor to carry a
	 * Chinese help text with an example; xui-data and index have none.
	 */
	public static List<ProposalItem> getXpathFunction() {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();

		ProposalItem pitem = new ProposalItem("xui-data","");
		retVec.add(pitem);
		pitem = new ProposalItem("index","");
		retVec.add(pitem);
	    pitem = new ProposalItem("concat","","返回字符串的串联 案例: concat('XPath ','is ','FUN!')结果: 'XPath is FUN!'");
		retVec.add(pitem);
	    pitem = new ProposalItem("replace","","使用给定的样式字符替换指定字符串自变量中的字符，并输出替换后的字符串。案例: replace(\"Bella Italia\", \"l\", \"*\") 结果: 'Be**a Ita*ia'");
		retVec.add(pitem);
	    pitem = new ProposalItem("substring-before","","返回string2出现在 string1位置之前 的字符串案例: substring-before('12/10','/') 结果: '12'");
		retVec.add(pitem);
	    pitem = new ProposalItem("substring-after","","返回string2出现在 string1位置之后 的字符串案例: substring-after('12/10','/') 结果: '10'");
		retVec.add(pitem);
	    pitem = new ProposalItem("string","","返回自变量的字符串值。这个自变量可以是一个数字、逻辑值或节点集。案例: string(314) 结果: \"314\"");
		retVec.add(pitem);
	    pitem = new ProposalItem("starts-with","","如果string1以 string2 为起始，则返回true；否则返回 false案例: starts-with('XML','X') 结果: true");
		retVec.add(pitem);
	    pitem = new ProposalItem("substring","","返回一个从起始位置算起到指定长度的子字符串。第一字符索引是1；如果长度未定义，则返回整段子字符串。 案例: substring('Beatles',1,4) 结果: 'Beat'案例: substring('Beatles',2) 结果: 'eatles'");
		retVec.add(pitem);
	    pitem = new ProposalItem("string-length","","返回所指定字符串的长度。如果字符串自变量未定义，则返回当前节点的字符串值的长度。案例: string-length('Beatles') 结果: 7");
		retVec.add(pitem);
	    pitem = new ProposalItem("normalize-space","","从指定字符串中删除最前端和最后端的空间，用一个空格替代所有的内部空间。如果字符串自变量未定义，则在当前节点中进行上述操作。案例: normalize-space(' The XML ') 结果: 'The XML'");
		retVec.add(pitem);
	    pitem = new ProposalItem("translate","","通过使用字符串3替换字符串2实现字符串1的转换案例: translate('12:30','30','45') 结果: '12:45'案例: translate('12:30','03','54') 结果: '12:45'案例: translate('12:30','0123','abcd') 结果: 'bc:da'");
		retVec.add(pitem);
	    pitem = new ProposalItem("last","","返回节点组中的节点数。案例: //book[last()] 结果: Selects the last book element");
		retVec.add(pitem);
	    pitem = new ProposalItem("position","","返回上下文节点组中上下文节点的位置，从1开始。案例: //book[position()<=3] 结果: Selects the first three book elements");
		retVec.add(pitem);
	    pitem = new ProposalItem("count","","返回节点组中的节点数。");
		retVec.add(pitem);
	    pitem = new ProposalItem("id","","返回元素节点序列，该元素节点的ID值与字符串自变量指定的一个或多个值的ID相等。");
		retVec.add(pitem);
	    pitem = new ProposalItem("local-name","","返回当前节点的名称或指定节点集中的第一个节点的名称——不包含命名空间前缀。");
		retVec.add(pitem);
	    pitem = new ProposalItem("namespace-uri","","返回当前节点的命名空间URI或指定节点集中第一个节点的命名空间URI。");
		retVec.add(pitem);
	    pitem = new ProposalItem("name","","返回当前节点的名称或指定节点集中的第一个节点的名称。");
		retVec.add(pitem);
	    pitem = new ProposalItem("number","","返回自变量数值。这个自变量可以是一个逻辑值、字符串或者是节点集。案例： number('100')结果： 100");
		retVec.add(pitem);
	    pitem = new ProposalItem("sum","","返回数字集合的总和。");
		retVec.add(pitem);
	    pitem = new ProposalItem("floor","","返回不大于指定数值自变量的最大整数。案例: floor(3.14) 结果: 3");
		retVec.add(pitem);
	    pitem = new ProposalItem("ceiling","","返回大于指定数值自变量的最小整数。案例: ceiling(3.14) 结果 : 4");
		retVec.add(pitem);
	    pitem = new ProposalItem("round","","返回最接近指定数值自变量的整数。案例: round(3.14) 结果: 3");
		retVec.add(pitem);
	    pitem = new ProposalItem("boolean","","返回一个数字、字符串及节点集的逻辑值。");
		retVec.add(pitem);
	    pitem = new ProposalItem("not","","通过使用请求 boolean() 函数将自变量转变成一个逻辑值。如果逻辑值是 false 则输出 true；如果逻辑值是true则输出false 。案例: not(true()) 结果: false");
		retVec.add(pitem);
	    // Unlike the other names, true() and false() include their parentheses in the proposal
	    // text, so the prefix "true" still matches "true()".
	    pitem = new ProposalItem("true()","","返回的逻辑值为true案例: true() 结果: true");
		retVec.add(pitem);
	    pitem = new ProposalItem("false()","","返回的逻辑值为false案例: false() 结果: false");
		retVec.add(pitem);
	    pitem = new ProposalItem("lang","","如果当前节点的语言与指定语言的语言相匹配则返回true案例: Lang(\"en\") is true for<p xml:lang=\"en\">...</p>");
		retVec.add(pitem);
		return retVec;
	}
	/**
	 * 提供xpath function 的提示，以startWith的参数为前缀，找到所有的提示
	 * 
	 * @param startWith
	 * @return
	 */
	public static List<ProposalItem> getXpathFunction(String startWith) {
		// Prefix matching is case-sensitive and uses the proposal text only. An empty prefix
		// returns every function, and a null prefix makes startsWith throw NullPointerException.
		List<ProposalItem> l = getXpathFunction();
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();
		for(ProposalItem pItem:l){
			if(pItem.getProposal().startsWith(startWith)){
				retVec.add(pItem);
			}
		}
		return retVec;
	}

	/**
	 * Each item pairs an XML entity reference with the character it encodes.
	 */
	public static List<ProposalItem> getSpecialChars() {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();
		ProposalItem code = new ProposalItem("&amp;", "&");
		retVec.add(code);
		code = new ProposalItem("&lt;", "<");
		retVec.add(code);
		return retVec;
	}

	public static List<ProposalItem> getSpecialChars(String startWith) {
		List<ProposalItem> retVec = new ArrayList<ProposalItem>();

		// Matching is on the entity text. Example: "&l" matches only "&lt;", while "&" matches
		// both entries.
		for (ProposalItem code : getSpecialChars()) {
			if (code.getProposal().startsWith(startWith)) {
				retVec.add(code);
			}
		}
		return retVec;
	}
}
