/*
 * Edits the multi-language display labels of either the first process in a data model or the child
 * element named by the selected figure, and is used as a property dialog page. setPropertyItem
 * stores the owner element and data model, then nextIndex loads the target's labels into the
 * inherited editor through initData. getReturnValue resolves the same target again, replaces its
 * labels with copies of the edited ones, sets a flag in the data model and returns the target's
 * local label text in a map. setPropertyItem must run before getReturnValue, which reads
 * processDataModel without a null check.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.element.AutoActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ConditionActivity;
import com.callavel.design.model.element.IfElseActivity;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Place;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.ui.commonpanel.MultiLanguageComposite;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.ui.editors.process.ProcessDataModel;
import com.callavel.ui.editors.process.ProcessElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class DisplayNameDialog extends MultiLanguageComposite implements IPropertyDialogPage {
	private ProcessDataModel processDataModel;
	private Process process;
	/**
	 * Fallback target, used when the selected figure name is non-empty but matches none of the six
	 * listed element types.
	 */
	private BaseMElement ownerMElement;

	public DisplayNameDialog(Composite parent, int style) {
		super(parent, style);
	}

	public Object getReturnValue() {
		// Stays empty when no process exists, or when no branch matches and ownerMElement is null.
		String displayName = "";

		Process process = buildUi();
		if (process != null) {
			String selectedFigureName = processDataModel.getSelectedFigureName();
			// An empty selected figure name means the process itself is being edited.
			if ("".equals(selectedFigureName)) {
				copyLabels(process.getLabelList(), process);
				displayName = process.getLocalLabelText();
			} else {
				// The lookup result may be null or another type; either case falls through to the
				// ownerMElement branch.
				BaseMElement mElement = (BaseMElement) process.findChildByProperty("name", selectedFigureName);
				if (mElement instanceof Place) {
					Place place = (Place) mElement;
					copyLabels(place.getLabelList(), place);
					displayName = place.getLocalLabelText();
				} else if (mElement instanceof BusinessActivity) {
					BusinessActivity activity = (BusinessActivity) mElement;
					copyLabels(activity.getLabelList(), activity);
					displayName = activity.getLocalLabelText();
				} else if (mElement instanceof AutoActivity) {
					AutoActivity activity = (AutoActivity) mElement;
					copyLabels(activity.getLabelList(), activity);
					displayName = activity.getLocalLabelText();
				} else if (mElement instanceof ConditionActivity) {
					ConditionActivity activity = (ConditionActivity) mElement;
					copyLabels(activity.getLabelList(), activity);
					displayName = activity.getLocalLabelText();
				} else if (mElement instanceof IfElseActivity) {
					IfElseActivity activity = (IfElseActivity) mElement;
					copyLabels(activity.getLabelList(), activity);
					displayName = activity.getLocalLabelText();
				} else if (mElement instanceof StaticActivity) {
					StaticActivity activity = (StaticActivity) mElement;
					copyLabels(activity.getLabelList(), activity);
					displayName = activity.getLocalLabelText();
				} else if (ownerMElement != null) {
					copyLabels(ownerMElement.getLabelList(), ownerMElement);
					displayName = ownerMElement.getLocalLabelText();
				}
			}
		}
		
		// Set on every call, even when no labels were copied.
		processDataModel.setUserData("displayNameChangedFromDialog", true);
		
		// The caller reads the new text under the "display-name" key.
		Map returnValue = new HashMap();
		returnValue.put("display-name", displayName);

		return returnValue;
	}

	// Removes the existing labels and adds copies of the labels edited in this composite to the target.
	private void copyLabels(List<Label> srcLabels, BaseMElement target) {
		// Removes the last label on each pass through its parent, so the loop ends only if
		// removeChild shrinks srcLabels.
		while (srcLabels.size() > 0) {
			Label label = srcLabels.get(srcLabels.size() - 1);
			label.getParentMElement().removeChild(label);
		}

		// The edited labels come from the inherited composite; fresh Label objects are added so
		// the editor's own instances are not attached to the model.
		List<Label> labels = getLabelList();
		for (Label label : labels) {
			Label newLabel = new Label();
			newLabel.setLanguage(label.getLanguage());
			newLabel.setText(label.getText());
			target.addChild(newLabel);
		}
	}

	/**
	 * Returning null reports the page as valid, which is the outcome for every input.
	 */
	public String isValid() {
		return null;
	}

	public void setReturnValueStrategy(IPropertyValueStrategy valueStrategy) {

	}

	public void setPropertyItem(PropertyItem propertyItem) {
		
		// The owner element must be a ProcessElement, or this cast throws.
		this.ownerMElement = (BaseMElement)((ProcessElement) propertyItem.getOwerElement()).getMElement();
		this.processDataModel = (ProcessDataModel) propertyItem.getOwerElement().getDataModel();
		// Fills the editor with the current labels of the resolved target.
		nextIndex();
	}

	// Returns the first process of the data model, caching it on first access.
	private Process buildUi() {
		// The first process is cached once found; if the list is empty, process stays null and the
		// lookup is retried on the next call.
		if (this.process == null && this.processDataModel != null) {
			List<Process> processList = processDataModel.getProcessList();
			if (processList.size() > 0)
				this.process = processList.get(0);
		}

		return this.process;
	}

	/**
	 * Resolves the target with the same branch order as getReturnValue, so the labels loaded here
	 * are the ones later replaced there.
	 */
	private void nextIndex() {

		Process currentProcess = buildUi();
		if (currentProcess != null) {
			String selectedFigureName = processDataModel.getSelectedFigureName();
			if ("".equals(selectedFigureName)) {
				initData(currentProcess.getLabelList());
			} else {
				BaseMElement mElement = (BaseMElement) currentProcess.findChildByProperty("name", selectedFigureName);
				if (mElement instanceof Place) {
					initData(((Place) mElement).getLabelList());
				} else if (mElement instanceof BusinessActivity) {
					initData(((BusinessActivity) mElement).getLabelList());
				} else if (mElement instanceof AutoActivity) {
					initData(((AutoActivity) mElement).getLabelList());
				} else if (mElement instanceof ConditionActivity) {
					initData(((ConditionActivity) mElement).getLabelList());
				} else if (mElement instanceof IfElseActivity) {
					initData(((IfElseActivity) mElement).getLabelList());
				} else if (mElement instanceof StaticActivity) {
					initData(((StaticActivity) mElement).getLabelList());
				} else if (ownerMElement != null) {
					initData(ownerMElement.getLabelList());
				}
			}
		}
	}

}
