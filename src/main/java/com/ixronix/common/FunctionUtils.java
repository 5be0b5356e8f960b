package com.ixronix.common;

public class FunctionUtils {
	/**
	 * True when the JVM runs on Windows, where shell commands go through cmd instead of /bin/sh.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
