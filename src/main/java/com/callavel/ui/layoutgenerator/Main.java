/*
 * Entry point that only prints a start marker line to standard output.
 */
package com.callavel.ui.layoutgenerator;

public class Main {

	public static void main(String[] args) {
		System.out.println("-------------------start----------------------");
	}
}
