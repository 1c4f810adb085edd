/*
 * Stand-in for WST's org.eclipse.wst.xml.core.internal.document.XMLModelParser (WST is not served for today's
 * Eclipse). Parses the text of an XML document into the DocumentImpl of a DOMModelImpl, noting where each
 * node lies in the text. It is lenient like an editor must be: a half-typed tag, an unclosed element or a
 * stray end tag still gives a DOM, and every character inside an element belongs to one of its children.
 */
package org.eclipse.wst.xml.core.internal.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

final class XMLModelParser {

	private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
	private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
	private static final Pattern PSEUDO_ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*[\"']([^\"']*)[\"']");

	private final DOMModelImpl model;
	private final DocumentImpl document;
	private final String text;
	private final int length;
	private int pos;
	/** 未闭合的元素 */
	private final ArrayList open = new ArrayList();
	/** 与 open 对应: 各元素声明的命名空间 (前缀 -> URI), 没有声明时为 null */
	private final ArrayList scopes = new ArrayList();
	/** 文档一级上一个节点的终点 */
	private int docEnd;

	XMLModelParser(DOMModelImpl model, DocumentImpl document, String text) {
		this.model = model;
		this.document = document;
		this.text = text;
		this.length = text.length();
	}

	void parse() {
		model.declEnd = 0;
		if (text.startsWith("<?xml") && length > 5 && isSpace(text.charAt(5))) {
			int e = text.indexOf("?>");
			if (e >= 0) {
				readDeclaration(text.substring(5, e));
				model.declEnd = e + 2;
				pos = e + 2;
			}
		}
		docEnd = model.declEnd;
		while (pos < length) {
			if (text.charAt(pos) == '<') {
				if (text.startsWith("<!--", pos))
					comment();
				else if (text.startsWith("<![CDATA[", pos))
					cdata();
				else if (text.startsWith("<!DOCTYPE", pos) && open.isEmpty())
					doctype();
				else if (text.startsWith("<?", pos))
					pi();
				else if (text.startsWith("</", pos))
					endTag();
				else if (pos + 1 < length && isNameStart(text.charAt(pos + 1)))
					startTag();
				else
					text();
			} else {
				text();
			}
		}
		// 到文末仍未闭合的元素
		for (int i = open.size() - 1; i >= 0; i--)
			region((Node) open.get(i)).end = length;
		if (!open.isEmpty())
			docEnd = length;
		model.docTail = docEnd;
	}

	private void readDeclaration(String body) {
		Matcher m = PSEUDO_ATTR.matcher(body);
		while (m.find()) {
			try {
				if ("version".equals(m.group(1)))
					document.setXmlVersion(m.group(2));
				else if ("encoding".equals(m.group(1)))
					document.setXmlEncoding(m.group(2));
				else if ("standalone".equals(m.group(1)))
					document.setXmlStandalone("yes".equals(m.group(2)));
			} catch (DOMException e) {
				// 不支持的版本号: 不记
			}
		}
	}

	private DOMModelImpl.Region region(Node node) {
		return (DOMModelImpl.Region) model.regions.get(node);
	}

	private void add(Node node, DOMModelImpl.Region region) {
		if (open.isEmpty()) {
			region.pre = docEnd;
			document.appendChild(node);
		} else {
			((Node) open.get(open.size() - 1)).appendChild(node);
		}
		model.regions.put(node, region);
	}

	private void leaf(Node node, int start, int end) {
		DOMModelImpl.Region region = new DOMModelImpl.Region();
		region.start = start;
		region.end = end;
		add(node, region);
		pos = end;
		if (open.isEmpty())
			docEnd = end;
	}

	/**
	 * Text outside every element makes no node in this stub. WST's DOM gives the document Text
	 * children for such text, so walking the document's children here never meets whitespace or
	 * stray text.
	 */
	private void text() {
		int s = pos;
		int e = text.indexOf('<', text.charAt(pos) == '<' ? pos + 1 : pos);
		if (e < 0)
			e = length;
		pos = e;
		// 文档一级的文字不成节点, 作为前后节点之间的空隙保留
		if (!open.isEmpty())
			addText(s, e);
	}

	private void addText(int s, int e) {
		String data = decode(text.substring(s, e));
		Node last = ((Node) open.get(open.size() - 1)).getLastChild();
		if (last != null && last.getNodeType() == Node.TEXT_NODE && region(last).end == s) {
			((Text) last).appendData(data);
			region(last).end = e;
		} else {
			DOMModelImpl.Region region = new DOMModelImpl.Region();
			region.start = s;
			region.end = e;
			add(document.createTextNode(data), region);
		}
	}

	private void comment() {
		int s = pos;
		int c = text.indexOf("-->", s + 4);
		int bodyEnd = c < 0 ? length : c;
		leaf(document.createComment(text.substring(s + 4, bodyEnd)), s, c < 0 ? length : c + 3);
	}

	private void cdata() {
		int s = pos;
		int c = text.indexOf("]]>", s + 9);
		int bodyEnd = c < 0 ? length : c;
		leaf(document.createCDATASection(text.substring(s + 9, bodyEnd)), s, c < 0 ? length : c + 3);
	}

	private void pi() {
		int s = pos;
		int q = text.indexOf("?>", s + 2);
		int lt = text.indexOf('<', s + 2);
		int bodyEnd;
		int e;
		if (q >= 0 && (lt < 0 || q < lt)) {
			bodyEnd = q;
			e = q + 2;
		} else {
			bodyEnd = e = lt < 0 ? length : lt;
		}
		String body = text.substring(s + 2, bodyEnd);
		int i = 0;
		while (i < body.length() && !isSpace(body.charAt(i)))
			i++;
		if (i == 0) {
			text();
			return;
		}
		String data = body.substring(i);
		int j = 0;
		while (j < data.length() && isSpace(data.charAt(j)))
			j++;
		leaf(document.createProcessingInstruction(body.substring(0, i), data.substring(j)), s, e);
	}

	private void doctype() {
		int s = pos;
		int i = s + 9;
		int depth = 0;
		char quote = 0;
		while (i < length) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '>' && depth <= 0) {
				break;
			}
			i++;
		}
		int e = i < length ? i + 1 : length;
		// 名称与 PUBLIC/SYSTEM 标识
		ArrayList tokens = new ArrayList();
		String body = text.substring(s + 9, Math.min(i, length));
		int k = 0;
		while (k < body.length() && body.charAt(k) != '[') {
			char c = body.charAt(k);
			if (isSpace(c)) {
				k++;
			} else if (c == '"' || c == '\'') {
				int q = body.indexOf(c, k + 1);
				if (q < 0)
					q = body.length();
				tokens.add(body.substring(k + 1, q));
				k = q + 1;
			} else {
				int t = k;
				while (k < body.length() && !isSpace(body.charAt(k)) && body.charAt(k) != '[')
					k++;
				tokens.add(body.substring(t, k));
			}
		}
		String name = tokens.size() > 0 ? (String) tokens.get(0) : "";
		String publicId = null;
		String systemId = null;
		if (tokens.size() > 2 && "PUBLIC".equals(tokens.get(1))) {
			publicId = (String) tokens.get(2);
			if (tokens.size() > 3)
				systemId = (String) tokens.get(3);
		} else if (tokens.size() > 2 && "SYSTEM".equals(tokens.get(1))) {
			systemId = (String) tokens.get(2);
		}
		leaf(document.createDocumentType(name, publicId, systemId), s, e);
	}

	private void startTag() {
		int s = pos;
		int i = s + 1;
		while (i < length && isNameChar(text.charAt(i)))
			i++;
		String qname = text.substring(s + 1, i);
		pos = i;
		DOMModelImpl.Region region = new DOMModelImpl.Region();
		region.start = s;
		region.newAttrMaps();
		ArrayList names = new ArrayList();
		while (true) {
			int ws = pos;
			while (pos < length && isSpace(text.charAt(pos)))
				pos++;
			if (pos >= length) {
				region.headTail = ws;
				region.startTagEnd = length;
				break;
			}
			char c = text.charAt(pos);
			if (c == '>') {
				region.headTail = ws;
				region.closer = pos;
				region.startTagEnd = ++pos;
				break;
			}
			if (c == '/' && pos + 1 < length && text.charAt(pos + 1) == '>') {
				region.headTail = ws;
				region.closer = pos;
				region.selfClosed = true;
				pos += 2;
				region.startTagEnd = pos;
				break;
			}
			if (c == '<') { // 开始标签没写完
				region.headTail = ws;
				region.startTagEnd = pos;
				break;
			}
			int ns = pos;
			while (pos < length && isNameChar(text.charAt(pos)))
				pos++;
			if (pos == ns) { // 游离字符
				pos++;
				continue;
			}
			String name = text.substring(ns, pos);
			String value = "";
			int save = pos;
			while (pos < length && isSpace(text.charAt(pos)))
				pos++;
			if (pos < length && text.charAt(pos) == '=') {
				pos++;
				while (pos < length && isSpace(text.charAt(pos)))
					pos++;
				if (pos < length && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
					int vs = pos + 1;
					int qe = text.indexOf(text.charAt(pos), vs);
					int lt = text.indexOf('<', vs);
					if (qe >= 0 && (lt < 0 || qe < lt)) {
						value = decode(text.substring(vs, qe));
						pos = qe + 1;
					} else { // 引号没有闭合
						int ve = lt < 0 ? length : lt;
						value = decode(text.substring(vs, ve));
						pos = ve;
					}
				} else {
					int vs = pos;
					while (pos < length) {
						char v = text.charAt(pos);
						if (isSpace(v) || v == '>' || v == '<' || (v == '/' && pos + 1 < length && text.charAt(pos + 1) == '>'))
							break;
						pos++;
					}
					value = decode(text.substring(vs, pos));
				}
			} else {
				pos = save;
			}
			if (!region.attrSpans.containsKey(name)) {
				region.attrSpans.put(name, new int[] { ws - s, pos - s });
				region.attrValues.put(name, value);
				names.add(name);
			}
		}

		// 命名空间
		Map scope = null;
		for (int k = 0; k < names.size(); k++) {
			String name = (String) names.get(k);
			if (name.equals("xmlns") || name.startsWith("xmlns:")) {
				if (scope == null)
					scope = new HashMap();
				scope.put(name.equals("xmlns") ? "" : name.substring(6), region.attrValues.get(name));
			}
		}
		scopes.add(scope);
		int colon = qname.indexOf(':');
		ElementImpl element = (ElementImpl) document.createElementNS(lookup(colon > 0 ? qname.substring(0, colon) : ""), qname);
		for (int k = 0; k < names.size(); k++) {
			String name = (String) names.get(k);
			String uri = null;
			if (name.equals("xmlns") || name.startsWith("xmlns:"))
				uri = XMLNS_URI;
			else if (name.indexOf(':') > 0)
				uri = lookup(name.substring(0, name.indexOf(':')));
			element.setAttributeNS(uri, name, (String) region.attrValues.get(name));
		}
		element.setEmptyTag(region.selfClosed);
		add(element, region);
		if (region.selfClosed) {
			scopes.remove(scopes.size() - 1);
			region.end = region.startTagEnd;
			if (open.isEmpty())
				docEnd = region.end;
		} else {
			open.add(element);
		}
	}

	private String lookup(String prefix) {
		if (prefix.equals("xml"))
			return XML_URI;
		for (int i = scopes.size() - 1; i >= 0; i--) {
			Map scope = (Map) scopes.get(i);
			if (scope != null && scope.containsKey(prefix)) {
				String uri = (String) scope.get(prefix);
				return uri.length() == 0 ? null : uri;
			}
		}
		return null;
	}

	private void endTag() {
		int s = pos;
		int i = s + 2;
		while (i < length && isNameChar(text.charAt(i)))
			i++;
		String name = text.substring(s + 2, i);
		int gt = text.indexOf('>', i);
		int lt = text.indexOf('<', i);
		int e;
		if (gt >= 0 && (lt < 0 || gt < lt))
			e = gt + 1;
		else
			e = lt < 0 ? length : lt;
		int k = open.size() - 1;
		while (k >= 0 && !((Node) open.get(k)).getNodeName().equals(name))
			k--;
		pos = e;
		if (k < 0) { // 没有对应的开始标签: 当作文字
			if (!open.isEmpty())
				addText(s, e);
			return;
		}
		// 其间未闭合的元素止于此
		for (int j = open.size() - 1; j > k; j--) {
			region((Node) open.get(j)).end = s;
			open.remove(j);
			scopes.remove(j);
		}
		DOMModelImpl.Region region = region((Node) open.get(k));
		region.endTagStart = s;
		region.end = e;
		open.remove(k);
		scopes.remove(k);
		if (open.isEmpty())
			docEnd = e;
	}

	private static String decode(String raw) {
		if (raw.indexOf('&') < 0)
			return raw;
		StringBuffer sb = new StringBuffer(raw.length());
		int i = 0;
		while (i < raw.length()) {
			char c = raw.charAt(i);
			int semi = c == '&' ? raw.indexOf(';', i) : -1;
			if (semi > i + 1 && semi - i <= 10) {
				String ref = raw.substring(i + 1, semi);
				String ch = null;
				if (ref.equals("lt"))
					ch = "<";
				else if (ref.equals("gt"))
					ch = ">";
				else if (ref.equals("amp"))
					ch = "&";
				else if (ref.equals("quot"))
					ch = "\"";
				else if (ref.equals("apos"))
					ch = "'";
				else if (ref.startsWith("#")) {
					try {
						int code = ref.startsWith("#x") ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
						ch = new String(Character.toChars(code));
					} catch (IllegalArgumentException e) {
						ch = null;
					}
				}
				if (ch != null) {
					sb.append(ch);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == ':' || c > 0x7F;
	}

	private static boolean isNameChar(char c) {
		return !isSpace(c) && "<>/=\"'".indexOf(c) < 0;
	}
}
