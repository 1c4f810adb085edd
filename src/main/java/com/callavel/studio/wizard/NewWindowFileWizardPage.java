/*
 * Builds a wizard page that collects a target workspace folder, a new file name, an optional
 * window to inherit from and a Js-version flag, and exposes them through getters to the owning
 * wizard. createControl lays out the widgets, wires listeners, seeds defaults from the workbench
 * selection and runs a first validation. Modify listeners copy text into the string fields, and
 * the path and name listeners also re-run validate, which sets the page error message and
 * completion state. Two browse buttons open workspace dialogs whose results are written back into
 * the text fields, which fires the same listeners.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.CallavelContainerSelectionDialog;
import com.callavel.studio.ui.dialogs.CallavelInheritWindowSelectionDlg;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * The "New" wizard page allows setting the container for the new file as well
 * as the file name. The page only accepts a file name without an extension;
 * the extension (window) is added automatically.
 */

public class NewWindowFileWizardPage extends WizardPage {
	//路径
	private Text pathText;
	//名称
	private Text nameText;
	//路径选择按钮
	private Button browseButton;
	//从什么window继承
	private Text extendsText;
	//选择继承window选择
	private Button selectButton;
	//Js版本
	private Button jsButton;
	
	/**
	 * Mirrors of the text fields, kept in sync by the modify listeners rather than read from the
	 * widgets on demand.
	 */
	private String path;
	private String name;
	private String extwin;
	/**
	 * Starts true to match the check box, which createControl also selects, so isJs is correct
	 * even if the box is never clicked.
	 */
	private boolean js=true;
	
	/**
	 * Workbench selection given at construction; initDefaults and getDialogLocation both derive a
	 * container from its first element.
	 */
	private ISelection selection;

	/**
	 * Constructor for NewWindowFileWizardPage.
	 * 
	 * @param selection
	 */
	protected NewWindowFileWizardPage(ISelection selection) {
		super("新建WINDOW文件向导");
		setTitle("新建WINDOW文件向导");
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent1) {
		Composite container = new Composite(parent1, SWT.NONE);
		container.setLayout(new BorderLayout(0, 0));
		container.setFont(parent1.getFont());
		
		// Registers the root composite as the page control that the wizard dialog displays.
		setControl(container);

		
		//第一步
		Composite step1=new Composite(container, SWT.NONE);
		GridLayout step1_gridLayout = new GridLayout();
		step1_gridLayout.numColumns = 3;
		step1.setLayout(step1_gridLayout);
		step1.setLayoutData(BorderLayout.NORTH);
		
		new Label(step1, SWT.NONE).setText("路径：");
		pathText = new Text(step1, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		pathText.setLayoutData(gridData);
		
		browseButton=new Button(step1, SWT.NONE);
		browseButton.setText("选择...");
		
		new Label(step1, SWT.NONE).setText("文件名称：");
		nameText = new Text(step1, SWT.BORDER);
		GridData gridData1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameText.setLayoutData(gridData1);
		
		// Empty filler label occupying the third column, so the name row lines up with the
		// three-column path row.
		new Label(step1, SWT.NONE);
		
		//第二步
		Composite composite1=new Composite(container, SWT.NONE);
		composite1.setLayout(new FillLayout());
		composite1.setLayoutData(BorderLayout.CENTER);
		ExpandBar bar = new ExpandBar(composite1, SWT.NONE);
		bar.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		ExpandItem item = new ExpandItem(bar, SWT.NONE);
		
		Composite step2 = new Composite(bar, SWT.NONE);  
		GridLayout setp2_GridLayout=new GridLayout();
		setp2_GridLayout.numColumns=3;
		
		step2.setLayout(setp2_GridLayout);
		
		new Label(step2, SWT.NONE).setText("继承window：");
		extendsText = new Text(step2, SWT.BORDER);
		GridData step2_gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		extendsText.setLayoutData(step2_gridData);
		
		selectButton=new Button(step2, SWT.NONE);
		selectButton.setText("从文件中选择");
		
		jsButton=new Button(step2, SWT.CHECK);
		jsButton.setText("Js版本");
		jsButton.setSelection(true);
		
		//因为显示原因占用空间
		new Label(step2, SWT.NONE);
		// Together with the previous label, pads the check box row to the three columns of the
		// grid.
		new Label(step2, SWT.NONE);
		
		// The expand item has no natural size from its control, so a fixed height of 100 pixels is
		// given for the step2 content.
		item.setHeight(100);
		item.setControl(step2);
		
		// Listeners must be attached before initDefaults, because the setText calls there fire
		// modify events that fill path and name.
		addListeners();
		initDefaults();
		// Runs once so the page starts with a correct error message and completion state for the
		// seeded values.
		validate();
	}

	private void addListeners() {
		pathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				path = pathText.getText();
				validate();
			}
		});
		
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				name = nameText.getText();
				validate();
			}
		});
		
		extendsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Only stored; the inherited window does not affect validation or page completion.
				extwin = extendsText.getText();
			}
		});
		
		jsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				js = jsButton.getSelection();
			}
		});

		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				chooseContainer();
			}
		});
		
		selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				chooseInheritWindow();
			}
		});
	}

	/**
	 * Fills in the path from the current workbench selection and sets a default
	 * file name.
	 */
	private void initDefaults() {

		// For a selected file, its parent folder is used; for a selected project or folder, the
		// resource itself is used.
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				pathText.setText(container.getFullPath().toString());
			}
		}
		// Always seeds the name, even when no path could be derived.
		nameText.setText("newActivity");
	}

	/**
	 * Ensures that both text fields are set.
	 */
	private void validate() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// An absent path is looked up as the empty string, but the next check returns before the
		// lookup result is used.
		IResource container = root.findMember(new Path(path == null ? "" : path));

		if (path == null || path.length() == 0) {
			updateStatus("选择相应的模块！");
			return;
		}
		// The bitwise test accepts only projects and folders; a file or the workspace root fails
		// it.
		if (container == null
				|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("选择相应的模块！");
			return;
		}
		if (!container.isAccessible()) {
			updateStatus("该模块中没有相应的访问权限！");
			return;
		}
		if (name == null || name.length() == 0) {
			updateStatus("文件名不能为空！");
			return;
		}
		// Backslashes are folded to slashes and the search starts at index 1, so a separator after
		// the first character counts; "a\b" becomes "a/b" and is rejected.
		if (name.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("文件名包含无效的字符！");
			return;
		}
		int dotLoc = name.lastIndexOf('.');
		// Any dot rejects the name; "main.window" fails because the extension is added by the
		// wizard.
		if (dotLoc != -1) {
			updateStatus("向导会自动添加文件扩展名 \"window\"");
			return;
		}
		// All checks passed, so the error is cleared and the page marked complete.
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message is the single signal for a complete page; any text leaves it incomplete.
		setPageComplete(message == null);
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}
	
	public String getExtwin() {
		return extwin;
	}
	public boolean isJs() {
		return js;
	}
	
	/**
	 * 选择模块文件
	 */
	private void chooseContainer() {
		String[] rootprefixes = new String[] {StudioPlugin2.UI};
		CallavelContainerSelectionDialog dlg = new CallavelContainerSelectionDialog(
				getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,
				rootprefixes, null, "选择业务模块");
		if (dlg.open() == Window.OK) {
			Object[] result = dlg.getResult();
			// The path is changed only when the dialog returns exactly one entry, and the cast
			// expects that entry to be a Path.
			if (result.length == 1) {
				Path p = (Path) result[0];
				pathText.setText(p.toString());
			}
		}
	}
	
	/**
	 * 选择继承的window文件
	 */
	private void chooseInheritWindow() {
		String[] rootprefixes = new String[] { StudioPlugin2.UI };
		// Names starting with these prefixes are passed to the dialog for its file filtering; the
		// suffix list is empty.
		String[] rootfileprefixes=new String[]{".svn",".settings"};
		String[] rootfilesuffixes=new String[]{};
		
		CallavelInheritWindowSelectionDlg dlg = new CallavelInheritWindowSelectionDlg(
				getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,
				rootprefixes,rootfileprefixes,rootfilesuffixes, "选择继承的window文件");
		dlg.setLocation(getDialogLocation());
		if (dlg.open() == Window.OK) {
			Object[] result = dlg.getResult();
			// With several results only the first is used, and it is stored directly as well as
			// put into the text field.
			if (result.length >= 1) {
				this.extwin = (String)result[0];
				extendsText.setText(this.extwin);
			}
		}
	}

	/**
	 * 继承windows对话框显示位置
	 */
	private String getDialogLocation() {
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				// Uses the file-system location of the selected container, with backslashes turned
				// into forward slashes; returns null when there is no resource selection.
				return container.getLocation().toString().replaceAll("\\\\", "/");
			}
		}
		return null;
	}
}
