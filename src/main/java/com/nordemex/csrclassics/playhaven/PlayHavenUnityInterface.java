/*
 * Bridges the game's C# side to the PlayHaven ad SDK on Android through one shared instance.
 * Callers first hand over credentials and the Activity through InitialisePlayHaven and OnCreate.
 * RequestInterstitial then configures the SDK and preloads a placement, storing it in a table
 * keyed by its tag. ShowInterstitial later opens a windowed view for that tag on the UI thread.
 * SDK listener callbacks are forwarded back through CSCaller as named events carrying the
 * placement tag plus an error or dismiss reason.
 */
package com.nordemex.csrclassics.playhaven;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.nordemex.csrclassics.CSCaller;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.compat.UnityCompat;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;
import com.playhaven.android.view.Windowed;

import java.util.Hashtable;

public class PlayHavenUnityInterface implements PlacementListener,
		PlayHavenListener {
	protected PlayHavenUnityInterface() {}
	private static PlayHavenUnityInterface sInstance = null;
	static final String TAG = "ClassicsJava::";
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards, so every
	 * caller shares the fields declared below.
	 */
	public static PlayHavenUnityInterface Instance() {
		if (sInstance == null) {
			sInstance = new PlayHavenUnityInterface();
		}
		
		return sInstance;
	}
	
	/**
	 * Only stores the values. They are read when RequestInterstitial configures the SDK, so they
	 * must be set before the first request.
	 */
	public void InitialisePlayHaven(String token, String secret) {
		m_Token  = token;
		m_Secret = secret;
	}
	
	public void RequestInterstitial(String tag) {
		Log.v(TAG,"Request interstitial");
		
		if (m_Activity == null) {
			Log.e(TAG,"ERROR: Activity has not been set via OnCreate!");
		}
		else {
			try {
				// Vendor compat and configure run on every request, before the placement is built,
				// so each preload uses the current token and secret.
				PlayHaven.setVendorCompat(m_Activity, new UnityCompat("myplugin"));
				
				PlayHaven.configure(m_Activity, m_Token, m_Secret);
				Placement theNewPlacement = new Placement(tag);
				theNewPlacement.setListener(this);
				theNewPlacement.preload(m_Activity);
				// Storing the placement is what lets ShowInterstitial and HasPlacementPreloaded
				// find it. Requesting the same tag again replaces the earlier placement, and if
				// preload throws, the tag is not stored.
				m_PlacementDict.put(tag, theNewPlacement);
			}
			catch (PlayHavenException e) {
				Log.e(TAG,"Error - caught playhaven exception on interstitial request - " + e.toString());
			}
		}
	}
	
	public void ShowInterstitial(final String placementStr) {
		if (m_Activity == null) {
			Log.e(TAG,"ERROR: Activity has not been set via OnCreate!");
			return;
		}
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ShowInterstitialInternal(placementStr);
			}
		};
		
		// The show is posted to the UI thread, so this returns before the view opens. Any later
		// failure arrives as an event, not through this call.
		m_Activity.runOnUiThread(r);
	}
	
	private void ShowInterstitialInternal(String placementStr) {
		Log.v(TAG,"Show interstitial");
		
		if (m_Activity == null) {
			Log.e(TAG,"ERROR: Activity has not been set via OnCreate!");
		}
		else {
			if (!m_PlacementDict.containsKey(placementStr)) {
				Log.e(TAG,"Error: placement: " + placementStr + " not in placement dict.");
			}
			else {
				try {
					
					Windowed modal = new Windowed(m_Activity, m_PlacementDict.get(placementStr), this);
					modal.show();
				}
				catch(Exception e) {
					Log.e(TAG,"Error: Caught exception when trying to show advert: " + e.toString());
					// A failed show is reported as a dismissal carrying the exception text, so the
					// C# side receives the same event it gets after a normal close.
					CSCaller.Call("PlayHavenInterfaceAndroid:contentDismissedEvent", new Object[] {placementStr, e.toString()});
				}
			}
		}
	}
	
	public void OnCreate(Activity activity) {
		m_Activity = activity;
	}
	
	private void RemovePlacement(String placementStr) {
		if (!m_PlacementDict.containsKey(placementStr)) {
			Log.e(TAG,"Error: placement: " + placementStr + " not in placement dict.");
		}
		
		// When the tag is absent, the method only logs and the remove leaves the table unchanged.
		m_PlacementDict.remove(placementStr);
	}
	
	public boolean HasPlacementPreloaded(String placementStr) {
		if (m_PlacementDict.containsKey(placementStr)) {
			// Returns false for tags never requested as well as for ones still loading. A tag
			// whose preload failed stays in the table.
			return m_PlacementDict.get(placementStr).isLoaded();
		}
		
		return false;
	}
	
	// implements PlacementListener
	@Override
	public void contentLoaded (Placement placement) {
		CSCaller.Call("PlayHavenInterfaceAndroid:contentPreloadSucceededEvent", new Object[] {placement.getPlacementTag()});
	}

	@Override
	public void contentFailed (Placement placement, PlayHavenException exception) {
		CSCaller.Call("PlayHavenInterfaceAndroid:contentPreloadFailedEvent", new Object[] {placement.getPlacementTag(), exception.toString()});
	}

	@Override
	public void contentDismissed (Placement placement, PlayHavenView.DismissType type, Bundle postview) {
		CSCaller.Call("PlayHavenInterfaceAndroid:contentDismissedEvent", new Object[] {placement.getPlacementTag(), type.toString()});
	}
	
	// implements PlayHavenListener
	@Override
	public void viewFailed (PlayHavenView v, PlayHavenException ex) {
		// This is sent as a request-failed event, which is distinct from the preload-failed event
		// sent by contentFailed.
		CSCaller.Call("PlayHavenInterfaceAndroid:contentRequestFailedEvent", new Object[] {v.getPlacementTag(), ex.toString()});
	}

	@Override
	public void viewDismissed (PlayHavenView dialog, PlayHavenView.DismissType type, Bundle postview) {
		CSCaller.Call("PlayHavenInterfaceAndroid:contentDismissedEvent", new Object[] {dialog.getPlacementTag(), type.toString()});	
	}

	
	private Activity m_Activity = null;
	private String m_Secret = null;
	private String m_Token = null;
	
	// A map of placement strings to the actual placement objects.
	private Hashtable<String, Placement> m_PlacementDict = new Hashtable<String, Placement>();
}
