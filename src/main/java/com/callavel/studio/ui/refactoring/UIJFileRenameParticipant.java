/*
 * Applies only to projects other than BIZ, the reverse of the ontology participant. The Java file
 * name comes from the .j name: its first letter is capitalised and "ava" is appended.
 * checkConditions plans a rename of that file and a text edit of the first space-delimited
 * occurrence of the old class name. The text edit is the pre-change and the file rename the main
 * change, so the content edit runs before the file moves. As in the ontology participant, newName
 * is stored before super.initialize reaches initialize(Object).
 */
package com.callavel.studio.ui.refactoring;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.IResourceChangeDescriptionFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RefactoringArguments;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.participants.ResourceChangeChecker;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;
import org.eclipse.text.edits.ReplaceEdit;

/**
 * 重命名 .j 文件时，同时重命名 dsrc 下对应的 Java 文件并更新其中的类名
 *
 */
public class UIJFileRenameParticipant extends RenameParticipant {

	private String newName;
	
	private IFile sourceFile;
	
	private TextFileChange textChange;
	private RenameResourceChange renameChange;

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		RefactoringStatus rs = new RefactoringStatus();
		String fileName = sourceFile.getName();
		// Example: order.j becomes "O" + "rder.j" + "ava", which is Order.java.
		String javaFileName = fileName.substring(0,1).toUpperCase() + fileName.substring(1, fileName.length())+"ava";
		// The dsrc folder is looked up inside the .j file's own parent folder.
		IResource file = sourceFile.getParent().findMember("/dsrc/" + javaFileName);
		if (file != null && file instanceof IFile) {
			IFile ff = (IFile)file;
			String newJavaName = newName.substring(0,1).toUpperCase() + newName.substring(1, newName.length())+"ava";
			renameChange = new RenameResourceChange(ff.getFullPath(),newJavaName);
			IPath filePath = file.getFullPath();
	        ITextFileBufferManager textFileBufferManager = FileBuffers.getTextFileBufferManager();
	        try {
				textFileBufferManager.connect(filePath, LocationKind.IFILE, null);
				String initSourceContent = textFileBufferManager.getTextFileBuffer(filePath, LocationKind.IFILE).getDocument().get();
				// The old class name is the Java file name without its extension, so Order.java
				// gives Order.
				String s = javaFileName.substring(0, javaFileName.lastIndexOf("."));
				int s_l = s.length();
				// 在源码中查找以空格包围的旧类名
				int pos = initSourceContent.indexOf(" " + s + " ");
				// If the name is not surrounded by spaces, as in "class Order{", no text edit is
				// made and only the file rename happens.
				if(pos!=-1){
					textChange = new TextFileChange("",(IFile)file);
					String ns = newName.substring(0,1).toUpperCase() + newName.substring(1, newName.length());
					// The new name goes through the same capitalising, then its extension is
					// dropped: sale.j gives Sale.
					ns = ns.substring(0, ns.lastIndexOf("."));
					// pos points at the leading space, so the edit starts one character later and
					// covers exactly the old name. In "public class Order {" only "Order" is
					// replaced.
					ReplaceEdit replaceEdit = new ReplaceEdit(pos+1, s_l, ns);
					// FORCE_SAVE writes the edited buffer to disk once the change is performed.
					textChange.setSaveMode(TextFileChange.FORCE_SAVE);
					textChange.setEdit(replaceEdit);
					// The file modification is registered with the resource change checker so that
					// the refactoring's validation knows this file will change.
					ResourceChangeChecker resourceChangeChecker = (ResourceChangeChecker) context.getChecker(ResourceChangeChecker.class);
					IResourceChangeDescriptionFactory descriptionFactory = resourceChangeChecker.getDeltaFactory();
					descriptionFactory.change((IFile)file);
				}
	        }  
	        catch (CoreException x) {
	        	// A buffer failure is only printed. The returned status stays OK, and the file
	        	// rename planned above is still applied.
	        	x.printStackTrace();
	        }
		}
		return rs;
	}

	@Override
	public TextChange getTextChange(Object element) {
		return super.getTextChange(element);
	}
	
	@Override
	public Change createPreChange(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		return textChange;
	}
	
	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		return renameChange;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	protected boolean initialize(Object element) {
		if(!(element instanceof IFile)){
			return false;
		}
		IFile file = (IFile)element;
		String type = ".j";
		// Note the negation: .j files qualify only outside the BIZ project, and both the old and
		// the new names must end in .j.
		if(!file.getProject().getName().equals(StudioPlugin2.BIZ)&&
				file.getName().endsWith(type) &&
				newName.endsWith(type)){
			sourceFile = file;
			return true;
		}
		return false;
	}

	
	@Override
	public boolean initialize(RefactoringProcessor processor, Object element,
			RefactoringArguments arguments) {

		RenameArguments ra = (RenameArguments)arguments;
		// The new name is stored before super.initialize, because that call invokes
		// initialize(Object), which depends on it.
		newName = ra.getNewName();
		
		return super.initialize(processor, element, arguments);
	}

}
