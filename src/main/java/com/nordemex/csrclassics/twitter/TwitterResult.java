/*
 * Progress of the last Twitter action, held in TwitterUtils.twitterResult. Actions set PENDING
 * while running and end with SUCCEEDED or FAILED.
 */
package com.nordemex.csrclassics.twitter;

public enum TwitterResult {
	NONE,
	PENDING, 
	FAILED, 
	SUCCEEDED,
	;
}
