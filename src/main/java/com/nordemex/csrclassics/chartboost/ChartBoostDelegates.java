/*
 * Receives Chartboost SDK callbacks and, for interstitials only, passes them into the shared
 * ChartBoostUnityInterface state and the CSCaller bridge. A click, close or dismiss of an
 * interstitial resets the state to CB_NONE. Close and dismiss also invoke
 * ChartBoostAdDismissedCallback through CSCaller, and a failed interstitial load sets
 * CB_NOCONTENT. More-apps requests and displays are refused, while interstitials and rewarded
 * videos are allowed. The other callbacks only build a message string for the location.
 * ChartBoostUnityInterface creates the one instance and registers it with Chartboost.setDelegate.
 */
package com.nordemex.csrclassics.chartboost;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.nordemex.csrclassics.CSCaller;

/**
 * Delegates class for ChartBoost
 *
 */

public class ChartBoostDelegates extends ChartboostDelegate 
{	
    @Override
    public void didCacheInPlay(String location) {
        String message = "didCacheInPlay: " + location;
    }
        
    /**
     * A successful cache leaves the state unchanged, so it stays CB_REQUESTCACHE after
     * RequestInterstitial; HaveChartBoostContentToDisplay asks the SDK directly instead.
     */
    @Override
    public void didCacheInterstitial(String location) {
        String message = "didCacheInterstitial: " + location;
    }
        
    @Override
    public void didCacheMoreApps(String location) {
        String message = "didCacheMoreApps: " + location;
    }
        
    @Override
    public void didCacheRewardedVideo(String location) {
        String message = "didCacheRewardedVideo: " + location;
    }
        
    @Override
    public void didClickInterstitial(String location) {
        String message = "didClickInterstitial: " + location;
        // A click resets the state but, unlike close and dismiss, fires no dismissed callback
        // through CSCaller.
        ChartBoostUnityInterface.Instance().SetState(ChartBoostState.CB_NONE);        
    }
        
    @Override
    public void didClickMoreApps(String location) {
        String message = "didClickMoreApps: " + location;
    }
        
    @Override
    public void didClickRewardedVideo(String location) {
        String message = "didClickRewardedVideo: " + location;
    }
        
    @Override
    public void didCloseInterstitial(String location) {
        String message = "didCloseInterstitial: " + location;
        // This is handled the same way as didDismissInterstitial: the state returns to none, and
        // the string names the target that CSCaller invokes.
        ChartBoostUnityInterface.Instance().SetState(ChartBoostState.CB_NONE);
        CSCaller.Call("ChartBoostInterface:ChartBoostAdDismissedCallback");        
    }
        
    @Override
    public void didCloseMoreApps(String location) {
        String message = "didCloseMoreApps: " + location;
    }
        
    @Override
    public void didCloseRewardedVideo(String location) {
        String message = "didCloseRewardedVideo: " + location;
    }
        
    @Override
    public void didCompleteRewardedVideo(String location, int reward) {
        String message = "didCompleteRewardedVideo: " + location + " " + Integer.toString(reward);
    }
        
    @Override
    public void didDismissInterstitial(String location) {
        String message = "didDismissInterstitial: " + location;
        // Returning to CB_NONE means a later RequestInterstitial, when nothing is cached, moves
        // the state to CB_REQUESTCACHE again.
        ChartBoostUnityInterface.Instance().SetState(ChartBoostState.CB_NONE);
        CSCaller.Call("ChartBoostInterface:ChartBoostAdDismissedCallback");
    }
        
    @Override
    public void didDismissMoreApps(String location) {
        String message = "didDismissMoreApps: " + location;
    }
        
    @Override
    public void didDismissRewardedVideo(String location) {
        String message = "didDismissRewardedVideo: " + location;
    }
        
    @Override
    public void didDisplayInterstitial(String location) {
        String message = "didDisplayInterstitial: " + location;
    }
        
    @Override
    public void didDisplayMoreApps(String location) {
        String message = "didDisplayMoreApps: " + location;
    }
        
    @Override
    public void didDisplayRewardedVideo(String location) {
        String message = "didDisplayRewardedVideo: " + location;
    }
        
    @Override
    public void didFailToLoadInPlay(String location, CBError.CBImpressionError e) {
        String message = "didFailToLoadInPlay: " + location + " " + e.toString();
    }
        
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError e) {
        String message = "didFailToLoadInterstitial: " + location;
        // Only interstitial load failures change the state. Failures for in-play, more-apps and
        // rewarded video are only formatted into a message.
        ChartBoostUnityInterface.Instance().SetState(ChartBoostState.CB_NOCONTENT);
    }
        
    @Override
    public void didFailToLoadMoreApps(String location, CBError.CBImpressionError e) {
        String message = "didFailToLoadMoreApps: " + location + " " + e.toString();
    }
        
    @Override
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError e) {
        String message = "didFailToLoadRewardedVideo: " + location;
    }
        
    @Override
    public void didFailToRecordClick(String uri, CBError.CBClickError e) {
        String message = "didFailToRecordClick: " + uri + " " + e.toString();
    }
        
    @Override
    public void didPauseClickForConfirmation() {
    }
        
    @Override
    public boolean shouldDisplayInterstitial(String location) {
        String message = "shouldDisplayInterstitial: " + location;
        // Every cached interstitial may show, at any location.
        return true;
    }
        
    @Override
    public boolean shouldDisplayMoreApps(String location) {
        // More-apps pages are never shown, and shouldRequestMoreApps below never requests them
        // either.
        return false;
    }
        
    @Override
    public boolean shouldDisplayRewardedVideo(String location) {
        // Rewarded videos may show, but no state change or CSCaller callback follows them here.
        return true;
    }
        
    @Override
    public boolean shouldRequestInterstitial(String location) {
        String message = "shouldRequestInterstitial: " + location;
        // Caching is allowed for every location; RequestInterstitial asks for the Default
        // location.
        return true;
    }
        
    @Override
    public boolean shouldRequestMoreApps(String location) {
        // Returning false refuses every more-apps request.
        return false;
    }
}
