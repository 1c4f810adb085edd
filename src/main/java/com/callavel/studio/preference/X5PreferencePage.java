/*
 * Builds the main Studio settings page, which shows read-only model paths for the BIZ and UI
 * projects, the runtime base URL and login, the app packaging server and two debug check boxes,
 * all backed by the plugin's preference store. createContents fills the widgets from the store.
 * Where a value is missing it falls back to a model folder next to the Studio directory, or to a
 * localhost URL built from the Tomcat port and the UI context path. performOk and performApply
 * both run saveSettings, which writes the fields back, removes a BIZ or UI project from the
 * workspace when its path moved, and then calls CallavelProjectManager to build. In open-source
 * mode the BIZ row is never created, so bizPathText stays null and each BIZ step is skipped.
 */
package com.callavel.studio.preference;

import com.callavel.studio.CallavelProjectManager;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 属性设置窗口
 * 
 */
public class X5PreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Preference key for the first debug check box, debugMode1Button. createContents reads it and
	 * saveSettings writes it.
	 */
	public static final String KEY_PROP_EDITOR_TEMPLATE_DEV_DEBUG = "debugmode1";
	public static final String KEY_DESIGNER_COMP_DEV_DEBUG = "debugmode2";
	/**
	 * Preference key for the app packaging server text. It is read when the page is built and
	 * written in saveSettings.
	 */
	public static final String KEY_APP_PACK_SERVER = "appPackServer";
	/**
	 * These text fields are created in createContents. bizPathText is only created outside
	 * open-source mode and is otherwise null.
	 */
	private Text bizPathText, uiPathText, usernameText,
			passwordText, baseUrlText, appPackServerText;

	Button debugMode1Button, debugMode2Button;
	/**
	 * Cached in createContents from getPreferenceStore. resolvePath and saveSettings use this
	 * field, so they depend on createContents having run first.
	 */
	private IPreferenceStore preferenceStore;

	public X5PreferencePage() {
		setTitle("Studio配置");
		// createContents gets the store back through getPreferenceStore, so it must be set here in
		// the constructor.
		setPreferenceStore(StudioPlugin2.getDefault().getPreferenceStore());
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
	}

	protected Control createContents(Composite parent) {

		initializeDialogUnits(parent);

		preferenceStore = getPreferenceStore();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setFont(parent.getFont());

		Group group = new Group(composite, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		group.setText("model路径");
		GridLayout l = new GridLayout();
		l.numColumns = 2;
		group.setLayout(l);

		// The group's two-column grid pairs each label with its text. Skipping both widgets here
		// keeps the pairs aligned in open-source mode.
		if(!StudioConfig.isOpenSourceMode()){
			Label label2 = new Label(group, SWT.NONE);
			label2.setText("BIZ路径:");
			label2.setFont(composite.getFont());
			{
				bizPathText = new Text(group, SWT.BORDER);
				bizPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				bizPathText.setText(resolvePath(StudioPlugin2.BIZ));
				bizPathText.setFont(composite.getFont());
				// The path fields are read-only, so the user cannot type in them. Only
				// performDefaults changes their text programmatically.
				bizPathText.setEditable(false);
			} // end of bizPathText
		}

		Label label3 = new Label(group, SWT.NONE);
		label3.setText("UI路径:");
		label3.setFont(composite.getFont());
		{
			uiPathText = new Text(group, SWT.BORDER);
			uiPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			uiPathText.setText(resolvePath(StudioPlugin2.UI));
			uiPathText.setFont(composite.getFont());
			uiPathText.setEditable(false);
		} // end of uiPathText

		// 运行时配置，基本URL，登录的用户名和密码。
		{
			Group g2 = new Group(composite, SWT.NONE);
			g2.setLayout(new GridLayout(2, false));
			g2.setText("运行时配置");
			g2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			new Label(g2, SWT.NONE).setText("基本URL: ");
			baseUrlText = new Text(g2, SWT.BORDER);
			baseUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			new Label(g2, SWT.NONE).setText("用户名: ");
			usernameText = new Text(g2, SWT.BORDER);
			usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			new Label(g2, SWT.NONE).setText("密码: ");
			passwordText = new Text(g2, SWT.BORDER | SWT.PASSWORD);
			passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		
		{
			Group g2 = new Group(composite, SWT.NONE);
			g2.setLayout(new GridLayout(2, false));
			g2.setText("应用配置");
			g2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			new Label(g2, SWT.NONE).setText("应用打包服务器: ");
			appPackServerText = new Text(g2, SWT.BORDER);
			appPackServerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		// The widgets are filled only after every group exists. The keys used here are the same
		// ones that saveSettings writes.
		appPackServerText.setText(preferenceStore.getString(KEY_APP_PACK_SERVER));
		String baseUrl = preferenceStore.getString("baseUrl");
		if (baseUrl == null || baseUrl.equals("")) {
			baseUrl = "http://localhost:"
					+ StudioConfig.getTomcatPort() + "/"
					+ StudioConfig.getUIServerContextPath();
		}
		baseUrlText.setText(baseUrl);
		String tempName = preferenceStore.getString("runntimeUsername");
		if (tempName == null) {
			tempName = "";
		}
		usernameText.setText(tempName);
		String tempPwd = preferenceStore.getString("runntimePassword");
		passwordText.setText(tempPwd);

		// This applies the dialog font to the widgets that exist at this point. The debug check
		// boxes below are created afterwards.
		Dialog.applyDialogFont(composite);

		{
			Composite composite2 = new Composite(composite, SWT.NONE);
			composite2.setLayout(new GridLayout(2, false));
			composite2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// Each check box is followed by its label in a two-column grid, so the box and its
			// text share one row.
			debugMode1Button = new Button(composite2, SWT.CHECK);

			new Label(composite2, SWT.NONE)
					.setText("开启组件属性编辑器页面以及模版向导开发调试模式");

			debugMode1Button.setSelection(preferenceStore
					.getBoolean(KEY_PROP_EDITOR_TEMPLATE_DEV_DEBUG));

			debugMode2Button = new Button(composite2, SWT.CHECK);

			new Label(composite2, SWT.NONE).setText("开启设计时组件开发调试模式");

			debugMode2Button.setSelection(preferenceStore
					.getBoolean(KEY_DESIGNER_COMP_DEV_DEBUG));
		}

		return composite;
	}

	/**
	 * Replaces the text with the chosen directory. If the dialog is cancelled or returns an empty
	 * path, the text is left as it was.
	 */
	protected void openDirectoryDialog(Text text) {
		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
		String path = dialog.open();
		if (!CommonUtil.isEmpty(path)) {
			text.setText(path);
		}
	}

	protected void performDefaults() {
		
		// Takes the parent of the Studio directory, turns backslashes into slashes and adds
		// /model. For example, C:\dev\studio becomes C:/dev/model.
		String parentPath = new File(StudioConfig.getStudioPath()).getParent().replace("\\", "/") + "/model"; 
		// The null check is needed because the BIZ field exists only outside open-source mode. Its
		// default comes from StudioConfig.getBIZPath rather than from the model folder.
		// Credentials and the pack server are not reset, and nothing is saved until Apply or OK.
		if(bizPathText!=null)
			bizPathText.setText(CommonUtil.rebuildFilePath(StudioConfig.getBIZPath()));
		uiPathText.setText(parentPath + "/" + StudioPlugin2.UI);
		baseUrlText.setText("http://localhost:" + StudioConfig.getTomcatPort() + "/"
				+ StudioConfig.getUIServerContextPath());
		debugMode1Button.setSelection(false);
		debugMode2Button.setSelection(false);
	}

	/**
	 * Returns the path stored under the given key. If it is empty, the path becomes the Studio
	 * directory's parent plus /model/ plus the key, e.g. C:/dev/model/ followed by the name. In
	 * both cases the result is normalized by rebuildFilePath.
	 */
	private String resolvePath(String name) {
		String path = preferenceStore.getString(name);
		if (CommonUtil.isEmpty(path)) {
			path = new File(StudioConfig.getStudioPath()).getParent().replace("\\", "/") + "/model/" + name;
			
		}
		path = CommonUtil.rebuildFilePath(path);
		return path;
	}

	protected void performApply() {
		saveSettings();
	}

	/**
	 * Saves the settings and returns true, so the dialog may close.
	 */
	public boolean performOk() {
		saveSettings();
		return true;
	}

	private void saveSettings() {
		preferenceStore.setValue("runntimeUsername", usernameText.getText());
		preferenceStore.setValue("runntimePassword", passwordText.getText());
		preferenceStore.setValue("baseUrl", baseUrlText.getText());
		preferenceStore.setValue(KEY_PROP_EDITOR_TEMPLATE_DEV_DEBUG,
				debugMode1Button.getSelection());
		preferenceStore.setValue(KEY_DESIGNER_COMP_DEV_DEBUG,
				debugMode2Button.getSelection());
		preferenceStore.setValue(KEY_APP_PACK_SERVER, appPackServerText.getText());
		
		// The old paths are read before they are overwritten below. The later comparison relies on
		// this to detect that a path changed.
		String tempBizPath = CommonUtil.rebuildFilePath(preferenceStore.getString(StudioPlugin2.BIZ));
		String tempUiPath = CommonUtil.rebuildFilePath(preferenceStore.getString(StudioPlugin2.UI));

		String bizPath, uiPath;
		IProject project;
		if(!StudioConfig.isOpenSourceMode()){
			bizPath = bizPathText.getText();
			bizPath = CommonUtil.rebuildFilePath(bizPath);
			preferenceStore.setValue(StudioPlugin2.BIZ, bizPath);
			// Acts only when the path changed and the project's current location also differs from
			// the new path. delete(false, true, null) removes the project from the workspace
			// without deleting its content on disk.
			if(!tempBizPath.equals(bizPath)){
				project = StudioPlugin2.getWorkspace().getRoot().getProject(StudioPlugin2.BIZ);
				if(!CommonUtil.rebuildFilePath(project.getLocation().toFile().getAbsolutePath()).equals(bizPath)){
					try {
						project.delete(false, true, null);
					} catch (CoreException e) {
						// A failed delete is only printed, and the save goes on with the UI path.
						e.printStackTrace();
					}
				}
			}
		}
		

		uiPath = uiPathText.getText();
		uiPath = CommonUtil.rebuildFilePath(uiPath);
		preferenceStore.setValue(StudioPlugin2.UI, uiPath);
		if(!tempUiPath.equals(uiPath)){
			project = StudioPlugin2.getWorkspace().getRoot().getProject(StudioPlugin2.UI);
			if(!CommonUtil.rebuildFilePath(project.getLocation().toFile().getAbsolutePath()).equals(uiPath)){
				try {
					project.delete(false, true, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Runs after both path checks, so it sees any project removed above.
		CallavelProjectManager.getInstance().buidProject();
	}

	/**
	 * Nothing is needed here because the constructor already sets the store.
	 */
	public void init(IWorkbench workbench) {
	}

}
