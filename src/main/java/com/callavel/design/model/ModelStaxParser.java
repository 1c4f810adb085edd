/*
 * Reads one .m file with a namespace-aware StAX reader into an MDocument tree, recording each
 * element's line and column, and turns any failure into an ERROR ModelProblem on the owning model
 * instead of throwing. Elements in the model namespace become model elements created by name
 * through ModelParser. Unknown or foreign elements are re-serialized as extension XML on their
 * parent. The parseModel wrappers delegate to ModelParser with the global cache disabled and
 * serialize their calls on the static map.
 */
package com.callavel.design.model;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Table;
import com.callavel.design.model.element.TaskRelation;
import com.callavel.design.model.element.TaskRelationValue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * 用StAX解析模型文件，记录每个元素所在的行列，解析错误作为模型问题记下来。
 * 模型检查和重构用它，它有自己的缓存。
 */
public class ModelStaxParser {
	/**
	 * Default model map for the two-argument parseModel; parsed models accumulate here until
	 * clearChache is called.
	 */
	private static Map<String, Model> cache = new HashMap<String, Model>();

	public static Model parseModel(String basePath, String modelPath) {
		return parseModel(basePath, modelPath, cache, true, true, true, null, false);
	}

	public static Model parseModel(String basePath, String modelPath, Map<String, Model> allModels, boolean useCache, boolean refreshIgnore,
			boolean iTemporary, List<String> demoModels, boolean hasAliasName) {
		synchronized (cache) {
			// Passes false for useCache, so ModelParser's global cache is bypassed and memoization
			// comes only from allModels.
			return ModelParser.parseModel(basePath, modelPath, allModels, false, refreshIgnore, iTemporary, demoModels, hasAliasName);
		}
	}

	public static void clearChache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * 解析一个模型文件
	 * @param model 不为空时，解析错误记到这个模型上
	 */
	static MDocument readDocument(String filePath, String modelName, Model model) {
		MDocument doc = new MDocument(false);
		doc.setFileName(filePath);
		InputStream in = null;
		XMLStreamReader reader = null;
		// stack holds the open model elements, with the document standing for the root. texts
		// holds one text buffer per stack entry, so character data reaches the right element.
		Stack<IMElement> stack = new Stack<IMElement>();
		Stack<StringBuffer> texts = new Stack<StringBuffer>();
		// ext is non-null while an extension element is being copied, and extDepth counts its open
		// tags so the copy ends at its own closing tag.
		StringBuffer ext = null;
		int extDepth = 0;
		try {
			in = new FileInputStream(filePath);
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
			reader = factory.createXMLStreamReader(in);
			while (reader.hasNext()) {
				int type = reader.next();
				if (ext != null) {
					// 扩展元素原样保存
					if (type == XMLStreamConstants.START_ELEMENT) {
						extDepth++;
						appendStart(ext, reader);
					} else if (type == XMLStreamConstants.END_ELEMENT) {
						extDepth--;
						ext.append("</").append(qName(reader)).append(">");
						// Back at depth 0, the whole fragment is attached to the nearest model
						// element under the closing element's namespace and local name.
						if (extDepth == 0) {
							IMElement owner = stack.peek();
							owner.addExt(reader.getNamespaceURI(), reader.getLocalName(), ext.toString(), true);
							ext = null;
						}
					} else if (type == XMLStreamConstants.CHARACTERS || type == XMLStreamConstants.CDATA) {
						ext.append(escape(reader.getText()));
					}
					// Extension content never touches stack or texts, so its text does not become
					// the owner's text property.
					continue;
				}
				if (type == XMLStreamConstants.START_ELEMENT) {
					Location loc = reader.getLocation();
					// The root element maps onto the document itself, and its attributes are not
					// read.
					if (stack.isEmpty()) {
						stack.push(doc);
						texts.push(new StringBuffer());
						continue;
					}
					IMElement parent = stack.peek();
					String ns = reader.getNamespaceURI();
					String localName = reader.getLocalName();
					// Only config elements directly under the root are read, as name/value pairs
					// into the document's configs. skip consumes input through the matching end
					// tag, so no END_ELEMENT for it reaches the pop below.
					if (parent == doc && localName.equals("config") && isModelNs(ns)) {
						doc.getConfigs().put(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "value"));
						ext = null;
						skip(reader);
						continue;
					}
					IMElement mEle = null;
					String propName = ModelParser.transName(localName, true);
					if (isModelNs(ns)) {
						// Children of TaskRelationValue always become TaskRelation, and children
						// of Table other than key, index and discriminator always become
						// FieldMapping, whatever their tag. Elsewhere the tag name picks the
						// class.
						if (parent instanceof TaskRelationValue) {
							mEle = new TaskRelation();
							propName = "taskRelation";
						} else if (parent instanceof Table && !localName.equals("key") && !localName.equals("index")
								&& !localName.equals("discriminator")) {
							mEle = new FieldMapping();
							propName = "fieldMapping";
						} else {
							mEle = ModelParser.newMElement(ModelParser.transName(localName, false));
						}
					}
					// Not a model element (foreign namespace or no matching class), so it is
					// copied as extension XML instead.
					if (mEle == null) {
						ext = new StringBuffer();
						extDepth = 1;
						appendStart(ext, reader);
						continue;
					}
					if (mEle instanceof BaseMElement)
						((BaseMElement) mEle).setLocation(loc.getLineNumber(), loc.getColumnNumber());
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						String key = ModelParser.transName(reader.getAttributeLocalName(i), true);
						// A bad value becomes an IllegalArgumentException naming the attribute.
						// The outer catch turns it into a parse problem at the current location,
						// and parsing stops there.
						try {
							ModelParser.setProperty(mEle, reader.getAttributeNamespace(i), key, reader.getAttributeValue(i));
						} catch (RuntimeException e) {
							throw new IllegalArgumentException("属性" + reader.getAttributeLocalName(i) + "的值不正确: " + reader.getAttributeValue(i));
						}
					}
					ModelParser.addChildMElement(parent, ns, propName, mEle);
					stack.push(mEle);
					texts.push(new StringBuffer());
				} else if (type == XMLStreamConstants.CHARACTERS || type == XMLStreamConstants.CDATA) {
					if (!texts.isEmpty())
						texts.peek().append(reader.getText());
				} else if (type == XMLStreamConstants.END_ELEMENT) {
					IMElement mEle = stack.pop();
					String text = texts.pop().toString().trim();
					// On closing, trimmed non-empty text goes to the text property;
					// whitespace-only text is dropped.
					if (mEle != doc && !text.equals(""))
						ModelParser.setProperty(mEle, "", "text", text);
				}
			}
		} catch (Exception e) {
			// Line and column stay 0 when no reader was created, for example when the file cannot
			// be opened. The document is still returned with whatever was built before the error.
			int line = 0;
			int col = 0;
			if (reader != null && reader.getLocation() != null) {
				line = reader.getLocation().getLineNumber();
				col = reader.getLocation().getColumnNumber();
			}
			String message = "文件解析出错: " + (e.getMessage() == null ? e.toString() : e.getMessage());
			if (model != null) {
				model.addParseProblem(new ModelProblem(modelName, ModelUtil.getRelativePath(filePath), message, ModelProblem.ERROR, line, col));
			}
			System.err.println(filePath + ": " + message);
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
				// 忽略关闭错误
			}
		}
		// Set even when parsing failed.
		doc.setOwnerModelName(modelName);
		doc.setOwnerMDocument(doc);
		return doc;
	}

	private static boolean isModelNs(String ns) {
		// Unqualified elements, with a null or empty namespace, also count as model elements.
		return ns == null || ns.equals("") || ns.equals(ModelParser.MODEL_NS);
	}

	/**
	 * Expects the reader on a START_ELEMENT and returns right after its matching END_ELEMENT.
	 */
	private static void skip(XMLStreamReader reader) throws Exception {
		int depth = 1;
		while (depth > 0) {
			int type = reader.next();
			if (type == XMLStreamConstants.START_ELEMENT)
				depth++;
			else if (type == XMLStreamConstants.END_ELEMENT)
				depth--;
		}
	}

	private static String qName(XMLStreamReader reader) {
		String prefix = reader.getPrefix();
		return prefix == null || prefix.equals("") ? reader.getLocalName() : prefix + ":" + reader.getLocalName();
	}

	private static void appendStart(StringBuffer sb, XMLStreamReader reader) {
		sb.append("<").append(qName(reader));
		// Re-emits the element's namespace declarations and attributes with their prefixes,
		// escaping the values so the copy stays well-formed.
		for (int i = 0; i < reader.getNamespaceCount(); i++) {
			String prefix = reader.getNamespacePrefix(i);
			sb.append(prefix == null || prefix.equals("") ? " xmlns" : " xmlns:" + prefix);
			sb.append("=\"").append(escape(reader.getNamespaceURI(i))).append("\"");
		}
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			String prefix = reader.getAttributePrefix(i);
			sb.append(" ").append(prefix == null || prefix.equals("") ? "" : prefix + ":").append(reader.getAttributeLocalName(i));
			sb.append("=\"").append(escape(reader.getAttributeValue(i))).append("\"");
		}
		sb.append(">");
	}

	private static String escape(String s) {
		// & is replaced first so the entities added afterwards are not escaped again: a<b&c gives
		// a&lt;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
