/*
 * Builds the list of jump options for a process element shown in a property item, as String pairs
 * of target name and display text. When the owner is an IfElseActivity, targets come from the
 * "shapeStyle" keys in the JSON text of the diagram editor's document. A second pass looks each
 * target up by name in the first process of the data model and swaps its display text for a zh_CN
 * label when one exists.
 */
package com.callavel.ui.editors.process.dialog;

import com.alibaba.fastjson.JSONObject;
import com.callavel.design.model.element.AndActivity;
import com.callavel.design.model.element.AutoActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ConditionActivity;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.IfElseActivity;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Place;
import com.callavel.design.model.element.XorActivity;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.ui.editors.process.ProcessDataModel;
import com.callavel.ui.editors.process.ProcessElement;
import com.callavel.ui.editors.process.ProcessMutiPageEditorPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextEditor;

public class OutputOptions {
	
	// 获取所有跳转选项
	public List getAllOutput(PropertyItem element) {
		// Each entry is a String[2]: index 0 is the target element name, index 1 the display text,
		// and both start equal.
		List allOutput = new ArrayList();
		ProcessDataModel dataModel = (ProcessDataModel) element.getOwerElement().getDataModel();
		if (dataModel != null) {
			BaseMElement mElement = (BaseMElement) ((ProcessElement) element.getOwerElement()).getMElement();

			if ((Object) mElement instanceof IfElseActivity) { // 如果是条件活动
				// The editor part is read from the data model's user data under "editorPart", and
				// its diagram editor's document holds the JSON text parsed below.
				ProcessMutiPageEditorPart part = (ProcessMutiPageEditorPart) dataModel.getUserData("editorPart");
				TextEditor sourceEditor = part.getDiagramEditor();
				IDocument document = sourceEditor.getDocumentProvider().getDocument(sourceEditor.getEditorInput());
				String text = document.get().trim();
				// Blank document text yields no options.
				if (!"".equals(text)) {
					JSONObject js = JSONObject.parseObject(text);
					JSONObject js1 = js.getJSONObject("shapeStyle"); 
					if (!js1.isEmpty()) {
						String name = ((IfElseActivity) (Object) mElement).getName();
						for (Object key : js1.keySet()) {
							// Only keys that start with this activity's name and "|" count, so for
							// name "check" the key "check|approve" matches but "checkout|x" does
							// not.
							if ((key instanceof String) && (((String) key).startsWith(name + "|"))) {
								String value = (String) key;
								if(value.contains("|")){
									// Index 1 is the segment between the first and second "|", so
									// "check|approve" gives "approve".
									value = value.split("\\|")[1];
									String[] out = new String[2];
									out[0] = value;
									out[1] = value;
									allOutput.add(out);
								}
							}
						}
					}
				}
			}

			// The label lookup runs only when the JSON pass found at least one target.
			if (allOutput.size() > 0) {
				com.callavel.design.model.element.Process process = null;
				List processList = dataModel.getProcessList();
				if (processList.size() > 0) {
					// Only the first process in the list is searched for targets.
					process = (com.callavel.design.model.element.Process) processList.get(0);
					if (process != null) {
						Iterator it = allOutput.iterator();
						while (it.hasNext()) {
							String[] temp = (String[]) it.next();
							List labelList = null;
							IMElement currentElement = process.findChildByProperty("name", temp[0]);
							if (currentElement != null) {
								// Only these element types supply labels; any other type leaves
								// labelList null, and the display text stays the raw name.
								if (currentElement instanceof BusinessActivity) {
									labelList = ((BusinessActivity) currentElement).getLabelList();
								} else if (currentElement instanceof AutoActivity) {
									labelList = ((AutoActivity) currentElement).getLabelList();
								} else if (currentElement instanceof ConditionActivity) {
									labelList = ((ConditionActivity) currentElement).getLabelList();
								} else if (currentElement instanceof IfElseActivity) {
									labelList = ((IfElseActivity) currentElement).getLabelList();
								} else if (currentElement instanceof Place) {
									labelList = ((Place) currentElement).getLabelList();
								} else if (currentElement instanceof AndActivity) {
									labelList = ((AndActivity) currentElement).getLabelList();
								} else if (currentElement instanceof XorActivity) {
									labelList = ((XorActivity) currentElement).getLabelList();
								}
							}
							if (labelList != null) {
								if (labelList.size() > 0) {
									Label currentLabel = null;
									Iterator itt = labelList.iterator();
									while (itt.hasNext()) {
										currentLabel = (Label) itt.next();
										// The first label with language "zh_CN" wins, and writing
										// into temp updates the entry already held in allOutput.
										if ("zh_CN".equals(currentLabel.getLanguage())) {
											temp[1] = currentLabel.getText();
											break;
										}
									}
								}
							}
						}

					}
				}
			}
		}
		// Returns an empty list when the data model is null, the owner is not an IfElseActivity,
		// or no key matches.
		return allOutput;
	}

}
