/*
 * Supplies completion proposals for the XUI source editor, judging only the text before the
 * cursor. Outside a tag it offers escapes after an unfinished '&'. Inside a relation or concept
 * value it asks XuiAttributeValueContentAssistor for values. After a tag name it offers the
 * configured properties the element lacks. The element is found in the DOM model by its start
 * offset, and its configuration is loaded through the file behind the document.
 */
package com.callavel.studio.editors.xui.contentassistant;

import com.callavel.studio.ui.editors.xui.XuiDesignerConfig;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 源码页的内容提示：标签内提示组件配置中的属性(已写的除外)，属性值中提示关系、概念等可选值，文字中提示转义字符
 */
public class XuiContentAssistProcessor implements IContentAssistProcessor {

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument document = viewer.getDocument();
		String text = document.get().substring(0, offset);
		int tagStart = text.lastIndexOf('<');
		List<ProposalItem> items = new ArrayList<ProposalItem>();
		String prefix = getPrefix(text);
		// When the last '<' is not after the last '>', the cursor is outside any tag. For "<a
		// x='1'>hi", '<' is at 0 and '>' is at 8. With no tags at all, both are -1 and this branch
		// is still taken.
		if (tagStart <= text.lastIndexOf('>')) {
			int amp = text.lastIndexOf('&');
			// An '&' after the last ';' and the last '>' marks an unfinished escape such as "&am".
			// The prefix keeps the '&' so that it is replaced too. With no such '&', the list
			// stays empty.
			if (amp >= 0 && amp > text.lastIndexOf(';') && amp > text.lastIndexOf('>')) {
				prefix = text.substring(amp);
				items = XuiAttributeValueContentAssistor.getSpecialChars(prefix);
			}
			return toProposals(items, prefix, offset);
		}
		Element element = getElement(document, tagStart);
		// There are no proposals when the document has no DOM model or no element starts at the
		// '<'.
		if (element == null)
			return null;
		String tag = text.substring(tagStart);
		int quote = Math.max(tag.lastIndexOf('"'), tag.lastIndexOf('\''));
		// An odd count of either quote means the cursor is inside a value. In <a relation="ab
		// there is one '"', so the prefix becomes ab.
		if (count(tag, '"') % 2 == 1 || count(tag, '\'') % 2 == 1) {
			// 属性值中
			String attr = getPrefix(tag.substring(0, Math.max(tag.lastIndexOf('='), 0)).trim());
			prefix = tag.substring(quote + 1);
			if ("relation".equals(attr))
				items = XuiAttributeValueContentAssistor.getPossibleValuesOfRelation(element);
			else if ("concept".equals(attr))
				items = XuiAttributeValueContentAssistor.getRuleConcept(element);
		} else if (tag.indexOf(' ') > 0 || tag.indexOf('\t') > 0 || tag.indexOf('\n') > 0) {
			// This branch is reached only once whitespace follows the tag name; while <div is
			// still being typed, nothing is offered.
			org.dom4j.Element config = getConfig(document, element);
			if (config != null) {
				for (Object o : config.selectNodes("properties//property")) {
					org.dom4j.Element property = (org.dom4j.Element) o;
					String name = property.attributeValue("name");
					// Attributes already written on the element are skipped, and each proposal
					// inserts name="".
					if (name != null && !element.hasAttribute(name))
						items.add(new ProposalItem(name + "=\"\"", name, property.attributeValue("text")));
				}
			}
		}
		return toProposals(items, prefix, offset);
	}

	/**
	 * Keeps items whose display text or replacement starts with the prefix, so an empty prefix
	 * keeps them all. Each kept item replaces the prefix typed before offset.
	 */
	private ICompletionProposal[] toProposals(List<ProposalItem> items, String prefix, int offset) {
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (ProposalItem item : items) {
			if (!item.getDisplayStr().startsWith(prefix) && !item.getProposal().startsWith(prefix))
				continue;
			String replacement = item.getProposal();
			// For a name="" proposal the cursor lands between the quotes: id="" has length 5, so
			// the cursor goes to 4.
			int cursor = replacement.endsWith("\"\"") ? replacement.length() - 1 : replacement.length();
			proposals.add(new XuiCompletionProposal(replacement, offset - prefix.length(), prefix.length(), cursor, null,
					item.getDisplayStr(), null, item.getAdditionalInfo(), 0));
		}
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	/** 光标前正在输入的名字 */
	private static String getPrefix(String text) {
		// Walks back over letters, digits and - _ : . characters; for "<a data-x" the result is
		// data-x.
		int i = text.length();
		while (i > 0 && (Character.isLetterOrDigit(text.charAt(i - 1)) || "-_:.".indexOf(text.charAt(i - 1)) >= 0))
			i--;
		return text.substring(i);
	}

	private static int count(String s, char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c)
				n++;
		}
		return n;
	}

	/** 文档模型中起始于tagStart的元素 */
	private static Element getElement(IDocument document, int tagStart) {
		IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(document);
		if (!(model instanceof IDOMModel))
			return null;
		try {
			// Scans every element and returns the first whose start offset equals tagStart.
			NodeList all = ((IDOMModel) model).getDocument().getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				if (((IndexedRegion) all.item(i)).getStartOffset() == tagStart)
					return (Element) all.item(i);
			}
			return null;
		} finally {
			model.releaseFromRead();
		}
	}

	/** 元素的组件配置，取自文档所在UI目录的组件配置 */
	private static org.dom4j.Element getConfig(IDocument document, Element element) {
		// A null at any step (no buffer, no file location or no root path) means no configuration,
		// so no attribute proposals.
		ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(document);
		if (buffer == null)
			return null;
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(buffer.getLocation());
		if (file.getLocation() == null)
			return null;
		String rootPath = StudioConfig.getRootPath(file.getLocation().toString());
		return rootPath == null ? null : XuiDesignerConfig.getConfing(rootPath).getConfig(element);
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		// Typing a space or '&' opens the proposal list automatically.
		return new char[] { ' ', '&' };
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
