/*
 * A one-page wizard that renames an element, such as a concept, relation or action, across model
 * files. performFinish does this by editing the file text directly. For each enabled model
 * reference it finds the attribute near the element's recorded line, swaps the old name for the
 * new one and saves the whole file as UTF-8. It then refreshes the given workspace paths. addPages
 * must run before performFinish, because the finish step reads the names from wizardPage.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.FileHelper;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.Wizard;

/**
 * Refactoring模型命名向导
 */
public class ModelReBuildWizard extends Wizard {
	/**
	 * Each entry is refreshed after saving, under "/" + StudioPlugin2.BIZ as its prefix.
	 */
	private List<String> resourcePaths;//需要检索的模型的本地名集合
    private ModelReBuildWizardPage wizardPage;
    private String elementName;//重构元素名称(概念、关系、动作)

	public ModelReBuildWizard(String elementName, List<String> resourcePaths) {
		super();
		setWindowTitle(elementName + "命名重构");
		this.resourcePaths = resourcePaths;
		this.elementName = elementName;
	}

	public boolean performFinish() {

		// 对选中的模型引用，直接替换模型文件中的属性字符串
		for (ModelReBuildDialog.ModelReference modelReference : ((ModelReBuildWizardPage) getPage("ModelReBuildWizardPage"))
				.getTableViewerInput()) {
			if (!modelReference.isEnabled()) continue;
			
			List<String> modelStrings = ModelReBuildWizardPage.readFileAsStr(modelReference.getElement().getOwnerMDocument().getFileName(), false);
			String attrName = ModelReBuildWizardPage.transName(modelReference.getFieldName());
			int lineNum = modelReference.getElement().getLoaction().getLineNum();
			// 属性依次在元素所在行、上一行、下一行中查找
			String modelString = modelStrings.get(lineNum - 1);
			int lineIndex = lineNum - 1;
			if (modelString.indexOf(attrName + "=\"" + wizardPage.getElementName() + "\"") == -1) {
				modelString = modelStrings.get(lineNum - 2);
				lineIndex = lineNum - 2;
				if (modelString.indexOf(attrName + "=\"" + wizardPage.getElementName() + "\"") == -1) {
					// The line below is taken without checking it, so if the text is missing there
					// too, replace changes nothing and the file is rewritten unchanged.
					modelString = modelStrings.get(lineNum);
					lineIndex = lineNum;
				}
			}
			String newString = modelString.replace(attrName + "=\"" + wizardPage.getElementName() + "\"", attrName + "=\"" + wizardPage.getNewValue() + "\"");
			// Removing and re-adding at the same index keeps the list length and line order
			// intact.
			modelStrings.remove(lineIndex);
			modelStrings.add(lineIndex, newString);
			
            // 重新构造字符串，然后保存文件
        	StringBuffer sb = new StringBuffer();
        	int lineCount = modelStrings.size();
        	for(int i = 0; i < lineCount; i++){
        		sb.append(modelStrings.get(i));
        		// Lines are joined with "\n" and no newline is added after the last line.
        		if(i < lineCount-1) sb.append("\n");
        	}
            FileHelper.saveFile(modelReference.getElement().getOwnerMDocument().getFileName(), sb.toString(), "utf-8");
		}

		for (String resourcePath : resourcePaths) {
			Path path = new Path("/" + StudioPlugin2.BIZ + resourcePath);
			IResource resource = StudioPlugin2.getWorkspace().getRoot().findMember(path);
			try {
				// DEPTH_INFINITE resyncs the resource and everything under it, so the editors see
				// the files saved above.
				resource.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		// Returns true even when a refresh failed, so the wizard always closes.
		return true;
	}

    public void addPages() {
		wizardPage = new ModelReBuildWizardPage(elementName);
        addPage(wizardPage);
    }
}
