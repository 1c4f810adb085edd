/*
 * An abstract dialog for editing an element's labels in several languages through a
 * MultiLanguageComposite. Pressing OK fails with an error while any language appears twice;
 * otherwise it hands the edited list to the subclass's okAction and closes. updateIMElementLabel
 * merges such a list into an element: it adds labels for new languages, copies changed texts onto
 * existing ones, and removes labels whose language is no longer in the list.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.Label;
import com.callavel.studio.ui.commonpanel.MultiLanguageComposite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class OntologyMultyLanguageEditorDialog extends Dialog {
	private MultiLanguageComposite languageComposite;
	private List<Label> labels;

	public OntologyMultyLanguageEditorDialog(Shell parentShell, List<Label> labels) {
		super(parentShell);
		this.labels = labels;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		 Composite rootComposite = (Composite)super.createDialogArea(parent);
		 rootComposite.setLayout(new FillLayout());
		 languageComposite =  new MultiLanguageComposite(rootComposite,SWT.NONE,this.labels);
		 return rootComposite;
	}
	
	protected Point getInitialSize() {
		// Fixed starting size of 500 by 375 pixels.
		return new Point(500, 375);
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		String title =  "多语言设置";
		newShell.setText(title);
	}
	

	
	/**
	 * A failed check returns before close, so the dialog stays open. Button ids other than OK and
	 * CANCEL are ignored.
	 */
	protected void buttonPressed(int buttonId) {
		if(buttonId == IDialogConstants.OK_ID){
			boolean valid = languageComposite.validate();
			if(!valid){
			    MessageDialog.openError(this.getShell(), "提示", "不能含有重复的语言！");
				return;
			}
			List<Label> ls = languageComposite.getLabelList();
			this.okAction(ls);
			close();
		}
		if(buttonId == IDialogConstants.CANCEL_ID){
			super.buttonPressed(buttonId);
		}
	}
    
	public abstract void okAction(List<Label> ls);
	
	/**
	 * Returns at once for a null element. Existing labels are matched to the new ones by their
	 * language string.
	 */
	public void updateIMElementLabel(BaseMElement mElement,
			List<Label> labels) {
		if(mElement == null )
			return;
		List<Label> ls = mElement.getLabelList();
		Map<String,Label> map = new HashMap<String,Label>();
		Set<String> sLang = new HashSet<String>();
		for(Label l : ls){
			sLang.add(l.getLang());
		}
		for(Label l : labels){
			if(!sLang.contains(l.getLang())){
				// The edited Label object itself becomes a child of the element. The following two
				// calls set the same values it already has.
				mElement.addChild(l);
				l.setLang(l.getLang());
				l.setText(l.getText());			
			}
			// Keyed by language, so with duplicate languages the last label wins.
			map.put(l.getLang(), l);
		}
		for(int i = 0 ; i < ls.size() ; i ++){
			Label l = ls.get(i);
			Label n = map.get(l.getLang());
			if(n != null){
				if(l.getText() == null){
					// A null new text is stored as an empty string, never as null.
					l.setText(n.getText()==null?"":n.getText());
				}else{
					if(!l.getText().equals(n.getText())){
						l.setText(n.getText()==null?"":n.getText());
					}
				}
			}else{
				l.getParentMElement().removeChild(l);
				// Steps the index back so that the label moving into slot i is not skipped. This
				// relies on the removal shrinking ls.
				i--;
			}
		}
	}

}
