/*
 * Keeps one process-wide session with a remote portal service, which returns service URLs,
 * switches and a core ID, and caches that reply on disk. Connect checks its arguments and calls
 * Initialise. Initialise builds a fixed, percent-encoded block of device and locale data,
 * registers two broadcast receivers and starts network-reachability tracking. It then reuses a
 * fresh cached reply or starts an HTTP post through ConnectToPortal. The host calls Update
 * repeatedly to measure elapsed time, run the retry countdown and resend when the session expires
 * or client data changes. Package-visible helpers let a reply be validated, applied in memory and
 * written to the cache file, and Deinitialise resets every static field.
 */
package org.nordemex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.net.URLCodec;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is one portal session per process; Connect refuses to start
 * another while s_initialised is set, and only Deinitialise clears it.
 */
public class NmgPortal {
	/**
	 * Sent as the first field, protocolVersion, of the cached line protocol.
	 */
	private static final String PROTOCOL_VERSION			= "2";
	
	/**
	 * Restored by Deinitialise; SetHTTPConnectionTimeout replaces it through the package-visible
	 * s_httpTimeoutSeconds.
	 */
	private static final int DEFAULT_HTTP_TIMEOUT_SECONDS	= 20;
	/**
	 * Delay used when Update schedules a resend after a session expiry or a client-data change
	 * while connected.
	 */
	private static final double DEFAULT_RECONNECT_TIME		= 3.0;
	/**
	 * Delay used by Update when a retry is due but reachability reports offline;
	 * SetRetryConnectionTime replaces it.
	 */
	private static final double DEFAULT_RETRY_CONNECT_TIME	= 300.0;	// 5 minutes
	
	/**
	 * Compile-time switches: DEBUG gates LogPortalResponse, DEBUG_ASSERT gates ASSERT output, and
	 * DEBUG_PERCENT_ENCODING_DISABLED skips URL encoding in both line-protocol builders.
	 */
	private static final boolean DEBUG						= false;
	private static final boolean DEBUG_ASSERT				= false;
	private static final boolean DEBUG_LOG_ENABLED			= false;
	private static final boolean DEBUG_LOG_DEV				= false;
	private static final boolean DEBUG_PERCENT_ENCODING_DISABLED	= false;
	
	private static final String TAG							= "NmgPortal";	
	private static final String DEFAULT_RESPONSE_DATA_FOLDER= "NmgPortal";
	private static final String RESPONSE_DATA_FILENAME		= "portal.response";
	/**
	 * Default session length; SetSystemPropertiesFromPortalResponse replaces it when the
	 * NMGPortalRefreshTime switch holds a positive number.
	 */
	private static final int SESSION_EXPIRED_TIME_SECONDS	= 86400;	// 24 hours
	private static boolean s_initialised			= false;
	
	/**
	 * True while a retry countdown is armed; Update decrements s_connectTimer only while this is
	 * set and clears it once a request has been started.
	 */
	private static boolean s_autoRetryUpdate		= false;
	private static boolean s_autoRetryEnabled		= true;
	/**
	 * Set by the client-data setters only while connected or connecting, and consumed and cleared
	 * by Update's connected branch.
	 */
	private static boolean s_clientInfoUpdated		= false;
	
	/**
	 * s_requestedNewPortalInfo is set when Update resends from the connected state;
	 * s_receivedNewPortalInfo makes Update report STATUS_UPDATED_RESPONSE until
	 * SetHandledUpdatedResponse(true).
	 */
	static boolean s_requestedNewPortalInfo			= false;
	static boolean s_receivedNewPortalInfo			= false;
		
	static int s_httpTimeoutSeconds					= DEFAULT_HTTP_TIMEOUT_SECONDS;
	static double s_retryConnectTime				= DEFAULT_RETRY_CONNECT_TIME;

	/**
	 * Counted down by each Update's elapsed seconds; a value of zero or less means the retry is
	 * due.
	 */
	private static double	s_connectTimer			= 0.0;		// seconds until Connect is retried
	
	/**
	 * At most one request is kept: ConnectToPortal and Deinitialise cancel the previous task
	 * before replacing or dropping it.
	 */
	static HttpPostTask		s_httpPostDelegate		= null;
	private static NetworkReach s_networkReach		= null;
	private static NetworkReachDelegate s_networkReachDelegate;
	/**
	 * Zero is treated by Update as offline, so a due retry is re-armed instead of sent.
	 */
	static int			s_networkReachStatus		= 0;
	
	private static URL s_url						= null;
	/**
	 * Fixed query fields built once in Initialise; GetLineProtocol appends the per-request fields,
	 * each beginning with '&', to it.
	 */
	private static String s_cachedLineProtocol		= "";
	private static String s_nmClientId				= "";
	private static String s_gpsadid					= "";
	private static String s_aid						= "";
	/**
	 * Used only as the last input to the security hash.
	 */
	private static String s_preSharedKey			= "";	// not sent to server
	private static String s_productKey				= "";
		
		// Path on the device where the local portal response data is saved to and cached
	private static String s_cacheFolderPath			= "";
	private static String s_cacheFolderName			= "";
	
		// Game Center ID - included in the line protocol as playerId
	private static String s_gameCenterId			= "";		
	
		// Push notification token - included in the line protocol as pnsToken
	private static String s_pushToken				= "";
	
		// Social Network Data JSON object
	private static JSONObject s_socialNetworkData	= null;
	
		// Portal Response data (service URLs, switches, etc.)
	private static PortalResponse	s_portalResponse	= null;
	
	/**
	 * Update returns this value unless an unhandled updated response is pending.
	 */
	static int	s_portalStatus						= NmgPortal.STATUS_CONNECTION_NONE;
	
		// Constants for use in Update() return value
	public static final int STATUS_CONNECTION_NONE			= 0;
	public static final int STATUS_CONNECTION_IN_PROGRESS	= 1;
	public static final int STATUS_FAILED_TO_CONNECT		= 2;
	public static final int STATUS_CONNECTED_WITH_ERROR		= 3;
	public static final int STATUS_CONNECTED_SUCCESS		= 4;
	/**
	 * Update only returns this value; this class never assigns it to s_portalStatus.
	 */
	public static final int STATUS_UPDATED_RESPONSE			= 5;
	
	/**
	 * Holds a System.nanoTime reading as a double; Initialise sets it so that the first Update
	 * measures from initialisation.
	 */
	private static double	s_prevTime				= 0.0;					// nanoseconds
	/**
	 * Seconds since the epoch, set when a cached reply is used; Update compares it with
	 * s_sessionExpireTime.
	 */
	static long				s_lastConnectTime		= 0;					// UNIX time
	private static long		s_sessionExpireTime		= SESSION_EXPIRED_TIME_SECONDS;	// seconds	
	private static BroadcastReceiver s_appLostFocusListener = null;
	private static BroadcastReceiver s_appTerminateListener = null;
	
	/**
	 * Registered in Initialise for the lost-focus action; it asks onAppLostFocus for the runnable,
	 * which is non-null only while this listener is registered.
	 */
	private static class LostFocusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( NmgPortal.onAppLostFocus() != null ) {				
			}
		}
	}
	
	/**
	 * Only logs the lost-focus event.
	 */
	private static class LostFocusRunnable implements Runnable {
		@Override
		public void run() {
			NmgPortal.LOG_TO_CONSOLE("App Lost Focus");
		}
	}
	
	/**
	 * Registered in Initialise for the terminate action; like the lost-focus receiver, it fetches
	 * its runnable through onAppTerminate.
	 */
	private static class TerminateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( NmgPortal.onAppTerminate() != null ) {				
			}
		}		
	}
	
	/**
	 * Runs Deinitialise, which unregisters both receivers and resets every static field.
	 */
	private static class TerminateRunnable implements Runnable {		
		@Override
		public void run() {		
			NmgPortal.Deinitialise();
		}		
	}
	
	/**
	 * Created once at class load and shared, so onAppLostFocus and onAppTerminate hand out the
	 * same instances each time.
	 */
	static Runnable s_appLostFocusRunnable = new LostFocusRunnable();
	static Runnable s_appTerminateRunnable = new TerminateRunnable();

	static void LOG_TO_CONSOLE(String msg) {
	}
	
	static void LOG_ERROR(String msg) {
	}
	
	/**
	 * Only logs pass or fail when DEBUG_ASSERT is on; it never throws or stops execution.
	 */
	static void ASSERT(boolean condition) {
		if(DEBUG_ASSERT) {
			if(condition) {
				Log.i(TAG, "Assert PASSED");
			}
			else {
				Log.i(TAG, "Assert FAILED");
			}
		}
	}
	
	/**
	 * Returns true only when Initialise succeeds. It rejects the call while connected, connecting
	 * or already initialised, or when the URL or pre-shared key is null or empty; productKey is
	 * not checked here. A null or empty description is sent as an empty string.
	 */
	public static boolean Connect(String portalUrl, String preSharedKey, String productKey, String productDescription) {
		boolean result = false;
		
		if(s_portalStatus == STATUS_CONNECTED_SUCCESS) {
			LOG_ERROR("Error: Connect: Portal already connected");
		}
		else if(s_portalStatus == STATUS_CONNECTION_IN_PROGRESS) {
			LOG_ERROR("Error: Connect: Portal connection is in progress");
		}
		else if(s_initialised == true) {
			LOG_ERROR("Error: Connect: Already initialised");
		}
		else if(portalUrl == null || portalUrl.length() <= 0) {
			LOG_ERROR("Error: Connect: Invalid url");
		}
		else if(preSharedKey == null || preSharedKey.length() <= 0) {
			LOG_ERROR("Error: Connect: Invalid preSharedKey");
		}
		else {
			String desc = new String("");
			
			if(productDescription != null && productDescription.length() > 0) {
				desc = productDescription;
			}
			
			result = Initialise(portalUrl, preSharedKey, productKey, desc);
			
			if(result == false) {
				LOG_ERROR("SDK Error: Failed to initialise");
				// Undoes partial setup from Initialise, such as the registered receivers and the
				// reachability monitor, so that a later Connect can start cleanly.
				Deinitialise();
			}
			
			s_initialised = result;
		}
		
		return result;
	}
	/**
	 * Builds the full query for the given core ID and starts a new post task with the activity,
	 * URL and query. Because GetLineProtocol always includes its field names, the method returns
	 * false in practice only when s_url is null, for example after a malformed portal URL.
	 */
	private static boolean ConnectToPortal(String coreId) {		
		boolean result = true;
		
		ASSERT(s_url != null);
		LOG_ERROR("Connecting to Portal Service...");
			
		String lineProtocol = GetLineProtocol(coreId);
		
		if(s_url != null && lineProtocol.length() > 0) {
			
			// Cancelling first keeps a single request in flight, so a slower earlier reply cannot
			// race the new one.
			if(s_httpPostDelegate != null) {
				s_httpPostDelegate.cancel(true);
				s_httpPostDelegate = null;
			}
			
			s_httpPostDelegate = new HttpPostTask();
			s_httpPostDelegate.execute(NmgJNIPlugin.GetActivity(), s_url, lineProtocol);
			
		}
		else {
			LOG_ERROR("SDK Warning: Connect failed: No line protocol");
			result = false;
		}
			
		return result;
	}
	
	/**
	 * Unregisters the receivers, stops the HTTP task and reachability monitor, then resets every
	 * field to its start value; returns true.
	 */
	private static boolean Deinitialise() {
		s_initialised = false;
    	// Remove the Lifecycle notification observers	
    	Activity activity = NmgJNIPlugin.GetActivity();
    	activity.unregisterReceiver(s_appLostFocusListener);
    	activity.unregisterReceiver(s_appTerminateListener);
    	
    	s_appLostFocusListener = null;
    	s_appTerminateListener = null;    	
    	
    	s_autoRetryUpdate = false;
    	s_autoRetryEnabled = true;
    	s_clientInfoUpdated = false;
    	
    	s_requestedNewPortalInfo = false;
    	s_receivedNewPortalInfo = false;	
    	
    	s_httpTimeoutSeconds = DEFAULT_HTTP_TIMEOUT_SECONDS;
    	s_retryConnectTime = DEFAULT_RETRY_CONNECT_TIME;
    	
    	s_connectTimer = 0.0;
    	
		if(s_httpPostDelegate != null) {			
			s_httpPostDelegate.cancel(true);
			s_httpPostDelegate = null;
		}
		
		if(s_networkReach != null) {
			s_networkReach.stop(NmgJNIPlugin.GetActivity());
			s_networkReach = null;
		}
		
		s_networkReachStatus = 0;
		s_networkReachDelegate = null;
		s_url = null;
		s_cachedLineProtocol = "";
		s_nmClientId = "";
		s_gpsadid = "";
		s_aid = "";
		s_preSharedKey = "";
		s_productKey = "";
		s_cacheFolderPath = "";
		s_cacheFolderName = "";
		s_gameCenterId = "";
		s_pushToken = "";
		
		// Clears the fields of the existing PortalResponse instead of dropping the object, so the
		// getters still find a non-null response.
		s_portalResponse.urls = null;
		s_portalResponse.switches = null;
		s_portalResponse.coreId = "";
		s_portalResponse.lastUpdate = "";
		s_portalResponse.updateFrequency = 0;
		s_portalResponse.timeStamp = 0;
		
		s_socialNetworkData = null;
		
		// Returning to STATUS_CONNECTION_NONE, together with s_initialised being false, lets
		// Connect run again.
		s_portalStatus = STATUS_CONNECTION_NONE;		
		s_prevTime = 0.0;
		s_lastConnectTime = 0;
		s_sessionExpireTime = SESSION_EXPIRED_TIME_SECONDS;
				
		return true;
	}		
	
	/**
	 * Writes the reply as JSON indented by two spaces to portal.response in the cache folder,
	 * replacing any earlier file; I/O, JSON and security errors are only logged, so the in-memory
	 * copy can differ from the file.
	 */
	static void SavePortalResponse(JSONObject response) {
		LOG_ERROR("Saving portal response to cache");
		
		String path = String.format("%s/%s", s_cacheFolderPath, RESPONSE_DATA_FILENAME);
		File file = new File(path);
		
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
			outputStream.write(response.toString(2).getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException | JSONException | SecurityException e) {			
			LOG_ERROR("SDK Error: SavePortalResponse: Failed to save Portal Response data");
		}
	}
	
	/**
	 * Clears the in-memory reply first and then deletes the cache file, so neither Update nor a
	 * later LoadPortalResponse sees the expired data; the result of delete is not checked.
	 */
	private static void InvalidateAndDeleteCachedPortalResponse() {
		
		LOG_ERROR("Invalidating cached portal response");
		s_portalResponse.urls = null;
		s_portalResponse.switches = null;
		s_portalResponse.coreId = "";
		s_portalResponse.lastUpdate = "";
		s_portalResponse.updateFrequency = 0;
		s_portalResponse.timeStamp = 0;
		
		String path = String.format("%s/%s", s_cacheFolderPath, RESPONSE_DATA_FILENAME);
		File file = new File(path);
		
		try {
			if(file.exists()) {
				file.delete();
			}
		}
		catch(SecurityException e) {
		}
	}
	
	/**
	 * Returns null when the cache file is absent or its text does not parse as JSON; a read error
	 * keeps whatever was read so far, and that text then goes to the parser.
	 */
	private static JSONObject LoadPortalResponse() {
		JSONObject result = null;
		String data = null;
		
		LOG_ERROR("Loading portal response from cache");
		
		String path = String.format("%s/%s", s_cacheFolderPath, RESPONSE_DATA_FILENAME);
		File file = new File(path);
		
		if(file.exists()) {
			char[] buffer = new char[4096];
			StringBuffer sb = new StringBuffer();
			
			try (FileReader reader = new FileReader(file)) {
				int num = 0;
				
				// Reads in 4096-character chunks; read returns -1 at the end of the file, which
				// ends the loop.
				while((num = reader.read(buffer)) > 0) {
					sb.append(buffer, 0, num);
				}
				
				reader.close();
				
			} catch (FileNotFoundException e) {			
			} catch (IOException e) {
			}
			
			data = sb.toString();
			
			try {
				result = new JSONObject(data);	
			} catch (JSONException e) {
			}
		}
		
		return result;
	}
	
	/**
	 * Active only when DEBUG is on; it prints the core ID and the NMG-Core-GameName switch, with
	 * placeholders when they are missing.
	 */
	private static void LogPortalResponse() {
		if(DEBUG) {
			String gameName = new String("<No-Name>");
			try {
				gameName = s_portalResponse.switches.getString("NMG-Core-GameName");
			}
			catch(JSONException e) {
				LOG_ERROR("Failed to retrieve game name from service switches");			
			}		
			
			String coreId	= "<No-CoreID>";
			if(GetCoreID().length() > 0) {
				coreId = GetCoreID();
			}
			LOG_ERROR("---------------------------------------------------");			
			
			LOG_ERROR(String.format(" CoreID : %s (%s)", coreId, gameName));
			LOG_ERROR("---------------------------------------------------");
		}
	}
	
	/**
	 * Arms, or re-arms, the countdown by overwriting any pending delay; it does nothing when
	 * auto-retry is disabled.
	 */
	static void TriggerRetryConnect(double retryTimeSeconds) {
		
		if(s_autoRetryEnabled) {
			LOG_ERROR(String.format("Retrying Connect in %.1f seconds", (float) retryTimeSeconds));
			s_autoRetryUpdate = true;
			s_connectTimer = retryTimeSeconds;		
		}
	}
	
	/**
	 * Resends using the current core ID and marks the connection in progress only when the request
	 * was actually started.
	 */
	private static boolean RetryConnect() {
		boolean result = false;
		String coreId = GetCoreID();
		
		result = ConnectToPortal(coreId);
		if(result == false) {
			LOG_ERROR("SDK Warning: Retry Connect failed: No line protocol");
		}
		else {
			s_portalStatus = STATUS_CONNECTION_IN_PROGRESS;
		}
		
		return result;		
	}

	/**
	 * Appends per-request fields to the cached protocol. The security hash covers coreId,
	 * nmClientId, playerID, MAC address, productKey and preSharedKey, concatenated raw without
	 * separators and before any encoding; the advertising and Android IDs are sent but not hashed.
	 */
	private static String GetLineProtocol(String coreId) {
		String preSharedKey			= new String(s_preSharedKey);
		String productKey			= new String(s_productKey);
		String nmClientId			= new String(s_nmClientId);
		String gpsadid				= s_gpsadid;
		String aid					= s_aid;		// Android ID
		String playerID				= new String(s_gameCenterId);
		String macAddress			= DeviceInfo.getMacAddress(NmgJNIPlugin.GetActivity());
		String socialData			= new String("");
		// Stays empty here, so pnsData is always sent without a value.
		String pushNotificationData = new String("");
		String pushToken			= new String(s_pushToken);
		
		// Client clock in whole seconds since the epoch, sent as clientUtc.
		String timestamp = Long.toString((System.currentTimeMillis() / 1000));
			
		String hashResult			= String.format("%s%s%s%s%s%s", coreId, nmClientId, playerID, macAddress, productKey, preSharedKey );
		String securityHash			= Utils.hash(hashResult);
		
		// Social data is sent as pretty-printed JSON; a JSONException leaves it empty.
		if(s_socialNetworkData != null) {
			try {
				socialData = s_socialNetworkData.toString(2);
				
				if(socialData.length() <= 0) {
					LOG_ERROR("SDK Warning: Could not parse Social Data JSON");
					socialData = "";
				}
			} catch (JSONException e) {
			}
		}
		
		if(DEBUG_PERCENT_ENCODING_DISABLED) {
			
		} else {
		
			// Replace disallowed characters with % encoded sequences			
			URLCodec codec = new URLCodec();
			
			// URLCodec uses form encoding, so a space becomes '+' and reserved characters become
			// %XX. If UTF-8 were rejected, the fields after the failing one would be sent
			// unencoded.
			try {
				playerID = codec.encode(playerID, "UTF-8");
				nmClientId = codec.encode(nmClientId, "UTF-8");
				gpsadid =  codec.encode(gpsadid, "UTF-8");
				aid = codec.encode(aid, "UTF-8");
				
				macAddress =  codec.encode(macAddress, "UTF-8");
				coreId =  codec.encode(coreId, "UTF-8");
				productKey =  codec.encode(productKey, "UTF-8");
				securityHash =  codec.encode(securityHash, "UTF-8");
				
				// String encoding of PNS data, etc.
				pushToken =  codec.encode(pushToken, "UTF-8");
				pushNotificationData =  codec.encode(pushNotificationData, "UTF-8");
				socialData =  codec.encode(socialData, "UTF-8");
				timestamp =  codec.encode(timestamp, "UTF-8");
			
			} catch (UnsupportedEncodingException e) {
			}
		}		
	
		// Field order is fixed, and each field starts with '&' so it joins the cached block, which
		// ends with the language value.
		String result = 
				s_cachedLineProtocol + 
				"&playerId=" + playerID + 
				"&nmClientId=" + nmClientId +
				"&macAddr=" + macAddress + 
				"&nmCoreId=" + coreId +
				"&productName=" + productKey +
				"&securityHash=" + securityHash +
				"&pnsToken=" + pushToken +
				"&pnsData=" + pushNotificationData +
				"&socialData=" + socialData + 
				"&clientUtc=" + timestamp +
				"&gpsadid=" + gpsadid +
				"&aid=" + aid;
			
		return result;
	}
	
	/**
	 * Meant to be called repeatedly; it measures the time since the previous call, advances the
	 * retry state for the current status and returns that status, or STATUS_UPDATED_RESPONSE while
	 * a new reply is unhandled.
	 */
	public static int Update() {		
		double currentTime = System.nanoTime();
		// Example: readings of 1.0e9 and then 1.5e9 nanoseconds give a dt of 0.5 seconds.
		double dt = (double) (currentTime - s_prevTime) * 1e-9; // nanoseconds to seconds
		s_prevTime = currentTime;
		
		switch(s_portalStatus) {
			case STATUS_CONNECTION_NONE: {
				break;
			}
			case STATUS_CONNECTION_IN_PROGRESS: {
				break;
			}
			// After a failure, the countdown is armed only through the package-visible
			// TriggerRetryConnect. When it expires, an offline device re-arms with
			// s_retryConnectTime, and an online one resends; the countdown is disarmed only if the
			// request started.
			case STATUS_FAILED_TO_CONNECT: {
						
				if(s_autoRetryEnabled == true) {		
					
					if (s_autoRetryUpdate) {
						if(s_connectTimer <= 0) {						
							
							if(s_networkReachStatus == 0) {
								LOG_ERROR("Retry failed: Internet connection offline");
								TriggerRetryConnect(s_retryConnectTime);
							}
							else {
								boolean result = RetryConnect();
								if(result) { // Stop retrying once the request is sent
									s_autoRetryUpdate = false;
								}
							}							
						}
						else {
							// Example: a 3.0 second timer and 0.5 second frames reach zero after
							// six calls, so the seventh call sends.
							s_connectTimer -= dt;
						}
					}
				}				
				break;
			}
			// Same retry rules as the failed-to-connect case.
			case STATUS_CONNECTED_WITH_ERROR: {
						
				if(s_autoRetryEnabled == true) {		
					
					if(s_autoRetryUpdate) {
						if(s_connectTimer <= 0) {			
							
							if(s_networkReachStatus == 0) {
								LOG_ERROR("Retry failed: Internet connection offline");
								TriggerRetryConnect(s_retryConnectTime);
							}
							else {
								boolean result = RetryConnect();
								if(result) { // Stop retrying once the request is sent
									s_autoRetryUpdate = false;
								}
							}
						}
						else {
							s_connectTimer -= dt;
						}
					}
				}				
				break;
			}
			// While a new reply is unhandled, this returns early, so no expiry check runs and
			// s_clientInfoUpdated is not cleared until SetHandledUpdatedResponse(true).
			case STATUS_CONNECTED_SUCCESS: {
				if(s_receivedNewPortalInfo == true) {
					return STATUS_UPDATED_RESPONSE;
				}
				
				long currentTime2 = System.currentTimeMillis() / 1000;
						
				// Example: a last connect at 1000, an expiry of 86400 and a current time of 87401
				// give 86401, which is greater than 86400, so the session has expired.
				boolean timeoutExpired = ((currentTime2 - s_lastConnectTime) > s_sessionExpireTime);
				
				// Arming only when no countdown is pending stops each frame from resetting the
				// timer back to 3 seconds.
				if( (s_clientInfoUpdated == true || timeoutExpired == true) && 
						s_autoRetryUpdate == false) {
					
					// Start retry timer to send updated line protocol in a few seconds
					// NB: This will also be triggered if client/device info was updated
					TriggerRetryConnect(NmgPortal.DEFAULT_RECONNECT_TIME);
				}
				
				if(s_autoRetryUpdate) {
					if(s_connectTimer <= 0) {	
						
						// Records that this resend asks for refreshed portal data rather than a
						// first connection.
						s_requestedNewPortalInfo = true;	
						boolean result = RetryConnect();
						if(result) { // Stop retrying once the request is sent
							s_autoRetryUpdate = false;
						}
						
					}
					else {
						s_connectTimer -= dt;
					}
				}
				
				// Cleared on each pass through this branch, so one client-data change causes at
				// most one scheduled resend.
				s_clientInfoUpdated = false;
				break;
			}
		}
		
		return s_receivedNewPortalInfo ? STATUS_UPDATED_RESPONSE : s_portalStatus;
	}
	
	/**
	 * Parses NMGPortalRefreshTime as a whole number of seconds; zero or a negative value keeps the
	 * current expiry, and non-numeric text makes Long.parseLong throw NumberFormatException to the
	 * caller.
	 */
	static void SetSystemPropertiesFromPortalResponse() {
		String timeoutString = GetSwitchValue("NMGPortalRefreshTime");
		if(timeoutString.length() > 0) {
			long timeoutLong = Long.parseLong(timeoutString);
			if(timeoutLong > 0) {
				s_sessionExpireTime = timeoutLong;
			}
		}		
	}
	
	/**
	 * Applies a cached reply if there is one and returns false only when it is still fresh and has
	 * URLs. Example: timeStamp 1000 and updateFrequency 3600 give an age of 3000 at time 4000, so
	 * the cache is used; at 5000 the age is 4000, so the cache is deleted and the service
	 * contacted. A missing or empty cache, or an empty urls object, also returns true.
	 */
	private static boolean ShouldConnectToPortal() {
		boolean result = true;
		
		JSONObject cachedResponse = LoadPortalResponse();
		
		if(cachedResponse != null && cachedResponse.length() > 0) {
			SetPortalResponse(cachedResponse);
			SetSystemPropertiesFromPortalResponse();
			
			long lastUpdate = System.currentTimeMillis() / 1000;
			
			// Age in seconds of the cached reply; a cache without timeStamp keeps 0 from
			// Initialise, so it counts as very old.
			long expireTimer = lastUpdate - s_portalResponse.timeStamp;
			
			if(expireTimer > s_portalResponse.updateFrequency) {
				LOG_ERROR("Cached portal response has expired");				
				result = true;
				
				// Our portal response timer has expired - invalidate the cached data
				InvalidateAndDeleteCachedPortalResponse();
			}
			else {
				result = false;
			}
		}
		else {
			LOG_ERROR("No cached portal response");
			result = true;
		}
		
		// Connect anyway if the cached response has no urls
		if(!result && s_portalResponse.urls.length() == 0) result = true;
		
		return result;
	}
	
	/**
	 * Copies each known key that is present and leaves missing keys at their earlier values. A
	 * value of the wrong type throws JSONException, which stops copying at that key while keeping
	 * the keys already applied; a null input is ignored.
	 */
	static void SetPortalResponse(JSONObject jsonObj) {
		
		if(jsonObj != null) {
			LOG_ERROR("Setting portal response information");
			
			String coreId;
			String lastUpdateTime;
			JSONObject urls;
			long updateFreq;
			JSONObject switches;
			long timeStamp;
			
			try {
				if(jsonObj.has("nmCoreId")) {
					coreId = jsonObj.getString("nmCoreId");
				    s_portalResponse.coreId = new String(coreId);
				}
				else {
					LOG_ERROR("SDK Error: Missing JSON Object [nmCoreId]");
				}				
				
				if(jsonObj.has("lastUpdate")) {
					lastUpdateTime = jsonObj.getString("lastUpdate");
					s_portalResponse.lastUpdate = lastUpdateTime;
				}
				else {
					LOG_ERROR("SDK Error: Missing JSON Object [lastUpdate]");
				}			
			
				if(jsonObj.has("urls")) {
					urls = jsonObj.getJSONObject("urls");
					s_portalResponse.urls = urls;
				}
				else {
					LOG_ERROR("SDK Error: Missing JSON Object [urls]");
				}
				
				if(jsonObj.has("updateFrequency")) {
					updateFreq = jsonObj.getLong("updateFrequency");
					s_portalResponse.updateFrequency = updateFreq;
				}
				else {
					LOG_ERROR("SDK Error: Missing JSON Object [updateFrequency]");
				}
				
				if(jsonObj.has("switches")) {
					switches = jsonObj.getJSONObject("switches");
					s_portalResponse.switches = switches;
				}
				else {
					LOG_ERROR("SDK Error: Missing JSON Object [switches]");
				}
				
				if(jsonObj.has("timeStamp")) {
					timeStamp = jsonObj.getLong("timeStamp");
					s_portalResponse.timeStamp = timeStamp;
				}
				else {
					LOG_ERROR("SDK Error: Missing JSON Object [timeStamp]");
				}
				
			} catch (JSONException e) {
			}			
		}
		
	}
	
	/**
	 * Stores the data under the network name, replacing an earlier entry for that network.
	 * JSONObject.quote adds quotes and escapes, and the result is stored as a string, so the value
	 * is serialised with those quotes escaped. While connected or connecting, a resend is
	 * requested.
	 */
	public static void AddSocialNetworkData(String network, String data) {
		if(s_socialNetworkData == null) {
			s_socialNetworkData = new JSONObject();
		}
		
		if((s_portalStatus == STATUS_CONNECTED_SUCCESS || s_portalStatus == STATUS_CONNECTION_IN_PROGRESS)) {
			s_clientInfoUpdated = true;			
		}
		
		try {
			s_socialNetworkData.put(network, JSONObject.quote(data));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Becomes playerId and is part of the security hash; before a connection it simply goes into
	 * the first request.
	 */
	public static void SetGameCenterID(String gameCenterID) {
		
		if(s_portalStatus == STATUS_CONNECTED_SUCCESS || s_portalStatus == STATUS_CONNECTION_IN_PROGRESS) {
			s_clientInfoUpdated = true;			
		}
		
		s_gameCenterId = gameCenterID;
	}
	
	/**
	 * Only the token is stored, and it is sent as pnsToken; it also flags a resend while connected
	 * or connecting.
	 */
	public static void SetPushNotificationData(String pushToken, boolean pushAlert, boolean pushSound, boolean pushBadge) {
		
		if(s_portalStatus == STATUS_CONNECTED_SUCCESS || s_portalStatus == STATUS_CONNECTION_IN_PROGRESS) {
			s_clientInfoUpdated = true;
		}
		
		s_pushToken = pushToken;
	}

	/**
	 * Stored as given, without range checks, in the package-visible s_httpTimeoutSeconds.
	 */
	public static void SetHTTPConnectionTimeout(int timeout) {
		
		s_httpTimeoutSeconds = timeout;  	
	}
	
	/**
	 * Whole seconds widened to double; used only when a due retry finds the network offline.
	 */
	public static void SetRetryConnectionTime(int interval) {
		s_retryConnectTime = interval;
	}
	
	/**
	 * When false, Update stops counting down and TriggerRetryConnect does nothing, so an armed
	 * countdown freezes until retry is enabled again.
	 */
	public static void SetAutoRetryConnectionEnabled(boolean autoRetry) {
    	s_autoRetryEnabled = autoRetry;   	
    }

	/**
	 * Works only in STATUS_CONNECTED_SUCCESS and returns false otherwise. A zero delay makes the
	 * next Update that reaches the connected branch send at once; an unhandled updated response
	 * delays it.
	 */
	public static boolean Reconnect() {
		boolean result = true;
		
		if(s_portalStatus == STATUS_CONNECTED_SUCCESS) {
			s_clientInfoUpdated = true;
			TriggerRetryConnect(0.0);
		}
		else {
			result = false;
		}
		
		return result;
	}	
	
	/**
	 * The order matters: the empty response object comes first because later steps read it, then
	 * the cache folder, receivers, identifiers, URL and fixed protocol, then reachability, and
	 * finally the cache-or-connect decision. Returns false only when a needed request could not be
	 * started.
	 */
	private static boolean Initialise(String portalUrl, String preSharedKey, String productKey, String productDescription)
	{
		ASSERT(portalUrl != null && portalUrl.length() > 0);
		ASSERT(preSharedKey != null && preSharedKey.length() > 0);
		ASSERT(productKey != null && productKey.length() > 0);
		ASSERT(productDescription != null);
		
		// A fresh, empty response gives ShouldConnectToPortal and the getters non-null fields
		// before any reply exists.
		s_portalResponse = new PortalResponse();
		s_portalResponse.urls = new JSONObject();
		s_portalResponse.switches = new JSONObject();
		s_portalResponse.coreId = new String("");
		s_portalResponse.lastUpdate = new String("");
		s_portalResponse.updateFrequency = 0;
		s_portalResponse.timeStamp = 0;
		
		s_httpPostDelegate = null;
		
		Activity activity = NmgJNIPlugin.GetActivity();
		Configuration config = activity.getResources().getConfiguration();
		
		if(s_cacheFolderName.length() == 0) {
			s_cacheFolderName = DEFAULT_RESPONSE_DATA_FOLDER;
		}
		
		String cachePath = DeviceInfo.getCacheRootPath(NmgJNIPlugin.GetActivity());
		DeviceInfo.createDirectory(cachePath);
		
		// The cache folder is the device cache root followed by /NmgPortal, unless a folder name
		// is already set; both directories are created up front.
		s_cacheFolderPath = String.format("%s/%s", cachePath, s_cacheFolderName);
		
		// Note: The cache file will be created automatically at point of write
		DeviceInfo.createDirectory(s_cacheFolderPath);				
		
		// Register for app notifications
		s_appLostFocusListener = new LostFocusReceiver();
		s_appTerminateListener = new TerminateReceiver();
		
		activity.registerReceiver(s_appLostFocusListener, new IntentFilter("org.nordemex.intent.activity.LOST_FOCUS"));
		activity.registerReceiver(s_appTerminateListener, new IntentFilter("org.nordemex.intent.activity.ON_TERMINATE"));
			
		String nmClientId		= "";
		String gpsadid			= "";
		String aid				= "";
		String plat				= "";
		String deviceId			= "";
		
		plat = DeviceInfo.PLATFORM_PREFIX;
		deviceId = DeviceInfo.getUniqueDeviceId(activity);
		aid = DeviceInfo.getAndroidId(activity);
		// The client ID is the platform prefix, the device ID and the Android ID joined without
		// separators.
		nmClientId = String.format("%s%s%s", plat, deviceId, aid);
		
		// Set Google Advertising ID
		AdvertisingIdClient.Info idInfo;
		// Any exception from the advertising-ID lookup leaves gpsadid empty, and the connection
		// continues.
		try {
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);		
			gpsadid = idInfo.getId();
		} catch (Exception e) {
		}
		
		aid = DeviceInfo.getAndroidId(activity);
		
		s_nmClientId		= nmClientId;
		s_gpsadid			= gpsadid;
		s_aid				= aid;
		s_preSharedKey 		= preSharedKey;
		s_productKey 		= productKey;
		
		// The URL is parsed only while s_url is null; a malformed URL leaves it null, which makes
		// ConnectToPortal return false.
		if(s_url == null) {
			try {
				s_url = new URL(portalUrl);				
			} catch (MalformedURLException e) {
			}
		}
		
		// Harvest the values to send in the data block
		String protocolVersion		= new String(PROTOCOL_VERSION);
		String productVersion 		= DeviceInfo.getProductVersion(activity);
		
		String deviceType			= new String(DeviceInfo.DEVICE_TYPE_PREFIX + "/" + DeviceInfo.DEVICE_TYPE_MODEL + "/" + DeviceInfo.DEVICE_TYPE_SUFFIX);
		String deviceOS				= new String("Android");
		String deviceOSVersion		= DeviceInfo.OS_VERSION;		
		String deviceResolution		= new String(String.format("%dx%d", 
									DeviceInfo.getScreenWidth(activity),
									DeviceInfo.getScreenHeight(activity)));
		
		// Get country code, derived from the locale
		String countryCode			= new String(config.locale.getCountry());
		// Dividing by 3600 turns the offset into whole hours truncated toward zero, so +19800
		// seconds gives 5 and -12600 gives -3.
		String time = Long.toString(Utils.utcOffsetSeconds() / 3600);
		// %+d always writes a sign, so an offset of zero is sent as +0.
		String utcOffset			= new String(String.format("%+d", (Long.parseLong(time))));
		String language				= new String(config.locale.getLanguage());
		
		// Set the default deviceData to be used for sending in the line protocol
		String deviceData =  new String("{" + 
			"   \"device\" : " + 
			"  {" + 
			"     \"PRODUCT\" : \"" + Build.PRODUCT + "\"," +
			"     \"DEVICE\" : \"" + Build.DEVICE + "\"," +
			"     \"BOARD\" : \"" + Build.BOARD + "\"," +
			"     \"MANUFACTURER\" : \"" + Build.MANUFACTURER + "\"," +
			"     \"BRAND\" : \"" + Build.BRAND + "\"," +
			"     \"MODEL\" : \"" + Build.MODEL + "\"," +
			"     \"HARDWARE\" : \"" + Build.HARDWARE + "\"" +
			"   }" +
			" }");
		
	    // The device JSON is encoded as one value, so its braces, quotes and spaces do not split
	    // the query.
	    if(DEBUG_PERCENT_ENCODING_DISABLED) {	    	
	    	// NOTE: disallowed characters are NOT being replaced with % encoded sequences (incl. deviceData)
	    }
	    else {
			// Replace disallowed characters with % encoded sequences
			URLCodec codec = new URLCodec();		
			
			try {
				protocolVersion = codec.encode(protocolVersion, "UTF-8");
				productVersion = codec.encode(productVersion, "UTF-8");
				productDescription = codec.encode(productDescription, "UTF-8");
				deviceType = codec.encode(deviceType, "UTF-8");
				deviceOS = codec.encode(deviceOS, "UTF-8");
				deviceOSVersion = codec.encode(deviceOSVersion, "UTF-8");
				deviceResolution = codec.encode(deviceResolution, "UTF-8");			
				deviceData = codec.encode(deviceData, "UTF-8");
				countryCode = codec.encode(countryCode, "UTF-8");
				utcOffset = codec.encode(utcOffset, "UTF-8");
				language = codec.encode(language, "UTF-8");
				
			} catch (UnsupportedEncodingException e) {
			}
	    }
	    
	    // Initialise the cached line protocol data
		String lineProtocol = new String(
				"protocolVersion=" + protocolVersion + 
				"&productVersion=" + productVersion +
				"&productDesc=" + productDescription +
				"&deviceType=" + deviceType +
				"&deviceOS=" + deviceOS + 
				"&deviceOSVersion=" + deviceOSVersion +
				"&deviceResolution=" + deviceResolution + 
				"&deviceData=" + deviceData + 
				"&countryCode=" + countryCode + 
				"&utcOffset=" + utcOffset + 
				"&language=" + language);
		
		// Update the cached line protocol data
		s_cachedLineProtocol		= lineProtocol;
		
		// Resetting the clock here means the first Update's dt covers only the time since
		// initialisation.
		s_prevTime = System.nanoTime();
		s_networkReach = new NetworkReach(s_url);
		s_networkReachDelegate = new NetworkReachDelegate();
		s_networkReach.start(NmgJNIPlugin.GetActivity(), s_networkReachDelegate);
		// Reads the initial reachability status so that Update's offline check has a value before
		// the monitor reports a change.
		s_networkReachStatus = s_networkReach.getStatus(NmgJNIPlugin.GetActivity());
		
		if(ShouldConnectToPortal()) {
		
			// The core ID is empty on a first run, or after an expired cache was invalidated.
			boolean connectRequested = ConnectToPortal(s_portalResponse.coreId);
			
			if(connectRequested) {
				s_portalStatus = STATUS_CONNECTION_IN_PROGRESS;				
				s_autoRetryUpdate = false;
			}
			else {
				LOG_ERROR("Failed to connect to Portal Service on initialisation");
				return false;
			}
		}
		else {
			LOG_ERROR("Connecting to Portal Service...");
			LOG_ERROR("Using cached portal response");
			LOG_ERROR("Connected to Portal Service");
			// Using the cache counts as connected, and the session-expiry clock starts now.
			s_portalStatus = STATUS_CONNECTED_SUCCESS;
			s_lastConnectTime = System.currentTimeMillis() / 1000L;			
		}
        return true;
	}
	
	// Returns the service URL from the portal response,
	// with a built-in fallback for the metrics service
	public static String GetServiceURL(String serviceName) {
		// Returns the URL from the reply, or a built-in address only for metrics; any other
		// missing name, or a JSONException, gives an empty string.
		String result = "";
		
		try {
			if(s_portalResponse.urls != null && s_portalResponse.urls.length() > 0 && 
					s_portalResponse.urls.has(serviceName)) {
				result = s_portalResponse.urls.getString(serviceName);
			}
			// Manual control for metrics service URL
			else if("metrics".equals(serviceName)) {
				result = "http://metrics.portal.example/metrics.php";
			}
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	/**
	 * Returns an empty string for a missing switch or an empty switch set; getString returns a
	 * non-string value, such as a number, in its string form.
	 */
	public static String GetSwitchValue(String switchName) {
		String result = "";
		
		try {
			if(s_portalResponse.switches != null && s_portalResponse.switches.length() > 0 && 
					s_portalResponse.switches.has(switchName)) {
				result = s_portalResponse.switches.getString(switchName);
			}
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	/**
	 * Empty until a reply or cache supplies nmCoreId; RetryConnect sends this value back to the
	 * service.
	 */
	public static String GetCoreID() {
		String result = "";		
		
		if(s_portalResponse.coreId.length() > 0) {
			result = s_portalResponse.coreId;
		}
		
		return result;
	}
	
	/**
	 * Returns the combined platform, device and Android identifier built in Initialise.
	 */
	public static String GetDeviceID() {
		return s_nmClientId;
	}
	
	public static synchronized String GetAndroidID() {
		return s_aid;
	}
	
	public static synchronized String GetGoogleAdvertisingID() {
		return s_gpsadid;
	}
	
	/**
	 * Returns the server's lastUpdate text from the reply, or an empty string when none has been
	 * applied.
	 */
	public static String GetServerTimestamp() {
		
		String result = "";		
		
		if(s_portalResponse.lastUpdate.length() > 0) {
			result = s_portalResponse.lastUpdate;
		}
		
		return result;
	}
	
	/**
	 * Passing true clears the pending flag so Update reports the real status again; passing false
	 * makes it report STATUS_UPDATED_RESPONSE.
	 */
	public static void SetHandledUpdatedResponse(boolean handled) {
		s_receivedNewPortalInfo = !handled;
	}
	
	/**
	 * Returns null for unparsable or empty JSON, a missing responseCode or a non-zero
	 * responseCode. Otherwise it returns only the whitelisted keys plus a local timeStamp, so any
	 * other server fields, including a server timeStamp, are dropped.
	 */
	static JSONObject ValidateAndSanitizePortalResponse(String portalData) {
		
		String[] whiteListKeys = {"nmCoreId", "lastUpdate", "urls",	"updateFrequency", "switches"};
		boolean allowSanitize = true;
				
		JSONObject jsonObj;
		int idx = 0;
		
		// Now validate portal response
		try {	
			jsonObj = new JSONObject(portalData);
			
			if(jsonObj.length() > 0) {
				LOG_ERROR("Validating portal response");
				long responseCode = 0;
				boolean missingResponseCode = false;
				boolean errorCodeFound = false;
			    
				if(jsonObj.has("responseCode")) {
					responseCode = jsonObj.getLong("responseCode");
				}
				else {
					missingResponseCode = true;
				}
				
				if(missingResponseCode == true) {
					LOG_ERROR("SDK Error: Missing JSON Object [responseCode]");					
					errorCodeFound = true;
				}
				else if(responseCode != 0) {
					if(jsonObj.has("responseMessage")) {
						LOG_ERROR("Server Error: Response Message: " + jsonObj.getString("responseMessage"));					
					}
					else {
						LOG_ERROR("Server Error: Response Code: " + responseCode);
					}
					
					errorCodeFound = true;
				}
				
				if(allowSanitize == true && errorCodeFound == false) {
					Object valueObj;
					JSONObject sanitizedJsonObj = new JSONObject();
					
					// The bound of 5 matches the number of whitelisted keys.
					for (idx = 0; idx < 5; idx++) {
						
						if(jsonObj.has(whiteListKeys[idx])) {
							valueObj = jsonObj.get(whiteListKeys[idx]);
							sanitizedJsonObj.put(whiteListKeys[idx], valueObj);
						}
					}
					
					long timestamp = System.currentTimeMillis() / 1000;					
					// The client clock stamps the reply, and ShouldConnectToPortal later compares
					// that stamp with updateFrequency to decide whether the cache has expired.
					sanitizedJsonObj.put("timeStamp", timestamp);
					
					return sanitizedJsonObj;
				}	
			}
			else {
				LOG_ERROR("SDK Error: Could not parse server JSON response");					
			}
		}
		catch(JSONException e) {
			return null;	
		}
				
		return null;
	}
	
	/**
	 * Returns the shared runnable only while the lost-focus listener is registered, and null
	 * before Initialise or after Deinitialise.
	 */
	public static Runnable onAppLostFocus() {
		
		if(s_appLostFocusListener != null) {
			return s_appLostFocusRunnable;
		}
		
		return null;
	}
	
	/**
	 * Returns the runnable that runs Deinitialise, but only while the terminate listener is
	 * registered.
	 */
	public static Runnable onAppTerminate() {
		
		if(s_appTerminateListener != null) {
			return s_appTerminateRunnable;
		}
		
		return null;
	}	
}
