/*
 * A wizard page that lets the user pick one of eight file kinds from a flat tree and enter a file
 * name, with the target folder taken from the initial workbench selection. createControl builds
 * the widgets and then calls populateList to fill the path and the tree. Selecting a tree item
 * calls unSelectOther, which records fileType, puts in the default name and runs validate.
 * validate reports the result through showError, which also sets page completeness. The wizard
 * then reads getContainerName and getFileName; getFileName adds the ".<type>.m" suffix for the six
 * editable kinds.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * 
 * 新建BIZ系列文件的向导页面
 * 主要用于指定文件的类型
 *
 */

public class NewMoreBizFileWizardPage extends WizardPage {
	/** BIZ文件的名称 */
	private Text fileNameText;
	/** 输出folder的路径 */
	private Text pathText;
	// 初始传入的选择对象
	private IStructuredSelection selection;

	private TreeViewer treeViewer;
	private Tree tree;
	private List<FileTypePanel> panels = new ArrayList<FileTypePanel>();

	/**
	 * Stays null until a tree item is selected; validate treats null or empty as "no type chosen".
	 */
	private String fileType;

	/**
	 * Both maps are keyed by the same type strings that populateList gives each FileTypeItem, and
	 * unSelectOther reads both with the chosen type.
	 */
	private Map<String, String> descriptions = new HashMap<String, String>();
	private Map<String, String> defaultNames = new HashMap<String, String>();

	/** 初始化描述和默认文件名的Map */
	private void initMaps() {
		descriptions.put("Ontology", "创建一个新的Ontology文件。");
		descriptions.put("Mapping", "创建一个新的Mapping文件。");
		descriptions.put("Action", "创建一个新的Action文件。");
		descriptions.put("Process", "创建一个新的Process文件。");
		descriptions.put("Procedure", "创建一个新的Procedure文件。");
		descriptions.put("Fn", "创建一个新的Fn文件。");
		descriptions.put("DbConfig", "创建一个新的DbConfig文件。");
		descriptions.put("ModelConfig", "创建一个新的ModelConfig文件。");

		defaultNames.put("Ontology", "newOntology");
		defaultNames.put("Mapping", "newMapping");
		defaultNames.put("Action", "newAction");
		defaultNames.put("Process", "newProcess");
		defaultNames.put("Procedure", "newProcedure");
		defaultNames.put("Fn", "newFn");
		// These two defaults are complete names with their own extensions, because unSelectOther
		// makes the name field read-only for DbConfig and ModelConfig.
		defaultNames.put("DbConfig", "db.config.m");
		defaultNames.put("ModelConfig", "model.config.xml");
	}

	/**
	 * The maps are filled here so they exist before any tree selection can look them up; the
	 * selection is only stored and is read later by populateList.
	 */
	protected NewMoreBizFileWizardPage(IStructuredSelection selection) {
		super("选择向导");
		setTitle("选择向导");
		this.selection = selection;
		setDescription("创建其他文件。");
		initMaps();
	}

	/**
	 * 刷新页面元素
	 */
	private void populateList() {
		// Only the first element counts: a container is used directly, any other resource gives
		// its parent, e.g. a selected "/proj/src/a.txt" yields "/proj/src". Non-resource elements
		// leave the path empty.
		if ((selection != null) && (!selection.isEmpty()) && (selection instanceof IStructuredSelection)) {
			Object element = selection.getFirstElement();
			if (element instanceof IResource) {
				IContainer container;
				if ((element instanceof IContainer))
					container = (IContainer) element;
				else
					container = ((IResource) element).getParent();
				pathText.setText(container.getFullPath().toString());
			}
		}
		fileNameText.setFocus();

		// The first argument of each item must match a key in descriptions and defaultNames; the
		// third is an icon file looked up under "icons/" by FileTypeLabelProvider.
		List<FileTypeItem> input = new ArrayList<FileTypeItem>();

		input.add(new FileTypeItem("Ontology", "Ontology文件", "O.gif"));
		input.add(new FileTypeItem("Mapping", "Mapping文件", "M.gif"));
		input.add(new FileTypeItem("Action", "Action文件", "A.gif"));
		input.add(new FileTypeItem("Process", "Process文件", "P.gif"));
		input.add(new FileTypeItem("Procedure", "Procedure文件", "plm_file.gif"));
		input.add(new FileTypeItem("Fn", "Fn文件", "F.gif"));
		input.add(new FileTypeItem("DbConfig", "DbConfig文件", "D.gif"));
		input.add(new FileTypeItem("ModelConfig", "ModelConfig文件", "map.gif"));

		treeViewer.setInput(input);
	}

	public void createControl(Composite parent) {
		// Two-column grid: the tree spans both columns and takes the spare space, and each label
		// and text pair fills one row.
		Composite container = new Composite(parent, SWT.SINGLE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		// --------------
		treeViewer = new TreeViewer(container, SWT.BORDER | SWT.SINGLE);
		tree = treeViewer.getTree();

		GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tree.setLayoutData(treeData);
		treeViewer.setLabelProvider(new FileTypeLabelProvider());
		treeViewer.setContentProvider(new FileTypeContentProvider());
		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The tree is single-select, so element 0 is the clicked item; its data is the
				// FileTypeItem the viewer bound to it.
				FileTypeItem selectItem = (FileTypeItem) tree.getSelection()[0].getData();

				unSelectOther(selectItem.getType());
			}
		});

		// --------------
		Label label1 = new Label(container, SWT.NULL);
		label1.setText("路径：");

		pathText = new Text(container, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Read-only, so the path can only come from the initial selection in populateList.
		pathText.setEditable(false);
		pathText.setLayoutData(gd);

		Label label = new Label(container, SWT.NULL);
		label.setText("名称：");

		fileNameText = new Text(container, SWT.BORDER);
		fileNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Also fires when unSelectOther sets the text from code, not only on typing.
				validate();
			}
		});

		setControl(container);

		// populateList writes to pathText, fileNameText and treeViewer, so it must run after they
		// are created; the page starts incomplete until a type is picked and validate passes.
		populateList();
		setPageComplete(false);
	}

	/** 显示错误 */
	private void showError(String message) {
		setErrorMessage(message);
		// A null message means valid: it clears the error and marks the page complete.
		setPageComplete(message == null);
	}

	private void validate() {
		if (fileType == null || fileType.equals("")) {
			showError("请选择要创建的文件类型。");
			return;
		}
		String name = fileNameText.getText();
		if (name.length() == 0) {
			showError("文件名称是空的。");
			return;
		}

		// 文件名称除第一个字符外不能包含"/"或"\"
		if (name.replace('\\', '/').indexOf('/', 1) > 0) {
			showError("文件名称不合法。");
			return;
		} // model.config.xml 和 db.config.m单独处理
		else if (!fileType.equals("ModelConfig") && !fileType.equals("DbConfig")) {
			// Checked only when the name has a dot: everything after the first dot must equal,
			// ignoring case, the type with a lower-case first letter plus ".m". For Process,
			// "x.process.m" passes, "x.proc" fails, and "x" passes because getFileName adds the
			// suffix.
			int pos = name.indexOf('.');
			if (pos != -1) {
				String s1 = name.substring(pos + 1);
				String tagName = fileType.substring(0, 1).toLowerCase() + fileType.substring(1, fileType.length());
				if (!s1.equalsIgnoreCase(tagName + ".m")) {
					showError("文件的扩展名应该是 " + '"' + tagName + ".m" + '"');
					return;
				}
			}
		}
		showError(null);
	}

	/**
	 * 选中文件类型，取消其他panel的选中状态，重新设置文件名称的值
	 */
	public void unSelectOther(String fileType2) {
		// Assigned before setText below so that the modify listener's validate already sees the
		// new type.
		fileType = fileType2;
		for (int i = 0; i < panels.size(); i++) {
			if (!panels.get(i).getFileType2().equals(fileType2))
				// 取消当前选中的Panel
				panels.get(i).deselect();
		}
		fileNameText.setText(defaultNames.get(fileType));
		// The defaults of these two kinds are fixed names, so the user may not edit them.
		if (fileType.equals("DbConfig") || fileType.equals("ModelConfig")) {
			fileNameText.setEditable(false);
		} else {
			fileNameText.setEditable(true);
		}
		validate();
		setDescription(descriptions.get(this.fileType));
		fileNameText.setFocus();
		// Selecting all lets the user's first keystroke replace the default name.
		fileNameText.selectAll();
	}

	/**
	 * Gets the container name.
	 * 
	 * @return the container name
	 */
	public String getContainerName() {
		return pathText.getText();
	}

	/**
	 * @return the file name
	 */
	public String getFileName() {
		if (!fileType.equals("ModelConfig") && !fileType.equals("DbConfig")) {
			String name = fileNameText.getText();
			// For example, type "Mapping" gives suffix ".mapping.m": "orders" becomes
			// "orders.mapping.m", while "orders.mapping.m" is returned unchanged.
			String suffix = '.' + fileType.substring(0, 1).toLowerCase() + fileType.substring(1, fileType.length()) + ".m";

			if (!name.endsWith(suffix))
				return name + suffix;
			else
				return fileNameText.getText();
		} else {
			return fileNameText.getText();
		}
	}

	public String getFileType() {
		return fileType;
	}

	class FileTypeContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		public FileTypeContentProvider() {
		}

		/**
		 * The input is the list built in populateList; since hasChildren is false, the tree shows
		 * it as one flat level.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List) {
				return ((List) inputElement).toArray();
			} else {
				return new Object[0];
			}
		}

		public Object[] getChildren(Object parentElement) {
			return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return false;
		}
	}

	class FileTypeLabelProvider extends LabelProvider implements ILabelProvider {
		@Override
		public String getText(Object element) {
			return ((FileTypeItem) element).getLabel();
		}

		public Image getImage(Object element) {
			FileTypeItem item = (FileTypeItem) element;
			// Each call creates a new Image from the descriptor found under "icons/".
			return ImageManager.getImageDescriptor("icons/" + item.getIcon()).createImage();
		}
	}

	class FileTypeItem {
		private String type;
		private String label;
		private String icon;

		public FileTypeItem(String type, String label, String icon) {
			this.type = type;
			this.label = label;
			this.icon = icon;
		}

		public String getType() {
			return this.type;
		}

		public String getLabel() {
			return this.label;
		}

		public String getIcon() {
			return this.icon;
		}
	}

	/**
	 * Composite that holds a selected flag and a file type; deselect turns the flag off and
	 * restores the content area's saved background, and does nothing when the panel is already
	 * deselected.
	 */
	class FileTypePanel extends Composite {
		private Color background;
		private Composite content;
		private boolean selected;
		private String fileType;

		public FileTypePanel(Composite parent) {
			super(parent, SWT.NONE);
		}

		public void deselect() {
			if (selected) {
				selected = !selected;
				content.setBackground(background);
			}
		}

		/**
		 * Compared by unSelectOther against the chosen type to decide which panels to deselect.
		 */
		public String getFileType2() {
			return this.fileType;
		}
	}
}
