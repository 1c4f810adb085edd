/*
 * Carries one browser event: raw JSON text that is parsed on demand into a map and read through a
 * lazily filled cache, plus a map where listeners leave named responses.
 */
package com.callavel.studio.ui.browse;

import com.callavel.studio.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

public class BrowseEvent  {

	String eventData;
	Map<String, Object> cachedEventMap;
	Map<String, Object> responses = new HashMap<String, Object>();
	
	public String getEventData() {
		return eventData;
	}

	public Map<String, Object> getEventDataAsMap() {		
		String data = eventData;		
		// Text that does not start with "{" after trimming, including null, yields a new empty
		// map; each call parses again.
		if (data != null && data.trim().startsWith("{")) {
			return (Map<String, Object>) JSONUtil.deserialize(eventData);
		} else {
			return new HashMap<String,Object>();
		}
	}
	
	public Object get(String key) {
		// The map is cached on the first get, so a later setEventData does not change what get
		// returns.
		if (cachedEventMap == null) {
			cachedEventMap = getEventDataAsMap();
		}
		return cachedEventMap.get(key);
	}

	public void setEventData(String eventData) {
		this.eventData = eventData;
	}

	public void addResponse(String key, Object res){
		responses.put(key, res);
	}

	public Map<String, Object> getReponseMap() {
		return responses;
	}

	public Object getResponse(String key){
		return responses.get(key);
	}
	
}
