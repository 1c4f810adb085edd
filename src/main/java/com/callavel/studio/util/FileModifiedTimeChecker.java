/*
 * Remembers a file's last-modified timestamp and reports whether the file on disk has a different
 * timestamp since then. Call save to accept the current timestamp as the new baseline.
 */
package com.callavel.studio.util;

import java.io.File;

public class FileModifiedTimeChecker {
	private File file;
	private long lastModifiedTime;
	
	public FileModifiedTimeChecker(){		
	}

	public FileModifiedTimeChecker(File file){
		this.file=file;
		lastModifiedTime=this.file.lastModified();
	}
    
	public void setFile(File file){
		this.file=file;
		lastModifiedTime=this.file.lastModified();
	}
	
	public File getFile(){
		return file;
	}
	
	public void save(){
		lastModifiedTime=file.lastModified();
	}
	
	/**
	 * The no-argument constructor leaves file null, so setFile must come before save or isChanged.
	 */
	public boolean isChanged(){
		if(!(file.lastModified()==lastModifiedTime)){
			return true;
		}
		return false;
	}
}
