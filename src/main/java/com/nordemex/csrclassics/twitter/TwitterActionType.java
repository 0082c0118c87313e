package com.nordemex.csrclassics.twitter;

/**
 * Actions for the auth follow process, used to serialize and create a {@link TwitterAction}.
 * 
 */
public enum TwitterActionType {
	/**
	 * The ordinal travels in the intent extra, so reordering values changes which action an intent
	 * creates.
	 */
	SEND_TWEET, 
	PERFORM_FOLLOW, 
	IS_FOLLOWING
}
