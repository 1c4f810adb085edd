/*
 * Stand-in for WST's org.eclipse.wst.xml.core.internal.document.DOMModelImpl (WST is not served for today's
 * Eclipse). The DOM model of one XML text document, kept in step both ways:
 * - text -> DOM: when the text was changed by someone else, getDocument() parses it again (XMLModelParser)
 *   into the same DocumentImpl; every node gets its place in the text (start/end offsets);
 * - DOM -> text: DOM mutation events mark what changed; after each change (or at changedModel() of a
 *   batch) XMLModelUpdater writes the document anew, copying the text of untouched nodes and writing only
 *   the changed markup, and the text document gets just the differing part replaced.
 */
package org.eclipse.wst.xml.core.internal.document;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.wst.sse.core.internal.model.ModelManagerImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public class DOMModelImpl implements IDOMModel {

	/** 节点在文本中的位置; 元素另有标签各部分的位置 */
	static class Region {
		int start = -1;
		int end = -1;
		/** 文档一级的节点: 它前面那段空白(或游离文字)的起点 */
		int pre = -1;
		/** 内容(文字、属性)已改, 要重写 */
		boolean dirty;
		/** 子节点有增删, 或空标签的写法有变 */
		boolean kidsDirty;
		/** 下层有节点改过 */
		boolean subtreeDirty;
		// 以下只用于元素
		/** 最后一个属性(或标签名)之后 */
		int headTail = -1;
		/** ">" 或 "/>" 的位置, 开始标签没有收尾时为 -1 */
		int closer = -1;
		int startTagEnd = -1;
		/** "</" 的位置, 没有结束标签时为 -1 */
		int endTagStart = -1;
		boolean selfClosed;
		/** 属性名 -> {起点(含前导空白), 终点}, 相对于 start */
		Map attrSpans;
		/** 属性名 -> 写在文本里的值 */
		Map attrValues;

		void shift(int delta) {
			start += delta;
			end += delta;
			if (pre >= 0)
				pre += delta;
			if (headTail >= 0)
				headTail += delta;
			if (closer >= 0)
				closer += delta;
			if (startTagEnd >= 0)
				startTagEnd += delta;
			if (endTagStart >= 0)
				endTagStart += delta;
		}

		void newAttrMaps() {
			attrSpans = new LinkedHashMap();
			attrValues = new HashMap();
		}
	}

	private static final String[] EVENT_TYPES = { "DOMNodeInserted", "DOMNodeRemoved", "DOMAttrModified",
			"DOMCharacterDataModified", "DOMSubtreeModified" };

	private IDocument structuredDocument;
	private DocumentImpl document;

	/** DOM 各节点位置所对应的文本 */
	private String text;
	/** 节点 -> Region */
	IdentityHashMap regions = new IdentityHashMap();
	/** XML 声明 (<?xml ...?>) 的终点, 没有时为 0 */
	int declEnd;
	/** 文档一级最后一个节点之后那段文字的起点 */
	int docTail;

	/** 文本被别人改过, DOM 要重新解析 */
	private boolean stale = true;
	/** 正把 DOM 写回文本 */
	private boolean updating;
	/** aboutToChangeModel 的层数, 及其间是否有待写回的变更 */
	private int changing;
	private boolean pending;

	private int readCount;
	private int editCount;

	private IDocumentListener documentListener = new IDocumentListener() {
		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		public void documentChanged(DocumentEvent event) {
			if (!updating)
				stale = true;
		}
	};

	private EventListener domListener = new EventListener() {
		public void handleEvent(Event evt) {
			domChanged((MutationEvent) evt);
		}
	};

	public DOMModelImpl(IDocument structuredDocument) {
		this.structuredDocument = structuredDocument;
		this.document = new DocumentImpl(this);
		structuredDocument.addDocumentListener(documentListener);
		for (int i = 0; i < EVENT_TYPES.length; i++)
			((EventTarget) document).addEventListener(EVENT_TYPES[i], domListener, false);
	}

	public IDocument getStructuredDocument() {
		return structuredDocument;
	}

	/**
	 * A text edit by anyone else is picked up only here: if the text differs, all of it is parsed
	 * into fresh nodes with mutation events off, so nodes held from before are no longer in the
	 * document. WST instead updates its DOM at each text change and keeps the nodes of untouched
	 * text.
	 */
	public IDOMDocument getDocument() {
		if (stale) {
			String current = structuredDocument.get();
			if (!current.equals(text))
				parse(current);
			stale = false;
		}
		return document;
	}

	private void parse(String newText) {
		document.setMutationEventsOn(false);
		boolean errorChecking = document.getErrorChecking();
		document.setErrorChecking(false);
		try {
			while (document.getFirstChild() != null)
				document.removeChild(document.getFirstChild());
			text = newText;
			regions = new IdentityHashMap();
			new XMLModelParser(this, document, text).parse();
		} finally {
			document.setErrorChecking(errorChecking);
			document.setMutationEventsOn(true);
		}
	}

	int getStartOffset(Node node) {
		Region region = (Region) regions.get(node);
		return region == null ? 0 : region.start;
	}

	/** ElementImpl.setEmptyTag: 标签写法变了 */
	void tagChanged(ElementImpl element) {
		Region region = (Region) regions.get(element);
		if (region != null) {
			region.kidsDirty = true;
			markAncestors(element.getParentNode());
			requestUpdate();
		}
	}

	private void domChanged(MutationEvent event) {
		String type = event.getType();
		Node target = (Node) event.getTarget();
		if ("DOMNodeInserted".equals(type)) {
			markKids(event.getRelatedNode());
		} else if ("DOMNodeRemoved".equals(type)) {
			forget(target);
			markKids(event.getRelatedNode());
		} else if ("DOMAttrModified".equals(type) || "DOMCharacterDataModified".equals(type)) {
			Region region = (Region) regions.get(target);
			if (region != null)
				region.dirty = true;
			markAncestors(target.getParentNode());
		} else if ("DOMSubtreeModified".equals(type)) {
			requestUpdate();
		}
	}

	private void markKids(Node parent) {
		Region region = (Region) regions.get(parent);
		if (region != null)
			region.kidsDirty = true;
		markAncestors(parent);
	}

	private void markAncestors(Node node) {
		for (; node != null; node = node.getParentNode()) {
			Region region = (Region) regions.get(node);
			if (region != null)
				region.subtreeDirty = true;
		}
	}

	/** 移出树的节点不再有位置(再插入时整个重写) */
	private void forget(Node node) {
		regions.remove(node);
		for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling())
			forget(kid);
	}

	private void requestUpdate() {
		if (changing > 0)
			pending = true;
		else
			update();
	}

	/** 把 DOM 写回文本 */
	private void update() {
		pending = false;
		if (text == null)
			return;
		XMLModelUpdater updater = new XMLModelUpdater(this, document, text);
		String newText = updater.write();
		declEnd = updater.getNewDeclEnd();
		docTail = updater.getNewDocTail();
		text = newText;

		String current = structuredDocument.get();
		int prefix = 0;
		int max = Math.min(current.length(), newText.length());
		while (prefix < max && current.charAt(prefix) == newText.charAt(prefix))
			prefix++;
		int suffix = 0;
		while (suffix < max - prefix
				&& current.charAt(current.length() - 1 - suffix) == newText.charAt(newText.length() - 1 - suffix))
			suffix++;
		if (prefix == current.length() && prefix == newText.length()) {
			stale = false;
			return;
		}
		updating = true;
		try {
			structuredDocument.replace(prefix, current.length() - prefix - suffix,
					newText.substring(prefix, newText.length() - suffix));
			stale = false;
		} catch (BadLocationException e) {
			stale = true;
		} finally {
			updating = false;
		}
	}

	public void addReader() {
		readCount++;
	}

	public void addEditor() {
		editCount++;
	}

	public void releaseFromRead() {
		readCount--;
		releaseIfUnused();
	}

	public void releaseFromEdit() {
		editCount--;
		releaseIfUnused();
	}

	private void releaseIfUnused() {
		if (readCount <= 0 && editCount <= 0)
			ModelManagerImpl.getInstance().release(this);
	}

	/** 模型不再使用: 不再跟踪文本 */
	public void dispose() {
		structuredDocument.removeDocumentListener(documentListener);
	}

	public void aboutToChangeModel() {
		changing++;
	}

	public void changedModel() {
		if (changing > 0)
			changing--;
		if (changing == 0 && pending)
			update();
	}
}
