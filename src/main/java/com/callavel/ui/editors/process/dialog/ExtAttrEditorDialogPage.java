/*
 * Hosts an ExtAttrEditCompsite for the model element behind a property item. setPropertyItem
 * builds the editor at this page's size, and getReturnValue runs the editor's okAction and returns
 * null.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.studio.ui.editors.ontology.ExtAttrEditCompsite;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.ui.editors.process.ProcessElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ExtAttrEditorDialogPage extends Composite implements IPropertyDialogPage {
	private BaseMElement pe = null;
	
	ExtAttrEditCompsite editComposite;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public ExtAttrEditorDialogPage(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		// The size is set here so setPropertyItem can pass it to the editor through getSize.
		this.setSize(700, 500);
	}

	@Override
	public Object getReturnValue() {
		// Requires setPropertyItem to have run first, since it creates editComposite.
		editComposite.okAction();
		return null;
	}

	@Override
	public String isValid() {
		return null;
	}

	@Override	
	public void setPropertyItem(PropertyItem pi) {
		this.pe = (BaseMElement)((ProcessElement)pi.getOwerElement()).getMElement();
		editComposite = new ExtAttrEditCompsite(this, SWT.NONE, pe, this.getSize());
	}

	public void setReturnValueStrategy(IPropertyValueStrategy rvs) {

	}

}
