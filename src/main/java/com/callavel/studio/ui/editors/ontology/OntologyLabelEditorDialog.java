package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Label;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

class OntologyLabelEditorDialog extends OntologyMultyLanguageEditorDialog{
	final OntologyConceptPanel$6 owner;

	OntologyLabelEditorDialog(OntologyConceptPanel$6 owner, Shell parentShell, List data) {
		super(parentShell, data);
		this.owner = owner;
	}
	
	@Override
	public void okAction(List<Label> contentList){
		updateIMElementLabel((HasRelation)owner.val$element, contentList);
		owner.this$0.tableViewer.refresh();
	}
}
