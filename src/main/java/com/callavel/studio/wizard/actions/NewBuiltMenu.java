/*
 * Builds the items of the "new" submenu afresh each time it is requested, from the first element
 * of the explorer's tree selection. Java projects, folders under the UI, BIZ or native
 * directories, and package roots or fragments each get their own set of creation actions. Most
 * branches finish with addDefaultItems, which appends folder and generic-file actions after a
 * separator when earlier items exist. Any other element, such as a plain file, yields an empty
 * menu.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.ui.views.action.NewActionFileAction;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.resources.Folder;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.PackageFragment;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.CompoundContributionItem;

public class NewBuiltMenu extends CompoundContributionItem {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewBuiltMenu(String name, ResourceExplorerPart explorerPart) {
		super(name);
		this.explorerPart = explorerPart;
	}

	@Override
	public IContributionItem[] getContributionItems() {
		List<ContributionItem> items = new ArrayList<ContributionItem>();
		selection = (IStructuredSelection) this.explorerPart.getTreeViewer().getSelection();
		Object o = selection.getFirstElement();
		if(o==null){
			// An empty selection gives an empty item array.
			return (IContributionItem[]) items.toArray(new IContributionItem[items.size()]);
		}
		// The element's string form, lowercased, is matched by path prefix and suffix below.
		String id = o.toString().toLowerCase();
		if(o instanceof JavaProject){
			String name = ((JavaProject)o).getElementName().toLowerCase();
			// Project names containing the BIZ or UI constant get the new-app action; names
			// containing the native directory name get a web action for creating a local app
			// instead.
			if(name.contains(StudioPlugin2.BIZ.toLowerCase())||name.contains(StudioPlugin2.UI.toLowerCase())){
				// 新建应用
				items.add(new ActionContributionItem(new NewAppAction(this.explorerPart)));
			} else if (name.contains(StudioConfig.nativeDirName.toLowerCase())) {
				items.add(new ActionContributionItem(new CommonWebMenuAction(this.explorerPart, "创建本地App", "create-app-index-url", "icons/xui_icons/new_app.gif")));
			}
			addDefaultItems(items);
		}else if(o instanceof Folder){
			// Removes the first "f", so a string such as "f/ui/app/src" becomes "/ui/app/src" and
			// the "/ui/" prefix test can match.
			id = id.replaceFirst("f", "");
			if(id.startsWith("/"+StudioPlugin2.UI.toLowerCase()+"/")){
				// 新建window
				items.add(new ActionContributionItem(new NewWindowFileAction(this.explorerPart)));
				// 新建UI脚本文件
				items.add(new ActionContributionItem(new NewJFileAction(this.explorerPart)));
				// 新建页面样式文件
				items.add(new ActionContributionItem(new NewXlsFileAction(this.explorerPart)));
				//新建javascript文件
				items.add(new ActionContributionItem(new NewJavascriptFileAction(this.explorerPart)));
				// Matches a folder named src or dsrc or anything beneath one, e.g.
				// "/ui/app/src/pkg".
				if(id.endsWith("/dsrc")||id.endsWith("/src") || id.contains("/src/") || id.contains("/dsrc/")){
					// 新建java文件
					items.add(new ActionContributionItem(new NewClassAction(this.explorerPart, false)));
				}
				/*** 添加扩展的组件图标的新建菜单 ***/
				if(id.endsWith("/config")){
					// 新建menu-config配置文件
					items.add(new ActionContributionItem(new NewMenuConfigAction(this.explorerPart)));
					// 新建组件配置文件
					items.add(new ActionContributionItem(new NewWidgetConfigAction(this.explorerPart)));
				}
				/*** 添加扩展的组件图标的新建菜单 ***/
				addDefaultItems(items);
			}else if(id.startsWith("/"+StudioPlugin2.BIZ.toLowerCase()+"/")){
				// Only one of these suffix branches applies; the src test below is checked
				// independently of them.
				if(id.endsWith("/data")){
					// 新建映射文件
					items.add(new ActionContributionItem(new NewMappingFileAction(this.explorerPart)));
				}
				else if(id.endsWith("/ontology")){
					// 新建本体模型
					items.add(new ActionContributionItem(new NewOntologyAction(this.explorerPart)));
				}
				else if(id.endsWith("/process")){
					// 新建流程
					items.add(new ActionContributionItem(new NewProcessAction(this.explorerPart)));
				}
				else if(id.endsWith("/logic/action")){
					// 新建Action
					items.add(new ActionContributionItem(new NewActionFileAction(this.explorerPart)));
					// 新建procedure
					items.add(new ActionContributionItem(new NewProcedureAction(this.explorerPart)));
				} else if (id.endsWith("/logic/fn")) {
					// 新建fn
                    items.add(new ActionContributionItem(new NewFunctionAction(this.explorerPart)));
                }
				// Source folders under BIZ get the Java action and the defaults; every other BIZ
				// folder gets the business-module action, the defaults, a separator and the "more"
				// action.
				if(id.endsWith("/dsrc")||id.endsWith("/src") || id.contains("/src/") || id.contains("/dsrc/")){
					// 新建java文件
					items.add(new ActionContributionItem(new NewClassAction(this.explorerPart, false)));
					addDefaultItems(items);
				}else{
					// 新建业务模块
                	items.add(new ActionContributionItem(new NewBizModuleAction(this.explorerPart)));
					addDefaultItems(items);
					items.add(new Separator());
					// 新建...
					items.add(new ActionContributionItem(new NewMoreBizFileAction(this.explorerPart)));
				}
			} else if (id.startsWith("/"+StudioConfig.nativeDirName.toLowerCase()+"/")) {
				// Folders under the native directory get only the default items.
				addDefaultItems(items);
			}
		}else if(o instanceof PackageFragmentRoot || o instanceof PackageFragment){
		 	// 新建java文件
			items.add(new ActionContributionItem(new NewClassAction(this.explorerPart, true)));
		 	addDefaultItems(items);
		}
		return (IContributionItem[]) items.toArray(new IContributionItem[items.size()]);
	}
	
	private void addDefaultItems(List<ContributionItem> items){
		// The separator is added only after earlier items, so the menu never starts with one; for
		// a BIZ project name this gives new-app, separator, new folder, new file.
		if (items.size() > 0) {
			Separator separator = new Separator();
			items.add(separator);
		}
		// 新建文件夹
		items.add(new ActionContributionItem(new NewDirAction(this.explorerPart)));
		// 新建...
		items.add(new ActionContributionItem(new NewOneFileAction(this.explorerPart)));
	}
}
