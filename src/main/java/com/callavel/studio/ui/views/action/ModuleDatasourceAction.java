/*
 * Opens the module data source dialog for the selected resource, either a db.config.m file or a
 * folder under the BIZ path. The dialog passes its outcome back through this action's public doc,
 * dsName and filePath fields. For a db.config.m file, if doc was set, the first config element's
 * value attribute gets dsName, the document is written to filePath and the parent folder is
 * refreshed.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.widgets.WidgetsUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 模型绑定数据源设置
 */
@SuppressWarnings("restriction")
public class ModuleDatasourceAction extends Action {
	IStructuredSelection selection;
	ResourceExplorerPart explorerPart;
	public Document doc;
	public String dsName;
	public String filePath;
	
    
    public ModuleDatasourceAction(ResourceExplorerPart part) {
        super("数据源设置");
        setToolTipText("数据源设置");
        explorerPart = part;
    }
    

    public void run(){
    	selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
    	Object selObj = selection.getFirstElement();
    	if (selObj instanceof IResource){
    		IResource resource = ((IResource)selObj);
    		IPath fullPath = resource.getLocation();
			String name = resource.getName().toLowerCase();
			String fullPathName = fullPath.toPortableString();
			String prefix = StudioConfig.getBIZPath();
			// The name was lowercased, so the file name matches regardless of case.
			if (name.equals("db.config.m")){//点击数据源文件
				// Drops the BIZ path prefix and then the file name: a location of prefix +
				// "/sales/db.config.m" gives "/sales". This assumes the location starts with the
				// prefix.
				String moduleName= fullPathName.substring(prefix.length());
				moduleName = moduleName.substring(0,moduleName.lastIndexOf("/"));
				// Reset so a document left from an earlier run is not written again.
				doc = null;
				WidgetsUtil.openModuleDatasourceDialog(null,moduleName,this);
				if (doc != null){
					Element element = doc.getDocumentElement();
					Node node = element.getElementsByTagName("config").item(0);
					NamedNodeMap attrs = node.getAttributes();
					Node serviceAttr = attrs.getNamedItem("value");
					serviceAttr.setNodeValue(dsName);

					FileHelper.wirteFile(filePath, doc);
					try {
						IContainer folder = resource.getParent();
						folder.refreshLocal(IResource.DEPTH_INFINITE, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}else if (resource.getType() == IResource.FOLDER){
				String moduleName= fullPathName.substring(prefix.length());
				WidgetsUtil.openModuleDatasourceDialog(null,moduleName,this);
			}
		}
    }
}
