/*
 * Stand-in for com.callavel.tools.CompileUI, the runtime's UI model compiler (shipped with the runtime's tools, not in
 * this project and not served by any registry). CompileUIModelAction and CompileUIWAction start it in a separate VM
 * through JavaVMManager, with the arguments: <model's parent folder> [selected UI paths ...] <java|w> <lib folder of the
 * Java compile>. What it does here: "java" compiles the Java sources of each src folder under the selected paths into
 * the classes folder beside it; "w" checks that each .w file under the selected paths is well-formed XML.
 * It exits with 1 when something did not compile.
 */
package com.callavel.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

public class CompileUI {

	public static void main(String[] args) throws Exception {
		String type = args[args.length - 2];
		StringBuffer cp = new StringBuffer(".");
		File[] libs = new File(args[args.length - 1]).listFiles();
		for (int i = 0; libs != null && i < libs.length; i++) {
			cp.append(File.pathSeparator).append(libs[i].getPath());
		}
		int errors = 0;
		for (int i = 1; i < args.length - 2; i++) {
			File dir = new File(args[0] + "/model" + args[i]);
			if (!dir.exists()) {
				System.out.println("目录不存在: " + dir);
				errors++;
			} else if ("w".equals(type)) {
				errors += checkW(dir);
			} else {
				errors += compileSrc(dir, cp.toString());
			}
		}
		System.out.println(errors == 0 ? "编译完成" : "编译出错: " + errors);
		System.exit(errors == 0 ? 0 : 1);
	}

	private static int compileSrc(File dir, String cp) {
		int errors = 0;
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory() && children[i].getName().equals("src")) {
				File classes = new File(dir, "classes");
				List<String> argList = new ArrayList<String>(Arrays.asList("-d", classes.getPath(), "-cp", cp, "-encoding", "utf-8"));
				int options = argList.size();
				collect(children[i], ".java", argList);
				if (argList.size() == options)
					continue;
				classes.mkdirs();
				System.out.println("编译Java源文件目录: " + children[i]);
				if (ToolProvider.getSystemJavaCompiler().run(null, null, null, argList.toArray(new String[argList.size()])) != 0)
					errors++;
			} else if (children[i].isDirectory()) {
				errors += compileSrc(children[i], cp);
			}
		}
		return errors;
	}

	private static int checkW(File dir) {
		List<String> files = new ArrayList<String>();
		collect(dir, ".w", files);
		int errors = 0;
		for (String file : files) {
			try {
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
				System.out.println("编译W文件: " + file);
			} catch (Exception e) {
				System.out.println(file + ": " + e.getMessage());
				errors++;
			}
		}
		return errors;
	}

	private static void collect(File file, String extension, List<String> files) {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				collect(child, extension, files);
		} else if (file.getName().endsWith(extension)) {
			files.add(file.getPath());
		}
	}
}
