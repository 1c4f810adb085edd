/*
 * Builds a filterable file picker under a root directory: a text box on top, a tree below, and a
 * callback that receives the chosen files as a comma-separated string of root-relative paths. The
 * constructor parses a configuration string, configures the FileSelectFilter and shows the live
 * directory tree. Typing restarts a delayed UI job that calls applyFilter, which either restores
 * the live tree or walks the disk and builds a tree of matching files through addNode. The content
 * provider and applyFilter share one filter object, so setting its name filter affects both.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.WorkbenchJob;

public class SingleFileSelectComposite extends Composite {
	private TreeViewer treeViewer;
	private FileFilter fileFilter = new FileSelectFilter();;
	private WorkbenchJob refreshJob;
	private String rootPath;
	private boolean includeRootDir = false;
	private boolean multiSelect = false;

	public SingleFileSelectComposite(Composite parent, int style, String existedData, SingleFileSelectResult result, final String path) {
		super(parent, style);
		this.rootPath = path;
		setLayout(new GridLayout());
		filterComposite = new TextFilterComposite(this, SWT.NONE, true) {
			@Override
			public void doFilter(String text) {
				try {
					// Cancelling before rescheduling makes the filter run once, 500 ms after the
					// last keystroke, rather than once per key.
					refreshJob.cancel();
					refreshJob.schedule(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// 初始化过滤插件
		List<String> extensions = new ArrayList<String>();
		if (null != existedData && !existedData.trim().equals("")) {
			// existedData has the form extensions#includeRootDir#excludeSelf#flag. For example
			// ".js;.w#true#false#false" gives extensions .js and .w, prefixes the root directory
			// name, keeps the current file and allows multi-select. Only the exact strings "true"
			// and "false" count.
			String[] resultDataList = existedData.trim().split("#");
			String[] extensionTmp = resultDataList[0].trim().split(";");
			for (int i = 0; i < extensionTmp.length; i++) {
				extensions.add(extensionTmp[i]);
			}
			if (resultDataList.length > 1 && "true".equals(resultDataList[1])) {
				includeRootDir = true;
			}
			if (resultDataList.length > 2 && "true".equals(resultDataList[2])) {
				List<File> excludedFile = new ArrayList<File>();
				// Hides the file being edited, as reported by the result callback, from the tree.
				excludedFile.add(new File(result.getSelfFilePath()));
				((FileSelectFilter) fileFilter).setExcludedFiles(excludedFile);
			}
			if (resultDataList.length > 3 && "false".equals(resultDataList[3])) {
				multiSelect = true;
			}
		}

		int multiSelectStyle = SWT.NONE;
		if (multiSelect) {
			// 可以多选
			multiSelectStyle |= SWT.MULTI;
		}

		treeViewer = new TreeViewer(this, multiSelectStyle | SWT.BORDER);

		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelectionProvider provider = event.getSelectionProvider();
				TreeSelection element = (TreeSelection) provider.getSelection();
				if (element.isEmpty())
					return;
				String data = "";
				for (Object ele : element) {
					File file = null;
					if (ele.getClass() == File.class) {
						file = (File) ele;
					} else {
						file = ((SingleFileSelectFile) ele).getFile();
					}

					String path = file.getPath().replace("\\", "/");

					// Only files contribute, so a selection made up only of directories sets an
					// empty result.
					if (file.isFile()) {
						String separator = "/";
						String fileName = file.getAbsolutePath();
						String pathName = path;
						String rootDirName = StudioConfig.getRootDirName(fileName);
						// Removes rootPath's length of characters from the slash-normalized path.
						// For example, root "/ws/app" and file "/ws/app/ui/a.js" give "/ui/a.js",
						// or "/" plus the root directory name plus "/ui/a.js" when includeRootDir
						// is set.
						data += (includeRootDir ? separator + rootDirName : "") + pathName.substring(rootPath.length(), pathName.length()) + ",";
					}

				}
				if (data.length() > 0) {
					data = data.substring(0, data.length() - 1);
				}
				result.setResultData(data);
			}
		});

		((FileSelectFilter) fileFilter).setExtensions(extensions);

		FileTreeContentProvider contentProvider = new FileTreeContentProvider(fileFilter, rootPath);;
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(new FileLabelProvider(path));
		treeViewer.setInput("root");
		treeViewer.expandToLevel(2);

		createRefreshJob();
	}

	private TextFilterComposite filterComposite;

	private void applyFilter() {
		// An empty filter clears the name filter and returns to the live directory tree.
		if (filterComposite.getFilterText().trim().equals("")) {
			((FileSelectFilter) fileFilter).setNameFilter("");
			treeViewer.setInput("root");
			treeViewer.expandToLevel(2);
			return;
		}
		((FileSelectFilter) fileFilter).setNameFilter(filterComposite.getFilterText().trim());
		// Walks depth-first with removeLast. Directories pass the filter unless they are hidden,
		// and those ending in "_X" are not descended into.
		Deque<File> stack = new LinkedList<File>();
		File start = new File(rootPath);
		stack.add(start);

		SingleFileSelectFile root = new SingleFileSelectFile(start);
		while (!stack.isEmpty()) {
			File file = stack.removeLast();
			File[] children;
			children = file.listFiles(fileFilter);
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					if (children[i].getName().endsWith("_X")) {
						continue;
					}
					stack.add(children[i]);
				} else {
					// Builds each ancestor path of a matching file. For example, root "/r" and
					// file "/r/a/b.js" give "/r/a" at depth 1 and "/r/a/b.js" at depth 2. split is
					// overwritten in place so that addNode can match every level by full path.
					String[] split = children[i].getPath().replace("\\", "/").substring(rootPath.length() + 1).split("/");
					String pre = "";
					String parent = "";
					for (int j = 0; j < split.length; j++) {
						parent = rootPath + "/" + (pre.length() == 0 ? pre : pre + "/") + split[j];
						pre = pre + (pre.length() == 0 ? split[j] : "/" + split[j]);
						split[j] = parent;
						addNode(root, parent, j + 1, split);
					}
				}
			}
		}
		treeViewer.setInput(root.getChilds());
		treeViewer.expandAll();
	}

	/**
	 * Walks deep levels down from parent, following at level i the child whose normalized path
	 * equals pp[i]. At the last level it adds the node unless an equal one already exists. Because
	 * equality is by File, a directory shared by several matches is created only once.
	 */
	private void addNode(SingleFileSelectFile parent, String path, int deep, String[] pp) {
		SingleFileSelectFile file = new SingleFileSelectFile(new File(path));

		for (int i = 0; i < deep; i++) {
			List<SingleFileSelectFile> childs = parent.getChilds();
			if (childs == null) {
				childs = new ArrayList<SingleFileSelectFile>();
				parent.setChilds(childs);
			}
			if (i == deep - 1) {
				if (!childs.contains(file)) {
					file.setParent(parent);
					childs.add(file);
				}
			}
			for (int j = 0; j < childs.size(); j++) {
				if (childs.get(j).getFile().getPath().replace("\\", "/").equals(pp[i])) {
					parent = childs.get(j);
					break;
				}
			}
		}
	}

	private void createRefreshJob() {
		refreshJob = new WorkbenchJob("Refresh Filter") { //$NON-NLS-1$
					public IStatus runInUIThread(IProgressMonitor monitor) {
						applyFilter();
						return Status.OK_STATUS;
					}
				};
		// Marks this as a system job, so it is not shown in progress views.
		refreshJob.setSystem(true);
	}
}
