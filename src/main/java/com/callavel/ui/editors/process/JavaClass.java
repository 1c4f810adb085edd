/*
 * Edits the Java source of a process's event class in place, through the StringBuffer given to the
 * constructor. The constructor fills an empty buffer with a bare class. The other methods find,
 * add, rename or delete static methods by locating declarations with one regular expression.
 * Changes go straight into the caller's buffer, so the caller sees them without calling toString.
 */
package com.callavel.ui.editors.process;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 流程对应的java类源码(dsrc下的java文件)，用于增加、修改、删除流程事件对应的静态方法
 */
public class JavaClass {
	private StringBuffer source;

	/**
	 * @param source java源码，为空时生成空的类
	 * @param filePath java文件路径
	 * @param className 类名
	 */
	public JavaClass(StringBuffer source, String filePath, String className) {
		this.source = source;
		if (source.toString().trim().length() == 0) {
			// Input that is blank or only whitespace is replaced by an empty class body, so
			// addMethod can then find a closing brace.
			source.setLength(0);
			source.append("public class ").append(className).append(" {\r\n\r\n}\r\n");
		}
	}

	/**
	 * 方法名在源码中的位置(方法定义处)，找不到时为0
	 */
	public static int findMethodPos(String javaContent, String methodName) {
		Matcher m = methodPattern(methodName).matcher(javaContent);
		if (m.find()) {
			// Group 1 is the method name, so the position points at the name rather than at the
			// modifiers.
			return m.start(1);
		}
		return 0;
	}

	/**
	 * 是否有指定名称的方法
	 */
	public boolean findMethodByName(String methodName) {
		return methodPattern(methodName).matcher(source).find();
	}

	/**
	 * 在类的最后增加一个空的静态方法
	 */
	public void addMethod(String methodName) {
		// The last closing brace is taken as the end of the class, and the new method is inserted
		// just before it.
		int end = source.lastIndexOf("}");
		if (end == -1) {
			return;
		}
		// 方法体的起始位置在方法名之后8个字符处："() {\r\n\t\t"
		String method = "\tpublic static void " + methodName + "() {\r\n\t\t\r\n\t}\r\n\r\n";
		source.insert(end, method);
	}

	/**
	 * 方法改名
	 */
	public void modifyMethod(String oldMethodName, String newMethodName) {
		Matcher m = methodPattern(oldMethodName).matcher(source);
		if (m.find()) {
			source.replace(m.start(1), m.end(1), newMethodName);
		}
	}

	/**
	 * 删除方法(从方法所在行开始到方法体结束的"}"及其后的空行)
	 */
	public void deleteMethod(String methodName) {
		Matcher m = methodPattern(methodName).matcher(source);
		if (!m.find()) {
			return;
		}
		// Starts at the beginning of the declaration's line; if there is no earlier newline,
		// lastIndexOf gives -1 and start becomes 0.
		int start = source.lastIndexOf("\n", m.start(1)) + 1;
		int open = source.indexOf("{", m.end(1));
		if (open == -1) {
			return;
		}
		// Counting braces from the first brace after the name finds the matching close, e.g. in "{
		// if (a) { } }" the end is the last brace.
		int depth = 0;
		int end = -1;
		for (int i = open; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
				if (depth == 0) {
					end = i + 1;
					break;
				}
			}
		}
		if (end == -1) {
			return;
		}
		// 连同其后的换行和空行一起删除
		while (end < source.length() && Character.isWhitespace(source.charAt(end))) {
			end++;
		}
		// Backs up to the last newline inside the skipped whitespace so the next line's
		// indentation is kept: for "}\r\n\r\n\tpublic" the delete runs through the second newline
		// and keeps the tab.
		int lineEnd = source.lastIndexOf("\n", end - 1);
		if (lineEnd >= start && lineEnd < end) {
			end = lineEnd + 1;
		}
		source.delete(start, end);
	}

	@Override
	public String toString() {
		return source.toString();
	}

	// 方法定义：修饰符、返回类型、方法名、"("，第1组为方法名
	private static Pattern methodPattern(String methodName) {
		// The negative lookahead stops calls such as "return x(" or "new Foo(" from being read as
		// declarations, and Pattern.quote makes the name match literally.
		return Pattern.compile("(?:public|protected|private|static|final|\\s)+(?!return\\b|new\\b|else\\b)[\\w\\.<>\\[\\]]+\\s+("
				+ Pattern.quote(methodName) + ")\\s*\\(");
	}
}
