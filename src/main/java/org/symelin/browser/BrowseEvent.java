/*
 * Data holder for browse callbacks: it carries a shell, the incoming event data as a string and as
 * a map, an error message, and two outgoing response forms.
 */
package org.symelin.browser;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

public class BrowseEvent {  
    Shell shell;
	String eventData;
	Map<String,Object>	eventDataMap;
    /**
     * Starts as an empty JSON object, so getResponse returns "{}" unless a handler sets it.
     */
    String response = "{}";
    String errorMsg;
    /**
     * Created up front so addResponse never meets null; a repeated key overwrites the earlier
     * value.
     */
    Map<String,Object> responseMap = new HashMap<String,Object>();
    
    public String getErrorMsg() {
		return errorMsg;
	}
	public Map<String, Object> getEventDataMap() {
		return eventDataMap;
	}
	public void setEventDataMap(Map<String, Object> eventDataMap) {
		this.eventDataMap = eventDataMap;
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
    
	public String getEventData() {
		return eventData;
	}
	public void setEventData(String eventData) {
		this.eventData = eventData;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
	public String getResponse() {
		return response;
	}
	
	public Shell getShell() {
		return shell;
	}
	public void setShell(Shell shell) {
		this.shell = shell;
	}
	
	public void addResponse(String key,Object val){
		responseMap.put(key, val);
	}
	
	public Map<String,Object> getResponseMap() {
		return responseMap;
	}
}
