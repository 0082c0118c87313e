package com.nordemex.csrclassics.chartboost;

/**
 * Simple Enum for states
 * 
 */
enum ChartBoostState
{
	// Do nothing
    CB_NONE,
    
    // Request has successfully been made 
    CB_REQUESTCACHE,
    
    // The notification saying there is no content for the state that we're in has been fired 
    CB_NOCONTENT,    
}
