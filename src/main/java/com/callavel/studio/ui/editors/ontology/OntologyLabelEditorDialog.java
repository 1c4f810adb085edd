/*
 * Edits the multi-language labels of a HasRelation element for an OntologyConceptPanel. On OK it
 * writes the edited list back through the inherited updateIMElementLabel and then refreshes the
 * panel's table.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Label;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

class OntologyLabelEditorDialog extends OntologyMultyLanguageEditorDialog{
	final OntologyConceptPanel owner;
	final HasRelation element;

	OntologyLabelEditorDialog(OntologyConceptPanel owner, HasRelation element, Shell parentShell, List data) {
		super(parentShell, data);
		this.owner = owner;
		this.element = element;
	}
	
	@Override
	public void okAction(List<Label> contentList){
		updateIMElementLabel(element, contentList);
		// The refresh runs after the update so that the panel's table viewer shows the new labels.
		owner.tableViewer.refresh();
	}
}
