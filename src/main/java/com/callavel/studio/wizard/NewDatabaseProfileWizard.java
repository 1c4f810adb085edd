/*
 * Provides a wizard that writes a database section into config.xml in the selected container. init
 * stores the selection and loads any existing config, and addPages then hands that document,
 * possibly null, to the profile page, so init must run before addPages. performFinish removes any
 * existing database element, appends the one built by the page, and rewrites the file.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.FileHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewDatabaseProfileWizard extends Wizard implements INewWizard {
	private NewDatabaseProfileWizardPage profilePage;

	private ISelection selection;

	private Document configDocument;

	private IFile configFile;

	public NewDatabaseProfileWizard() {
		// Asks the wizard dialog to show a progress monitor area.
		setNeedsProgressMonitor(true);
	}

	private void loadConfig() {
		try {
			// The selection is assumed to be structured; any failure here, from cast, lookup or
			// parse, is only printed and leaves the fields as they were.
			IStructuredSelection sel = (IStructuredSelection) selection;
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			// Drops the first character of the first element's string form and treats the rest as
			// a workspace path.
			String p = sel.getFirstElement().toString().substring(1);
			IPath pathFromString = new Path(p);
			// Targets config.xml directly inside that container, whether or not it exists yet.
			configFile = ((IContainer) workspaceRoot.findMember(pathFromString)).getFile(new Path("config.xml"));
			// When the file is absent, configDocument stays null and performFinish starts a fresh
			// document.
			if (configFile.exists()) {
				configDocument = FileHelper.getDocumentByPath(configFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addPages() {
		profilePage = new NewDatabaseProfileWizardPage(configDocument);
		addPage(profilePage);
	}

	public boolean performFinish() {
		try {
			// A missing document is replaced by an empty config root, so there is nothing old to
			// remove.
			if (configDocument == null) {
				configDocument = DocumentHelper.parseText("<?xml version=\"1.0\" encoding=\"UTF-8\"?><config></config>");
			} else {
				// Only the first config/database element is removed before the new one is
				// appended.
				Element dbeElement = (Element) configDocument.selectSingleNode("config/database");
				if (dbeElement != null) {
					dbeElement.getParent().remove(dbeElement);
				}
			}
			Element profileElement = profilePage.getDataBaseConfig();
			configDocument.getRootElement().add(profileElement);
			FileHelper.createFile(configFile, configDocument.asXML());
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "错误", "创建文件失败!" + "\n" + e.getMessage());
			// Returning false after the error dialog keeps the wizard open so the user can retry.
			return false;
		}
		return true;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		loadConfig();
	}

}
