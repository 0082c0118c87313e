/*
 * Wraps the static Chartboost SDK in a lazily created singleton that initialises it, passes on
 * activity lifecycle events, and requests and shows interstitials at the Default location. mState
 * holds the latest interstitial status: RequestInterstitial sets CB_REQUESTCACHE, and
 * ChartBoostDelegates, registered here as the SDK delegate, sets CB_NONE or CB_NOCONTENT from SDK
 * callbacks. InitialiseChartBoost must run before the other SDK calls, and each On* method passes
 * its event to the SDK call of the same name.
 */
package com.nordemex.csrclassics.chartboost;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.nordemex.csrclassics.csr_config.CSRConfig;

/**
 * ChartBoost Interface Class
 *
 */

public class ChartBoostUnityInterface
{
	static final String TAG = "ClassicsJava::";
	
    private static ChartBoostUnityInterface sInstance = null;

    private ChartBoostState mState = ChartBoostState.CB_NONE;
    
    private ChartBoostDelegates mChartBoostDelegates = null;
    
    protected ChartBoostUnityInterface() {
    }
    
    /**
     * The instance is created on first use, and the delegates reach this same instance to update
     * mState.
     */
    public static ChartBoostUnityInterface Instance() {
        if (null == sInstance)
            sInstance = new ChartBoostUnityInterface();
        
        return sInstance;
    }    
    
    public ChartBoostState GetState() {
        return mState;
    }
    
    /**
     * This asks the SDK instead of reading mState; any exception yields false, so an SDK error
     * reads as no content.
     */
    public boolean HaveChartBoostContentToDisplay() {
    	boolean have = false;
    	
        try {
        	have = Chartboost.hasInterstitial("Default");
        }
        catch (Exception e) {
            String message = "Error: caught Exception while calling hasInterstitial: " + e.toString();
        }
        
        return have;
    }
    
    public boolean InitialiseChartBoost(Activity activity)
    {
        mChartBoostDelegates = new ChartBoostDelegates();
        
        // Both credentials come from CSRConfig lookups and go to startWithAppId unchanged.
        String appId = CSRConfig.getConfigValue('C','B','A','I');
        String appSignature = CSRConfig.getConfigValue('C','B','A','S');
        
        // Resetting here means re-initialising does not keep an earlier CB_NOCONTENT or
        // CB_REQUESTCACHE.
        SetState(ChartBoostState.CB_NONE);
                
        // configure ChartBoost
        Chartboost.startWithAppId(activity, appId, appSignature);
        // This registration is what lets SDK callbacks update mState and reach CSCaller.
        Chartboost.setDelegate(mChartBoostDelegates);
        Chartboost.setShouldDisplayLoadingViewForMoreApps(false);
        Chartboost.setShouldRequestInterstitialsInFirstSession(true);
        Chartboost.setImpressionsUseActivities(true);
        
        Chartboost.onCreate(activity);
        
        return true;
    }

    public boolean OnBackPressed() {
        return Chartboost.onBackPressed();
    }
    
    public void OnDestroy( Activity activity ) {
        Chartboost.onDestroy(activity);
    }
    
    public void OnPause( Activity activity ) {
        Chartboost.onPause(activity);        
    }
    
    public void OnResume( Activity activity ) {
        Chartboost.onResume(activity);
    }
    
    public void OnStart( Activity activity ) {
        Chartboost.onStart(activity);
    }
    
    public void OnStop( Activity activity )  {        
        Chartboost.onStop(activity);
    }
    
    public void RequestInterstitial() {
        try
        {
			// An interstitial that is already cached is not requested again and leaves the state
			// as it was. The state is set only after cacheInterstitial returns, so an exception
			// keeps the earlier state.
			if (! Chartboost.hasInterstitial("Default")) {
	            Chartboost.cacheInterstitial("Default");
	            
	            SetState(ChartBoostState.CB_REQUESTCACHE);
	        }
        }
        catch (Exception e) {
            String message = "Error: caught Exception while calling RequestInterstitial: " + e.toString();
        }
    }

    public void ResetChartBoostState() {
         mState = ChartBoostState.CB_NONE;
    }

    public void SetState( ChartBoostState state ) {
        mState = state;
    }


    public void ShowChartBoostInterstitial() {
        try {
            // The interstitial is shown without checking mState or hasInterstitial, and exceptions
            // are caught so a failed show never reaches the caller.
            Chartboost.showInterstitial("Default");
            
        } catch (Exception e) {
            String message = "Error: caught Exception while calling ShowChartBoostInterstitial: " + e.toString();
        }
    }
}
