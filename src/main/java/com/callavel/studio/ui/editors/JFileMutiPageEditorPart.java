/*
 * Editor with one Java page: it maps the opened file to a Java source path and edits that path in
 * a CompilationUnitEditor. computePaths runs first in createPages and fills the path fields that
 * pageChange, doSave and dispose use. When the Java file does not exist yet, pageChange points a
 * clean editor at a file-system input for it. doSave creates the file on disk, rebinds the editor
 * to the matching workspace file, restores the typed text, then saves.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;

import java.io.File;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;

public class JFileMutiPageEditorPart extends MultiPageEditorPart implements IResourceChangeListener {
	/**
	 * The only page; created in createPages, saved in doSave and released in dispose.
	 */
	private JavaEditor javaEditor;
	private String javaFilePath;
	private String filePath;
	
	protected void createPages() {
		computePaths();
		// The tab title is the last path segment of the opened file, for example "order.j" for
		// "/p/src/order.j".
		setTitle(filePath.substring(filePath.lastIndexOf("/")+1,filePath.length()));
		try {
				//CompilationUnitEditor实现
				IWorkspace workspace = StudioPlugin2.getWorkspace();
				// The absolute path is resolved to a workspace IFile, and a refresh at DEPTH_ZERO
				// syncs just that file with the disk before the editor input is built.
				IFile javaFile = workspace.getRoot().getFileForLocation(new Path(javaFilePath));
				try {
					javaFile.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				FileEditorInput fileEditorInput = new FileEditorInput(javaFile);
				javaEditor = new CompilationUnitEditor();
				setPageText(addPage(javaEditor, fileEditorInput), " Java ");
		
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: "/p/src/order.j" gives parent "/p/src/", name "order.j", then "Order.j" plus "ava",
	 * so javaFilePath is "/p/src/dsrc/Order.java"; an empty file name would make substring(0, 1)
	 * throw.
	 */
	private void computePaths(){
		filePath = ((FileEditorInput)this.getEditorInput()).getPath().makeAbsolute().toString();
		//组装Java文件路径
		String parentPath = filePath.substring(0,filePath.lastIndexOf("/")+1);
		
		String fileName = filePath.substring(filePath.lastIndexOf("/")+1,filePath.length());
		String sfile =  fileName.substring(0, 1).toUpperCase()+fileName.substring(1, fileName.length())+"ava";
		javaFilePath = parentPath +"dsrc"+"/"+sfile;
	}
	
	protected void pageChange(int newPageIndex) {
		try{
			//javaEditor未修改时,重新加载文件路径
			if (!javaEditor.isDirty()) {
				File javaFile = new File(javaFilePath);
				if (!javaFile.exists()) {
					LocalFile localFile = new LocalFile(javaFile);
					FileStoreEditorInput fileStoreEditorInput = new FileStoreEditorInput(localFile);
					javaEditor.setInput(fileStoreEditorInput);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Runs even when the rebinding above fails, because that exception is caught and printed.
		super.pageChange(newPageIndex);
	}

		public void resourceChanged(IResourceChangeEvent event) {

		}

	public void doSave(IProgressMonitor monitor) {
		// A clean Java editor means nothing is written.
		if (javaEditor.isDirty()) {
			File javaFile = new File(javaFilePath);
			if (!javaFile.exists()) {
				try{
					// The text is copied before setInput, because switching input gives the editor
					// the document of the new, empty file.
					IDocument document = javaEditor.getDocumentProvider().getDocument(javaEditor.getEditorInput());
					String javaContent = document.get();
					File jFile = new File(javaFile.getParent());
					// mkdir creates only the last directory, so the "dsrc" folder's own parent
					// must already exist.
					if (!jFile.exists()) 
						jFile.mkdir();
					javaFile.createNewFile();
					
					//切换为工作区文件输入，再写回原内容
					IWorkspace workspace = StudioPlugin2.getWorkspace();
					IFile file = workspace.getRoot().getFileForLocation(new Path(javaFilePath));
					try {
						// Refreshing makes the workspace aware of the file just created with
						// java.io, so FileEditorInput can read it.
						file.refreshLocal(IResource.DEPTH_ZERO, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
					IEditorInput fileEditorInput = new FileEditorInput(file);
					javaEditor.setInput(fileEditorInput);
					
					// Puts the copied text into the new document, which makes it dirty so the
					// doSave below writes it.
					javaEditor.getDocumentProvider().getDocument(javaEditor.getEditorInput()).set(javaContent);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			javaEditor.doSave(monitor);
		}
	}

	public void doSaveAs() {
	}
	
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	/**
	 * The nested editor is disposed before super.dispose, and the fields are nulled afterwards.
	 */
	public void dispose() {
		javaEditor.dispose();
		//设为null,JavaEditor.dispose()方法运行完成后，方便垃圾回收
		javaEditor = null;
		javaFilePath = null;
		filePath = null;
		super.dispose();
	}
}
