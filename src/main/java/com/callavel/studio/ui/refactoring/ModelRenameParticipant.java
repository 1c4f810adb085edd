/*
 * Rewrites use and include references in model configuration files when a folder under BIZ is
 * renamed. The LTK calls initialize first, which records the new name and, through the base
 * initialize, the selected folder. checkConditions then rebuilds the reference cache from every
 * model.config.xml below the BIZ root, gathers the old folder path and its subfolder paths, and
 * builds a job. createChange wraps that job in a Change whose perform schedules it, and the job
 * swaps old path text for new in each referring file.
 */
package com.callavel.studio.ui.refactoring;

import com.callavel.design.model.ModelParser;
import com.callavel.studio.ui.views.provider.ModuleReferenceCache;
import com.callavel.studio.ui.views.provider.ReferModuleInfo;
import com.callavel.studio.util.CompileBizModelUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RefactoringArguments;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class ModelRenameParticipant extends RenameParticipant
{
	/**
	 * Filled by parseModelConfig. addReferer stores entries under the module text of a use or
	 * include element, and the job looks them up by path.
	 */
	private ModuleReferenceCache referenceCache = new ModuleReferenceCache();
	private IFolder selectedFolder;
	private String newName;
	private Job renameJob;

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
	{
		System.out.println("checkConditions");

		// Cleared first so entries from an earlier check are not reused.
		referenceCache.reSet();
		File file = new File(StudioConfig.getBIZPath());
		collectReferences(referenceCache, file, StudioConfig.getBIZPath());

		// 1.查询出引用的包
		final List<String> paths = new ArrayList<String>();
		// A folder printed as "F/BIZ/sales/order" gives oldPath "/sales/order"; with newName
		// "orders", newPath is "/sales/orders".
		final String oldPath = selectedFolder.toString().replace("F/BIZ", "");
		paths.add(oldPath);
		final String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName;

		// The list grows while it is iterated, so the whole subtree is walked breadth-first and
		// each subfolder path relative to the BIZ root joins paths, since references can point
		// into nested modules.
		List<File> files = new ArrayList<File>();
		files.addAll(Arrays.asList(new File(StudioConfig.getBIZPath() + oldPath).listFiles()));
		for (int i=0; i<files.size(); i++)
		{
			File f = files.get(i);
			if (f.isDirectory())
			{
				paths.add(f.getAbsolutePath().replace("\\", "/").replace(StudioConfig.getBIZPath(), ""));
				files.addAll(Arrays.asList(f.listFiles()));
			}
		}

		// Only built here; the Change from createChange schedules it, so no file is touched during
		// the condition check.
		renameJob = new Job("ModelRenameParticipant ")
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				Set<String> rewritten = new HashSet<String>();
				for (String path : paths)
				{
					Set<ReferModuleInfo> infos = referenceCache.getReferer(path);
					if (infos != null)
					{
						for (ReferModuleInfo info : infos)
						{
							// The referring file may lie inside the renamed folder, so its own
							// path moves to the new name; any "BIZ" text is then dropped before
							// the BIZ root is prepended.
							String oPath = info.getFilePath().replace(oldPath, newPath);
							String nPath = StudioConfig.getBIZPath() + oPath.replace("BIZ", "");
							if (!rewritten.add(nPath))
								continue; // 文件里的旧路径一次全部替换，再换一次新路径会变成"旧名+新名"
							try
							{
								// The whole document is serialized and every occurrence of the old
								// path replaced, so one write covers all references in the file;
								// failures are printed and the loop goes on.
								FileHelper.writeFile(nPath, FileHelper.readFileAsXML(nPath).asXML().replace(oldPath, newPath), "utf-8");
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				try
				{
					selectedFolder.getParent().refreshLocal(IResource.DEPTH_INFINITE, null); // 改写的引用文件在改名目录的下层
				}
				catch (CoreException e)
				{
					e.printStackTrace();
				}

				// OK is returned even when some writes failed, since their exceptions are only
				// printed.
				return Status.OK_STATUS;
			}
		};

		return null;
	}
	
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		System.out.println("createChange");
		// Captured so the anonymous Change runs the job from the latest checkConditions.
		final Job pendingJob = renameJob;
		if (pendingJob == null)
			return null;
		return new Change()
		{
			public String getName()
			{
				return pendingJob.getName();
			}

			public void initializeValidationData(IProgressMonitor monitor)
			{
			}

			public RefactoringStatus isValid(IProgressMonitor monitor)
			{
				return new RefactoringStatus();
			}

			public Change perform(IProgressMonitor monitor)
			{
				// Runs after a 500 ms delay instead of inline; returning null offers no undo
				// change.
				pendingJob.schedule(500);
				return null;
			}

			public Object getModifiedElement()
			{
				return null;
			}
		};
	}

	public String getName()
	{
		return "";
	}

	/**
	 * Read before the base call, which invokes initialize(Object) to pick the folder.
	 */
	public boolean initialize(RefactoringProcessor processor, Object element, RefactoringArguments arguments)
	{
		RenameArguments ra = (RenameArguments) arguments;
		newName = ra.getNewName();
		return super.initialize(processor, element, arguments);
	}

	@Override
	protected boolean initialize(Object element)
	{
		// Returning false keeps this participant out of renames of anything but a folder under
		// BIZ.
		if (element instanceof IFolder && element.toString().startsWith("F/BIZ"))
		{
			selectedFolder = ((IFolder) element);
			return true;
		}
		return false;
	}

	/**
	 * Recurses into directories that CompileBizModelUtil accepts as models and parses each
	 * model.config.xml under its folder's module name.
	 */
	private void collectReferences(ModuleReferenceCache referenceCache, File file, String bizPath)
	{
		String bizName = null;
		try
		{
			bizName = file.getCanonicalPath();
			bizName = bizName.replaceAll("\\\\", "/");
			String scrPath = new File(bizPath).getCanonicalPath().replaceAll("\\\\", "/"); // 模块名相对BIZ目录(BIZ目录可以是model目录本身)
			// For the root itself the remainder is empty, so the name becomes "/"; with root
			// "/ws/BIZ", folder "/ws/BIZ/sales" gives "/sales".
			if (bizName.endsWith(scrPath))
				bizName = bizName.substring(bizName.indexOf(scrPath) + scrPath.length()) + "/";
			else
				bizName = bizName.substring(bizName.indexOf(scrPath) + scrPath.length());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Iterate over the files of the given directory
		File[] currContent = file.listFiles();
		for (File current : currContent)
		{
			if (current.isDirectory())
			{
				if (CompileBizModelUtil.isModelFile(current))
				{
					collectReferences(referenceCache, current, bizPath);
				}
			}
			else if (current.isFile())
			{
				if ("model.config.xml".equals(current.getName()))
				{
					parseModelConfig(current, bizName);
				}
			}
		}
	}

	private Object parseModelConfig(File file, String refereeModule)
	{
		try
		{
			FileInputStream stream = new FileInputStream(file);
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader streamReader = inputFactory.createXMLStreamReader(stream);
			if (streamReader == null)
				return null;

			// One entry per open element, the tag and start line for use or include and null
			// otherwise, so each END_ELEMENT pops the entry of the element it closes.
			Stack<Object[]> stack = new Stack<Object[]>();
			int event;
			String lastText = "";
			String tagName = null;
			while (streamReader.hasNext())
			{
				event = streamReader.next();
				if (event == XMLStreamReader.START_ELEMENT)
				{
					tagName = streamReader.getLocalName();
					if ("use".equals(tagName) || "include".equals(tagName))
					{
						Location location = streamReader.getLocation();
						stack.push(new Object[] { tagName, location.getLineNumber() });
					}
					else
					{
						// Clearing tagName here means text is gathered only while directly inside
						// a use or include, before any child starts.
						lastText = "";
						tagName = null;
						stack.push(null);
					}
				}
				else if (event == XMLStreamReader.CHARACTERS)
				{
					if (tagName != null)
					{
						lastText = lastText + streamReader.getText();
					}
				}
				else if (event == XMLStreamReader.END_ELEMENT)
				{
					Object[] objs = stack.pop();
					if (objs != null)
					{
						// The gathered text is the referenced module; the file path and start line
						// locate the reference.
						addReference(referenceCache, refereeModule, objs[0].toString(), ModelParser.rewriteFilePath(file.getAbsolutePath()), ((Integer) objs[1]).intValue(), lastText);
					}
					lastText = "";
					tagName = null;
				}
			}
			streamReader.close();
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Records each reference twice: addReferee keys it by the config file's module and addReferer
	 * by the element text, each entry naming the other side, the tag kind, the file path and the
	 * line as a string.
	 */
	private void addReference(ModuleReferenceCache referenceCache, String refereeModule, String tag, String filePath, int lineNum, String referer)
	{
		if (tag.equals("use"))
		{
			referenceCache.addReferee(refereeModule, new ReferModuleInfo(referer, "use", filePath, String.valueOf(lineNum)));
			referenceCache.addReferer(referer, new ReferModuleInfo(refereeModule, "use", filePath, String.valueOf(lineNum)));
		}
		else if (tag.equals("include"))
		{
			referenceCache.addReferee(refereeModule, new ReferModuleInfo(referer, "include", filePath, String.valueOf(lineNum)));
			referenceCache.addReferer(referer, new ReferModuleInfo(refereeModule, "include", filePath, String.valueOf(lineNum)));
		}
	}
}
