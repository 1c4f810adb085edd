/*
 * Debounces tree events: each event cancels every job in the owner's shared jobs list, clears the
 * list and schedules one new ColumnResizeJob.
 */
package com.callavel.studio.ui.editors.xui;

import java.util.Iterator;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;

/**
 * 为了增加性能，采用JOB的方式
 *
 */
class ColumnTableHolder implements Listener {
	final Tree tree;
	final BasePropertyEditorPanel owner;
	ColumnTableHolder (BasePropertyEditorPanel owner, Tree tree) {
		this.owner = owner;
		this.tree = tree;
	}
	public void handleEvent (Event event) {
		Job job = new ColumnResizeJob(this, "tree-resize");
		for (Iterator iterator = owner.jobs.iterator(); iterator.hasNext();) {
			Job j = (Job) iterator.next();
			j.cancel();
		}
		owner.jobs.clear();
		owner.jobs.add(job);
		// The 200 ms delay lets a later event cancel this job before it runs, so a quick burst of
		// events leads to one resize.
		job.schedule(200);
	}
}
