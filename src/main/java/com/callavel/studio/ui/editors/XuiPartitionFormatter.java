/*
 * Reformats the XML lines touched by a range. The whole text is split into tokens, the nesting
 * depth before the range is counted from the tokens ahead of it, and the non-blank tokens inside
 * the range are rewritten one per line with TAB indentation. The result is one ReplaceEdit
 * spanning the first to the last non-blank token, or null when nothing would change.
 */
package com.callavel.studio.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;

/**
 * 格式化XML文档的一段：每个标签一行，按嵌套层次用TAB缩进；
 * 只含文字的元素（如 &lt;a&gt;text&lt;/a&gt;）保持在一行，注释、CDATA等原样保留。
 */
public class XuiPartitionFormatter {

	/**
	 * START raises the depth and END lowers it; the other kinds leave it unchanged.
	 */
	private static final int TEXT = 0;
	private static final int START = 1;
	private static final int END = 2;
	private static final int EMPTY = 3;
	private static final int OTHER = 4;

	/** 文本中的一段：标签、注释或文字 */
	private static class Token {
		int kind;
		int start;
		int end;
		String text;

		Token(int kind, int start, int end, String text) {
			this.kind = kind;
			this.start = start;
			this.end = end;
			this.text = text;
		}

		boolean isBlank() {
			return kind == TEXT && text.trim().length() == 0;
		}
	}

	/**
	 * 格式化模型中从start开始、长度为length的一段（扩展到整行），返回对文档的修改，无需修改时返回null
	 */
	public TextEdit format(IStructuredModel model, int start, int length) {
		IDocument document = ((DOMModelImpl) model).getStructuredDocument();
		String text = document.get();
		String delimiter = TextUtilities.getDefaultLineDelimiter(document);
		// Both ends are clamped to the text length, then widened to whole lines.
		int from = lineStart(text, Math.min(start, text.length()));
		int to = lineEnd(text, Math.min(start + length, text.length()));

		List tokens = tokenize(text);
		int depth = 0;
		int first = -1;
		int last = -1;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = (Token) tokens.get(i);
			// Tokens before the range only adjust the depth. Tokens ending past the range are left
			// out, so a tag crossing the end is not rewritten.
			if (token.start < from) {
				if (token.kind == START)
					depth++;
				else if (token.kind == END && depth > 0)
					depth--;
			} else if (token.end <= to) {
				if (first < 0 && !token.isBlank())
					first = i;
				if (!token.isBlank())
					last = i;
			}
		}
		if (first < 0)
			return null;

		Token firstToken = (Token) tokens.get(first);
		Token lastToken = (Token) tokens.get(last);
		int lineStart = lineStart(text, firstToken.start);
		// If only whitespace precedes the first token on its line, the replacement starts at the
		// line start and the old indentation is replaced. Otherwise the text before the token is
		// kept, and the first output line is trimmed.
		boolean atLineStart = text.substring(lineStart, firstToken.start).trim().length() == 0;
		int replaceStart = atLineStart ? lineStart : firstToken.start;

		StringBuffer out = new StringBuffer();
		for (int i = first; i <= last; i++) {
			Token token = (Token) tokens.get(i);
			if (token.isBlank())
				continue;
			String line;
			if (token.kind == START) {
				// <a>text</a> 或 <a></a> 保持在一行
				int j = nextSolid(tokens, i + 1, last);
				Token next = j < 0 ? null : (Token) tokens.get(j);
				int k = next == null ? -1 : nextSolid(tokens, j + 1, last);
				Token after = k < 0 ? null : (Token) tokens.get(k);
				if (next != null && next.kind == END) {
					line = indent(depth) + token.text + next.text;
					i = j;
				} else if (next != null && next.kind == TEXT && after != null && after.kind == END
						&& next.text.indexOf('\n') < 0) {
					line = indent(depth) + token.text + next.text.trim() + after.text;
					i = k;
				} else {
					line = indent(depth) + token.text;
					// A start tag left open indents the following lines one more TAB until its end
					// tag.
					depth++;
				}
			} else if (token.kind == END) {
				// Depth never drops below zero, so an unmatched end tag stays at the left margin.
				if (depth > 0)
					depth--;
				line = indent(depth) + token.text;
			} else {
				// Text, empty tags and other markup are trimmed of surrounding whitespace.
				line = indent(depth) + token.text.trim();
			}
			// Lines are joined with the document's own line delimiter.
			if (out.length() > 0)
				out.append(delimiter);
			else if (!atLineStart)
				line = line.trim();
			out.append(line);
		}

		String formatted = out.toString();
		// Returning null when the text is identical avoids a no-op edit.
		if (formatted.equals(text.substring(replaceStart, lastToken.end)))
			return null;
		return new ReplaceEdit(replaceStart, lastToken.end - replaceStart, formatted);
	}

	private static int nextSolid(List tokens, int from, int last) {
		for (int i = from; i <= last; i++) {
			if (!((Token) tokens.get(i)).isBlank())
				return i;
		}
		return -1;
	}

	private static String indent(int depth) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < depth; i++)
			buf.append('\t');
		return buf.toString();
	}

	private static int lineStart(String text, int offset) {
		// Both \n and \r count as line breaks, so \r\n line endings are handled too.
		while (offset > 0 && text.charAt(offset - 1) != '\n' && text.charAt(offset - 1) != '\r')
			offset--;
		return offset;
	}

	private static int lineEnd(String text, int offset) {
		while (offset < text.length() && text.charAt(offset) != '\n' && text.charAt(offset) != '\r')
			offset++;
		return offset;
	}

	/**
	 * 把XML文本切成标签、注释和文字
	 */
	private static List tokenize(String text) {
		List tokens = new ArrayList();
		int length = text.length();
		int pos = 0;
		while (pos < length) {
			int start = pos;
			int kind;
			// Test order matters: "<!--" and "<![CDATA[" must come before the general "<!" case,
			// and "</" before start tags.
			if (text.startsWith("<!--", pos)) {
				pos = until(text, "-->", pos + 4);
				kind = OTHER;
			} else if (text.startsWith("<![CDATA[", pos)) {
				pos = until(text, "]]>", pos + 9);
				kind = OTHER;
			} else if (text.startsWith("<?", pos)) {
				pos = until(text, "?>", pos + 2);
				kind = OTHER;
			} else if (text.startsWith("<!", pos)) {
				// DOCTYPE，可能带 [...] 内部子集
				int bracket = 0;
				pos += 2;
				// Brackets of an internal subset are counted so that a ">" inside it does not end
				// the declaration.
				while (pos < length && (text.charAt(pos) != '>' || bracket > 0)) {
					if (text.charAt(pos) == '[')
						bracket++;
					else if (text.charAt(pos) == ']')
						bracket--;
					pos++;
				}
				pos = Math.min(pos + 1, length);
				kind = OTHER;
			} else if (text.startsWith("</", pos)) {
				pos = until(text, ">", pos + 2);
				kind = END;
			} else if (text.charAt(pos) == '<' && pos + 1 < length && isNameStart(text.charAt(pos + 1))) {
				// 开始标签，属性值中的 > 不算
				char quote = 0;
				// Quotes are tracked so that a ">" inside an attribute value, as in <a b="x>y">,
				// does not end the tag.
				pos++;
				while (pos < length) {
					char c = text.charAt(pos);
					if (quote != 0) {
						if (c == quote)
							quote = 0;
					} else if (c == '"' || c == '\'') {
						quote = c;
					} else if (c == '>') {
						break;
					}
					pos++;
				}
				pos = Math.min(pos + 1, length);
				// A tag ending in "/>" is EMPTY; an unterminated tag at the end of the text stays
				// START.
				kind = text.charAt(pos - 1) == '>' && text.charAt(pos - 2) == '/' ? EMPTY : START;
			} else {
				// A "<" not followed by a name start is taken as text; the search starts after it,
				// so the scan always advances.
				pos = text.indexOf('<', pos + 1);
				if (pos < 0)
					pos = length;
				kind = TEXT;
			}
			tokens.add(new Token(kind, start, pos, text.substring(start, pos)));
		}
		return tokens;
	}

	private static int until(String text, String end, int from) {
		int index = text.indexOf(end, from);
		// An unclosed construct runs to the end of the text.
		return index < 0 ? text.length() : index + end.length();
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == ':';
	}
}
