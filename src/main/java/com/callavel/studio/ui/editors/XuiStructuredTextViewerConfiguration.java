/*
 * Configures the XML source viewer. A single rule-based scanner colours the default content type,
 * XmlTextHover supplies hovers, XuiContentAssistProcessor supplies auto-activated content assist,
 * and XuiFormattingStrategy is the master formatting strategy. The four colours are static and are
 * created the first time a presentation reconciler is requested.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.editors.xui.contentassistant.XuiContentAssistProcessor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 模型文件(xml)源码页的配置：xml语法着色(注释、CDATA、标签名、属性值)、文本悬停提示、内容提示和格式化
 */
public class XuiStructuredTextViewerConfiguration extends SourceViewerConfiguration {

	/**
	 * These colours are shared by every instance and are created lazily by initColors.
	 */
	private static Color commentColor;
	private static Color cdataColor;
	private static Color tagColor;
	private static Color stringColor;

	private static Color getColor(RGB rgb) {
		return new Color(Display.getDefault(), rgb);
	}

	/**
	 * Synchronized so that concurrent callers create the colours once. Checking commentColor alone
	 * is enough because all four are assigned in the same block.
	 */
	private static synchronized void initColors() {
		if (commentColor == null) {
			commentColor = getColor(new RGB(63, 95, 191));
			cdataColor = getColor(new RGB(128, 128, 128));
			tagColor = getColor(new RGB(63, 127, 127));
			stringColor = getColor(new RGB(42, 0, 255));
		}
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		initColors();
		RuleBasedScanner scanner = new RuleBasedScanner();
		// Rules are tried in order at each position. Comments and CDATA come before the tag rule
		// so their "<" is not read as a tag name, and quoted strings are coloured only where no
		// earlier rule matched.
		scanner.setRules(new IRule[] {
				new MultiLineRule("<!--", "-->", new Token(new TextAttribute(commentColor))),
				new MultiLineRule("<![CDATA[", "]]>", new Token(new TextAttribute(cdataColor))),
				new TagNameRule(new Token(new TextAttribute(tagColor, null, SWT.BOLD))),
				new SingleLineRule("\"", "\"", new Token(new TextAttribute(stringColor))),
				new SingleLineRule("'", "'", new Token(new TextAttribute(stringColor))) });

		PresentationReconciler reconciler = new PresentationReconciler();
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		// Only the default content type is registered, so the whole document goes through this one
		// scanner.
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		return new XmlTextHover(sourceViewer);
	}

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		assistant.setContentAssistProcessor(new XuiContentAssistProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		return assistant;
	}

	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		// The formatter uses the viewer's configured partitioning, with the master strategy
		// applied to the default content type.
		MultiPassContentFormatter formatter = new MultiPassContentFormatter(getConfiguredDocumentPartitioning(sourceViewer),
				IDocument.DEFAULT_CONTENT_TYPE);
		formatter.setMasterStrategy(new XuiFormattingStrategy());
		return formatter;
	}

	/**
	 * 标签名：&lt;name、&lt;/name、&lt;?name 以及标签结尾的 &gt;、/&gt;
	 */
	private static class TagNameRule implements IRule {
		private IToken token;

		TagNameRule(IToken token) {
			this.token = token;
		}

		/**
		 * Returns the token for "<name", "</name", "<?name", a lone ">", "/>" or "?>". Otherwise
		 * every character read is unread and UNDEFINED lets the next rule try.
		 */
		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			if (c == '<') {
				// count records how many characters were read so a failed match rolls back
				// exactly; for "</ " it reads three and unreads three.
				int count = 1;
				c = scanner.read();
				count++;
				if (c == '/' || c == '?') {
					c = scanner.read();
					count++;
				}
				if (!isNameChar(c)) {
					for (int i = 0; i < count; i++)
						scanner.unread();
					return Token.UNDEFINED;
				}
				while (isNameChar(c)) {
					c = scanner.read();
				}
				// The loop reads one character past the name, and that character is given back
				// here.
				scanner.unread();
				return token;
			}
			if (c == '>') {
				return token;
			}
			if (c == '/' || c == '?') {
				int n = scanner.read();
				if (n == '>')
					return token;
				scanner.unread();
			}
			scanner.unread();
			return Token.UNDEFINED;
		}

		private boolean isNameChar(int c) {
			// EOF is a negative int, so it is excluded before Character.isLetterOrDigit is called.
			return c != ICharacterScanner.EOF && (Character.isLetterOrDigit(c) || c == ':' || c == '_' || c == '-' || c == '.');
		}
	}
}
