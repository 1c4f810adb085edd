/*
 * Holds a group name together with its problem list, stored as passed in and returned as given.
 */
package com.callavel.studio.ui.views;

import java.util.List;

/**
 * 问题分组(Errors/Warnings)，子节点为ProblemItem
 */
class ProblemGroup {
	private String name;
	private List problems;

	public ProblemGroup(String name, List problems) {
		this.name = name;
		this.problems = problems;
	}

	public String getName() {
		return name;
	}

	public List getProblems() {
		return problems;
	}
}
