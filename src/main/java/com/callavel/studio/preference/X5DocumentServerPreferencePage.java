/*
 * Preference page for the document server URL, user name and password. init fills any blank
 * preference key from DocServerConfig, and createContents shows the stored values in three text
 * fields. OK and Apply copy each field into both the preference store and DocServerConfig, then
 * write DocServerConfig's document to its filePath as UTF-8; Defaults only reset the fields. A
 * static test method, run by main, starts Internet Explorer on a URL through cmd when iexplore.exe
 * is found under the ProgramFiles directory.
 */
package com.callavel.studio.preference;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.config.DocServerConfig;
import com.callavel.studio.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class X5DocumentServerPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage{
	
	private Text passwordText;	
	private Text userText;	
	private Text urlText;

	public X5DocumentServerPreferencePage() {
		setPreferenceStore(StudioPlugin2.getDefault().getPreferenceStore());
	}
	
	@Override
	protected Control createContents(Composite parent) {
		initializeDialogUnits(parent);
		// Values are read before the widgets are built; init has already replaced any blank key
		// with the DocServerConfig value.
		String urlFilter = DocServerConfig.getPreferenceStoreValue("doc_server_url");
		String userNameFilter = DocServerConfig.getPreferenceStoreValue("doc_server_user");
		String userPasswordFilter = DocServerConfig.getPreferenceStoreValue("doc_server_psw");
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		// Two columns, so each label is followed by its field on the same row.
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginBottom = 60;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL,
				SWT.CENTER, true, false));
		Label urlFilterLabel = new Label(composite, SWT.NONE);
		urlFilterLabel.setText("文档服务器 URL："); //$NON-NLS-1$
		urlFilterLabel.setFont(composite.getFont());
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 300;
		urlText = new Text(composite, SWT.BORDER);
		urlText.setText(urlFilter);
		urlText.setLayoutData(gridData);
		urlText.setFont(composite.getFont());
		Dialog.applyDialogFont(composite);
		Label uainfo = new Label(composite, SWT.NONE);
		uainfo.setLayoutData(new GridData());
		uainfo.setText("用户：");
		
		userText = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		userText.setText(userNameFilter);
		userText.setLayoutData(gridData);
		

		Label uapasswordlabel = new Label(composite, SWT.NONE);
		uapasswordlabel.setText("密码：");

		// SWT.PASSWORD masks the typed characters.
		passwordText = new Text(composite, SWT.PASSWORD | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		passwordText.setText(userPasswordFilter);
		passwordText.setLayoutData(gridData);

		Label label = new Label(composite, SWT.NONE);
		
		return composite;
		
	}

	/**
	 * Takes the first environment key matching ProgramFiles, compared without case since Windows
	 * reports it in varying case. If iexplore.exe exists under it, runs "cmd /c start iexplore"
	 * with the URL; otherwise prints a message. Returns true in every case, including when exec
	 * throws.
	 */
	public static boolean test(String url){
		// 获得IE浏览器的路径
		String path = "";
		Map<String, String> map = System.getenv();
		for (String key : map.keySet()) {
			String string = map.get(key);
			if (key.equalsIgnoreCase("ProgramFiles")) {// 获得ie所在环境  
				path = string;
				break;
			}
		}
		System.out.println(path);
		String ieDir = path + "/Internet Explorer"; // 获得IE的目录。
		String ie = ieDir + "/iexplore.exe"; // 完整的IE路径。
		String command = "cmd /c start  iexplore " + url; // 运行的命令
		File file = new File(ie);
		if (file.exists()) { // 判读是否存在IE
			try {
				Runtime.getRuntime().exec(command);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("没有找到IE浏览器。");
		}
		return true;
	}
	
	public static void main(String[] args) {
		test("http://localhost:8080");
	}
	
	/**
	 * Only keys that are empty after trimming are filled, so values saved earlier are kept; a key
	 * holding just spaces counts as empty.
	 */
	@Override
	public void init(IWorkbench workbench) {
		IPreferenceStore preferenceStore = StudioPlugin2.getDefault().getPreferenceStore();
		if (preferenceStore.getString("doc_server_url").trim().length() == 0) {
			preferenceStore.setValue("doc_server_url", DocServerConfig.getDocServerUrl());
		}
		if (preferenceStore.getString("doc_server_user").trim().length() == 0) {
			preferenceStore.setValue("doc_server_user", DocServerConfig.getDocServerUser());
		}
		if (preferenceStore.getString("doc_server_psw").trim().length() == 0) {
			preferenceStore.setValue("doc_server_psw", DocServerConfig.getDocServerPsw());
		}
	}
	
	/**
	 * Changes only the text fields; nothing reaches the store or the file until OK or Apply.
	 */
	@Override
	protected void performDefaults(){
		urlText.setText("http://localhost:9263");
		userText.setText("");
		passwordText.setText("");
	}
	
	@Override
	protected void performApply(){
		performOk();
	}
	
	@Override
	public boolean performOk(){
		saveSettings();
		return true;
	}
	
	/**
	 * Each value goes to the preference store and to DocServerConfig before the config document is
	 * written, so the file reflects all three new values.
	 */
	private void saveSettings(){
		String value = urlText.getText();
		String user = userText.getText();
		String password = passwordText.getText();
		IPreferenceStore preferenceStore = StudioPlugin2.getDefault().getPreferenceStore();
		preferenceStore.setValue("doc_server_url", value);
		DocServerConfig.setDocServerUrl(value);
		preferenceStore.setValue("doc_server_user", user);
		DocServerConfig.setDocServerUser(user);
		preferenceStore.setValue("doc_server_psw", password);
		DocServerConfig.setDocServerPsw(password);
		FileHelper.writeformatXMLFile(DocServerConfig.filePath, DocServerConfig.getUiServerCallavelDoc(), "UTF-8");
	}

}
