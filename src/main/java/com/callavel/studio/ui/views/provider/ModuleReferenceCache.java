/*
 * Keeps two indexes of module references, keyed by module path: what each module refers to, and
 * what refers to it. Both maps are static, so every instance reads and clears the same data. The
 * add methods create a key's set on first use and keep at most one entry per referenced name.
 */
package com.callavel.studio.ui.views.provider;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ModuleReferenceCache {
	
	/**
	 * 某模块所引用的模块集合
	 */
	private static Map<String, Set<ReferModuleInfo>> referees = new LinkedHashMap<String, Set<ReferModuleInfo>>();
	
	/**
	 * 引用某模块的模块集合
	 */
	private static Map<String, Set<ReferModuleInfo>> referers = new LinkedHashMap<String, Set<ReferModuleInfo>>();
	
	
	/**
	 * Empties both maps, which affects every instance because the maps are static.
	 */
	public void reSet() {
		referees.clear();
		referers.clear();
	}	
	/**
	 * 添加用到那些bizPath下的model
	 * @param key bizPath下的某个具体的model路径
	 * @param refModule 对应这个model正在使用的model
	 */
	public void addReferee(String key, ReferModuleInfo refModule) {
		Set<ReferModuleInfo> set = referees.get(key);
		if(set == null){
			set = new LinkedHashSet<ReferModuleInfo>();
			referees.put(key, set);
		}

		// Duplicates are detected by name only, so a later use or include of the same module from
		// another line is dropped and the first entry stays.
		if (!containsName(set, refModule.getName())) {
			set.add(refModule);
		}

	}
	
	/**
	 * 添加被哪些bizPath下的model用到
	 * @param key bizPath下的某个具体的model路径
	 * @param refModule 正在使用这个model的model
	 */
	public void addReferer(String key, ReferModuleInfo refModule) {
		Set<ReferModuleInfo> set = referers.get(key);
		if(set == null){
			set = new LinkedHashSet<ReferModuleInfo>();
			referers.put(key, set);
		}
		if(!containsName(set, refModule.getName())){
			set.add(refModule);
		}
	}
	
	private boolean containsName(Set<ReferModuleInfo> set, String name){
		for ( ReferModuleInfo refModule : set){
			if (refModule.getName().equals(name)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null for a key that was never added; otherwise it returns the stored set itself, not
	 * a copy.
	 */
	public Set<ReferModuleInfo> getReferee(String key) {
		return referees.get(key);
	}
	
	public Set<ReferModuleInfo> getReferer(String key) {
		return referers.get(key);
	}

}
