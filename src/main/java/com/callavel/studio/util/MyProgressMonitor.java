/*
 * Implements IProgressMonitor by printing fixed text to standard output for progress calls; it
 * never reports cancellation and ignores setCanceled and setTaskName.
 */
package com.callavel.studio.util;

import org.eclipse.core.runtime.IProgressMonitor;

public class MyProgressMonitor implements IProgressMonitor {

	public void beginTask(String name, int totalWork) {
		System.out.println("beginTask");
		
	}

	public void done() {
		System.out.println("done");
		
	}

	public void internalWorked(double work) {
		System.out.println("internalWorked");
		
	}

	public boolean isCanceled() {
		return false;
	}

	public void setCanceled(boolean value) {
		
	}

	public void setTaskName(String name) {
		
	}

	public void subTask(String name) {
		// Prints the subtask name appended to fixed text.
		System.out.println("worked 111"+name);
	}

	public void worked(int work) {
		System.out.println("worked 111");
	}

}
