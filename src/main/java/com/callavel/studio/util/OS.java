/*
 * Reads os.name once at class load; any value other than exactly "Linux" is treated as Windows,
 * with ";" separating class path entries.
 */
package com.callavel.studio.util;

public class OS {

    public static final String name = System.getProperty("os.name");

    public static final boolean isLinux = name.equals("Linux");

    public static final boolean isWindows = !isLinux;

    public static final String classPathSeparator = isLinux ? ":" : ";";
}
