/*
 * Extends a rename of a .ontology.m file in the BIZ project to the companion .mapping.m and
 * .action.m files. The framework calls initialize with the arguments first, which stores the new
 * name and then reaches initialize(Object) through super. checkConditions then finds the
 * companions and builds a rename for each. The mapping rename is returned as the pre-change and
 * the action rename as the main change, and either is null when its file was not found.
 */
package com.callavel.studio.ui.refactoring;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RefactoringArguments;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;

public class OntologyFileRenameParticipant extends RenameParticipant {
	
	private String newName;
	
	private IFile ontologyFile;
	
	private RenameResourceChange mappingChange;
	
	private RenameResourceChange actionChange;

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		// Example: renaming order.ontology.m to sale.ontology.m looks for order.mapping.m and
		// plans to rename it sale.mapping.m; replace changes every occurrence of the suffix text,
		// not only the last one.
		String fileName = ontologyFile.getName();
		String mappingFileName = fileName.replace(".ontology.m", ".mapping.m");
		// The search starts from the ontology file's grandparent folder, not from its own folder.
		IResource mappingFile = ontologyFile.getParent().getParent().findMember("/data/" + mappingFileName);
		if (mappingFile != null && mappingFile instanceof IFile) {
			IFile mmf = (IFile)mappingFile;
			mappingChange = new RenameResourceChange(mmf.getFullPath(),newName.replace(".ontology.m", ".mapping.m"));
		}
		
		String actionFileName = fileName.replace(".ontology.m", ".action.m");
		// The action file is looked up under logic/action beside data, in the same grandparent
		// folder.
		IResource actionFile = ontologyFile.getParent().getParent().findMember("/logic/action/" + actionFileName);
		if (actionFile != null && actionFile instanceof IFile) {
			IFile amf = (IFile)actionFile;
			actionChange = new RenameResourceChange(amf.getFullPath(),newName.replace(".ontology.m", ".action.m"));
		}
		return null;
	}
	@Override
	public Change createPreChange(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		return mappingChange;
	}
	
	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		
		return actionChange;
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
		String type = ".ontology.m";
		// The participant joins only when the file is in the project named StudioPlugin2.BIZ and
		// both the old and the new names end with .ontology.m.
		if(file.getProject().getName().equals(StudioPlugin2.BIZ)&&
				file.getName().endsWith(type) &&
				newName.endsWith(type)){
			ontologyFile = file;
			return true;
		}
		return false;
	}

	
	@Override
	public boolean initialize(RefactoringProcessor processor, Object element,
			RefactoringArguments arguments) {

		RenameArguments ra = (RenameArguments)arguments;
		// newName must be set before super.initialize, because that call reaches
		// initialize(Object), which reads newName.
		newName = ra.getNewName();
		
		return super.initialize(processor, element, arguments);
	}

}
