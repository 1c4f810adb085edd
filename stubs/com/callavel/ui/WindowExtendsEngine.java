/*
 * Stand-in for the runtime's window inheritance engine com.callavel.ui.WindowExtendsEngine (window-extend-engine/lib
 * of the studio app, not in this project), which XuiDataModel loads in its own class loader (JDK classes only) for a
 * .w whose root names a parent window in "extends" (a path under the model folder, or beside the file). It builds the
 * window as the parent (itself resolved the same way) changed by the child's entries, in the form that XuiDataModel's
 * genaUpdateSource writes: xui:update-mode "delete", "insert" (under xui:parent, before xui:before), "merge" (attributes),
 * "merge-and-replace" (attributes and text), "replace", and xu:modifications/xu:remove of an attribute. Every element
 * that comes from a parent carries the same "__id" in the result and in the parent document.
 */
package com.callavel.ui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WindowExtendsEngine {

	private static final String TEMP_ID = "__id";
	private static final String MODE = "xui:update-mode";
	private static final Pattern REMOVE = Pattern.compile("//\\*\\[@\\w+='([^']*)'\\]/@(.+)");

	private File baseDir;
	private String idAttr;
	private List<String> parentPathList = new ArrayList<String>();
	private Document parentDoc;
	private int tempId = 0;

	public WindowExtendsEngine(String baseUrl, String idAttr) throws Exception {
		this.baseDir = new File(new URL(baseUrl).toURI());
		this.idAttr = idAttr;
	}

	/** selectFile：相对模型目录的路径，如/UI2/demo/child.w */
	public Document excuteAsW3cDoc(String selectFile) throws Exception {
		return excuteAsW3cDoc(selectFile, new String(Files.readAllBytes(new File(baseDir, selectFile).toPath()), "UTF-8"));
	}

	public Document excuteAsW3cDoc(String selectFile, String xml) throws Exception {
		parentPathList = new ArrayList<String>();
		parentDoc = null;
		return extend(selectFile, parse(xml));
	}

	public List<String> getParentPathList() {
		return parentPathList;
	}

	public Document getParentDoc() {
		return parentDoc;
	}

	private Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private Document extend(String file, Document child) throws Exception {
		Element childRoot = child.getDocumentElement();
		String ext = childRoot.getAttribute("extends");
		if (ext.equals(""))
			return child;
		String parentFile = ext.startsWith("/") ? ext : file.substring(0, file.lastIndexOf('/') + 1) + ext;
		File parentPath = new File(baseDir, parentFile);
		Document merged = extend(parentFile, parse(new String(Files.readAllBytes(parentPath.toPath()), "UTF-8")));
		parentPathList.add(parentPath.getAbsolutePath().replace('\\', '/'));
		NodeList all = merged.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (!e.hasAttribute(TEMP_ID))
				e.setAttribute(TEMP_ID, String.valueOf(++tempId));
		}
		parentDoc = (Document) merged.cloneNode(true);

		Element root = merged.getDocumentElement();
		copyAttributes(childRoot, root);
		for (Node n = childRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element entry = (Element) n;
			if (entry.getLocalName().equals("modifications")) {
				for (Node r = entry.getFirstChild(); r != null; r = r.getNextSibling()) {
					Matcher m = r instanceof Element ? REMOVE.matcher(((Element) r).getAttribute("select")) : null;
					Element target = m != null && m.matches() ? find(merged, m.group(1)) : null;
					if (target != null)
						target.removeAttribute(m.group(2));
				}
				continue;
			}
			String mode = entry.getAttribute(MODE);
			Element target = find(merged, entry.getAttribute(idAttr));
			if (mode.equals("insert")) {
				Element parent = find(merged, entry.getAttribute("xui:parent"));
				Element before = find(merged, entry.getAttribute("xui:before"));
				Element inserted = (Element) merged.importNode(entry, true);
				inserted.removeAttribute(MODE);
				inserted.removeAttribute("xui:parent");
				inserted.removeAttribute("xui:before");
				Element under = parent == null ? root : parent;
				under.insertBefore(inserted, before != null && before.getParentNode() == under ? before : null);
			} else if (target == null) {
				continue;
			} else if (mode.equals("delete")) {
				target.getParentNode().removeChild(target);
			} else if (mode.equals("replace")) {
				Element replaced = (Element) merged.importNode(entry, true);
				replaced.removeAttribute(MODE);
				target.getParentNode().replaceChild(replaced, target);
			} else {
				copyAttributes(entry, target);
				if (mode.equals("merge-and-replace"))
					target.setTextContent(entry.getTextContent());
			}
		}
		return merged;
	}

	/** 子页面元素的属性写到目标元素上(xid、命名空间声明和xui:属性除外) */
	private void copyAttributes(Element from, Element to) {
		NamedNodeMap attrs = from.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			String name = attr.getName();
			if (!name.equals(idAttr) && !name.startsWith("xmlns") && !name.startsWith("xui:"))
				to.setAttribute(name, attr.getValue());
		}
	}

	private Element find(Document doc, String xid) {
		if (xid.equals(""))
			return null;
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (xid.equals(((Element) all.item(i)).getAttribute(idAttr)))
				return (Element) all.item(i);
		}
		return null;
	}
}
