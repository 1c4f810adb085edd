/*
 * Attaches a filtering proposal popup to an SWT control through a JFace content proposal adapter,
 * which is fed a fixed string list by a simple provider. A listener on the adapter records whether
 * the popup is showing, so callers can check isOpening before reacting to keys themselves.
 * setProposals replaces the list while the adapter stays attached.
 */
package com.callavel.studio.ui.exjface;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Control;

public class AutoCompleteField {

	private SimpleContentProposalProvider proposalProvider;
	private ContentProposalAdapter proposalAdapter;
	private boolean popupOpen = false;

	public AutoCompleteField(final Control control,
			IControlContentAdapter controlContentAdapter, String[] proposals) {
		this.proposalProvider = new SimpleContentProposalProvider(proposals);
		this.proposalProvider.setFiltering(true);
		this.proposalAdapter = new ContentProposalAdapter(control,
				controlContentAdapter, proposalProvider, null, null);
		// Keys typed while the popup is open also reach the control, and accepting a proposal
		// replaces the control's whole content rather than inserting at the cursor.
		this.proposalAdapter.setPropagateKeys(true);
		this.proposalAdapter
				.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		this.proposalAdapter
				.addContentProposalListener(new IContentProposalListener2() {
					public void proposalPopupClosed(
							ContentProposalAdapter adapter) {
						popupOpen = false;
					}

					public void proposalPopupOpened(
							ContentProposalAdapter adapter) {
						popupOpen = true;
					}
				});
	}

	public void setProposals(String[] proposals) {
		proposalProvider.setProposals(proposals);
	}

	public boolean isOpening() {
		return popupOpen;
	}
}
