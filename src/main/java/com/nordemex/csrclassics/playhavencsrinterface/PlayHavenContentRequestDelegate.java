/*
 * Receives the SDK's content and failure callbacks for the shared request held by
 * PlayHavenCSRInterface. Dismissal and each of the three failure callbacks clear that shared
 * request, so the next cache call does not have to wait for the timeout. Dismissal also invokes
 * the game's dismissed callback; the other callbacks only log.
 */
package com.nordemex.csrclassics.playhavencsrinterface;

import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

import org.json.JSONObject;

public class PlayHavenContentRequestDelegate implements PHPublisherContentRequest.ContentDelegate, PHPublisherContentRequest.FailureDelegate
{
	private static String TAG = "PlayHavenDelegate";
	public PlayHavenContentRequestDelegate()
	{
		
	}
	
	// ContentDelegate Methods
	public void 	didDismissContent(PHPublisherContentRequest request,  PHPublisherContentRequest.PHDismissType type)
	{
		Log.i(TAG, "didDismissContent");
		
		// The reset comes before the game callback, so a CachePlayHavenInterstitial call made from
		// inside that callback is not rejected as already in flight.
		PlayHavenCSRInterface.ResetPlayHavenState();
		
		PlayHavenCSRInterface.mPlayHavenAdDismissedCallback.Call();
	}
	
	public void 	didDisplayContent(PHPublisherContentRequest request, PHContent content)
	{
		Log.i(TAG, "didDisplayContent");
	}
	
	public void 	willGetContent(PHPublisherContentRequest request)
	{
		Log.i(TAG, "willGetContent");
	}
	
	public void 	willDisplayContent(PHPublisherContentRequest request, PHContent content)
	{
		Log.i(TAG, "willDisplayContent");
	}
	
	// FailureDelegate methods
	public void 	contentDidFail(PHPublisherContentRequest request, Exception e)
	{
		Log.e(TAG, "contentDidFail");
		
		// Without this reset, a failed request would block new preloads until the 60-second
		// timeout in CachePlayHavenInterstitial ran out.
		PlayHavenCSRInterface.ResetPlayHavenState();
	}
	
	public void 	requestFailed(PHAPIRequest request, Exception e)
	{
		Log.e(TAG, "requestFailed");
		
		PlayHavenCSRInterface.ResetPlayHavenState();
	}
	
	public void 	requestSucceeded(PHAPIRequest request, JSONObject responseData)
	{
		Log.i(TAG, "requestSucceeded");
	}
	
	public void 	didFail(PHPublisherContentRequest request, String error)
	{
		Log.e(TAG, "didFail");
		
		PlayHavenCSRInterface.ResetPlayHavenState();
	}
}
