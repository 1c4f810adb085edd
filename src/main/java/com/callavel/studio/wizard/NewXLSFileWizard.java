/*
 * Creates a spreadsheet file in a workspace folder or project by copying a template file on disk,
 * then opens it in an editor. init stores the workbench selection, addPages hands it to the single
 * page, and that page seeds and validates the container path and file name. performFinish reads
 * both values on the UI thread and runs createFile in a forked, non-cancelable operation. Any
 * CoreException from createFile is wrapped in an InvocationTargetException and shown in an error
 * dialog. openContentStream builds an XML spreadsheet document as a stream, and createFile does
 * not call it.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard that creates a new XLS file in the selected container. If a container
 * resource (a folder or a project) is selected in the workspace when the wizard
 * is opened, it is used as the target container. The wizard copies the XLS
 * template to a file with the extension "xlsx" and opens it in an editor.
 */

public class NewXLSFileWizard extends Wizard implements INewWizard {
	/**
	 * Built in addPages and read in performFinish, so addPages must run before Finish can be
	 * pressed.
	 */
	private NewXLSFileWizardPage page;
	/**
	 * Stored by init and passed unchanged to the page, which accepts null and then starts with an
	 * empty path.
	 */
	private ISelection selection;

	/**
	 * Constructor for NewXLSFileWizard.
	 */
	public NewXLSFileWizard() {
		super();
		// Gives the wizard dialog a progress area, so the forked operation in performFinish
		// receives a working monitor.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		// init must already have stored the selection; otherwise the page receives null and its
		// path field stays empty.
		page = new NewXLSFileWizardPage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		// The widget values are read here on the UI thread and captured as finals, because the
		// forked runnable must not touch SWT widgets.
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String title=page.getTitle();
		
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createFile(containerName, fileName,  title,monitor);
				} catch (CoreException e) {
					// run may only throw InvocationTargetException, so the CoreException is
					// wrapped here and unwrapped again in the catch below.
					throw new InvocationTargetException(e);
				} finally {
					// The monitor is closed in finally, so it ends even when createFile throws.
					monitor.done();
				}
			}
		};
		try {
			// fork=true runs op off the UI thread, and cancelable=false leaves the user no cancel
			// button; a normal return closes the wizard.
			getContainer().run(true, false, op);
			return true;
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open so the user can change the input.
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			// The message is the status text built by throwError, for example the already-exists
			// message.
			MessageDialog.openError(getShell(), "错误", "创建文件失败!\n"
					+ realException.getMessage());
			return false;
		}
	}

	/**
	 * The worker method. It will find the container, fail if the file already
	 * exists, copy the template into it, and open the editor on the newly
	 * created file.
	 */

	private void createFile(String containerName, String fileName, String title,
			IProgressMonitor monitor) throws CoreException {
		// Two units of work: copying plus refreshing, then scheduling the editor.
		monitor.beginTask("Creating " + fileName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// containerName is a workspace full path such as "/proj/sheets", as initPath puts into the
		// page's path field.
		IResource resource = root.findMember(new Path(containerName));
		// throwError always throws, so the cast below runs only for an existing project or folder.
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwError("项目工程\"" + containerName + "\" 不存在.");
		}
		IContainer container = (IContainer) resource;
		// The extension is always appended, so the name "data" becomes "data.xlsx".
		final String xlsFileName=fileName+".xlsx";
		final IFile file = container.getFile(new Path(xlsFileName));
		// This check runs before any copy, so this wizard never overwrites an existing file.
		if (file.exists()) {
			throwError("要创建的文件" + xlsFileName + "已经存在!");
		}
		//去掉根目录名，得到模板复制的目标路径
		String path=file.getLocation().toString();
		String rootFoder=StudioConfig.getRootDirName(path);
		// String.replace removes every "/<root>/" segment; with root "proj", "/proj/sheets"
		// becomes "/sheets", while a bare project path "/proj" has no trailing slash, no match,
		// and stays unchanged.
		String basePath=container.getFullPath().toPortableString().replace("/"+rootFoder+"/", "/");
		
		String rootPath=StudioConfig.getRootPath(path);
		// basePath begins with "/", so it is joined directly to the absolute root directory to
		// form the target directory on disk.
		String targetPath=rootPath+basePath;
		
		// The template is written straight to the file system, outside the resource API, which is
		// why the refresh below is needed.
		FileHelper.copyfile(StudioConfig.getStudioConfigBasePath()+"/newXLSTemplate.xlsx", targetPath, xlsFileName);
		
		// Without a depth-one refresh, the workspace would not know about the copied file that the
		// editor is asked to open.
		container.refreshLocal(IResource.DEPTH_ONE, monitor);
		monitor.worked(1);
		monitor.setTaskName("正在打开XLS文件：" + file.getName());
		// This code runs on the forked thread, so opening the editor is posted to the UI thread,
		// and createFile returns before the editor opens.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				try {
					// true activates the new editor.
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(2);
	}

	/**
	 * Builds the content of an empty Excel XML spreadsheet with three sheets.
	 */

	public static InputStream openContentStream(String name)
			throws CoreException {
		// No fragment contains a newline; the tabs only separate elements, so the document is
		// produced as a single line.
		StringBuffer content=new StringBuffer("");
		content.append("<?xml version=\"1.0\"?>");
		content.append("\t\t<?mso-application progid=\"Excel.Sheet\"?>");
		content.append("\t\t<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"");
		content.append("\t\t xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		content.append("\t\t xmlns:x=\"urn:schemas-microsoft-com:office:excel\"");
		content.append("\t\t xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"");
		content.append("\t\t xmlns:html=\"http://www.w3.org/TR/REC-html40\">");
		content.append("\t\t <DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\">");
		content.append("\t\t  <Created>1996-12-17T01:32:42Z</Created>");
		content.append("\t\t  <LastSaved>2010-08-18T03:11:55Z</LastSaved>");
		content.append("\t\t  <Version>11.5606</Version>");
		content.append("\t\t </DocumentProperties>");
		content.append("\t\t <OfficeDocumentSettings xmlns=\"urn:schemas-microsoft-com:office:office\">");
		content.append("\t\t  <RemovePersonalInformation/>");
		content.append("\t\t </OfficeDocumentSettings>");
		content.append("\t\t <ExcelWorkbook xmlns=\"urn:schemas-microsoft-com:office:excel\">");
		content.append("\t\t  <WindowHeight>4530</WindowHeight>");
		content.append("\t\t  <WindowWidth>8505</WindowWidth>");
		content.append("\t\t  <WindowTopX>1005</WindowTopX>");
		content.append("\t\t  <WindowTopY>1815</WindowTopY>");
		content.append("\t\t  <AcceptLabelsInFormulas/>");
		content.append("\t\t  <ProtectStructure>False</ProtectStructure>");
		content.append("\t\t  <ProtectWindows>False</ProtectWindows>");
		content.append("\t\t </ExcelWorkbook>");
		content.append("\t\t <Styles>");
		content.append("\t\t  <Style ss:ID=\"Default\" ss:Name=\"Normal\">");
		content.append("\t\t   <Alignment ss:Vertical=\"Bottom\"/>");
		content.append("\t\t   <Borders/>");
		content.append("\t\t   <Font ss:FontName=\"宋体\" x:CharSet=\"134\" ss:Size=\"12\"/>");
		content.append("\t\t   <Interior/>");
		content.append("\t\t   <NumberFormat/>");
		content.append("\t\t   <Protection/>");
		content.append("\t\t  </Style>");
		content.append("\t\t </Styles>");
		content.append("\t\t <Worksheet ss:Name=\"Sheet1\">");
		content.append("\t\t  <Table ss:ExpandedColumnCount=\"0\" ss:ExpandedRowCount=\"0\" x:FullColumns=\"1\"");
		content.append("\t\t   x:FullRows=\"1\" ss:DefaultColumnWidth=\"54\" ss:DefaultRowHeight=\"14.25\"/>");
		content.append("\t\t  <WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">");
		content.append("\t\t   <Selected/>");
		content.append("\t\t   <DisplayFormulas/>");
		content.append("\t\t   <ProtectObjects>False</ProtectObjects>");
		content.append(" \t\t   <ProtectScenarios>False</ProtectScenarios>");
		content.append("\t\t  </WorksheetOptions>");
		content.append("\t\t </Worksheet>");
		content.append("\t\t <Worksheet ss:Name=\"Sheet2\">");
		content.append("\t\t  <Table ss:ExpandedColumnCount=\"0\" ss:ExpandedRowCount=\"0\" x:FullColumns=\"1\"");
		content.append("\t\t   x:FullRows=\"1\" ss:DefaultColumnWidth=\"54\" ss:DefaultRowHeight=\"14.25\"/>");
		content.append("\t\t  <WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">");
		content.append("\t\t   <ProtectObjects>False</ProtectObjects>");
		content.append("\t\t   <ProtectScenarios>False</ProtectScenarios>");
		content.append("\t\t  </WorksheetOptions>");
		content.append("\t\t </Worksheet>");
		content.append("\t\t <Worksheet ss:Name=\"Sheet3\">");
		content.append("\t\t  <Table ss:ExpandedColumnCount=\"0\" ss:ExpandedRowCount=\"0\" x:FullColumns=\"1\"");
		content.append("\t\t   x:FullRows=\"1\" ss:DefaultColumnWidth=\"54\" ss:DefaultRowHeight=\"14.25\"/>");
		content.append("\t\t  <WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">");
		content.append("\t\t   <ProtectObjects>False</ProtectObjects>");
		content.append("\t\t   <ProtectScenarios>False</ProtectScenarios>");
		content.append("\t\t  </WorksheetOptions>");
		content.append("\t\t </Worksheet>");
		content.append("\t\t</Workbook>");
		// getBytes() uses the platform default charset, so the bytes of the non-ASCII font name
		// depend on the platform encoding.
		return new ByteArrayInputStream(content.toString().getBytes());
	}

	private void throwError(String msg) throws CoreException {
		// IStatus.OK is passed as the status code; the message is the text that performFinish
		// later shows in the error dialog.
		IStatus status = new Status(IStatus.ERROR, "新建XLS文件向导",
				IStatus.OK, msg, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Only stored here; addPages passes it to the page.
		this.selection = selection;
	}
}
