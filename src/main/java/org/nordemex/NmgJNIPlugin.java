/*
 * Holds one static Activity that Initialise or SetActivity stores and GetActivity returns;
 * Initialise returns true every time.
 */
package org.nordemex;

import android.app.Activity;

public class NmgJNIPlugin 
{	
	private static final String	TAG = "NmgJNIPlugin";
	private static Activity		s_pairedActivity = null;
	
	
	public static boolean Initialise(Activity activity)
	{
		s_pairedActivity = activity;
		return true;
	}	
	
	public static Activity GetActivity()
	{
		return s_pairedActivity;
	}
	
	public static void SetActivity(Activity activity)
	{
		s_pairedActivity = activity;
	}
	
}
