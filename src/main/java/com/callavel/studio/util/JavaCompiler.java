/*
 * Runs the JDK's in-process javac and, in the four-argument and throwing forms, turns a nonzero
 * exit status into a RuntimeException that carries the captured compiler messages. The
 * four-argument form builds the argument list from directories and a dotted class name, while the
 * array forms pass arguments straight to javac.
 */
package com.callavel.studio.util;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class JavaCompiler {
	/**
	 * outRoot is searched as -sourcepath, sourceRoot receives class files via -d, and depPath
	 * becomes the classpath.
	 */
	public static void compiler(String outRoot,String sourceRoot, String depPath,
			String sourceFile){

		try{			
			// 检查编译输出文件夹是否存在,不存在就创建
			File outDirFile = new File(sourceRoot);
			if (!outDirFile.exists()) {
				outDirFile.mkdirs();
			}
			
			StringWriter stringWriter = new StringWriter();
			String[] args = new String[] { "-encoding", "utf-8","-sourcepath",
					new File(outRoot).getCanonicalPath(), "-d",
					new File(sourceRoot).getCanonicalPath(), "-cp",
					depPath, getSourceFile(outRoot,sourceFile).getCanonicalPath() };
			
			// javac returns 0 on success, and its diagnostics collect in stringWriter.
			if (0 != com.sun.tools.javac.Main.compile(args, new PrintWriter(stringWriter, true))) {
				throw new RuntimeException("compile error :"+System.getProperty("line.separator")+ stringWriter.getBuffer().toString());
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				StringBuffer sb = new StringBuffer();
				StackTraceElement[] es = e.getStackTrace();
				sb.append(e.toString()+"\n");
				for(StackTraceElement ee : es){
					sb.append(ee.toString()+"\n");
				}
				// Before rethrowing, the exception and its stack frames are written to a fixed log
				// file.
				FileHelper.writeFile("d://errorlog.txt", sb.toString(), "UTF-8");
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// Checked exceptions, such as IOException from getCanonicalPath, are wrapped so the
			// method needs no throws clause.
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}
	}
	
	public static void compiler(String[] args) throws IOException{
		StringWriter stringWriter = new StringWriter();
		// The exit status and diagnostics are discarded, so failures pass silently.
		com.sun.tools.javac.Main.compile(args, new PrintWriter(stringWriter, true));
	}
	
	public static void compilerThrowError(String[] args) throws IOException{
		StringWriter stringWriter = new StringWriter();
		if (0 != com.sun.tools.javac.Main.compile(args, new PrintWriter(stringWriter, true))) {
			throw new RuntimeException("编译错误 :"+System.getProperty("line.separator")+ stringWriter.getBuffer().toString());
		}
	}
	
	private static File getSourceFile(String srcPath, String className) {
		// For example, "com.example.Foo" resolves to com/example/Foo.java under srcPath.
		String sourceFileName = className.replace('.', '/') + ".java";
		return new File(srcPath, sourceFileName);
	}
	
	public static void main(String[] args) {
	}
}
