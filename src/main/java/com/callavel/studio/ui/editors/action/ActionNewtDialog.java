/*
 * Shows an ActionDetailPanel for defining a new action and, on OK, writes that action into the
 * model's action file and registers it in a process file. okPressed rejects a name that
 * ModelParser already finds in the model at modelPath. It then derives the .action.m path two
 * folders up from modelPath, loads or creates that XML file, and appends the action through
 * ActionDataModel. Last, it adds a has-action entry to a *.process.m file in the model's own
 * folder, refreshing the workspace after each write. The modelPath field is rewritten during
 * okPressed and restored only when the action file cannot be read.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ActionNewtDialog extends Dialog{
	private String modelPath;
	private String modelName;
	private ActionDetailPanel detailPanel;

	/**
	 * modelPath is taken relative to StudioConfig.getBIZPath(), since every file path below is
	 * built by concatenating the two.
	 */
	public ActionNewtDialog(Shell parentShell, String modelPath,String modelName) {
		super(parentShell);
		this.modelPath = modelPath;
		this.modelName = modelName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		detailPanel = new ActionDetailPanel(dialogArea, SWT.NONE, modelPath, modelName);
		detailPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		return dialogArea;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	} 
	
	protected Point getInitialSize() {
		return new Point(800, 550);
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("新建Action");
	}
	
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	public void okPressed() {
		//先检查是否有重复的名字的action
		Action actionTmp = detailPanel.getCurrentAction();
		
		// The new name is checked against the model freshly parsed from disk; on a match the
		// method returns early, so the dialog stays open for the user to rename.
		Model model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelPath);
		String bakModelPath = modelPath;
		
		Action a = model.findAction(actionTmp.getName());
		if(a != null){
			MessageDialog.openInformation(this.getShell(), "提示", "存在同标识的Action ["+ a.getName() +"]，请更改。");
			return;
		}
		//模型路径
		modelPath = modelPath.substring(0, modelPath.lastIndexOf("/"));
		modelPath = modelPath.substring(0, modelPath.lastIndexOf("/"));
		String modelName = modelPath.substring(modelPath.lastIndexOf("/"));
		
		modelPath = modelPath + "/logic/action";
		
		//保存文件路径
		String fileName = StudioConfig.getBIZPath() + modelPath + modelName +".action.m";
		// A null here means the file exists but could not be parsed; an empty or missing file
		// comes back as a fresh default document instead.
		org.w3c.dom.Document doc = loadDocument(fileName);
		if(doc == null){
			modelPath = bakModelPath;
			MessageDialog.openError(this.getShell(), "提示", "无法读取文件 ["+ fileName +"]。");
			return;
		}
		// Writing first ensures fileName holds at least the default model root before
		// ActionDataModel is built from it.
		saveDocument(fileName, doc);
		
		ActionDataModel dataModel = new ActionDataModel(fileName,false);
		dataModel.addChild(actionTmp);
		org.w3c.dom.Document xmldoc = dataModel.getXmlDocument();
		saveDocument(fileName, xmldoc);
		
		// Workspace paths are rooted at "/BIZ", so the refresh only happens when that folder is a
		// workspace member.
		IResource resource =ResourcesPlugin.getWorkspace().getRoot().findMember("/BIZ"+modelPath);
		if(resource != null && resource.exists()){//刷新视图中的数据
			try {
				resource.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}	
		
		File path = new File(StudioConfig.getBIZPath() + bakModelPath);
		File [] files = path.listFiles();
		File processMFile = null;
		// If several *.process.m files exist, the last one listed wins.
		for(File f:files){
			if(f.isFile()&& f.getName().endsWith(".process.m")){
				processMFile = f;
			}	
		}
		
		if(processMFile != null){
			Document d_document;
			try {
				d_document = FileHelper.readFileAsXML(processMFile.getAbsolutePath());
				
				// The XPath matches has-action entries already bound to this action name; when one
				// exists the process file is left untouched.
				List nodes = d_document.selectNodes("model/process/has-action[@action='"+actionTmp.getName()+"']");
				//1.如果存在此action的签名定义,则不做处理
				if(nodes == null || nodes.size()==0){
					//3.添加has-action节素
					Element has_action = d_document.getRootElement().element("process").addElement("has-action");
					has_action.addAttribute("action", actionTmp.getName()).addAttribute("access-permission", "public");
					
					//4.添加public,protected节点
					List<Public> publics =actionTmp.getPublicList();
					for(Public pu : publics){
						// Null public or protected values are written as empty strings so every
						// child carries all three attributes.
						has_action.addElement("public").addAttribute("name", pu.getName()).addAttribute("type", pu.getType()).addAttribute("value", pu.getValue()==null?"":pu.getValue());
					}
					
					List<Protected> protects = actionTmp.getProtectedList();
					for(Protected pr : protects){
						has_action.addElement("protected").addAttribute("name", pr.getName()).addAttribute("type", pr.getType()).addAttribute("value", pr.getValue()==null?"":pr.getValue());
					}
					
					FileHelper.writeformatXMLFile(processMFile.getAbsolutePath(), d_document,"utf-8");

				}
				IResource actionmResource =ResourcesPlugin.getWorkspace().getRoot().findMember("/BIZ"+bakModelPath);
				if(actionmResource.exists()){//刷新视图中的数据
					try {
						actionmResource.refreshLocal(IResource.DEPTH_ONE, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}			
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Exceptions from the process-file step are only printed, so the dialog still closes after
		// the action file has been saved.
		super.okPressed();
	}

	/**
	 * External general and parameter entities are switched off before parsing; a failure to set
	 * them is printed and parsing continues.
	 */
	private org.w3c.dom.Document loadDocument(String fileName){				
		org.w3c.dom.Document xmldoc = null;
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//不解析外部实体
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			builder = factory.newDocumentBuilder();
			xmldoc = builder.parse(new FileInputStream(fileName));
		} catch (Exception e) {
			// File.length() is 0 for both empty and missing files, so only a non-empty unparseable
			// file returns null; otherwise a document with a bare "model" root in the callavel
			// namespace is built.
			if(new File(fileName).length() > 0){
				e.printStackTrace();
				return null;
			}
			//创建默认的xml文档		
			xmldoc = builder.newDocument();
			org.w3c.dom.Element element=xmldoc.createElement("model");
			element.setAttribute("xmlns", "http://www.callavel.com/model");
			xmldoc.appendChild(element);
		}
		return xmldoc;
	}
	
	private void saveDocument(String fullPath, org.w3c.dom.Document doc){		
			// The W3C document is serialized and re-parsed with dom4j so FileHelper can write it
			// formatted in UTF-8; the wirteFile call after it runs whether or not that parse
			// succeeded.
			String xmlContent = W3cDocumentHelper.docToString(doc);
			Document d_document = null;
			try {
				d_document = DocumentHelper.parseText(xmlContent);  
				FileHelper.writeformatXMLFile(fullPath,d_document, "utf-8");
			} catch (DocumentException e1) {
				e1.printStackTrace();
			} //转成document并编码
			FileHelper.wirteFile(fullPath,doc);			
	}

	/**
	 * detailPanel is created in createDialogArea, so this only works once the dialog area has been
	 * built.
	 */
	public Action getAction() {
		return detailPanel.getCurrentAction();
	}
	
	public static void main(String[] args) {
		String path = "/aa/dd/ss";
		System.out.println(path.substring(0,path.lastIndexOf("/")));
		String modelName = path.substring(path.lastIndexOf("/")+1);
		System.out.println(modelName);
	}
}
