/*
 * Wraps the ad SDK's publisher requests behind static methods that share one content request.
 * InitialisePlayHaven must run first: it assigns the SDK token and secret, builds the shared
 * delegate, keeps the context and sends an open request. CachePlayHavenInterstitial then starts a
 * preload. HavePlayHavenContentToDisplay reports whether that preload reached Preloaded, and
 * ShowPlayHavenInterstitial sends the request. The delegate's dismiss and failure callbacks call
 * ResetPlayHavenState, which clears the request so a new cache, check and show cycle can start.
 */
package com.nordemex.csrclassics.playhavencsrinterface;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nordemex.csrclassics.CSFunction;
import com.nordemex.csrclassics.csr_config.CSRConfig;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import java.util.Date;

public class PlayHavenCSRInterface {

	private static String					TAG							= "PlayHaven";
	private static Context					mContext					= null;
	private static boolean					mInitialised				= false;
	private static PHPublisherContentRequest mContentRequest			= null;
	/**
	 * Wall-clock time in milliseconds, taken just after a preload is started; it is only read
	 * while mContentRequest is non-null.
	 */
	private static long						mContentRequestStart		= 0;
	/**
	 * Measured in whole seconds, while mContentRequestStart is in milliseconds, so the elapsed
	 * time is divided by 1000 before the two are compared.
	 */
	private final static int				mContentRequestTimeout		= 60;
	private static PlayHavenContentRequestDelegate	Delegate			= null;
	
	/**
	 * The delegate calls this on dismissal without a null check, so it has to be assigned before
	 * any content is shown.
	 */
	public static CSFunction mPlayHavenAdDismissedCallback = null;
	
	public static boolean InitialisePlayHaven(Context context)
	{
		boolean success = false;
        
		// A repeat call returns false even though the SDK is ready, so callers can't use the
		// return value to tell "ready" from "failed".
		if (mInitialised)
		{
			Log.i(TAG, "InitialisePlayHaven ... already done");
		} else {
			PHConfig.token = CSRConfig.a('P', 'H', 'T', 'K');
			PHConfig.secret = CSRConfig.a('P', 'H', 'S', 'E');
			
			Delegate = new PlayHavenContentRequestDelegate();
			// This must be an Activity, because CachePlayHavenInterstitial casts it to one.
			mContext = context;

			PHPublisherOpenRequest session;
	        try {
		        session = new PHPublisherOpenRequest(context);
	        } catch (Exception e)
	        {
				Log.e(TAG, "ERROR InitialisePlayHaven ... exception");
				// mInitialised stays false here, so a later call retries the whole setup,
				// including the token, secret and delegate.
				return false;
	        }
	        session.send();
                
	        Log.i(TAG, "InitialisePlayHaven ... done");
	        mInitialised = true;
			success = true;
		}

		return success;
	}
	
	public static void ResetPlayHavenState()
	{
		// Only the request is dropped. The old start time is kept, but it is ignored until a new
		// request sets it again.
		mContentRequest = null;
		Log.i(TAG, "ResetPlayHavenState ... state cleared ready for another loop");
	}
	
	public static boolean CachePlayHavenInterstitial()
	{
		boolean success = false;
		
        if (!mInitialised)
        {
            Log.e(TAG, "ERROR CachePlayHavenInterstitial ... initialisation failed");
            success = false;
        } else {
    		// check for a previous content request still 'in flight'
    		if (mContentRequest != null)
    		{
    			// Integer division truncates: 59,999 ms gives 59, which is below 60, so the
    			// request still counts as in flight. 60,000 ms gives 60, so it is treated as timed
    			// out.
    			long contentRequestTime = (new Date().getTime() - mContentRequestStart) / 1000;
    			if (contentRequestTime < mContentRequestTimeout)
    			{
        			Log.i(TAG, "CachePlayHavenInterstitial ... request already happening");
		    		success = false;
    			} else {
        			Log.w(TAG, String.format("CachePlayHavenInterstitial ... reached timeout for previous preload (%d >= %d)",
        								   contentRequestTime,
        								   mContentRequestTimeout));
        			// Dropping the stale request lets the block below start a fresh preload in
        			// this same call.
        			mContentRequest = null;
    			}
    		}

        	if (mContentRequest == null)
    		{
    	        // Note: The activity context must be used to create a request.
				try {
					// If the stored context is not an Activity, the cast throws, this catch takes
					// it, and the method returns false.
					mContentRequest = new PHPublisherContentRequest((Activity) mContext, Delegate, "general_test");
				} catch (Exception e)
				{
					Log.e(TAG, "ERROR CachePlayHavenInterstitial ... exception creating content request from current activity");
					return false;
				}
				mContentRequest.setOnFailureListener(Delegate);
				mContentRequest.setOnContentListener(Delegate);
				
				// Preload the content and react to the delegate callbacks.
				mContentRequest.preload();
				// The timestamp is taken after preload() is called, so the timeout counts from the
				// moment the preload was started.
				mContentRequestStart = new Date().getTime();
				
				Log.i(TAG, "CachePlayHavenInterstitial ... content preload requested\n");
	    		success = true;
    		}
        }
		return success;
	}

	public static boolean HavePlayHavenContentToDisplay()
	{
		boolean success = false;
		
		if (mContentRequest == null)
		{
			Log.i(TAG, "HavePlayHavenContentToDisplay ... no object");
			success = false;
		} else {
			// Any state other than Preloaded gives false, including a preload still in progress
			// and a request that has already been sent.
			if (mContentRequest.getCurrentState() != PHPublisherContentRequest.PHRequestState.Preloaded)
			{
			Log.i(TAG, "HavePlayHavenContentToDisplay ... state isn't \"Preloaded\", it's " +
							  mContentRequest.getCurrentState());
			success = false;
			} else {
				Log.i(TAG, "HavePlayHavenContentToDisplay ... yes please!");
				success = true;
			}
		}

		return success;
	}

	public static void ShowPlayHavenInterstitial()
	{
		if (mContentRequest == null)
		{
			Log.i(TAG, "--- ShowPlayHavenInterstitial ... no content cached");
		} else {
			// The stored request is sent whatever its state. It is not cleared here; it stays
			// until a dismiss or failure callback resets it.
			mContentRequest.send();
			Log.i(TAG, "--- ShowPlayHavenInterstitial ... content requested");
		}
	}
}
