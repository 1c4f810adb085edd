/*
 * Edits a condition expression for a process model element, as a property dialog page that wraps
 * an expression editor. setPropertyItem builds that editor, so it must run before getReturnValue
 * can read the expression.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.ui.commonpanel.ExpressionComposite;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.ui.editors.process.ProcessDataModel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import swing2swt.layout.BorderLayout;

public class ConditionDialog extends Composite implements IPropertyDialogPage {
    private ExpressionComposite expressionComposite;

    /**
     * Create the composite
     */
    public ConditionDialog(Composite parent, int style) {
        super(parent, style);
        setLayout(new BorderLayout(0, 0));
        // Resizes the parent, not this composite, which fixes the size of the enclosing dialog.
        parent.setSize(790, 590);
    }

    /**
     * Wraps the current expression under the single key condition.
     */
    public Object getReturnValue() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("condition", expressionComposite.getExpressionValue());
        return map;
    }

    public String isValid() {
        // No check is made, so every value is accepted.
        return null;
    }

    public void setPropertyItem(PropertyItem propertyItem) {
        // The cast requires the owning element's data model to be a ProcessDataModel; its owner
        // model name scopes the expression editor.
        ProcessDataModel dataModel = (ProcessDataModel) propertyItem.getOwerElement().getDataModel();
        String ownerModelName = dataModel.getOwnerModelName();
        expressionComposite = new ExpressionComposite(this, SWT.NONE, "", ownerModelName);
        expressionComposite.setExpression(propertyItem.getValue());
        this.getShell().setText("表达式编辑器");
    }

    public void setReturnValueStrategy(IPropertyValueStrategy returnValueStrategy) {
    }
}
