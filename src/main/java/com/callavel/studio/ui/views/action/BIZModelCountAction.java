/*
 * Counts concept and physical tables for the BIZ modules selected in the resource explorer tree
 * and shows the result in a BIZModelCountDialog. run() turns the selection into module paths such
 * as /crm and expands a selection of the BIZ project itself into every module directory. It then
 * sorts the paths and feeds each one in turn to ModelInfomation, reading its counts and tables
 * back after each call. Per-module counts go into ModuleStats, while table names are merged per
 * data source in a shared map that is cleared at the start of each run.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.design.model.ModelInfomation;
import com.callavel.filesystem.FileSystemWrapper;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class BIZModelCountAction extends Action implements ISelectionChangedListener{
	private IStructuredSelection selection;
	private ResourceExplorerPart explorer;
	/**
	 * Maps each data source name to the distinct table names seen under it across all modules of
	 * one run; this same instance is handed to the dialog.
	 */
	private Map<String, Set<String>> dataSourceTables = new HashMap<String, Set<String>>();

	public BIZModelCountAction(ResourceExplorerPart explorer) {
		super("模型统计");
		this.explorer = explorer;
	}

	/**
	 * Empty because the selection is read from the explorer's tree viewer when the action runs,
	 * not tracked here.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
	}

	public void run() {
		List<String> modules = getSelectedModules();
		List<ModuleStats> models = new ArrayList<ModuleStats>();
		
		String path = StudioConfig.getBIZPath();
		// Selecting the BIZ project itself means counting every module directory in it
		if(modules.contains(StudioPlugin2.BIZ)){
			modules.clear();
			File bizFile = new File(path);
			File[] files = bizFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// Entries whose names start with a dot and directories whose names end in _X are
				// not treated as modules.
				if(f.isDirectory() && !f.getName().startsWith(".") && !f.getName().endsWith("_X")){
					modules.add("/"+f.getName());
				}
			}
		}
		// Case-insensitive alphabetical order, applied before /system is moved to the front.
		Collections.sort(modules, new Comparator<Object>(){
            @Override
            public int compare(Object s1, Object s2) {
                return compareNames((String)s1, (String)s2);
            }
            public int compareNames(String name1, String name2) {
                return name1.compareToIgnoreCase(name2);
            }
        });
		
		// The system module is always listed first
		String system = "/system";
		if(modules.contains(system)){
			modules.remove(system);
			modules.add(0, system);
		}
		
		// The file system wrapper is initialised and the ModelInfomation cache and the merged
		// table map are reset before the loop, so results from a previous run do not carry over.
		FileSystemWrapper.init(path);
		ModelInfomation.clearCache();
		dataSourceTables.clear();
		for (int i = 0, count = modules.size(); i < count; i++) {
			// The counts and tables below are read from ModelInfomation right after this call, for
			// the module just processed.
			ModelInfomation.exeucte(modules.get(i));
			
			ModuleStats stats = new ModuleStats();
			// Only the leading slash is dropped, so /crm is shown as crm.
			stats.setName(modules.get(i).replaceFirst("/", ""));
			stats.setConceptCount(ModelInfomation.getConceptCount());
			stats.setTableCount(ModelInfomation.getTableCount());
			models.add(stats);
			
			Map<String, Set<String>> tables = ModelInfomation.getTables();
			Iterator<String> it = tables.keySet().iterator();
			while(it.hasNext()){
				String ds = it.next();
				// Tables are unioned per data source, so a table found in two modules under the
				// same data source is counted once.
				if(!dataSourceTables.containsKey(ds)){
					dataSourceTables.put(ds, new HashSet<String>());
				}
				Set<String> t = dataSourceTables.get(ds);
				Iterator<String> tt = tables.get(ds).iterator();
				while(tt.hasNext()){
					t.add(tt.next());
				}
			}
			
			ModelInfomation.clearTableConceptMap();
		}
		
		new BIZModelCountDialog(StudioPlugin2.getShell(), models, dataSourceTables).open();
	}

	/**
	 * Returns module paths such as /crm for resources directly under the BIZ project, or the bare
	 * BIZ name when the BIZ Java project itself is selected; any exception is printed and the
	 * modules gathered so far are returned.
	 */
	private List<String> getSelectedModules() {
		this.selection = ((IStructuredSelection) this.explorer.getTreeViewer().getSelection());
		Iterator<?> it = this.selection.iterator();
		List<String> result = new ArrayList<String>();
		
		try {
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof IResource) {
					String path = ((IResource) obj).getFullPath().toString();
					String prefix = "/"+StudioPlugin2.BIZ+"/";
					// The prefix is matched case-insensitively. For /B/crm, where B is the BIZ
					// project name, the prefix starts at 0 and the substring keeps its final
					// slash, giving /crm; a deeper path such as /B/crm/x gives /crm/x and is
					// dropped by the check below.
					int index = path.toLowerCase().indexOf(prefix.toLowerCase());
					String moduleName = path.substring(index+prefix.length()-1);
					if(moduleName.lastIndexOf("/") == 0){
						result.add(moduleName);
					}
				} else if (obj instanceof JavaProject) {
					JavaProject project = (JavaProject)obj;
					if(project.getProject().getName().equals(StudioPlugin2.BIZ)){
						result.add(StudioPlugin2.BIZ);
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * One row for the dialog. Equality and hash use the enclosing action and the name only, not
	 * the counts.
	 */
	class ModuleStats{
		private String name;
		private int tableCount;
		private int conceptCount;
		
		public ModuleStats(){
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setTableCount(int tableCount) {
			this.tableCount = tableCount;
		}
		public int getConceptCount() {
			return conceptCount;
		}
		public void setConceptCount(int conceptCount) {
			this.conceptCount = conceptCount;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOwner().hashCode();
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ModuleStats other = (ModuleStats) obj;
			if (!getOwner().equals(other.getOwner()))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
		private BIZModelCountAction getOwner() {
			return BIZModelCountAction.this;
		}
		
	}
	
}
