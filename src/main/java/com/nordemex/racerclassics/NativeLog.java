/*
 * Static wrappers that log through android.util.Log with a tag and a message. Each method forwards
 * unchanged to one Log level, from error down to verbose, and the last one goes to Log.wtf.
 */
package com.nordemex.racerclassics;

import android.util.Log;

public class NativeLog 
{
	public static void Error (String tag, String message) 
	{
		Log.e(tag, message);
	}
	
	public static void Warning (String tag, String message) 
	{
		Log.w(tag, message);
	}
	
	public static void Info (String tag, String message) 
	{
		Log.i(tag, message);
	}
	
	public static void Debug (String tag, String message) 
	{
		Log.d(tag, message);
	}
	
	public static void Verbose (String tag, String message) 
	{
		Log.v(tag, message);
	}
	
	public static void WhatTheFuck (String tag, String message) 
	{
		Log.wtf(tag, message);
	}
}
