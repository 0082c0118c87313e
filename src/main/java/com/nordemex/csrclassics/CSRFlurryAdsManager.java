/*
 * Keeps a per-ad-name state machine for fullscreen Flurry ads and reports outcomes to the
 * activity's FlurryIntegration. precacheAd moves an ad from none or displayed to precaching and
 * asks Flurry to fetch it. The spaceDidReceiveAd and spaceDidFailToReceiveAd callbacks then move
 * it to precached or back to none. displayAd accepts only a precached ad, marks it displaying and
 * shows it; onAdClosed then marks it displayed and reports success, or onRenderFailed resets it to
 * none and reports failure. initialise must run first, because it stores the activity, builds the
 * container view and registers this listener; release forgets all states and detaches the
 * listener.
 */
package com.nordemex.csrclassics;

import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.util.HashMap;

public final class CSRFlurryAdsManager implements FlurryAdListener
{
	// The main activity
	private ClassicsPlayerActivity activity;
		
	// Container view handed to Flurry for fetching and displaying ads
	private FrameLayout adContainer;
	
	// If we are currently displaying something
	private boolean adDisplaying = false;
  
  // Are test ads enabled?
  private boolean testAdsEnabled = false;
  
  // All the individual ad state
  // Key : adName, value : adstate
  private HashMap adStates = new HashMap();


  private void setAdState(String adName,eFlurryAdState internalAdState)
  {
    adStates.put(adName,internalAdState);
  }

  /**
   * Names never stored report FLURRY_NONE, so an ad not seen since the last clear counts as free
   * to precache instead of yielding null.
   */
  private eFlurryAdState getAdState(String adName)
  {
    eFlurryAdState retVal = null;
  
    if (!adStates.containsKey(adName)) {
      // Haven't encountered this one before, it is in "none"
      retVal = eFlurryAdState.FLURRY_NONE;
    }
    else {
		// Known ad, return its stored state
		retVal = (eFlurryAdState)adStates.get(adName);
    }
  
    return retVal;
  }
  
  public final void release() {
    adStates.clear();
    
    // Detaching the listener means Flurry callbacks no longer update states or reach the activity.
    FlurryAds.setAdListener(null);
  }
  
  public final void initialise(ClassicsPlayerActivity instActivity) {
    activity = instActivity;
    // One container is shared by every fetch and display, whatever the ad name.
    adContainer = new FrameLayout(activity);

    // Re-initialising forgets earlier states, so displayAd rejects every ad until it is fetched
    // again.
    adStates.clear();
  
    FlurryAds.setAdListener(this);
  }
	
  public final void precacheAd(String adName) {
    // An ad that is already precached is left as it is, so a second call does not start a second
    // fetch.
    if (isPrecached(adName)) {
      String message = "CSRFlurryAdsManager Starting to precache ad but it is already precached: " + adName;
    }
    else {
      // Only FLURRY_NONE and FLURRY_DISPLAYED may start a fetch, so one name never has overlapping
      // requests. A displayed ad can be fetched again, which lets the same name be shown
      // repeatedly.
      if (getAdState(adName) != eFlurryAdState.FLURRY_NONE && getAdState(adName) != eFlurryAdState.FLURRY_DISPLAYED) {
        String message = "CSRFlurryAdsManager Error - starting to precache ad " + adName + " but in invalid state " + getAdState(adName) + "ignoring";
      }
      else {
        // Request the ad
        String message = "CSRFlurryAdsManager Starting to precache ad: " + adName;
  
        // The state is set before the fetch, so a result callback overwrites it and is never
        // overwritten by it.
        setAdState(adName,eFlurryAdState.FLURRY_PRECACHING);
      
        FlurryAds.fetchAd(activity,adName,adContainer,FlurryAdSize.FULLSCREEN);
      }
    }
  }

  /**
   * Flurry's switch and the local flag are set together, so isTestAdsEnabled reports the value
   * last passed here.
   */
  public final void setTestAdsEnabled(boolean enableState) {
		FlurryAds.enableTestAds(enableState);
    
    testAdsEnabled = enableState;
  }
  
  /**
   * Unlike release, this leaves the listener registered and only forgets the per-ad states.
   */
  public final void clearAdStates() {
    adStates.clear();
  }

  public final boolean isPrecaching(String adName) {
    return (getAdState(adName) == eFlurryAdState.FLURRY_PRECACHING);
  }
  
  public final boolean isTestAdsEnabled() {
    return testAdsEnabled;
  }
  
  public final boolean isPrecached(String adName) {
    return (getAdState(adName) == eFlurryAdState.FLURRY_PRECACHED);
  }
	
  public final void displayAd(String adName) {
    // Any other state, including one still precaching, is refused without contacting Flurry or
    // firing a callback.
    if (getAdState(adName) != eFlurryAdState.FLURRY_PRECACHED) {
      String message = "CSRFlurryAdsManager Error - Trying to display ad " + adName + " but in invalid state " + getAdState(adName) + "ignoring";
    }
    else {
      String message = "CSRFlurryAdsManager DisplayAd: " + adName;
      adDisplaying = true;
  
      // The ad is marked displaying before the readiness check, so onRenderFailed, whether called
      // below or later by Flurry, takes it from displaying to none.
      setAdState(adName,eFlurryAdState.FLURRY_DISPLAYING);
      
      // We may believe an advert is precached while flurry no longer agrees with us.
      // Trap this state mismatch here and trigger the failure state if it happens
      if (!FlurryAds.isAdReady(adName)) {
        String mismatchMessage = "CSRFlurryAdsManager Error - Trying to display an advert that we believe has precached but flurry doesn't agree (state mismatch) " + adName;
        // Reusing the listener path returns the ad to FLURRY_NONE and sends the activity the
        // failure callback, so the caller can precache again.
        onRenderFailed(adName);
      }
      else {
        // The outcome arrives later through onAdClosed or onRenderFailed, and isDisplaying stays
        // true until then.
        FlurryAds.displayAd(activity,adName,adContainer);
      }
    }
	}

  public final boolean isDisplaying(String adName) {
    return (getAdState(adName) == eFlurryAdState.FLURRY_DISPLAYING);
  }

  public final boolean isDisplayed(String adName) {
    return (getAdState(adName) == eFlurryAdState.FLURRY_DISPLAYED);
  }
  
  // Ad listener functions
  @Override
  public final void onAdClicked(String adName)
  {
  }
  
  @Override
  public final void onAdClosed(String adName)
  {
    // The ad becomes displayed rather than none, so precacheAd accepts this name again, while
    // displayAd rejects it until a new fetch succeeds.
    setAdState(adName,eFlurryAdState.FLURRY_DISPLAYED);
		
    // A close counts as a successful display; this relies on initialise having stored the
    // activity.
    activity.FlurryIntegration.TriggerAdSucceededCallback(adName);
  }
  
  @Override
  public final void onAdOpened(String adName)
  {
  }
  
  @Override
  public final void onApplicationExit(String adName)
  {
  }
  
  @Override
  public final void onRenderFailed(String adName)
  {
    String message = "CSRFlurryAdsManager onRenderFailed: " + adName;
    adDisplaying = false;
         
    // Resetting to none lets precacheAd start a fresh fetch for this name.
    setAdState(adName,eFlurryAdState.FLURRY_NONE);
                            
    // Trigger the failed callback
    activity.FlurryIntegration.TriggerAdFailedCallback(adName);
  }
  
  @Override
  public final void onRendered(String adName)
  {
    String message = "CSRFlurryAdsManager onRendered: " + adName;
  }
  
  @Override
  public final void onVideoCompleted(String adName)
  {
    String message = "CSRFlurryAdsManager onVideoCompleted: " + adName;
  }
  
  @Override
  public final boolean shouldDisplayAd(String adName, FlurryAdType type)
  {
    String message = "CSRFlurryAdsManager shouldDisplayAd: " + adName;
    // Every ad that Flurry offers may show, whatever its name or type.
    return true;
  }
  
  @Override
  public final void spaceDidFailToReceiveAd(String adName)
  {
    String message = "CSRFlurryAdsManager spaceDidFailToReceiveAd: " + adName;
    
    // A failed fetch sends no callback to the activity, so callers learn of it only by polling
    // isPrecaching or isPrecached.
    setAdState(adName,eFlurryAdState.FLURRY_NONE);
  }
  
  @Override
  public final void spaceDidReceiveAd(String adName)
  {
    String message = "CSRFlurryAdsManager spaceDidReceiveAd: " + adName;
    
    // This is the only place an ad becomes FLURRY_PRECACHED, which is the state displayAd
    // requires.
    setAdState(adName,eFlurryAdState.FLURRY_PRECACHED);
  }
}
