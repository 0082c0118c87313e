/*
 * Compile-time flags, all false, for debug, debuggable and StrictMode settings.
 */
package com.nordemex.csr_config;

public class CSRConfigData {
	public static final boolean mDebug = false;
	public static final boolean mDebuggable = false;
	public static final boolean mUseStrictMode = false;
}
