/*
 * Records which model each added, removed or recently changed workspace file belongs to, and
 * cleans up after deletions. resourceChanged hands each event's delta to one shared visitor on the
 * display thread. The visitor descends through folders. For each file it resolves a model name
 * from the workspace path and caches it under the root's ".modified" record. On removal it drops
 * the parsed-model cache entry and closes editors open on that file.
 */
package com.callavel.studio.listener;

import com.callavel.design.model.ModelParser;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.ModuleModifiedCache;
import com.callavel.studio.util.StudioConfig;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * 资源变化的回调方法
 */
public class ResourceChangedListener implements IResourceChangeListener {
	ResourceDeltaVisitor deltaVisitor = new ResourceDeltaVisitor();

	/**
	 * asyncExec runs the walk later on the display thread, which the editor lookup and closing
	 * below need; a CoreException from the walk is logged, not rethrown.
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				IResourceDelta delta = event.getDelta();
				if (delta != null) {
					try {
						delta.accept(deltaVisitor);
					} catch (CoreException e) {
						DebugPlugin.log(e);
					}
				}
			}
		});
	}

	/**
	 * Nothing is recorded when no name resolves. Under a root ending in the BIZ constant, names
	 * starting "/system/" are skipped and others only cached; under other roots the name is also
	 * registered with XuiDynJavaManager.
	 */
	private void cacheModifiedModel(String filePath) {
		String modelName = resolveModelName(filePath);

		if(modelName != null) {
			String rootPath = StudioConfig.getRootPath(filePath);

			if(rootPath.endsWith(StudioPlugin2.BIZ)) {
				if(modelName.startsWith("/system/"))
					return;
			} else {
				XuiDynJavaManager.addModifiedModelPath(rootPath, modelName);
			}

			if(StudioConfig.isDebug()) {
				System.out.println(rootPath + "/.modified");
			}

			ModuleModifiedCache.cacheModelName(rootPath + "/.modified", modelName);
		}
	}

	/**
	 * BIZ is searched before UI, and level counts misses, so a UI match keeps the "/UI..." prefix
	 * in the name. The name ends at a marker chosen by file type: the last slash for .m and
	 * .config.xml, "/src/" or "/dsrc/" for .java under dsrc, "/classes/" or "/dclasses/" for
	 * .class, and "/lib/" for .jar. Other types, or a missing marker, give null. Example:
	 * "/B/demo/order/a.m", with B the BIZ segment, gives "/demo/order".
	 */
	private String resolveModelName(String filePath) {
		filePath = CommonUtil.rebuildFilePath(filePath);

		String [] piecePaths = new String[] {StudioPlugin2.BIZ, StudioPlugin2.UI};

		int index = -1;
		int level = 0;
		String piecePath = "";
		for(String iterModelType : piecePaths) {
			index = filePath.indexOf("/" + iterModelType + "/");
			if(index == -1) {
				level ++;
			} else {
				piecePath = iterModelType;
				break;
			}
		}

		if(index == -1)  {
			return null;
		}

		int endIndex = -1;

		if(filePath.endsWith(".m") || filePath.endsWith(".config.xml")) {
			endIndex = filePath.lastIndexOf("/");
		} else if(filePath.endsWith(".java") && filePath.indexOf("/dsrc/") != -1) {
			endIndex = filePath.indexOf("/src/");

			if(endIndex == -1) {
				endIndex = filePath.indexOf("/dsrc/");
			}
		} else if(filePath.endsWith(".class")) {
			endIndex = filePath.indexOf("/classes/");

			if(endIndex == -1) {
				endIndex = filePath.indexOf("/dclasses/");
			}
		} else if(filePath.endsWith(".jar")){
			endIndex = filePath.indexOf("/lib/");
		}

		if (endIndex != -1) {
			String modelName = filePath.substring(index+("/" + piecePath).length(),
							endIndex);
			if(level > 0) {
				modelName = "/" + piecePath + modelName;
			}

			return modelName;
		}

		return null;
	}

	class ResourceDeltaVisitor implements IResourceDeltaVisitor {
		public boolean visit(IResourceDelta delta) {
			if (delta == null)
				return false;
			// 获得资源
			IResource resource = delta.getResource();
			if (resource instanceof IFile) {
				IFile resourceFile = (IFile) resource;
				switch (delta.getKind()) {
				case IResourceDelta.ADDED:
				case IResourceDelta.REMOVED:
					// The exists check lets only a template that is gone from disk trigger
					// deletion of its ".diagram" companion.
					String trimPath = resourceFile.getLocation().toFile().getAbsolutePath().replace("\\", "/");
					if(trimPath.endsWith(".template.m")) {
						if(!(new File(trimPath)).exists()) {
							IFile companionFile = StudioPlugin2.getWorkspace().getRoot().getFileForLocation(new Path(trimPath.replace(".m", ".diagram")));

							try {
								companionFile.delete(true, null);
							} catch (CoreException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case IResourceDelta.CHANGED:
					break;
				// Returning false for any other delta kind stops the walk below this resource.
				default:
					return false;
				}

				if (IResourceDelta.CHANGED == delta.getKind()) {
					// A change to a file last modified more than a second ago, for example 3000
					// ms, is not recorded.
					if(System.currentTimeMillis() - resourceFile.getLocation().toFile().lastModified() > 1000) {
						return true;
					}
				}

				String trimPath = resourceFile.getLocation().toFile().getAbsolutePath().replace("\\", "/");

				// 记录被修改的模块
				if (resourceFile.getLocation() != null) {
					cacheModifiedModel(resourceFile.getFullPath().toString()); // 工作空间路径"/BIZ/模块/..."、"/UI2/模块/..."，BIZ目录可以是model目录本身
				}

				// 文件被删除时清除缓存并关闭对应的编辑器
				if (IResourceDelta.REMOVED == delta.getKind()) {
					// 将缓存中的model清除
					ModelParser.removeCache(trimPath);

					// The break ends only the scan of the current page, so matching editors on
					// other pages and windows are closed too.
					for (IWorkbenchWindow ww : PlatformUI.getWorkbench().getWorkbenchWindows())
					for (IWorkbenchPage wp : ww.getPages())
					for (IEditorReference er : wp.getEditorReferences()) {
						try {
							if (er.getEditorInput() instanceof FileEditorInput) {
								if (((FileEditorInput) er.getEditorInput())
										.getFile().getFullPath().equals(
												resourceFile.getFullPath())) {

									er.getEditor(true).getSite().getPage()
											.closeEditor(
													er.getEditor(true),
													true);

									break;
								}
							}
						} catch (PartInitException e) {
							e.printStackTrace();
						}
					}
				}

				// A file has no children, so false ends descent; non-file resources return true so
				// their members are visited.
				return false;
			}

			return true;
		}
	}
}
