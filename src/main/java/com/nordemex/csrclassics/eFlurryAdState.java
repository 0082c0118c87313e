package com.nordemex.csrclassics;

/**
 * Names the manager has never seen count as FLURRY_NONE.
 */
enum eFlurryAdState
{
	// There is no ad in this spot to display
  FLURRY_NONE,
    
	// Currently precaching the advert
	FLURRY_PRECACHING,
	
	// Advert loaded correctly, ready to show
	FLURRY_PRECACHED,
	
	// Can display but advert has been displayed so not ready to display again
	FLURRY_DISPLAYED,
	
	// Advert has been called for a display and we're waiting for a success/failure callback
  FLURRY_DISPLAYING
}
