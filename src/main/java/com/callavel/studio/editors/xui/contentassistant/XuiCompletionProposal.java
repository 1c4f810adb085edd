package com.callavel.studio.editors.xui.contentassistant;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.wst.sse.ui.internal.contentassist.IRelevanceCompletionProposal;

/**
 * 自定义CompletionProposal
 */
public class XuiCompletionProposal implements ICompletionProposal,
		ICompletionProposalExtension, ICompletionProposalExtension2,
		IRelevanceCompletionProposal {

	/** The replacement offset. */
	private int replacementOffset = 0;

	/** The replacement length. */
	private int replacementLength = 0;

	/** The replacement string. */
	private String replacementString = null;

	/** The cursor position. */
	private int cursorPosition = 0;

	/** The image. */
	private Image image;

	/** The display string. */
	private String displayString;

	/** The context information. */
	private IContextInformation contextInformation;

	/** The additional info. */
	private String additionalProposalInfo;

	/** The relevance. */
	private int relevance = 0;

	private boolean lengthTracking;

	private int initialReplacementLength;

	/** Hook onto AC cycle */
	private char[] triggerCharacters;

	public XuiCompletionProposal(String replacementString,
			int replacementOffset, int replacementLength, int cursorPosition,
			Image image, String displayString,
			IContextInformation contextInformation,
			String additionalProposalInfo, int relevance) {
		// Proposals built without the flag use length tracking.
		this(replacementString, replacementOffset, replacementLength,
				cursorPosition, image, displayString, contextInformation,
				additionalProposalInfo, relevance, true);
	}

	/**
	 * Construct a CompletionProposal with all the information necessary up
	 * front.
	 * 
	 * @param replacementString
	 *            the actual string to be inserted into the document
	 * @param replacementOffset
	 *            the offset of the text to be replaced
	 * @param replacementLength
	 *            the length of the text to be replaced
	 * @param cursorPosition
	 *            the position of the cursor following the insert relative to
	 *            replacementOffset
	 * @param image
	 *            the image to display for this proposal
	 * @param displayString
	 *            the string to be displayed for the completion proposal
	 * @param contextInformation
	 *            the context information associated with this proposal
	 * @param additionalProposalInfo
	 *            the additional information associated with this proposal
	 * @param lengthTracking
	 *            whether length tracking should be used
	 */
	public XuiCompletionProposal(String replacementString,
			int replacementOffset, int replacementLength, int cursorPosition,
			Image image, String displayString,
			IContextInformation contextInformation,
			String additionalProposalInfo, int relevance, boolean lengthTracking) {
		this.replacementString = replacementString;
		this.replacementOffset = replacementOffset;
		this.replacementLength = replacementLength;
		this.cursorPosition = cursorPosition;
		this.image = image;
		this.displayString = displayString;
		this.contextInformation = contextInformation;
		this.additionalProposalInfo = additionalProposalInfo;
		this.relevance = relevance;
		this.lengthTracking = lengthTracking;
		// Kept separately because validate overwrites replacementLength on each call.
		initialReplacementLength = replacementLength;
	}

	/*
	 * @see ICompletionProposal#apply(IDocument)
	 */
	public void apply(IDocument document) {
		// Builds a fresh JFace CompletionProposal from the getters on every call, so values
		// changed through the setters or by validate take effect here.
		CompletionProposal proposal = new CompletionProposal(
				this.getReplacementString(), this.getReplacementOffset(),
				this.getReplacementLength(), this.getCursorPosition(),
				this.getImage(), this.getDisplayString(),
				this.getContextInformation(),
				this.getAdditionalProposalInfo());
		proposal.apply(document);
	}

	/*
	 * @see ICompletionProposalExtension#apply(IDocument, char, int)
	 */
	public void apply(IDocument document, char trigger, int stateMask) {
		// Trigger character and state mask are ignored; this applies exactly as apply(IDocument)
		// does.
		CompletionProposal proposal = new CompletionProposal(
				this.getReplacementString(), this.getReplacementOffset(),
				this.getReplacementLength(), this.getCursorPosition(),
				this.getImage(), this.getDisplayString(),
				this.getContextInformation(),
				this.getAdditionalProposalInfo());
		proposal.apply(document);
	}

	/*
	 * @see ICompletionProposalExtension2#apply(ITextViewer, char, int, int)
	 */
	public void apply(final ITextViewer viewer, char trigger, int stateMask,
			int offset) {
		final IDocument document = viewer.getDocument();
		final int caretOffset;
		final int widgetCaret = viewer.getTextWidget().getCaretOffset();
		if (viewer instanceof ITextViewerExtension5) {
			ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
			caretOffset = extension.widgetOffset2ModelOffset(widgetCaret);
		} else {
			// Without ITextViewerExtension5 the widget caret is mapped to a model offset by adding
			// the visible region's start.
			caretOffset = viewer.getTextWidget().getCaretOffset()
					+ viewer.getVisibleRegion().getOffset();
		}
		if (caretOffset == this.getReplacementOffset()) {
			// caret is at the replacement offset: apply the whole proposal
			apply(document);
		} else {
			try {
				// if caret offset is not at this.replacementOffset, must apply
				// text upto caret offset, place cursor there
				// then make remaining not-overlapping replacement string.
				String replacementString = getReplacementString();
				int replacementStart = getReplacementOffset();
				int replacementLength = getReplacementLength();

				// Example: replacement "button" at 10 with length 3 ("but" typed), caret 13.
				// replacementEnd is 16, the trimmed length is 0, the trimmed start is 3, so "ton"
				// is inserted at 13; then [10,13) is rewritten as "but".
				int replacementEnd = replacementStart
						+ replacementString.length();
				if (replacementEnd >= caretOffset) {
					// apply trimmed string to document
					int trimmedReplacementLength = replacementStart
							+ replacementLength - caretOffset;
					// A caret before replacementStart makes this index negative. substring then
					// throws, and the catch below applies the whole proposal.
					int trimmedReplacementStart = replacementString.length()
							- (replacementEnd - caretOffset);
					if (trimmedReplacementLength < 0)
						trimmedReplacementLength = 0;

					String trimmedReplacement = replacementString
							.substring(trimmedReplacementStart);
					// The tail edit is made at or after the caret, so replacementStart stays valid
					// for the prefix edit below.
					document.replace(caretOffset, trimmedReplacementLength,
							trimmedReplacement);
				}
				if (caretOffset > replacementStart) {
					// apply trimmed string to document
					int replaceLen = caretOffset - replacementStart;
					// Same-length rewrite of the typed prefix, so the document length before the
					// caret does not change.
					document.replace(replacementStart, replaceLen,
							replacementString.substring(0, replaceLen));
				}
			} catch (BadLocationException e) {
				// fall back to applying the whole proposal
				apply(document);
			} catch (StringIndexOutOfBoundsException e) {
				// fall back to applying the whole proposal
				apply(document);
			}
		}
	}

	/*
	 * @see ICompletionProposal#getAdditionalProposalInfo()
	 */
	public String getAdditionalProposalInfo() {
		return this.additionalProposalInfo;
	}

	/*
	 * @see ICompletionProposal#getContextInformation()
	 */
	public IContextInformation getContextInformation() {
		return this.contextInformation;
	}

	/**
	 * Set the context information.
	 */
	public void setContextInformation(IContextInformation contextInformation) {
		this.contextInformation = contextInformation;
	}

	/*
	 * @see ICompletionProposal#getContextInformationPosition()
	 */
	public int getContextInformationPosition() {
		if (this.getContextInformation() == null) {
			// With no context information the position is one character before the replacement.
			// Otherwise it is where the cursor lands after insertion.
			return this.getReplacementOffset() - 1;
		}
		return this.getReplacementOffset() + this.getCursorPosition();
	}

	/*
	 * @see ICompletionProposal#getCursorPosition()
	 */
	public int getCursorPosition() {
		return this.cursorPosition;
	}

	/**
	 * Set the cursor position.
	 */
	public void setCursorPosition(int cursorPosition) {
		this.cursorPosition = cursorPosition;
	}

	/**
	 * Set the display string.
	 */
	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

	/*
	 * @see ICompletionProposal#getDisplayString()
	 */
	public String getDisplayString() {
		return this.displayString;
	}

	/*
	 * @see ICompletionProposal#getImage()
	 */
	public Image getImage() {
		return this.image;
	}

	/*
	 * @see
	 * org.eclipse.wst.sse.ui.internal.contentassist.IRelevanceCompletionProposal
	 * #getRelevance()
	 */
	public int getRelevance() {
		return this.relevance;
	}

	/**
	 * Set the length of the text to be replaced.
	 */
	public void setReplacementLength(int length) {
		this.replacementLength = length;
	}

	/*
	 * @see ICompletionProposal#getReplacementLength()
	 */
	public int getReplacementLength() {
		return this.replacementLength;
	}

	/*
	 * @see ICompletionProposal#getReplacementOffset()
	 */
	public int getReplacementOffset() {
		return this.replacementOffset;
	}

	/*
	 * @see ICompletionProposal#getReplacementString()
	 */
	public String getReplacementString() {
		return this.replacementString;
	}

	/*
	 * @see ICompletionProposal#getSelection(IDocument)
	 */
	public Point getSelection(IDocument document) {
		CompletionProposal proposal = new CompletionProposal(
				this.getReplacementString(), this.getReplacementOffset(),
				this.getReplacementLength(), this.getCursorPosition(),
				this.getImage(), this.getDisplayString(),
				this.getContextInformation(), this.getAdditionalProposalInfo());
		return proposal.getSelection(document);
	}

	/**
	 * @see ICompletionProposalExtension#getTriggerCharacters()
	 */
	public char[] getTriggerCharacters() {
		return triggerCharacters;
	}

	/**
	 * @param triggerCharacters
	 *            the triggerCharacters to set
	 */
	public void setTriggerCharacters(char[] triggerCharacters) {
		this.triggerCharacters = triggerCharacters;
	}

	/*
	 * @see ICompletionProposal#isValidFor(IDocument, int)
	 */
	public boolean isValidFor(IDocument document, int offset) {
		return this.validate(document, offset, null);
	}

	/*
	 * @see ICompletionProposalExtension#selected(ITextViewer, boolean)
	 */
	public void selected(ITextViewer viewer, boolean smartToggle) {
	}

	/**
	 * Returns whether the document text from the replacement offset up to the
	 * given offset matches the start of the given prefix, ignoring case.
	 * 
	 * @param document
	 *            the document
	 * @param offset
	 *            the offset into document
	 * @returns <code>true</code> if the typed text matches the start of
	 *          <code>prefix</code>
	 */
	protected boolean startsWith(IDocument document, int offset, String prefix) {
		int prefixLength = (prefix == null ? 0 : prefix.length());
		// Text typed past the end of the prefix can never match, and returning here keeps the
		// substring below in range.
		if (offset > replacementOffset + prefixLength) {
			return false;
		}
		try {
			int tmpOffset = this.replacementOffset;
			// validate rejects offsets before replacementOffset before calling this, so the length
			// here is not negative. Example: offset 10 to 13 compares the document's 3 characters
			// with the prefix "but" of "button", ignoring case.
			int tmpLength = offset - this.replacementOffset;
			String documentContent = document.get(tmpOffset, tmpLength);
			String tmpPrefix = prefix.substring(0, offset
					- this.replacementOffset);
			if (tmpPrefix.equalsIgnoreCase(documentContent)) {
				return true;
			}
		} catch (BadLocationException x) {
		}
		return false;
	}

	/*
	 * @see ICompletionProposalExtension#unselected(ITextViewer)
	 */
	public void unselected(ITextViewer viewer) {
	}

	/*
	 * @see ICompletionProposalExtension2#validate(IDocument, int, DocumentEvent)
	 */
	public boolean validate(IDocument document, int offset, DocumentEvent event) {
		// Typing before the start of the replaced region invalidates the proposal.
		if (offset < this.replacementOffset) {
			return false;
		}

		// Matching uses the display string, not the replacement string.
		boolean validated = startsWith(document, offset, this.displayString);

		// validate changes state: with length tracking, every call resets replacementLength to the
		// number of characters typed since replacementOffset.
		if (this.lengthTracking) {
			/*
			 * fix replacement length
			 */
			this.replacementLength = offset - this.getReplacementOffset()
					- this.initialReplacementLength + this.initialReplacementLength;

			// Account for quotes, etc. being automatically included in the
			// replacement string
			String contents = document.get();
			// An offset at or past the document end reads as '\0', so no quote adjustment is made.
			// Example: 3 typed characters after an opening quote give a length of 4.
			char firstLetter = this.getReplacementOffset() < contents.length()
					? contents.charAt(this.getReplacementOffset()) : '\0';
			if (firstLetter == '"' || firstLetter == '\'') {
				this.replacementLength += 1;
			}
		}


		return validated;
	}

	/**
	 * Sets the replacement offset.
	 * 
	 * @param replacementOffset
	 *            The replacementOffset to set
	 */
	public void setReplacementOffset(int replacementOffset) {
		this.replacementOffset = replacementOffset;
	}

	/**
	 * Sets the replacement string.
	 * 
	 * @param replacementString
	 *            The replacementString to set
	 */
	public void setReplacementString(String replacementString) {
		this.replacementString = replacementString;
	}
}
