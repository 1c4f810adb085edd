/*
 * Multi-language label editor for the new-relation dialog. On OK it replaces the owner's label
 * list with the edited labels.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.Label;

import java.util.List;
import java.util.Locale;

import org.eclipse.swt.widgets.Shell;

class RelationNameEditorDialog extends OntologyMultyLanguageEditorDialog {

	private final OntologyRelationNewDialog owner;

	RelationNameEditorDialog(OntologyRelationNewDialog owner, Shell parentShell, List lablelList) {
		super(parentShell, lablelList);
		this.owner = owner;
	}

	@Override
	public void okAction(List<Label> labels) {
		owner.getRelationlabels().clear();
		owner.getRelationlabels().addAll(labels);
		int pos = 0;
		for(pos = 0 ; pos < owner.getRelationlabels().size() ; pos ++)
		{
			// The language is compared with Locale.toString(), for example "zh_CN". If several
			// labels match, the last one wins; if none match, the text stays unchanged.
			if(owner.getRelationlabels().get(pos).getLang().equals(Locale.getDefault().toString())){
				owner.getLabeltext().setText(owner.getRelationlabels().get(pos).getText());
			}
		}
	}
}
