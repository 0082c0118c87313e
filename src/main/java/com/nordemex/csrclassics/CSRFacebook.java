/*
 * Bridges the Facebook SDK to script code. Calls from the script start logins, permission
 * requests, Graph queries and invite dialogs, and results go back through CSCaller.Call to named
 * AndroidSpecific proxies. The single instance is reached through Instance(). onCreate must run
 * before any login, dialog or activity-result call, because it stores the activity, initialises
 * the SDK and creates the callback manager. Login results arrive later through the activity
 * result, and HandleActivityResult routes them using the request code that the Request methods
 * saved.
 */
package com.nordemex.csrclassics;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.nordemex.csrclassics.csr_config.CSRConfig;

import java.util.Arrays;
import java.util.List;

public class CSRFacebook {

	// A bit of singleton magic.
					  	protected CSRFacebook()
						{
						}
						
	            	    private static CSRFacebook	sInstance		= null;
	            	    
	            	    /**
	            	     * Creates the instance lazily on the first call and returns that same
	            	     * object on later calls.
	            	     */
	            	    public  static CSRFacebook Instance()
						{
                            if (sInstance == null) {
                            	sInstance = new CSRFacebook();
                            }
                            return sInstance;
						}
                            
        // ****************************************************************************
        // Member vars
        
        static ClassicsPlayerActivity		Activity				= null;	// Handy reference to our activity instance
        
        /**
         * Last known token, set at start-up, on login success and on each tracker change;
         * PerformFacebookSSO reads this field rather than asking the SDK.
         */
        AccessToken			accessToken							= null;
        private String		fbFriendID;
        /**
         * Comma-separated list from the last RequestFacebookUserPermissions call, kept so the
         * reply can check the same list once the login flow returns.
         */
        private String		fbPermissionRequest					= "";
        /**
         * Same role for RequestFacebookUserFriendsPermissions.
         */
        private String		fbFriendsPermissionRequest			= "";
        private int			fbPermissionRequestCode				= 0;	// The Request call whose login flow is open
        /**
         * Text supplied by PerformFacebookSSO and handed back unchanged in both the logon proxy
         * call and the not-logged-in proxy call.
         */
        String				fbUnknownErrorMessage				= "";
    	private CallbackManager callbackManager;
    	private AccessTokenTracker accessTokenTracker;
        
    	/**
    	 * Private codes that tag which Request call opened the login flow; they are never given to
    	 * the SDK.
    	 */
    	private static final int FACEBOOK_PERMISSION_RESPONCE			= 101;
    	private static final int FACEBOOK_FRIENDS_PERMISSION_RESPONCE	= 102;
    	
        final void debugLog(String debugMessage) {
        }        
        
        /**
         * Builds the Graph query parameters; limit is added only when non-null, so callers pass
         * null to omit it.
         */
        private Bundle getRequestParameters(String fields, String limit) {
        	
			Bundle parameters = new Bundle(1);
			
			parameters.putString("fields", fields);
			if (limit != null)
				parameters.putString("limit", limit);
			return parameters;
        }
        
        /**
         * Splits the list on commas, trimming the spaces around them, so "email, user_friends"
         * becomes [email, user_friends]. Returns true only if the current token holds every one,
         * and false when there is no current token.
         */
        private boolean grantedPermissions(String permissionsToCheck) {

			if (AccessToken.getCurrentAccessToken() == null)
			{
			    return false;
			}
			
			List<String> permissionNeeded = Arrays.asList(permissionsToCheck.split("\\s*,\\s*"));

			return AccessToken.getCurrentAccessToken().getPermissions().containsAll(permissionNeeded);
        }

        // *** PRIVATE FUNCTIONS ************************************************************************************
        
        private void handlePermissionRequestResponce(int requestCode) {

        	// Reports whether every permission in the list saved by the matching public call was
        	// granted. Any other code, such as 0 after a plain SSO login, sends nothing.
        	switch (requestCode) {
	        	case FACEBOOK_PERMISSION_RESPONCE:
		            debugLog("Got responce from permission request, called fbRequestPermission");
		            CSCaller.Call("AndroidSpecific:fbRequestPermissionProxy", new Object[] { grantedPermissions(fbPermissionRequest)});
	        	    break;
	        	case FACEBOOK_FRIENDS_PERMISSION_RESPONCE:
		            debugLog("Got responce from permission request, called fbRequestFriendsPermission"); 
		            CSCaller.Call("AndroidSpecific:fbRequestFriendsPermissionProxy", new Object[] { grantedPermissions(fbFriendsPermissionRequest)});
		            break;
			    default:
			    	break;
			}
        }        
        
        private void requestFacebookUserPermissions(String userPermissions, int permissionsRequest){
	
			final AccessToken accessToken = AccessToken.getCurrentAccessToken();
			// With no current token nothing is started and no proxy call follows, so the script
			// gets no reply.
			if (accessToken != null)
			{
				List<String> permissionNeeded = Arrays.asList(userPermissions.split("\\s*,\\s*"));
				// Saved before the flow opens so that HandleActivityResult can pick the right
				// reply proxy when the SDK result comes back.
				fbPermissionRequestCode = permissionsRequest;
			    LoginManager.getInstance().logInWithReadPermissions(Activity, permissionNeeded);                    
			}          	
        }

        // *** PUBLIC FUNCTIONS *************************************************************************************
        
        public 	void	FacebookLogout() {
			debugLog("FacebookLogout"); 
			final AccessToken accessToken = AccessToken.getCurrentAccessToken();
			// The logout proxy fires only when a token existed, so a second logout in a row sends
			// no further proxy call.
			if (accessToken != null)
			{				
				LoginManager.getInstance().logOut();				
		        CSCaller.Call("AndroidSpecific:fbDidLogoutProxy");
			}			
        }
        
        public 	void 	GetFacebookFriendProfilePic(String userId) {
			// Asks for the id and a 128 by 128 picture. The same user id is set as the argument
			// for both success and error, so each reply can be matched to the friend it was asked
			// for.
			Bundle params = getRequestParameters("id,picture.width(128).height(128)", null);
			GraphRequestTask request = new GraphRequestTask(this, "/" + userId);
			request.params = params;
			request.successTask = "AndroidSpecific:fbGetFriendProfilePicProxy";
			request.successArgument = userId;
			request.errorTask = "AndroidSpecific:fbGetFriendProfilePicFailedProxy";
			request.errorArgument = userId;
			request.execute();
        }
        
        public 	void 	GetFacebookFriendsList(int count) {
        	// count becomes the limit parameter as text (25 gives "25"), capping how many friends
        	// the reply lists.
        	Bundle params = getRequestParameters("id,name", Integer.toString(count));
			GraphRequestTask request = new GraphRequestTask(this, "/me/friends");
			request.params = params;
			request.successTask = "AndroidSpecific:fbGotFriendsListProxy";
			request.errorTask = "AndroidSpecific:fbGotFriendsListFailedProxy";
			request.execute();
		}

        public 	void 	GetFacebookTokenForBusiness() {
			Bundle params = getRequestParameters("token_for_business", null);	
			GraphRequestTask request = new GraphRequestTask(this, "/me");
			request.params = params;
			request.successTask = "AndroidSpecific:fbGotTokenForBusinessProxy";
			request.execute();
		}
		
        public 	void 	GetFacebookUserInfo() {
			Bundle params = getRequestParameters("id,name,first_name,last_name,email,picture.width(128).height(128)", null);
			GraphRequestTask request = new GraphRequestTask(this, "/me");
			request.params = params;
			request.successTask = "AndroidSpecific:fbGotUserInfoProxy";
			request.execute();
		}

		public 	void 	GetFacebookUserPermissions() {			
			GraphRequestTask request = new GraphRequestTask(this, "/me/permissions");
			request.successTask = "AndroidSpecific:fbGotUserPermissionsProxy";
			request.execute();
		}
		
        protected void 	HandleActivityResult(int requestCode, int resultCode, Intent data) {
			debugLog("HandleActivityResult " + requestCode + " " + resultCode); 
			// The callback manager runs first so the login result is applied before the granted
			// permissions are read from the current token.
			// The login flow answers under the SDK's own request code, so a result it handles is
			// reported for the Request call that opened the flow.
			if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
				handlePermissionRequestResponce(fbPermissionRequestCode);
				// Cleared so that a later result the callback manager handles, such as a plain SSO
				// login or an invite dialog, falls to the default case and sends no permission
				// reply.
				fbPermissionRequestCode = 0;
			}
		}
        
		/**
		 * Returns true when a token is already held. Otherwise it starts a read-permission login
		 * and returns false, and the outcome arrives later as a logon or not-logged-in proxy call
		 * from the login callback set up in onCreate.
		 */
		public 	boolean		PerformFacebookSSO(String userPermissions, String unknownErrorMessage) {
			debugLog("PerformFacebookSSO userPermissions:'" + userPermissions + "'" ); 
			debugLog("PerformFacebookSSO unknownErrorMessage:'" + unknownErrorMessage + "'" ); 

			fbUnknownErrorMessage = unknownErrorMessage;
			boolean result = false; 
			
			if (accessToken == null) {
				result = false; 

				// Permission should be an array of names.
				List<String> permissionNeeded = Arrays.asList(userPermissions.split("\\s*,\\s*"));
				LoginManager.getInstance().logInWithReadPermissions(Activity, permissionNeeded);
			}
			else
				result = true; 
			
			return result;
		}
		
		public 	void 	RequestFacebookUserFriendsPermissions(String userPermissions) {
			// The list is saved before the shared helper runs, so grantedPermissions later checks
			// exactly what was asked for.
			fbFriendsPermissionRequest = userPermissions;
			requestFacebookUserPermissions(userPermissions, FACEBOOK_FRIENDS_PERMISSION_RESPONCE);
		}
		
		public 	void 	RequestFacebookUserPermissions(String userPermissions) {
			fbPermissionRequest = userPermissions;
			requestFacebookUserPermissions(userPermissions, FACEBOOK_PERMISSION_RESPONCE);
		}
		
		public 	void 	RevokeFacebookUserPermission(String userPermissions) {	     
		    // The permission name is appended to the path ("user_friends" gives
		    // "/me/permissions/user_friends"), and DELETE asks the Graph API to remove that grant.
		    GraphRequestTask request = new GraphRequestTask(this, "/me/permissions/" + userPermissions);
		    request.method = HttpMethod.DELETE;
		    request.execute();
		}
        
		public 	void 	SendInvitationRequestsToFacebook(String appLinkUrl, String previewImageUrl) {
			// When the SDK says the dialog cannot be shown, nothing is displayed and no proxy call
			// is made.
			if (AppInviteDialog.canShow()) {
			      AppInviteContent content = new AppInviteContent.Builder()
			              .setApplinkUrl(appLinkUrl)
			              .setPreviewImageUrl(previewImageUrl)
			              .build();
			    AppInviteDialog inviteDialog = new AppInviteDialog(Activity);
			    
			    // Registering on the shared callback manager lets the dialog result reach this
			    // callback through HandleActivityResult; success reports true, while cancel and
			    // error report false.
			    inviteDialog.registerCallback(callbackManager,
			    		
			    		new FacebookCallback<AppInviteDialog.Result>() {
			                @Override
			                public void onSuccess(AppInviteDialog.Result result) {
			                	CSCaller.Call("AndroidSpecific:fbSentInvitationReuestsProxy", new Object[]{true});
			                }

			                @Override
			                public void onCancel() {
			                	CSCaller.Call("AndroidSpecific:fbSentInvitationReuestsProxy", new Object[]{false});
			                }

			                @Override
			                public void onError(FacebookException exception) {
			                	CSCaller.Call("AndroidSpecific:fbSentInvitationReuestsProxy", new Object[]{false});
			                }
			            });
			    
			    inviteDialog.show(content);
			 }
		}
		
		public 	boolean		TokensAreValid() {
		    // Checks the SDK's current token, not the accessToken field.
		    return AccessToken.getCurrentAccessToken() != null; 
		}	    

		public void onCreate(Bundle bundle, ClassicsPlayerActivity activity)
		{
			Activity = activity; 
			
			// The SDK is initialised before the application id is set and before the callback
			// manager and login callback below are created.
			FacebookSdk.sdkInitialize(Activity);
			FacebookSdk.setApplicationId(CSRConfig.getConfigValue('F','B','I','D'));

	        callbackManager = CallbackManager.Factory.create();
	        
	        // This single login callback serves PerformFacebookSSO and both permission requests,
	        // so a successful permission request also sends the logon proxy.
	        LoginManager.getInstance().registerCallback(callbackManager,	                
            new FacebookCallback<LoginResult>() {
	                @Override	                
	                public void onSuccess(LoginResult loginResult) {

	                	debugLog("Facebook SSO success"); 
	                	
	        			accessToken = loginResult.getAccessToken();
	                    CSCaller.Call("AndroidSpecific:fbDidLogonProxy", new Object[] { loginResult.getAccessToken().getToken(), fbUnknownErrorMessage});
	                }

	                @Override
	                public void onCancel() {
	                	// Cancelling sends no proxy call, so the script hears nothing after a
	                	// cancelled login.
	                	debugLog("Facebook SSO Cancelled"); 
	                }

	                @Override
	                public void onError(FacebookException exception) {
	                	debugLog("Facebook SSO Error " +exception.toString()); 
	                    AccessToken currentToken = AccessToken.getCurrentAccessToken();
	                    // With no current token the user id is sent as an empty string.
	                    CSCaller.Call("AndroidSpecific:fbDidNotLoginProxy", new Object[] { currentToken != null ? currentToken.getUserId() : "", fbUnknownErrorMessage});
	                }
	            });
	        
			// Keeps accessToken in step with every SDK token change, including logout, which sets
			// it to null, until onDestroy stops tracking.
			accessTokenTracker = new AccessTokenTracker()
	    	{
	    		@Override
	    		protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
	    		{
		    		accessToken = currentAccessToken;
		    		
		    		debugLog("Current access token changed"); 
		    		
	    			if (accessToken != null) {
	    				debugLog("New access token received"); 
	    			}
	    			else {
	    				debugLog("New access token is null"); 
	    			}
	    		}
	    	};
			
			// Seeds the field from any token the SDK already holds, so PerformFacebookSSO returns
			// true for a returning user without a new login.
			accessToken = AccessToken.getCurrentAccessToken();
		}
		
		public void onDestroy(){
		    accessTokenTracker.stopTracking();
		}
		
		public void onPause()
		{
			// Pause and resume bracket the app session that the SDK's app-event logging measures.
			AppEventsLogger.deactivateApp(Activity);
		}
		
		public void onResume()
		{
			AppEventsLogger.activateApp(Activity);
		}

		public void onSaveInstanceState(Bundle bundle)
		{
		}
}
