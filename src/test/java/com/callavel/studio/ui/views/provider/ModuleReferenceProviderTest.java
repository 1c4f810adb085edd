/*
 * Builds the module reference cache from the modules under sample/studio and compares fixed lists
 * against what it holds. For a few modules it checks the modules each one refers to (getReferee)
 * and the modules that refer to it (getReferer). Each reference is written as "name type line" and
 * the list is sorted, so the order inside the set does not matter.
 */
package com.callavel.studio.ui.views.provider;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 模块引用关系视图的数据：样例各模块model.config.xml中的use和include
 */
public class ModuleReferenceProviderTest {

	/**
	 * Runs once before any test, so the provider's init below sees user.dir already pointing at
	 * the sample.
	 */
	@BeforeClass
	public static void useSample() {
		System.setProperty("user.dir", new File("sample/studio").getAbsolutePath());
	}

	/**
	 * A null set gives an empty list, so "[]" is expected whether the cache answers null or an
	 * empty set for a module that refers to nothing.
	 */
	private static List<String> refs(Set<ReferModuleInfo> set) {
		List<String> list = new ArrayList<String>();
		if (set != null)
			for (ReferModuleInfo info : set)
				list.add(info.getName() + " " + info.getReferType() + " " + info.getLineNum());
		Collections.sort(list);
		return list;
	}

	@Test
	public void referencesOfSampleModules() {
		ModuleReferenceProvider provider = new ModuleReferenceProvider();
		provider.init();
		ModuleReferenceCache cache = provider.getModuleReferenceCache();
		assertEquals("[/demo/data use 4, /demo/logic/action use 5, /demo/logic/fn use 6]", refs(cache.getReferee("/demo/process/order")).toString());
		assertEquals("[/demo/ontology include 4]", refs(cache.getReferee("/demo/data")).toString());
		assertEquals("[/demo/logic/action use 4, /demo/process/order use 4]", refs(cache.getReferer("/demo/data")).toString());
		assertEquals("[/demo/ontology use 4, /demo/process/order use 6]", refs(cache.getReferer("/demo/logic/fn")).toString());
		assertEquals("[]", refs(cache.getReferee("/demo/logic/fn")).toString());
	}
}
