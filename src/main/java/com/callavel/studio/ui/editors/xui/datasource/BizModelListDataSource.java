/*
 * Reads label and value lists straight from the inherited caches under the current dsName, with no
 * loading step. init empties both caches, and setParamsMap drops its argument, so paramsMap keeps
 * its initial empty map.
 */
package com.callavel.studio.ui.editors.xui.datasource;

import com.callavel.studio.ui.editors.xui.PropertyItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BizModelListDataSource extends AbstractListDataSource {

	@Override
	public void init() {
		labelCacheMap.clear();
		valueCacheMap.clear();
	}

	@Override
	public void setParamsMap(Map<String, String> paramsMap) {
		// do nothing
	}

	@Override
	public List getLabelItems() {
		return labelCacheMap.get(getDsName());
	}

	@Override
	public List getValueItems() {
		return valueCacheMap.get(getDsName());
	}
	
	public List getActivity(Map<String, PropertyItem> itemsMap){
		return new ArrayList();
	}
}
