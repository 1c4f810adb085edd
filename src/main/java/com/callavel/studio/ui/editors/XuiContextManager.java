/*
 * Static helpers that climb from a DOM element through its element ancestors, treating the nearest
 * screen element as the upper bound of the search. They find an enclosing screen, view or
 * subwindow element and collect prefixed namespace URIs declared along the way.
 */
package com.callavel.studio.ui.editors;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XuiContextManager {
    public static Element getCurrentWindowElement(Element ele) {
        return null;
    }

    /**
     * Returns the element itself if it is a screen, otherwise its nearest screen ancestor.
     * Reaching a parent that is not an element, such as the Document, yields null. For example, a
     * button inside a view inside a screen returns the screen after two steps up.
     */
    public static Element getScreenElement(Element ele) {
        Element rtn = ele;
        while (rtn != null && !rtn.getTagName().equals("screen")) {
            Node parent = rtn.getParentNode();
            if (parent instanceof Element) {
                rtn = (Element) parent;
            } else {
                rtn = null;
                break;
            }
        }
        return rtn;
    }

    /**
     * Returns ele or its nearest ancestor tagged view, searching no higher than the first screen;
     * the screen itself is never matched. Null input, or reaching a screen or a non-element parent
     * first, gives null.
     */
    public static Element getViewElement(Element ele) {
        Element rtn = ele;
        while (rtn != null && !rtn.getTagName().equals("screen")) {
            if (rtn.getTagName().equals("view")) {
                return rtn;
            } else if (rtn.getParentNode().getNodeType() == Element.ELEMENT_NODE) {
                rtn = (Element) rtn.getParentNode();
            } else {
                rtn = null;
                break;
            }
        }
        return null;
    }

    /**
     * The same search for a subwindow tag: it returns null when a screen or a non-element parent
     * is reached first.
     */
    public static Element getSubwindowElement(Element ele) {
        Element rtn = ele;
        while (rtn != null && !rtn.getTagName().equals("screen")) {
            if (rtn.getTagName().equals("subwindow")) {
                return rtn;
            } else if (rtn.getParentNode().getNodeType() == Element.ELEMENT_NODE) {
                rtn = (Element) rtn.getParentNode();
            } else {
                rtn = null;
                break;
            }
        }
        return null;
    }

    public static Element getContextWindowElement(Element ele) {
        return null;
    }

    /**
     * 
     * @param ele
     * @return 如果找不到窗口导航 返回null, 如果找不到navigator-id 返回空串
     */
    public static String getWindowNavgatorIdAttr(Element ele) {
        Element windowElement = getCurrentWindowElement(ele);
        if (windowElement != null) {
            return windowElement.getAttribute("navigator-id");
        }
        return null;
    }

    /**
     * Collects the values of attributes named with the xmlns: prefix on ele and on each ancestor,
     * up to and including the first screen element. A default xmlns declaration without a prefix
     * is not collected. Because the result is a set, the same URI declared at several levels, or
     * on several levels with different prefixes, appears once; for example, xmlns:a="u1" on the
     * screen and xmlns:b="u2" below it give {u1, u2}.
     */
    public static Set getNamespaceList(Element ele) {
        Element n = ele;
        Set rtn = new HashSet();
        while (n != null) {
            NamedNodeMap maps = n.getAttributes();
            int len = maps.getLength();
            for (int i = 0; i < len; i++) {
                Node atrr = maps.item(i);
                if (atrr instanceof Attr) {
                    Attr attr = (Attr) atrr;
                    String name = attr.getName();
                    if (name.startsWith("xmlns:")) {
                        String value = attr.getValue();
                        rtn.add(value);
                    }
                }
            }
            // The check comes after the attribute scan so that the screen's own declarations are
            // included.
            if (n.getTagName().equals("screen")) {
                break;
            }
            Node p = n.getParentNode();
            if (p instanceof Element) {
                n = (Element) p;
            } else {
                break;
            }
        }
        return rtn;
    }
}
