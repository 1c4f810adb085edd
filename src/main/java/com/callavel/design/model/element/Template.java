/*
 * A Process subtype that adds the process attribute, written through setProperty rather than the
 * field.
 */
package com.callavel.design.model.element;

/**
 * 流程模板：&lt;template name="" process="模板流程文件"&gt;，在*.template.m中
 */
public class Template extends Process {
	private String process;

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		setProperty("process", process);
	}
}
