/*
 * Splits a list of ModelProblem objects into an "Errors" group and a "Warnings" group, each
 * holding ProblemItem wrappers.
 */
package com.callavel.studio.ui.views;

import com.callavel.design.model.ModelProblem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Groups model problems into error and warning groups.
 */
class ProblemGrouper {
	
	/**
	 * Group problems.
	 * 
	 * @param problemList the problem list
	 * @return the problem group[]
	 */
	static ProblemGroup[] groupProblems(List<?> problemList) {
		final List warnings = new ArrayList();
		final List errors = new ArrayList();
		for (Iterator it = problemList.iterator(); it.hasNext();) {
			// Every element must be a ModelProblem or the cast throws, and a problem whose type is
			// neither WARNING nor ERROR is wrapped but dropped.
			final ModelProblem rule = (ModelProblem) it.next();
			final ProblemItem item = new ProblemItem(rule);
			if (rule.getType()==ModelProblem.WARNING) {
				warnings.add(item);
			} else if(rule.getType()==ModelProblem.ERROR) {
				errors.add(item);
			}
		}
		// Empty groups are left out and errors come first, so 0 errors and 3 warnings give one
		// "Warnings" group and an empty input gives an empty array.
		final List groups = new ArrayList();
		if (errors.isEmpty() == false) {
			groups.add(new ProblemGroup("Errors", errors));
		}
		if (warnings.isEmpty() == false) {
			groups.add(new ProblemGroup("Warnings", warnings));
		}
		return (ProblemGroup[]) groups.toArray(new ProblemGroup[0]);
	}
}
