/*
 * Copies a process model file into a new template file in the same directory and opens the copy in
 * an editor. The two-argument constructor works out a free default template name, and
 * createDialogArea shows it in an editable field. okPressed closes the dialog only when okAction
 * returns true. okAction rewrites the process XML into template form and writes it next to a copy
 * of the matching diagram file. It then refreshes the new file in the workspace and opens it on
 * the UI thread once the current event has been handled.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.design.model.ModelUtil;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.FileHelper;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class NewTemplateDialog extends Dialog {
	private Text nameText;
	private String sourcePath;
	private String templateName;
	public NewTemplateDialog(Shell parentShell) {
		super(parentShell);
	}
	public NewTemplateDialog(Shell parentShell,String path) {
		super(parentShell);
		// Backslashes become forward slashes so that later joins with "/" give uniform paths.
		this.sourcePath = path.replace("\\", "/");
		File f = new File(path);
		String dir = f.getParent();
		String name = f.getName();
		// The base name is the text before the first dot, so "order.process.m" gives "order"; the
		// file name must contain a dot or substring throws.
		name = name.substring(0,name.indexOf("."));
		String n = name;
		int i = 1;
		// The loop stops at the first candidate for which no "<n>.template.m" exists in the source
		// directory; each clash appends "_2" to the current candidate.
		while(true){
			f = new File(dir + "/" + n +".template.m");
			if(f.exists()){
				n = n + "_" + (i + 1);
			}else{
				break;
			}
		}
		this.templateName = n;
	}	

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 3;
		
		Label label = new Label(composite,SWT.WRAP);
		label.setText("模板文件名称：");
		nameText = new Text(composite,SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		nameText.setText(templateName);
		return composite;
	}
	
	public boolean okAction() {
		String fileName = this.nameText.getText();
		// An empty name is rejected and focus returns to the field, so the dialog stays open.
		if(fileName != null && !fileName.equals("")){
			File f = new File(sourcePath);
			String targetPath = f.getParent() + "/" + fileName + ".template.m";
			f = new File(targetPath);
			// An existing template file is never overwritten; the user must choose another name.
			if(f.exists()){
				MessageDialog.openError(getShell(), "提示", "模板文件[" + fileName +"]已经存在！");
				nameText.forceFocus();
				return false;
			}else{
				String source = FileHelper.readFileAsStr(sourcePath, "\n", false,"UTF-8");
				// Renaming the opening and closing process tags to template before parsing turns
				// the process element into a template element.
				source = source.replace("<process ", "<template ");
				source = source.replace("</process>", "</template>");
				
				try {
					String path = new File(sourcePath).getParent().replace("\\", "/");
					path = ModelUtil.getRelativePath(path);
					Document doc = DocumentHelper.parseText(source);
					// The template element is looked up as a direct child of the root, so the
					// renamed process element must sit one level below the root.
					Element template = doc.getRootElement().element("template");
					// 流程的图形文件以流程名命名
					String source2 = FileHelper.readFileAsStr(f.getParent() + "/" + template.attributeValue("name") + ".diagram", "\n", false,"UTF-8");
					template.addAttribute("process",path + "/" + template.attributeValue("name"));
					template.remove(template.element("start-rule"));
					//删除流转动态赋值和自动环节
					List<Element> elements = template.elements("has-action");
					for(Element e:elements){
						template.remove(e);
					}
					elements = template.elements("auto-activity");
					for(Element e:elements){
						template.remove(e);
					}
					//修改环节的ref属性
					elements = template.elements("business-activity");
					for(Element e:elements){
						// Each business activity's ref is set to its own name attribute.
						e.setAttributeValue("ref", e.attributeValue("name"));
					}
					//重新生成UUID,修改模板的名称
					template.addAttribute("name",UUID.randomUUID().toString().trim().replaceAll("-", ""));
					
					doc.asXML();
					
					FileHelper.writeFile(targetPath, doc.asXML(), "UTF-8");
					FileHelper.writeFile(targetPath.replace(".template.m", ".template.diagram"), source2, "UTF-8");
					// The file was written through java.io, so it is mapped to a workspace file
					// and refreshed at depth zero to make the workspace see it before an editor
					// opens it.
					IFile f2 = StudioPlugin2.getWorkspace().getRoot().getFileForLocation(new Path(targetPath));
					try {
						f2.refreshLocal(IResource.DEPTH_ZERO, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
					
					// asyncExec defers opening the editor until the current event, including
					// closing this dialog, has been handled.
					getShell().getDisplay().asyncExec(new Runnable(){
						public void run() {
							IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							try {
								IDE.openEditor(page, f2, true);
							} catch (PartInitException e) {
							}
						}
					});
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				return true;
			}
		}else{
			MessageDialog.openError(getShell(), "提示", "模板文件不能为空！");
			nameText.forceFocus();
			return false;
		}
	}
	@Override
	public void okPressed() {
		// Only a true result lets the base class close the dialog with OK.
		if(okAction()){
			super.okPressed();
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(
				parent,
				IDialogConstants.OK_ID,
				"确定",
				false);
		createButton(
				parent,
				IDialogConstants.CANCEL_ID,
				"取消",
				false);
	}
	
	@Override
	protected Point getInitialSize() {
		// The height comes from the shell's computed preferred size, while the width is fixed at
		// 400 pixels.
		Point size = getShell().computeSize(-1,-1);
		size.x = 400;
		return size;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("创建流程模板");
	}
}
